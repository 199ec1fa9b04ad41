/*
 * Moves forum posts between a JSON response, a content-provider table and HTML. parsePostJSON
 * checks the response status, deletes the stored rows for one thread page, and then bulk-inserts
 * the first post, the wiki posts (page 1 only) and the remaining posts, each converted by
 * parsePostList. The getCommentListHtml overloads and getDealCommentListHtml read rows back
 * through a Cursor and hand each row to formatPostHtml. formatPostHtml looks columns up by the
 * names defined here, so the cursor must have been queried with those columns. The column,
 * projection and schema constants are shared so that table creation, queries and inserts agree on
 * names.
 */
package net.evlaro.android.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;

import net.evlaro.android.util.SlickUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and is used without creating instances.
 */
public class SlickPost {

	// provider
	public static final Uri CONTENT_URI = Uri.parse("content://net.evlaro.android.provider/" + SlickPost.TABLE_POST);

	// table
	public static final String TABLE_POST = "slick_post";

	// columns
	public static final String COLUMN_POST_ID = BaseColumns._ID;
	/**
	 * Each column name carries the table-name prefix; update_timestamp appears only as a literal
	 * in the projection and schema below.
	 */
	public static final String COLUMN_POST_USERID = "slick_post_postuserid";
    public static final String COLUMN_POST_USERNAME = "slick_post_postusername";
    public static final String COLUMN_POST_USERTITLE = "slick_post_postusertitle";
    public static final String COLUMN_POST_USERNUMPOSTS = "slick_post_postusernumposts";
    public static final String COLUMN_POST_JOINDATE = "slick_post_postuserjoindate";
    public static final String COLUMN_POST_USERREP = "slick_post_postuserreputation";
    public static final String COLUMN_POST_USERREP_COLOR = "slick_post_postuserreputationcolor";
    public static final String COLUMN_POST_SHOWREP = "slick_post_showreputation";
    public static final String COLUMN_POST_TIMEPOSTED = "slick_post_timeposted";
    public static final String COLUMN_POST_BODYTEXT = "slick_post_bodytext";
    public static final String COLUMN_POST_INDEX = "slick_post_index";
    public static final String COLUMN_POST_PAGE = "slick_post_currentpage";
    public static final String COLUMN_POST_THREADID = "slick_post_threadid";
    public static final String COLUMN_POST_FORUMID = "slick_post_forumid";
    public static final String COLUMN_POST_WIKIPOST = "slick_post_wikipost";

	// projection
	public static final String[] PROJECTION_POST = new String[] {
		COLUMN_POST_ID, COLUMN_POST_USERID, COLUMN_POST_USERNAME, COLUMN_POST_USERTITLE,
        COLUMN_POST_USERNUMPOSTS, COLUMN_POST_JOINDATE, COLUMN_POST_USERREP, COLUMN_POST_USERREP_COLOR,
        COLUMN_POST_SHOWREP, COLUMN_POST_PAGE, COLUMN_POST_TIMEPOSTED, COLUMN_POST_BODYTEXT,
        COLUMN_POST_INDEX, COLUMN_POST_THREADID, COLUMN_POST_FORUMID, COLUMN_POST_WIKIPOST,
        "update_timestamp"
	};

