/*
 * Describes the local forum table for the content provider and converts server forum JSON into
 * rows for it. The column constants make up PROJECTION_FORUM and SCHEMA_FORUM, where each schema
 * entry pairs a column with its SQL type. parseForum builds ContentValues keyed by the same names
 * and adds the caller's position as the index.
 */
package net.evlaro.android.data;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Contains a static structure of strings and builders for Slick Deals forum/browse data.
 * 
 */
public class SlickForum {
	
	/** Forum table name */
	public static final String TABLE_FORUM = "slick_forum";

	// Forum column names
    public static final String COLUMN_FORUM_ID = BaseColumns._ID;
    public static final String COLUMN_FORUM_TITLE = "slick_forum_title";
    public static final String COLUMN_FORUM_HEADER = "slick_forum_header";
    public static final String COLUMN_FORUM_DESCRIPTION = "slick_forum_description";
    public static final String COLUMN_FORUM_NUMTHREAD = "slick_forum_numthreads";
    public static final String COLUMN_FORUM_SORTORDER = "slick_forum_sortorder";
    /**
     * Filled from a JSON boolean in parseForum, although the schema declares the column INTEGER.
     */
    public static final String COLUMN_FORUM_ISPINNED = "slick_forum_ispinned";
    public static final String COLUMN_FORUM_PINNEDINDEX = "slick_forum_pinnedorder";
    /**
     * parseForum does not set this column.
     */
    public static final String COLUMN_FORUM_PAGE_COUNT = "slick_forum_pagecount";
    public static final String COLUMN_FORUM_INDEX = "slick_forum_index";

    /**
     * The path segment is the table name, built the same way as the alert and category URIs.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://net.evlaro.android.provider/" + TABLE_FORUM);
    /**
     * Projection used to retrieve all columns of Forum data (SELECT * FROM slick_forum).
     */
    public static final String[] PROJECTION_FORUM = {COLUMN_FORUM_ID, COLUMN_FORUM_TITLE, COLUMN_FORUM_HEADER,
            COLUMN_FORUM_DESCRIPTION, COLUMN_FORUM_NUMTHREAD, COLUMN_FORUM_SORTORDER, COLUMN_FORUM_ISPINNED,
            COLUMN_FORUM_PINNEDINDEX, COLUMN_FORUM_PAGE_COUNT, COLUMN_FORUM_INDEX, "update_timestamp"};

    /**
     * Schema of the Forum table.  SCHEMA_FORUM[x][0] = col name, [x][1] = col type, [x][2] = full col name
     */
    public static final String[][] SCHEMA_FORUM = {{COLUMN_FORUM_ID, "INTEGER UNIQUE", COLUMN_FORUM_ID},
            {COLUMN_FORUM_TITLE, "VARCHAR", COLUMN_FORUM_TITLE},
            {COLUMN_FORUM_HEADER, "VARCHAR", COLUMN_FORUM_HEADER},
            {COLUMN_FORUM_DESCRIPTION, "VARCHAR", COLUMN_FORUM_DESCRIPTION},
            {COLUMN_FORUM_NUMTHREAD, "INTEGER", COLUMN_FORUM_NUMTHREAD},
            {COLUMN_FORUM_SORTORDER, "INTEGER", COLUMN_FORUM_SORTORDER},
            {COLUMN_FORUM_ISPINNED, "INTEGER", COLUMN_FORUM_ISPINNED},
            {COLUMN_FORUM_PINNEDINDEX, "INTEGER", COLUMN_FORUM_PINNEDINDEX},
            {COLUMN_FORUM_PAGE_COUNT, "INTEGER", COLUMN_FORUM_PAGE_COUNT},
            {COLUMN_FORUM_INDEX, "INTEGER", COLUMN_FORUM_INDEX},
            {"update_timestamp", "DATETIME", "update_timestamp"}};

    /**
     * Every field read with getInt, getString or getBoolean is required, so a forum missing any of
     * id, title, header, description, numthreads, sortOrder, ispinned or pinnedorder throws
     * JSONException and yields no values.
     */
    public static ContentValues parseForum(JSONObject forum, int index) throws JSONException {
        ContentValues result = new ContentValues();
        result.put(COLUMN_FORUM_ID, forum.getInt("id"));
        result.put(COLUMN_FORUM_TITLE, forum.getString("title"));
        result.put(COLUMN_FORUM_HEADER, forum.getString("header"));
        result.put(COLUMN_FORUM_DESCRIPTION, forum.getString("description"));
        result.put(COLUMN_FORUM_NUMTHREAD, forum.getInt("numthreads"));
        result.put(COLUMN_FORUM_SORTORDER, forum.getInt("sortOrder"));
        // Stored as a Boolean, which SQLite keeps in the INTEGER column as 1 or 0.
        result.put(COLUMN_FORUM_ISPINNED, forum.getBoolean("ispinned"));
        result.put(COLUMN_FORUM_PINNEDINDEX, forum.getInt("pinnedorder"));
        // index comes from the caller rather than the JSON and is stored unchanged.
        result.put(COLUMN_FORUM_INDEX, index);
        return result;
    }
}
