package net.evlaro.android.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.SparseArray;

import net.evlaro.android.R;
import net.evlaro.android.util.SlickUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains a static structure of strings and builders for Slick Deals deal categories and tags.
 */
public class SlickCategory {

    /**
     * The path segment is the table name, giving the category table its own provider URI.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://net.evlaro.android.provider/" + SlickCategory.TABLE_CATEGORY);

    /**
     * Category table name
     */
    public static final String TABLE_CATEGORY = "slick_category";

    /**
     * Integer category ID column name
     */
    public static final String COLUMN_CATEGORY_ID = BaseColumns._ID;
    /**
     * String category name column name
     */
    public static final String COLUMN_CATEGORY_NAME = "slick_category_name";
    /**
     * Integer tag ID column name
     */
    public static final String COLUMN_CATEGORY_TAG = "slick_category_tagid";
    /**
     * String tag name column name
     */
    public static final String COLUMN_CATEGORY_TAGNAME = "slick_category_tagname";
    /**
     * Integer sort order column name
     */
    public static final String COLUMN_CATEGORY_SORTORDER = "slick_category_sortorder";
    /**
     * Integer parent forum ID column name
     */
    public static final String COLUMN_CATEGORY_FORUMID = "slick_category_forumid";
    /**
     * Integer page count column name
     */
    public static final String COLUMN_CATEGORY_PAGES = "slick_category_pagecount";

    /**
     * Projection used to retrieve all columns of Category data (SELECT * FROM slick_category).
     */
    public static final String[] PROJECTION_CATEGORY = {COLUMN_CATEGORY_ID, COLUMN_CATEGORY_NAME, COLUMN_CATEGORY_TAG,
            COLUMN_CATEGORY_TAGNAME, COLUMN_CATEGORY_PAGES, COLUMN_CATEGORY_FORUMID, COLUMN_CATEGORY_SORTORDER, "update_timestamp"};

    /**
     * Schema of the Category table.  SCHEMA_CATEGORY[x][0] = col name, [x][1] = col type, [x][2] = full col name
     */
    public static final String[][] SCHEMA_CATEGORY = {{COLUMN_CATEGORY_ID, "INTEGER UNIQUE", COLUMN_CATEGORY_ID},
            {COLUMN_CATEGORY_NAME, "VARCHAR", COLUMN_CATEGORY_NAME},
            {COLUMN_CATEGORY_TAG, "INTEGER", COLUMN_CATEGORY_TAG},
            {COLUMN_CATEGORY_TAGNAME, "VARCHAR", COLUMN_CATEGORY_TAGNAME},
            {COLUMN_CATEGORY_PAGES, "INTEGER", COLUMN_CATEGORY_PAGES},
            {COLUMN_CATEGORY_FORUMID, "INTEGER", COLUMN_CATEGORY_FORUMID},
            {COLUMN_CATEGORY_SORTORDER, "INTEGER", COLUMN_CATEGORY_SORTORDER},
            {"update_timestamp", "DATETIME", "update_timestamp"}};

    /**
     * Parse JSON array of categories and add result to an output map
     *
     * @param jDeal       deal JSON object to parse categories from
     * @param categoryOut put parser result in this ContentValues and sparsearray for each object parsed
     * @return categories for deal
     * @throws JSONException if a required field is missing or has the wrong type
     */
    public static String parseCategories(JSONObject jDeal, final SparseArray<ContentValues> categoryOut) throws JSONException {
        // Unlike parseDealTag, this throws if the categories array or a category name is missing.
        JSONArray categories = jDeal.getJSONArray("categories");
        StringBuilder categoryBuilder = new StringBuilder(128);
        for (int c = 0; c < categories.length(); c++) {
            JSONObject catObj = categories.getJSONObject(c);
            String catName = catObj.getString("name");
            categoryBuilder.append(catName);
            // A separator goes after every name but the last, e.g. "A, B, C".
            if (c < categories.length() - 1) {
                categoryBuilder.append(", ");
            }
            // categoryOut is optional; pass null to get only the joined name string.
            if (categoryOut != null) {
                int catId = catObj.getInt("id");
                ContentValues cat = new ContentValues();
                cat.put(COLUMN_CATEGORY_ID, catId);
                cat.put(COLUMN_CATEGORY_NAME, catObj.getString("name"));
                // Tag columns are set only when present, so an update leaves existing tag values
                // alone.
                if (catObj.has("tagid"))
                    cat.put(COLUMN_CATEGORY_TAG, catObj.optInt("tagid"));
                if (catObj.has("tagname"))
                    cat.put(COLUMN_CATEGORY_TAGNAME, catObj.optString("tagname"));
                // Keyed by id, so a repeated category id keeps only its last values.
                categoryOut.put(catId, cat);
            }
        }
        return categoryBuilder.toString();
    }