	// column schema
	public static final String[][] SCHEMA_POST = new String[][] {
		{ COLUMN_POST_ID, "INTEGER UNIQUE", COLUMN_POST_ID},
        { COLUMN_POST_USERID, "INTEGER", COLUMN_POST_USERID},
        { COLUMN_POST_USERNAME, "VARCHAR", COLUMN_POST_USERNAME},
        { COLUMN_POST_USERTITLE, "VARCHAR", COLUMN_POST_USERTITLE},
        { COLUMN_POST_USERNUMPOSTS, "INTEGER", COLUMN_POST_USERNUMPOSTS},
        { COLUMN_POST_JOINDATE, "VARCHAR", COLUMN_POST_JOINDATE},
        { COLUMN_POST_USERREP, "INTEGER", COLUMN_POST_USERREP},
        { COLUMN_POST_USERREP_COLOR, "VARCHAR", COLUMN_POST_USERREP_COLOR},
        { COLUMN_POST_SHOWREP, "INTEGER", COLUMN_POST_SHOWREP},
        { COLUMN_POST_TIMEPOSTED, "VARCHAR", COLUMN_POST_TIMEPOSTED},
        { COLUMN_POST_BODYTEXT, "VARCHAR", COLUMN_POST_BODYTEXT},
        { COLUMN_POST_INDEX, "INTEGER", COLUMN_POST_INDEX},
        { COLUMN_POST_PAGE, "INTEGER", COLUMN_POST_PAGE},
        { COLUMN_POST_THREADID, "INTEGER", COLUMN_POST_THREADID},
        { COLUMN_POST_FORUMID, "INTEGER", COLUMN_POST_FORUMID},
        { COLUMN_POST_WIKIPOST, "INTEGER", COLUMN_POST_WIKIPOST},
		{ "update_timestamp", "DATETIME", "update_timestamp"}
	};

    // parse post list response, returns the status on failure or null on success
    public static String parsePostJSON(final ContentResolver content, final JSONObject data, final int forumId, final int threadId, final int page, final int maxPerPage) throws JSONException {
        // Stays null on success; any other status, compared case-insensitively, becomes the return
        // value, and a missing status key throws JSONException before anything is deleted.
        String result = null;
        // is it success?
        if( !"success".equalsIgnoreCase(data.getString("status")) )
        {
            // Logs the whole response body before the status is handed back.
            Log.e(TAG, "Error details: " + (data instanceof JSONObject ? JSONObjectInstrumentation.toString(data) : data.toString()));
            // No rows are deleted or inserted on this path, so stored posts for the page stay as
            // they were.
            result = data.getString("status");
        }
        else
        {
            // remove existing posts for this thread page
            content.delete(CONTENT_URI,
                    COLUMN_POST_THREADID+"=? AND "+COLUMN_POST_PAGE+"=?", SlickUtils.i2StrA(threadId, page));

            // start with first post
            final JSONArray firstpostData = data.optJSONArray("firstpost");
            // This runs after the rows for this thread and page are deleted, so a refetch replaces
            // the page rather than adding to it; firstpost is optional and may be absent.
            if( firstpostData != null && firstpostData.length() > 0)
            {
                // parse firstPost
                ContentValues[] firstPost = parsePostList(firstpostData, forumId, threadId, page, maxPerPage);
                // parsePostList drops entries that fail to parse, so the array can be empty; for a
                // kept entry the index becomes absolute, e.g. page 3 with 20 per page gives
                // (3-1)*20+1 = 41.
                if( firstPost.length > 0 )
                    firstPost[0].put(COLUMN_POST_INDEX, (page-1)*maxPerPage+1);
                // The first post is inserted before the wiki and regular posts, so it is stored
                // ahead of them.
                content.bulkInsert(CONTENT_URI, firstPost);
            }

            // get wiki if on page 1
            final JSONArray wikiData = data.optJSONArray("wiki");
            // Wiki posts are stored only for page 1; optJSONArray yields null when the key is
            // missing, which skips this block.
            if( page == 1 && wikiData != null && wikiData.length() > 0 )
            {
                // parse wiki goes next
                ContentValues[] wikiPost = parsePostList(wikiData, forumId, threadId, page, maxPerPage);
                // On page 1 the first post gets index 1, so wiki posts follow it: two wiki entries
                // get indexes 2 and 3 and are flagged with 1 in the wiki column.
                for( int i=0; i<wikiPost.length; ++i ) {
                    wikiPost[i].put(COLUMN_POST_WIKIPOST, 1);
                    wikiPost[i].put(COLUMN_POST_INDEX, 2+i);
                }
                // Unlike the first post, an empty wiki array would still reach here only if every
                // entry failed to parse.
                content.bulkInsert(CONTENT_URI, wikiPost);
            }

            // parse the rest
            final JSONArray postData = data.getJSONArray("posts");
            // posts is required: getJSONArray throws if it is missing, and the exception reaches
            // the caller with the delete and any first-post or wiki inserts already applied; these
            // rows keep the index taken from their own postnumber.
            ContentValues[] insertValues = parsePostList(postData, forumId, threadId, page, maxPerPage);
            // insert
            content.bulkInsert(CONTENT_URI, insertValues);
        }

        // Null means the page was stored; a string is the server status to report.
        return result;
    }

