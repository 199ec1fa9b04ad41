package net.evlaro.android.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import net.evlaro.android.util.SlickUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlickWiki {
    public static final String TAG = "SlickWiki";

    /**
     * TABLE_WIKI is declared below this line but is a compile-time constant, so it is inlined and
     * the URI still gets the table name.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://net.evlaro.android.provider/"+SlickWiki.TABLE_WIKI);

    public static final String TABLE_WIKI = "slick_wiki";

    public static final String COLUMN_WIKI_ID = "_id";
    public static final String COLUMN_WIKI_USERID = "slick_wiki_postuserid";
    public static final String COLUMN_WIKI_USERNAME = "slick_wiki_postusername";
    public static final String COLUMN_WIKI_USERTITLE = "slick_wiki_postusertitle";
    public static final String COLUMN_WIKI_USERNUMPOSTS = "slick_wiki_postusernumposts";
    public static final String COLUMN_WIKI_JOINDATE = "slick_wiki_postuserjoindate";
    public static final String COLUMN_WIKI_USERREP = "slick_wiki_postuserreputation";
    public static final String COLUMN_WIKI_USERREP_COLOR = "slick_wiki_postuserreputationcolor";
    public static final String COLUMN_WIKI_SHOWREP = "slick_wiki_showreputation";
    public static final String COLUMN_WIKI_TIMEPOSTED = "slick_wiki_timeposted";
    public static final String COLUMN_WIKI_BODYTEXT = "slick_wiki_bodytext";
    public static final String COLUMN_WIKI_INDEX = "slick_wiki_index";
    public static final String COLUMN_WIKI_PAGE = "slick_wiki_currentpage";
    public static final String COLUMN_WIKI_THREADID = "slick_wiki_threadid";
    public static final String COLUMN_WIKI_FORUMID = "slick_wiki_forumid";

    /**
     * The timestamp column has no constant of its own; it is named directly here and in
     * SCHEMA_WIKI, so both must change together.
     */
    public static final String[] PROJECTION_WIKI = new String[] {
            SlickWiki.COLUMN_WIKI_ID,
            SlickWiki.COLUMN_WIKI_USERID,
            SlickWiki.COLUMN_WIKI_USERNAME,
            SlickWiki.COLUMN_WIKI_USERTITLE,
            SlickWiki.COLUMN_WIKI_USERNUMPOSTS,
            SlickWiki.COLUMN_WIKI_JOINDATE,
            SlickWiki.COLUMN_WIKI_USERREP,
            SlickWiki.COLUMN_WIKI_USERREP_COLOR,
            SlickWiki.COLUMN_WIKI_SHOWREP,
            SlickWiki.COLUMN_WIKI_PAGE,
            SlickWiki.COLUMN_WIKI_TIMEPOSTED,
            SlickWiki.COLUMN_WIKI_BODYTEXT,
            SlickWiki.COLUMN_WIKI_INDEX,
            SlickWiki.COLUMN_WIKI_THREADID,
            SlickWiki.COLUMN_WIKI_FORUMID,
            "update_timestamp",
    };

    /**
     * Each row gives the column name, its SQL type and the name again, in the same order as the
     * column constants.
     */
    public static final String[][] SCHEMA_WIKI = {
            {COLUMN_WIKI_ID, "INTEGER UNIQUE", COLUMN_WIKI_ID},
            {COLUMN_WIKI_USERID, "INTEGER", COLUMN_WIKI_USERID},
            {COLUMN_WIKI_USERNAME, "VARCHAR", COLUMN_WIKI_USERNAME},
            {COLUMN_WIKI_USERTITLE, "VARCHAR", COLUMN_WIKI_USERTITLE},
            {COLUMN_WIKI_USERNUMPOSTS, "INTEGER", COLUMN_WIKI_USERNUMPOSTS},
            {COLUMN_WIKI_JOINDATE, "VARCHAR", COLUMN_WIKI_JOINDATE},
            {COLUMN_WIKI_USERREP, "INTEGER", COLUMN_WIKI_USERREP},
            {COLUMN_WIKI_USERREP_COLOR, "VARCHAR", COLUMN_WIKI_USERREP_COLOR},
            {COLUMN_WIKI_SHOWREP, "INTEGER", COLUMN_WIKI_SHOWREP},
            {COLUMN_WIKI_TIMEPOSTED, "VARCHAR", COLUMN_WIKI_TIMEPOSTED},
            {COLUMN_WIKI_BODYTEXT, "VARCHAR", COLUMN_WIKI_BODYTEXT},
            {COLUMN_WIKI_INDEX, "INTEGER UNIQUE", COLUMN_WIKI_INDEX},
            {COLUMN_WIKI_PAGE, "INTEGER", COLUMN_WIKI_PAGE},
            {COLUMN_WIKI_THREADID, "INTEGER", COLUMN_WIKI_THREADID},
            {COLUMN_WIKI_FORUMID, "INTEGER", COLUMN_WIKI_FORUMID},
            {"update_timestamp", "DATETIME", "update_timestamp"},
    };

    /**
     * Parses the wiki JSON tree and inserts it into the app db.
     * @param resolver connection to the content resolver
     * @param json the JSON thread object tree
     * @param fid the forum id for better cursor construction
     * @param tid the thread id for better cursor construction
     * @param page the page id for better cursor construction
     * @return null on success, or the returned status for that json wiki
     */
    public static String parseWikiJSON(ContentResolver resolver, JSONObject json, int fid, int tid, int page) throws JSONException {
        // The status is compared without regard to case; any other value, including one that
        // differs only in spacing, is treated as a failure and returned as is. A missing status
        // key throws JSONException to the caller.
        String errorStatus = "success".equalsIgnoreCase(json.getString("status")) ? null : json.getString("status");

        if(errorStatus == null){
            JSONArray array = json.getJSONArray("wiki");
            ContentValues[] values = parseWikiList(array, fid, tid, page);
            // Rows for this thread and page are removed before the new batch goes in, so a refetch
            // replaces the page instead of adding to it. The delete runs even when the parsed
            // array is empty, which leaves the page with no rows.
            resolver.delete(CONTENT_URI, COLUMN_WIKI_THREADID+"=? AND "+COLUMN_WIKI_PAGE+"=?", SlickUtils.i2StrA(tid, page));
            resolver.bulkInsert(CONTENT_URI, values);
        } else {
            Log.e(TAG, "Error details: " + json.toString());
            errorStatus = json.getString("status");
        }

        return errorStatus;
    }

    /**
     * Reads the JSON array as a list of wiki items and converts each item to a usable ContentValues array.
     * It will not store the wiki object itself, just it's data from the server.
     *
     * @param array JSON array representing the list of wiki objects.
     * @param fid thread forum, for db insertion purposes.
     * @param tid thread id, for wiki insertion purposes
     * @return ContentValues representing the list of wiki objects from the server.
     * @throws JSONException unable to read wiki data from JSON objects
     */
    public static ContentValues[] parseWikiList(JSONArray array, int fid, int tid, int page) throws JSONException {
        JSONObject wiki;
        ArrayList<ContentValues> wikis = new ArrayList<ContentValues>(array.length());
        ContentValues value;
        // Each page starts its own block of indexes so the UNIQUE index column does not clash
        // across pages; page 2 starts at 2000, page 3 at 3000. A page with more than 1000 items
        // would run into the next page's block.
        int index = (page * 1000);
        //create content values from wiki JSON array
        for(int i=0; i<array.length(); i++){
            // A malformed item is reported and skipped rather than failing the whole list, so the
            // result can be shorter than the input array.
            try {
                value = new ContentValues();
                wiki = array.getJSONObject(i);
                value.put(COLUMN_WIKI_ID, wiki.getInt("id"));
                value.put(COLUMN_WIKI_USERID, wiki.getInt("postuserid"));
                value.put(COLUMN_WIKI_USERNAME, wiki.getString("postusername"));
                value.put(COLUMN_WIKI_USERTITLE, wiki.getString("postusertitle"));
                // Post count and reputation are stored from JSON strings although their schema
                // type is INTEGER.
                value.put(COLUMN_WIKI_USERNUMPOSTS, wiki.getString("postusernumposts"));
                value.put(COLUMN_WIKI_JOINDATE, wiki.getString("postuserjoindate"));
                value.put(COLUMN_WIKI_USERREP, wiki.getString("postuserreputation"));
                value.put(COLUMN_WIKI_USERREP_COLOR, wiki.getString("postuserreputationcolor"));
                value.put(COLUMN_WIKI_SHOWREP, wiki.getBoolean("showreputation") ? 1 : 0);
                value.put(COLUMN_WIKI_TIMEPOSTED, wiki.getString("timeposted"));
                value.put(COLUMN_WIKI_BODYTEXT, wiki.getString("body"));
                value.put(COLUMN_WIKI_INDEX, index++);
                value.put(COLUMN_WIKI_THREADID, tid);
                value.put(COLUMN_WIKI_FORUMID, fid);
                value.put(COLUMN_WIKI_PAGE, page);
                wikis.add(value);
            } catch (JSONException e) {
                e.printStackTrace();
                SlickUtils.sendTraceReport(e);
            }
        }

        return wikis.toArray(new ContentValues[wikis.size()]);
    }

    private static final String ONE_WIKI = "Wiki Community Board";
    private static final String WIKI_DIV = "<div class='divider'>Last edited by ";
    private static final String WIKI_CSS = "<div class='line'></div><div class='wikibody'>";
    private static final String WIKI_END_HEADER = "</div>";
    /**
     * Closes the wikibody div, the wikiview div and the wikipadding div, in that order; the outer
     * wiki div is closed by the caller below.
     */
    private static final String WIKI_END_HTML = WIKI_END_HEADER+"</div>"+WIKI_END_HEADER;

    private static final String WIKI_PADDING = "<div class='wikipadding'>";

    /**
     * Wraps already formatted wiki HTML in a header and an "edited by" line. The inputs are
     * inserted as given, so markup in them becomes part of the page.
     */
    public static String getFormatWikiHtml(String html, String edited_by, String date){
        StringBuilder sb = new StringBuilder(1024);

        sb.append("<div class='wiki' id='wiki'><div class='wikiheader'>"+ONE_WIKI+WIKI_END_HEADER);
        sb.append(WIKI_PADDING+"<div class='wikiview'>" + WIKI_DIV + edited_by + ";<br />"+ date + WIKI_END_HEADER + WIKI_CSS);
        sb.append(html + WIKI_END_HTML+"</div>");

        return sb.toString();
    }
}