    /**
     * Attempts to parse and returns tag name of a deal json object.
     *
     * @param jDeal JSON object to parse tags from
     * @return Any tags that apply to deal or empty string if none applied
     */
    public static String parseDealTag(JSONObject jDeal) {
        // Lenient version: a missing array or a non-object entry is skipped, never thrown. A
        // skipped last entry can leave a trailing ", ".
        JSONArray categories = jDeal.optJSONArray("categories");
        StringBuilder categoryBuilder = new StringBuilder(128);
        for (int c = 0; categories != null && c < categories.length(); c++) {
            JSONObject catObj = categories.optJSONObject(c);
            if (catObj != null) {
                String catName = catObj.optString("name");
                categoryBuilder.append(catName);
                if (c < categories.length() - 1) {
                    categoryBuilder.append(", ");
                }
            }
        }
        return categoryBuilder.toString();
    }

    /**
     * Parses the paging information of a category JSON obj and stores the page count (and the name of special
     * categories) for the category, inserting the row if it does not exist yet.
     *
     * @param categoryObj JSONObject to parse the paging information from
     * @param categoryID  Category ID being parsed
     * @param dbResolver  Database resolver object
     * @throws org.json.JSONException if the JSON cannot be parsed
     */
    public static void parseCurrentCategory(JSONObject categoryObj, int categoryID, ContentResolver dbResolver, Context cx) throws JSONException {
        ContentValues values = new ContentValues();
        // Page count is the current page plus the remaining pages, e.g. currentpage 2 and more 3
        // give 5. Without paging data it is 1.
        int currentpage = categoryObj.optInt("currentpage", 1);
        int morepages = categoryObj.optInt("more", 0);

        values.put(COLUMN_CATEGORY_ID, categoryID);
        values.put(COLUMN_CATEGORY_PAGES, currentpage + morepages);

        String catName = getSpecialCategoryName(categoryID, cx);
        if (catName != null) {
            values.put(COLUMN_CATEGORY_NAME, catName);
        }

        // Upsert: the row is inserted only when no row with this id was updated.
        if (dbResolver.update(SlickCategory.CONTENT_URI, values, COLUMN_CATEGORY_ID + "=?", SlickUtils.i2StrA(categoryID)) < 1) {
            dbResolver.insert(SlickCategory.CONTENT_URI, values);
        }
    }

    /**
     * Returns a localized name for the fixed category ids handled here, or null for any other id
     * so callers keep the stored name.
     */
    public static String getSpecialCategoryName(int categoryID, Context cx) {
        String name = null;
        switch (categoryID) {
            case 952:
                name = cx.getString(R.string.slick_menu_popular);
                break;
            case 950:
                name = cx.getString(R.string.slick_menu_frontpage);
                break;
            case 951:
                name = cx.getString(R.string.slick_menu_local);
                break;
            case 4:
                name = cx.getString(R.string.forum_freebies);
                break;
            case 30:
                name = cx.getString(R.string.forum_dealtalk);
                break;
            case 9:
                name = cx.getString(R.string.forum_hotdeals);
                break;
            case 953:
                name = cx.getString(R.string.slick_menu_forums);
                break;
        }
        return name;
    }

    /**
     * Missing tag fields are stored as 0 and an empty string. The name, id and sortOrder fields
     * are required.
     */
    public static ContentValues parseCategory(JSONObject catObj, int forumId) throws JSONException {
        ContentValues result = new ContentValues();
        result.put(COLUMN_CATEGORY_ID, catObj.getInt("id"));
        result.put(COLUMN_CATEGORY_NAME, catObj.getString("name"));
        result.put(COLUMN_CATEGORY_TAG, catObj.optInt("tagid"));
        result.put(COLUMN_CATEGORY_TAGNAME, catObj.optString("tagname"));
        result.put(COLUMN_CATEGORY_SORTORDER, catObj.getInt("sortOrder"));
        result.put(COLUMN_CATEGORY_FORUMID, forumId);
        return result;
    }
}