    // parse post list
    public static  ContentValues[] parsePostList(final JSONArray postData, final int forumId, final int threadId, final int page, final int maxPerPage) throws JSONException {
        // Builds one ContentValues per array element; the caller inserts them and may overwrite
        // the index and wiki columns.
        ContentValues[] values = null;
        final int length = postData.length();
        // Sized to the input length because at most one entry is added per element.
        ArrayList<ContentValues> valueList = new ArrayList<ContentValues>(length);

        // Each element is handled in its own try, so one malformed post does not stop the rest.
        for (int i = 0; i < length; ++i) {
            // add each post
            try {
                // create content values
                ContentValues post = new ContentValues();
                // Throws if the element is not an object, which is caught below like a missing
                // field.
                JSONObject postObj = postData.getJSONObject(i);

                // set required values
                post.put(COLUMN_POST_ID, postObj.getInt("id"));
                // Every field read from the JSON is required; a missing key or wrong type throws
                // and the whole post is skipped.
                post.put(COLUMN_POST_USERID, postObj.getInt("postuserid"));
                post.put(COLUMN_POST_USERNAME, postObj.getString("postusername"));
                post.put(COLUMN_POST_USERTITLE, postObj.getString("postusertitle"));
                post.put(COLUMN_POST_USERNUMPOSTS, postObj.getString("postusernumposts"));
                post.put(COLUMN_POST_JOINDATE, postObj.getString("postuserjoindate"));
                post.put(COLUMN_POST_USERREP, postObj.getString("postuserreputation"));
                post.put(COLUMN_POST_USERREP_COLOR, postObj.getString("postuserreputationcolor"));
                // The JSON boolean is stored as 1 or 0 because the column is INTEGER.
                post.put(COLUMN_POST_SHOWREP, postObj.getBoolean("showreputation") ? 1 : 0);
                post.put(COLUMN_POST_TIMEPOSTED, postObj.getString("timeposted"));
                post.put(COLUMN_POST_BODYTEXT, postObj.getString("body"));
                // postnumber is the post's position in the thread and is what the HTML shows as
                // the post number.
                post.put(COLUMN_POST_INDEX, postObj.getInt("postnumber"));
                // Thread, forum and page come from the arguments, not the JSON; these are the
                // values parsePostJSON's delete matches on.
                post.put(COLUMN_POST_THREADID, threadId);
                post.put(COLUMN_POST_FORUMID, forumId);
                post.put(COLUMN_POST_PAGE, page);
                // Defaults to not-wiki; parsePostJSON sets 1 for wiki entries after this returns.
                post.put(COLUMN_POST_WIKIPOST, 0);

                valueList.add(post);
            } catch (JSONException jsone) {
                jsone.printStackTrace();
                // The failure is reported and the element is dropped, so the returned array can be
                // shorter than the input.
                SlickUtils.sendTraceReport(jsone);
            }
        }
        // turn into array
        values = valueList.toArray(new ContentValues[valueList.size()]);
        // Never null; an empty input or all-failed input gives a zero-length array.
        return values;
    }

    /**
     * Produces a full page; the title header is drawn only when page is 1.
     */
    public static String getCommentListHtml(final Cursor cursor, final boolean isLoggedIn, final int page, final int maxPage, final String title, final String imageUrl) {
        // The conditional resolves to page == 1, so pages after the first render every post with
        // the plain header.
        return getCommentListHtml(cursor, isLoggedIn, page, maxPage, true, page == 1 ? true : false, title, imageUrl);
    }

    /**
     * Produces either a full page or a bare fragment, never with a title header.
     */
    public static String getCommentListHtml(final Cursor cursor, final boolean isLoggedIn, final int page, final int maxPage, final boolean isFirst) {
        return getCommentListHtml(cursor, isLoggedIn, page, maxPage, isFirst, false, null, null);
    }

    /**
     * isFirst decides whether the output is a full HTML document with a stylesheet and nav bars
     * above and below, or only the multiitem div for appending to existing markup.
     */
    public static String getCommentListHtml(final Cursor cursor, final boolean isLoggedIn, final int page, final int maxPage, final boolean isFirst, boolean isTitle, final String title, final String imageUrl) {
        StringBuilder html = new StringBuilder(1024);

        // The link and nav bars are added only for a full document, so a fragment carries no
        // navigation.
        if( isFirst )
            html.append("<html><head><link rel='stylesheet' href='file:///android_asset/slick.css' /></head><body>");


        // add nav bar
        if( isFirst )
            SlickThread.createNavBar(html, page, maxPage);

        // add header
        html.append("<div class='multiitem'>");

        // add comments
        if( cursor == null || cursor.isClosed() || !cursor.moveToFirst() )
        {
            // A null, closed or empty cursor all give this placeholder inside the multiitem div.
            html.append("No Comments Yet");
        }
        else
        {
            // dump rows
            do
            {
                // The title header is used only for the first row, since isTitle is cleared after
                // it; the loop leaves the cursor past the last row.
                formatPostHtml(html, cursor, isLoggedIn, isTitle, title, imageUrl);
                // no more title
                isTitle = false;
            }while(cursor.moveToNext());
        }

        // close multiitem
        html.append("</div>");

        // closer the html
        if( isFirst )
        {
            // add footer
            SlickThread.createNavBar(html, page, maxPage);
            // The same nav bar is written again as a footer before the document is closed.
            html.append("</body></html>");
        }

        return html.toString();
    }

    /**
     * Always returns a fragment with no html or body tags, wrapped in a comments div with its own
     * header.
     */
    public static String getDealCommentListHtml(final Cursor cursor, final boolean isLoggedIn, final int page, final int maxPage, final int commentCount) {
        StringBuilder html = new StringBuilder(1024);
        // Deal comments never use the title header.
        final boolean isTitle = false;

        // add comments
        html.append("<div class='comments' id='comments'>");

        // header
        html.append("<div class='commentheader'>");
        html.append("Comments");
        html.append("<div class='commentcount'>(");
        // The count shown comes from the argument, not from the number of cursor rows.
        html.append(commentCount);
        html.append(")</div>");
        html.append("</div>");

        // Nav bars appear only when there is more than one page, unlike getCommentListHtml, which
        // adds them for every full page.
        if( maxPage > 1 )
        SlickThread.createNavBar(html, page, maxPage);

        // multi comment
        html.append("<div class='commentview'>");
        html.append("<div class='multiitem'>");

        // add comments
        if( cursor != null && !cursor.isClosed() && cursor.moveToFirst() )
        {
            // dump rows
            do
            {
                // With no rows the multiitem div stays empty; no placeholder text is written here.
                formatPostHtml(html, cursor, isLoggedIn, isTitle, null, null);
            }while(cursor.moveToNext());
        }

        // close multiitem
        html.append("</div>");
        // close commentview
        html.append("</div>");

        // The bottom nav bar uses the same rule as the top one.
        if( maxPage > 1 )
        SlickThread.createNavBar(html, page, maxPage);

        // close comments
        html.append("</div>");

        // The comments div opened at the start is closed just before this.
        return html.toString();
    }

    /**
     * Format post separately so we can reuse in multiple contexts
     */
    private static void formatPostHtml(final StringBuilder html, final Cursor cursor, final boolean isLoggedIn, final boolean isTitle, final String title, final String imageUrl) {
        // each post
        html.append("<div class='post' id='");
        // The row id becomes the div id, and the same id is used in the reply link below.
        html.append(cursor.getInt(cursor.getColumnIndex(COLUMN_POST_ID)));
        html.append("'>");

        // check for thread image
        if( isTitle && title != null && title.length() > 0)
        {
            // add image
            if( imageUrl != null && imageUrl.length() > 0 && !"null".equalsIgnoreCase(imageUrl))
            {
                // An image is drawn only when a title is shown and the URL is non-empty and not
                // the literal text null.
                html.append("<div class='threadimage' >");
                html.append("<img src='");
                html.append(TextUtils.htmlEncode(imageUrl));
                html.append("' />");
                html.append("</div>");
            }

            // add title
            html.append("<div class='title'>");
            // The title is HTML-encoded, so markup in it is shown as text.
            html.append(TextUtils.htmlEncode(title));
            html.append("</div>");
            html.append("<div class='line'></div><div class='postdate' style='font-size:10pt;'>");
            // The stored timeposted string is passed through SlickUtils.recentDate before display.
            String time = SlickUtils.recentDate(cursor.getString(cursor.getColumnIndex(COLUMN_POST_TIMEPOSTED)));
            html.append(time);
            html.append(" by ");
            html.append("<div class='username' style='display:inline; font-size:10pt;'>");
            html.append(TextUtils.htmlEncode(cursor.getString(cursor.getColumnIndex(COLUMN_POST_USERNAME))));
            html.append(" <div class='userrep' style='font-size:10pt;'>(");
            html.append("<div class='userrepcount' style='font-size:10pt;'>");
            // Reputation is read as an int, though parsePostList stored it from a JSON string.
            html.append(cursor.getInt(cursor.getColumnIndex(COLUMN_POST_USERREP)));
            html.append("</div>");
            html.append("<div class='userrepsymbol' style='font-size:10pt;color: ");
            // The color is encoded because it is placed inside a style attribute.
            html.append(TextUtils.htmlEncode(cursor.getString(cursor.getColumnIndex(COLUMN_POST_USERREP_COLOR))));
            html.append("' >&#9724;</div>)");
            html.append("</div>");
            html.append("</div></div><br/>");
        }
        else
        {
            // post header
            html.append("<div class='username'>");
            // Regular posts show name, reputation and post number, with the date below a separator
            // line.
            html.append(TextUtils.htmlEncode(cursor.getString(cursor.getColumnIndex(COLUMN_POST_USERNAME))));
            html.append(" <div class='userrep'>(");
            html.append("<div class='userrepcount'>");
            html.append(cursor.getInt(cursor.getColumnIndex(COLUMN_POST_USERREP)));
            html.append("</div>");
            html.append("<div class='userrepsymbol' style='color: ");
            html.append(TextUtils.htmlEncode(cursor.getString(cursor.getColumnIndex(COLUMN_POST_USERREP_COLOR))));
            html.append("' >&#9724;</div>)");
            html.append("</div>");
            html.append("<div class='postnum'>");
            // Shows the index stored per row, e.g. 41 for the first post of page 3 at 20 per page.
            html.append(cursor.getInt(cursor.getColumnIndex(COLUMN_POST_INDEX)));
            html.append("</div>");
            html.append("</div>");
            html.append("<div class='line'></div><div class='postdate'>");
            String time = SlickUtils.recentDate(cursor.getString(cursor.getColumnIndex(COLUMN_POST_TIMEPOSTED)));
            html.append(time);
            html.append("</div>");
        }

        // body
        html.append("<br/><div class='posttext'>");
        // The body is appended without encoding, so HTML in it renders as markup.
        html.append(cursor.getString(cursor.getColumnIndex(COLUMN_POST_BODYTEXT)));
        html.append("</div>");

        // close post
        html.append("</div>");

        // post button
        html.append("<div class='postfooter'>");
        // The reply button is added only for logged-in users.
        if( isLoggedIn ) {
            // The link target has the form slickreply:<post id>:<encoded username>, e.g.
            // slickreply:41:name.
            html.append("<div class='postreply'><a href='slickreply:");
            html.append(cursor.getInt(cursor.getColumnIndex(COLUMN_POST_ID)));
            html.append(":");
            html.append(TextUtils.htmlEncode(cursor.getString(cursor.getColumnIndex(COLUMN_POST_USERNAME))));
            html.append("'><img src='file:///android_res/drawable/postcellreplybutton2x.png'/></a></div>");
        }
        // The footer div is closed even when it holds no reply button, so each post leaves the
        // same structure.
        html.append("</div>");
    }

	// tag
	private static final String TAG = "SlickPost";
}
