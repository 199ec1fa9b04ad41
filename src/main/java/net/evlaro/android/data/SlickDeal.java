/*
 * Turns deal JSON from the server into ContentValues rows for a content-provider table, and
 * renders deals as list rows and as HTML strings for a web view. On the storage path,
 * parseDealJSON checks the response status and refreshes category data through SlickCategory. It
 * then hands the "deals" array to parseDealList, which builds each row with parseDeal and stamps
 * it with index, page and category. Finally it can delete the old rows for that category and page
 * before bulk-inserting the new ones. The column-name constants are shared by PROJECTION_DEAL,
 * SCHEMA_DEAL and the parsers, so a renamed column changes all three at once. On the display path,
 * updateItemViewJSON binds a JSON deal to a reused row view, and the generateHtml and formatHtml
 * methods build pages that load the slick.css and slick.js assets around three container divs.
 */
package net.evlaro.android.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;
import com.androidquery.AQuery;
import com.quaderix.fastlibrary.request.FastVolley;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evlaro.android.R;
import net.evlaro.android.SlickFragment;
import net.evlaro.android.util.SlickUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field and method here is static, so the class is never instantiated; it groups the deal
 * table definition with its parsing and rendering helpers.
 */
public class SlickDeal {
    public static final String TAG = "SlickDeal";

    /**
     * parseDealJSON uses this same URI for both its delete and its bulkInsert, so both act on the
     * same provider table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://net.evlaro.android.provider/slick_deal");
    public static final String TABLE_DEAL = "slick_deal";
    /**
     * The column is BaseColumns._ID, and parseDeal stores the server's "id" in it, so a deal's row
     * id is its server id rather than a locally generated one.
     */
    public static final String COLUMN_DEAL_ID = BaseColumns._ID;
    public static final String COLUMN_DEAL_THREADID = "slick_deal_threadid";
    public static final String COLUMN_DEAL_FORUMID = "slick_deal_forumid";
    public static final String COLUMN_DEAL_POSTID = "slick_deal_postid";
    public static final String COLUMN_DEAL_PERMALINK = "slick_deal_permalink";
    public static final String COLUMN_DEAL_TITLE = "slick_deal_title";
    public static final String COLUMN_DEAL_PREVIEW_IMAGE = "slick_deal_preview_image";
    public static final String COLUMN_DEAL_NUMVOTES = "slick_deal_numvoted";
    public static final String COLUMN_DEAL_PRICE = "slick_deal_price";
    public static final String COLUMN_DEAL_SCORE = "slick_deal_score";
    public static final String COLUMN_DEAL_SCORELEVEL = "slick_deal_scorelevel";
    public static final String COLUMN_DEAL_NUMREPLIES = "slick_deal_numreplies";
    public static final String COLUMN_DEAL_TIMEPOSTED = "slick_deal_timeposted";
    public static final String COLUMN_DEAL_TIMEEXPIRED = "slick_deal_timeexpired";
    public static final String COLUMN_DEAL_HASOUTGOINGLINK = "slick_deal_hasoutgoinglink";
    public static final String COLUMN_DEAL_OUTGOINGLINK = "slick_deal_outgoinglink";
    public static final String COLUMN_DEAL_ISEXPIRED = "slick_deal_isexpired";
    public static final String COLUMN_DEAL_ISFREESHIPPING = "slick_deal_isfreeshipping";
    public static final String COLUMN_DEAL_ISFRONTPAGE = "slick_deal_isfrontpage";
    public static final String COLUMN_DEAL_ISPOPULAR = "slick_deal_ispopular";
    public static final String COLUMN_DEAL_ISLOCAL = "slick_deal_islocal";
    public static final String COLUMN_DEAL_ISFAVORITE = "slick_deal_isfavorite";
    public static final String COLUMN_DEAL_ISFIREDEAL = "slick_deal_isfiredeal";
    public static final String COLUMN_DEAL_ISNEW = "slick_deal_isnew";
    public static final String COLUMN_DEAL_SHOWSCORE = "slick_deal_showscore";
    public static final String COLUMN_DEAL_CANVOTE = "slick_deal_canvote";
    public static final String COLUMN_DEAL_STOREID = "slick_deal_storeid";
    public static final String COLUMN_DEAL_STORENAME = "slick_deal_storename";
    public static final String COLUMN_DEAL_BODYTEXT = "slick_deal_bodytext";
    public static final String COLUMN_DEAL_INDEX = "slick_deal_index";
    public static final String COLUMN_DEAL_PAGE = "slick_deal_page";
    public static final String COLUMN_DEAL_CATEGORY = "slick_deal_category";
    public static final String COLUMN_DEAL_TAGS = "slick_deal_tags";
    public static final String COLUMN_DEAL_NUMPAGES = "slick_deal_numpages";
    public static final String COLUMN_DEAL_VOTE = "slick_deal_vote";
    public static final String COLUMN_DEAL_LATITUDE = "slick_deal_latitude";
    public static final String COLUMN_DEAL_LONGITUDE = "slick_deal_longitude";
    public static final String COLUMN_DEAL_MILESAWAY = "slick_deal_milesaway";
    public static final String COLUMN_DEAL_VALUE = "slick_deal_value";
    public static final String COLUMN_DEAL_DISCOUNT = "slick_deal_discount";
    public static final String COLUMN_DEAL_HASREMINDER = "slick_deal_hasreminder";
    public static final String COLUMN_DEAL_BUTTON_TEXT = "slick_deal_button_text";

    /**
     * The column list for queries on the deal table; its last entry, "update_timestamp", is not
     * put by any parse method in this class.
     */
    public static final String[] PROJECTION_DEAL = new String[]{
            COLUMN_DEAL_ID,
            COLUMN_DEAL_THREADID,
            COLUMN_DEAL_FORUMID,
            COLUMN_DEAL_POSTID,
            COLUMN_DEAL_PERMALINK,
            COLUMN_DEAL_TITLE,
            COLUMN_DEAL_PREVIEW_IMAGE,
            COLUMN_DEAL_NUMVOTES,
            COLUMN_DEAL_PRICE,
            COLUMN_DEAL_SCORE,
            COLUMN_DEAL_SCORELEVEL,
            COLUMN_DEAL_NUMREPLIES,
            COLUMN_DEAL_TIMEPOSTED,
            COLUMN_DEAL_TIMEEXPIRED,
            COLUMN_DEAL_HASOUTGOINGLINK,
            COLUMN_DEAL_OUTGOINGLINK,
            COLUMN_DEAL_ISEXPIRED,
            COLUMN_DEAL_ISFREESHIPPING,
            COLUMN_DEAL_ISFRONTPAGE,
            COLUMN_DEAL_ISPOPULAR,
            COLUMN_DEAL_ISLOCAL,
            COLUMN_DEAL_ISFAVORITE,
            COLUMN_DEAL_ISFIREDEAL,
            COLUMN_DEAL_ISNEW,
            COLUMN_DEAL_SHOWSCORE,
            COLUMN_DEAL_CANVOTE,
            COLUMN_DEAL_STOREID,
            COLUMN_DEAL_STORENAME,
            COLUMN_DEAL_BODYTEXT,
            COLUMN_DEAL_INDEX,
            COLUMN_DEAL_PAGE,
            COLUMN_DEAL_TAGS,
            COLUMN_DEAL_NUMPAGES,
            COLUMN_DEAL_VOTE,
            COLUMN_DEAL_LATITUDE,
            COLUMN_DEAL_LONGITUDE,
            COLUMN_DEAL_MILESAWAY,
            COLUMN_DEAL_VALUE,
            COLUMN_DEAL_DISCOUNT,
            COLUMN_DEAL_HASREMINDER,
            COLUMN_DEAL_BUTTON_TEXT,
            "update_timestamp"
    };

    /**
     * Each row is {column name, SQL type, name again}; _ID and COLUMN_DEAL_INDEX are declared
     * UNIQUE, so no two rows may share a server id or a computed list index.
     */
    public static final String[][] SCHEMA_DEAL = new String[][]{
        {COLUMN_DEAL_ID, "INTEGER UNIQUE", COLUMN_DEAL_ID},
        {COLUMN_DEAL_THREADID, "INTEGER", COLUMN_DEAL_THREADID},
        {COLUMN_DEAL_FORUMID, "INTEGER", COLUMN_DEAL_FORUMID},
        {COLUMN_DEAL_POSTID, "INTEGER", COLUMN_DEAL_POSTID},
        {COLUMN_DEAL_PERMALINK, "VARCHAR", COLUMN_DEAL_PERMALINK},
        {COLUMN_DEAL_TITLE, "VARCHAR", COLUMN_DEAL_TITLE},
        {COLUMN_DEAL_PREVIEW_IMAGE, "VARCHAR", COLUMN_DEAL_PREVIEW_IMAGE},
        {COLUMN_DEAL_NUMVOTES, "INTEGER", COLUMN_DEAL_NUMVOTES},
        {COLUMN_DEAL_PRICE, "VARCHAR", COLUMN_DEAL_PRICE},
        {COLUMN_DEAL_SCORE, "INTEGER", COLUMN_DEAL_SCORE},
        {COLUMN_DEAL_SCORELEVEL, "REAL", COLUMN_DEAL_SCORELEVEL},
        {COLUMN_DEAL_NUMREPLIES, "INTEGER", COLUMN_DEAL_NUMREPLIES},
        {COLUMN_DEAL_TIMEPOSTED, "VARCHAR", COLUMN_DEAL_TIMEPOSTED},
        {COLUMN_DEAL_TIMEEXPIRED, "VARCHAR", COLUMN_DEAL_TIMEEXPIRED},
        {COLUMN_DEAL_HASOUTGOINGLINK, "INTEGER", COLUMN_DEAL_HASOUTGOINGLINK},
        {COLUMN_DEAL_OUTGOINGLINK, "VARCHAR", COLUMN_DEAL_OUTGOINGLINK},
        {COLUMN_DEAL_ISEXPIRED, "INTEGER", COLUMN_DEAL_ISEXPIRED},
        {COLUMN_DEAL_ISFREESHIPPING, "INTEGER", COLUMN_DEAL_ISFREESHIPPING},
        {COLUMN_DEAL_ISFRONTPAGE, "INTEGER", COLUMN_DEAL_ISFRONTPAGE},
        {COLUMN_DEAL_ISPOPULAR, "INTEGER", COLUMN_DEAL_ISPOPULAR},
        {COLUMN_DEAL_ISLOCAL, "INTEGER", COLUMN_DEAL_ISLOCAL},
        {COLUMN_DEAL_ISFAVORITE, "INTEGER", COLUMN_DEAL_ISFAVORITE},
        {COLUMN_DEAL_ISFIREDEAL, "INTEGER", COLUMN_DEAL_ISFIREDEAL},
        {COLUMN_DEAL_ISNEW, "INTEGER", COLUMN_DEAL_ISNEW},
        {COLUMN_DEAL_SHOWSCORE, "INTEGER", COLUMN_DEAL_SHOWSCORE},
        {COLUMN_DEAL_CANVOTE, "INTEGER", COLUMN_DEAL_CANVOTE},
        {COLUMN_DEAL_STOREID, "INTEGER", COLUMN_DEAL_STOREID},
        {COLUMN_DEAL_STORENAME, "VARCHAR", COLUMN_DEAL_STORENAME},
        {COLUMN_DEAL_BODYTEXT, "VARCHAR", COLUMN_DEAL_BODYTEXT},
        {COLUMN_DEAL_INDEX, "INTEGER UNIQUE", COLUMN_DEAL_INDEX},
        {COLUMN_DEAL_PAGE, "INTEGER", COLUMN_DEAL_PAGE},
        {COLUMN_DEAL_CATEGORY, "INTEGER", COLUMN_DEAL_CATEGORY},
        {COLUMN_DEAL_TAGS, "VARCHAR", COLUMN_DEAL_TAGS},
        {COLUMN_DEAL_NUMPAGES, "INTEGER", COLUMN_DEAL_NUMPAGES},
        {COLUMN_DEAL_VOTE, "INTEGER", COLUMN_DEAL_VOTE},
        {COLUMN_DEAL_LATITUDE, "REAL", COLUMN_DEAL_LATITUDE},
        {COLUMN_DEAL_LONGITUDE, "REAL", COLUMN_DEAL_LONGITUDE},
        {COLUMN_DEAL_MILESAWAY, "REAL", COLUMN_DEAL_MILESAWAY},
        {COLUMN_DEAL_VALUE, "REAL", COLUMN_DEAL_VALUE},
        {COLUMN_DEAL_DISCOUNT, "INTEGER", COLUMN_DEAL_DISCOUNT},
        {COLUMN_DEAL_HASREMINDER, "INTEGER", COLUMN_DEAL_HASREMINDER},
        {COLUMN_DEAL_BUTTON_TEXT, "VARCHAR", COLUMN_DEAL_BUTTON_TEXT},
        {"update_timestamp", "DATETIME", "update_timestamp"}
    };



    //===== STATIC METHODS =====//
    public static void parseDealJSON(ContentResolver db, JSONObject data, int category, Context cx, boolean clearPage) throws JSONException {
        // The status string is compared without regard to case; for any other status nothing is
        // deleted or inserted and only the whole response is logged.
        if("success".equalsIgnoreCase(data.getString("status"))){
            JSONArray dealData = data.getJSONArray("deals");
            // A response without "currentpage" is treated as page 1, and this number drives both
            // the index range and the page that clearPage deletes.
            int pageNum = data.optInt("currentpage",1);

            // Category data is parsed before any deals; if it throws, the method exits before the
            // delete, so the stored page stays as it was.
            SlickCategory.parseCurrentCategory(data, category, db, cx);

            // Passing null as the category list means the tags for this response are built without
            // a collecting list.
            ContentValues[] dealEntries = parseDealList(dealData, pageNum, category, null);
            // The delete runs only after parsing has succeeded, and before the insert. This lets a
            // refreshed page replace its old rows without their indexes clashing with the new rows
            // on the UNIQUE index column.
            if(clearPage){
                // The two selection arguments are supplied in the same order as the placeholders,
                // category first and page second.
                db.delete(CONTENT_URI, COLUMN_DEAL_CATEGORY + "=? AND " + COLUMN_DEAL_PAGE + "=?", SlickUtils.i2StrA(category,pageNum));
            }
            // This also runs when every deal failed to parse; with clearPage set, the page then
            // ends up empty.
            db.bulkInsert(CONTENT_URI, dealEntries);
        }else{
            Log.e(TAG,"Error details: "+data);
        }
    }

    /**
     * Builds the rows for one page. A deal that throws JSONException is printed, reported and
     * skipped rather than aborting the whole list.
     */
    public static ContentValues[] parseDealList(JSONArray dealListData, int pageNumber, int category, SparseArray<ContentValues> categoryList) throws JSONException {
        int dealCount = dealListData.length();
        ArrayList<ContentValues> deals = new ArrayList<ContentValues>();
        JSONObject dealData;

        // Indexes start at page × 1000, so page 3 with 25 deals gets 3000 to 3024. Pages sort
        // after one another and stay distinct only while each page holds at most 1000 deals.
        int index = pageNumber * 1000;
        for(int ix=0; ix<dealCount; ix++){
            // If parseDeal throws, the index is not consumed. If parseCategories throws after the
            // index was stamped, that index value is skipped.
            try{
                dealData = dealListData.getJSONObject(ix);
                ContentValues deal = parseDeal(dealData, category);
                deal.put(COLUMN_DEAL_INDEX, index++);
                deal.put(COLUMN_DEAL_PAGE, pageNumber);
                deal.put(COLUMN_DEAL_CATEGORY, category);
                // Deals without a "categories" key get no tags column at all, not an empty one.
                if(dealData.has("categories")){
                    String tags = SlickCategory.parseCategories(dealData, categoryList);
                    deal.put(COLUMN_DEAL_TAGS, tags);
                }
                deals.add(deal);
            } catch (JSONException e) {
                e.printStackTrace();
                SlickUtils.sendTraceReport(e);
            }
        }
        // The returned array holds only the deals that parsed, so it can be shorter than the JSON
        // array.
        return deals.toArray(new ContentValues[deals.size()]);
    }

    /**
     * Builds a partial row of thread-level counters and flags keyed by the given thread id. Only
     * "numreplies" is required; each other field falls back to a default (1 page, score 0, no
     * vote, "BUY NOW").
     */
    public static ContentValues parseThreadInfo(JSONObject dealData, int threadId) throws JSONException{
        ContentValues deal = new ContentValues();
        deal.put(COLUMN_DEAL_NUMREPLIES, dealData.getInt("numreplies"));
        deal.put(COLUMN_DEAL_NUMPAGES, dealData.optInt("numpages", 1));
        deal.put(COLUMN_DEAL_SCORE, dealData.optInt("score", 0));
        deal.put(COLUMN_DEAL_SCORELEVEL, dealData.optDouble("scorelevel", 0));
        deal.put(COLUMN_DEAL_SHOWSCORE, dealData.optBoolean("showscore", false));
        deal.put(COLUMN_DEAL_THREADID, threadId);
        deal.put(COLUMN_DEAL_VOTE, dealData.optInt("vote", 0));
        deal.put(COLUMN_DEAL_BUTTON_TEXT, dealData.optString("customBuyNowText", "BUY NOW"));
        return deal;
    }

    /**
     * Builds one full deal row. Keys read with get* are required and throw JSONException when
     * absent: id, postid, permalink, title, numvoted, score, scorelevel, numreplies, timeposted
     * and isfavorite, plus hasoutgoinglink and outgoinglink when there is no "url". The other keys
     * fall back to defaults.
     */
    public static ContentValues parseDeal(JSONObject dealData, int category) throws JSONException{
        ContentValues deal = new ContentValues();
        deal.put(COLUMN_DEAL_ID, dealData.getInt("id"));
        // optInt without a fallback yields 0 when "threadid" is missing or not numeric.
        deal.put(COLUMN_DEAL_THREADID, dealData.optInt("threadid"));
        deal.put(COLUMN_DEAL_FORUMID, dealData.optInt("forumid", 0));
        deal.put(COLUMN_DEAL_POSTID, dealData.getInt("postid"));
        deal.put(COLUMN_DEAL_PERMALINK, dealData.getString("permalink"));
        deal.put(COLUMN_DEAL_TITLE, dealData.getString("title"));
        // Image, expiry time, store name and body go through optStringNoClobber, so a missing key
        // leaves the column out of the row instead of writing an empty value.
        optStringNoClobber(dealData, "image", COLUMN_DEAL_PREVIEW_IMAGE, deal);
        deal.put(COLUMN_DEAL_NUMVOTES, dealData.getInt("numvoted"));
        deal.put(COLUMN_DEAL_PRICE, dealData.optString("price", ""));
        deal.put(COLUMN_DEAL_SCORE, dealData.getInt("score"));
        deal.put(COLUMN_DEAL_SCORELEVEL, dealData.getDouble("scorelevel"));
        deal.put(COLUMN_DEAL_NUMREPLIES, dealData.getInt("numreplies"));
        deal.put(COLUMN_DEAL_TIMEPOSTED, dealData.getString("timeposted"));
        optStringNoClobber(dealData, "timeexpired", COLUMN_DEAL_TIMEEXPIRED, deal);
        // A "url" key takes precedence over the older pair of link fields. The has-link flag is
        // then derived from it, so "" gives false and any non-empty URL gives true.
        if(dealData.has("url")){
            String url = dealData.optString("url", "");
            deal.put(COLUMN_DEAL_HASOUTGOINGLINK, url != null && url.length() > 0);
            deal.put(COLUMN_DEAL_OUTGOINGLINK, url);
        }else {
            deal.put(COLUMN_DEAL_HASOUTGOINGLINK, dealData.getBoolean("hasoutgoinglink"));
            deal.put(COLUMN_DEAL_OUTGOINGLINK, dealData.getString("outgoinglink"));
        }
        deal.put(COLUMN_DEAL_ISEXPIRED, dealData.optBoolean("isexpired", false));
        deal.put(COLUMN_DEAL_ISFREESHIPPING, dealData.optBoolean("isfreeshipping", false));
        deal.put(COLUMN_DEAL_ISFAVORITE, dealData.getBoolean("isfavorite"));
        deal.put(COLUMN_DEAL_ISFIREDEAL, dealData.optBoolean("isfiredeal", false));
        // When the JSON lacks these three flags, each defaults to true only for one specific
        // category value (951, 950 and 952 respectively), and to false otherwise.
        deal.put(COLUMN_DEAL_ISLOCAL, dealData.optBoolean("islocaldeal", category == 951));
        deal.put(COLUMN_DEAL_ISFRONTPAGE, dealData.optBoolean("isfrontpage", category == 950));
        deal.put(COLUMN_DEAL_ISPOPULAR, dealData.optBoolean("ispopulardeal", category == 952));
        deal.put(COLUMN_DEAL_ISNEW, dealData.optBoolean("isnew", false));
        deal.put(COLUMN_DEAL_SHOWSCORE, dealData.optBoolean("showscore", false));
        deal.put(COLUMN_DEAL_HASREMINDER, dealData.optBoolean("hasreminder", false));
        // optBoolean and optInt without fallbacks give false and 0 when "canvote" or "storeid" is
        // missing.
        deal.put(COLUMN_DEAL_CANVOTE, dealData.optBoolean("canvote"));
        deal.put(COLUMN_DEAL_STOREID, dealData.optInt("storeid"));
        deal.put(COLUMN_DEAL_NUMPAGES, dealData.optInt("numpages", 1));
        deal.put(COLUMN_DEAL_LATITUDE, dealData.optDouble("lat", 0));
        deal.put(COLUMN_DEAL_LONGITUDE, dealData.optDouble("lng", 0));
        deal.put(COLUMN_DEAL_MILESAWAY, dealData.optDouble("milesaway", 0));
        deal.put(COLUMN_DEAL_VALUE, dealData.optDouble("value", 0));
        deal.put(COLUMN_DEAL_DISCOUNT, dealData.optInt("discount", 0));
        // The "BUY NOW" default matches buttonName, which formatHtml falls back to when the stored
        // text is empty.
        deal.put(COLUMN_DEAL_BUTTON_TEXT, dealData.optString("customBuyNowText", "BUY NOW"));
        optStringNoClobber(dealData, "storename", COLUMN_DEAL_STORENAME, deal);
        optStringNoClobber(dealData, "body", COLUMN_DEAL_BODYTEXT, deal);
        return deal;
    }

    /**
     * Puts the string only when the key exists. An absent key therefore leaves the column
     * untouched in the ContentValues, so a write with these values does not overwrite what is
     * already stored in that column.
     */
    private static void optStringNoClobber(JSONObject data, String tag, String column, ContentValues target) throws JSONException {
        if(data.has(tag)){
            target.put(column, data.getString(tag));
        }
    }

    /**
     * Binds one JSON deal to a list row. Each visibility, alpha and background choice is set in
     * both branches because the same row view is reused for different deals, and a state left over
     * from a previous deal would otherwise remain. aq.recycle points the AQuery at this row so
     * that the find calls below search only inside it.
     */
    public static void updateItemViewJSON(View item, JSONObject data, AQuery aq, boolean showImage, SlickFragment parent){
        int titleTop,titleRight,titleBottom;
        aq.recycle(item);
        try {
            String dealTitle = data.getString("title");
            // A missing price gives null, which attachPriceIfMissing treats as nothing to append.
            String dealPrice = data.optString("price", null);
            String finalText = attachPriceIfMissing(dealTitle, dealPrice);
            aq.find(R.id.deal_item_title).text(highlightPrices(finalText));
            String imgUrl = data.optString("image", "");
            // The network image is loaded only when images are enabled and the URL is non-empty;
            // in every other case the image view is hidden.
            if(showImage && imgUrl != null && imgUrl.length() > 0){
                NetworkImageView img = (NetworkImageView)item.findViewById(R.id.deal_item_image);
                img.setImageUrl(imgUrl, FastVolley.getImageLoader());
            }else{
                aq.find(R.id.deal_item_image).gone();
            }
            int rating = data.getInt("score");
            int comments = data.getInt("numreplies");
            // The sign is built by hand: a score of -5 shows "-5", 0 shows "+0" and 7 shows "+7",
            // each followed by the localized rating label.
            aq.find(R.id.deal_item_rating_text).text((rating < 0 ? "-" : "+")+Math.abs(rating)+" "+item.getContext().getString(R.string.deal_item_rating));
            aq.find(R.id.deal_item_comment_text).text(comments+" "+item.getContext().getString(R.string.deal_item_comment));
            // A free-shipping deal shows the flag icon and switches the sub-container to the
            // background without the arrow.
            if(data.optBoolean("isfreeshipping")){
                aq.find(R.id.deal_item_special_icon).image(R.drawable.dealcellfreeshipflagleft).visible();
                aq.find(R.id.deal_item_sub_container).background(R.drawable.deal_item_sub_background_noarrow);
            }else{
                aq.find(R.id.deal_item_special_icon).gone();
                aq.find(R.id.deal_item_sub_container).background(R.drawable.deal_item_sub_background);
            }
            // The title margins start at 2 on each side. A fire deal widens the right margin to 24
            // for the icon. Without an image, the bottom becomes 12, and the top becomes 12 too
            // when the deal is expired. For example, an expired fire deal with no image gets
            // margins (2, 12, 24, 12).
            titleTop = 2;
            titleRight = 2;
            titleBottom = 2;
            if(data.optBoolean("isfiredeal")){
                aq.find(R.id.deal_item_hot_icon).visible();
                // leave room for the hot icon
                titleRight = 24;
            }else {
                aq.find(R.id.deal_item_hot_icon).gone();
            }
            if(data.optBoolean("isexpired")){
                aq.find(R.id.deal_item_expired).visible();
                if(!showImage){
                    titleTop = 12;
                }
                // View.setAlpha only exists from Honeycomb on, so older devices show expired deals
                // at full opacity.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                    item.setAlpha(0.6f);
                }
            }else {
                aq.find(R.id.deal_item_expired).gone();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                    item.setAlpha(1f);
                }
            }
            if(!showImage){
                titleBottom = 12;
            }
            // AQuery's margin takes left, top, right and bottom in that order, so the left margin
            // is always 2.
            aq.find(R.id.deal_item_title).margin(2f, titleTop, titleRight, titleBottom);
            aq.find(R.id.deal_item_list_selector).image(getFavoriteDrawable(data.optBoolean("isfavorite"), data.optBoolean("hasreminder")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks one of four star drawables from the two flags; for example, a favorite without a
     * reminder gives the fav-selected image.
     */
    public static int getFavoriteDrawable(boolean isFavorite, boolean hasReminder){
        int star;
        if(isFavorite && hasReminder){
            star = R.drawable.dealcellfavoritebothselected;
        }else if(isFavorite){
            star = R.drawable.dealcellfavoritefavselected;
        }else if(hasReminder){
            star = R.drawable.dealcellfavoriteremindselected;
        }else{
            star = R.drawable.dealcellfavoritenoneselected;
        }
        return star;
    }

    /**
     * Appends the price to the trimmed title unless the title already contains it. "Widget " with
     * "$5" gives "Widget $5", while "Widget $5 each" stays unchanged.
     */
    private static String attachPriceIfMissing(String title, String price){
        if(price != null && price.length() > 0 && !title.contains(price)){
            title = title.trim()+" "+price;
        }
        return title;
    }

    /**
     * The markup from htmlHighlightPrices is parsed into a styled Spanned, so any other HTML-like
     * text in the input is also treated as markup.
     */
    public static Spanned highlightPrices(String text){
        return Html.fromHtml(htmlHighlightPrices(text));
    }

    /**
     * The fallback buy-button label that formatHtml uses when no custom button text is given.
     */
    private static String buttonName = "BUY NOW";

    /**
     * Matches one of three currency signs followed by digits, an optional dot and more digits.
     * "$19.99" matches whole, "$5." keeps its trailing dot, and "19.99" with no sign does not
     * match.
     */
    private static Pattern pricePattern = Pattern.compile("([\\$\u20AC\u00A3]\\d+\\.?\\d*)");
    public static String htmlHighlightPrices(String text){
        // $1 refers to the whole captured price, so each price is wrapped in a font tag of a fixed
        // color.
        String highlightStart = "<font color='#1674BA'>$1</font>";
        Matcher priceMatch = pricePattern.matcher(text);
        // The appendReplacement loop with a final appendTail copies all the text between matches,
        // so the result equals the input with only the prices wrapped.
        StringBuffer result = new StringBuffer(text.length());
        while (priceMatch.find()) {
            priceMatch.appendReplacement(result, highlightStart);
        }
        priceMatch.appendTail(result);
        return result.toString();
    }

    /**
     * Returns the page skeleton with the stylesheet, the script and the three empty containers
     * whose ids are dealcontainer, wikicontainer and postcontainer.
     */
    public static String generateHtmlContainer(){
        StringBuilder html = new StringBuilder(1024);
        html.append("<html><head><link rel='stylesheet' href='file:///android_asset/slick.css' />");
        html.append("<script src='file:///android_asset/slick.js' type='text/javascript'></script>");
        html.append("<script type='text/javascript'> </script>");
        html.append("</head><body>");

        html.append("<div class='dealcontainer' id='dealcontainer'>");
        html.append("</div>");
        html.append("<div class='wikicontainer' id='wikicontainer'>");
        html.append("</div>");
        html.append("<div class='postcontainer' id='postcontainer'>");
        html.append("</div>");

        html.append("</body></html>");
        return html.toString();
    }

    /**
     * Places the given comments markup unescaped inside postcontainer and leaves the other two
     * containers empty. A null argument is appended as the text "null".
     */
    public static String generateHtmlFull(String comments){
        StringBuilder html = new StringBuilder(1024);
        html.append("<html><head><link rel='stylesheet' href='file:///android_asset/slick.css' />");
        html.append("<script src='file:///android_asset/slick.js' type='text/javascript'></script>");
        html.append("</head><body>");

        html.append("<div class='dealcontainer' id='dealcontainer'>");
        html.append("</div>");
        html.append("<div class='wikicontainer' id='wikicontainer'>");
        html.append("</div>");
        html.append("<div class='postcontainer' id='postcontainer'>");

        html.append(comments);

        html.append("</div>");

        html.append("</body></html>");
        return html.toString();
    }

    /**
     * Fills the three containers in order and skips any part that is null or empty. With
     * jumpToComment set, the page calls scrollComments once the DOM has loaded, so that function
     * must be defined after slick.js loads.
     */
    public static String generateHtmlFull(String dealDetails, String wiki, String comments, boolean jumpToComment){
        StringBuilder html = new StringBuilder(1024);
        html.append("<html><head><link rel='stylesheet' href='file:///android_asset/slick.css' />");
        html.append("<script src='file:///android_asset/slick.js' type='text/javascript'></script>");
        if(jumpToComment) {
            html.append("<script type='text/javascript'> document.addEventListener('DOMContentLoaded', scrollComments);</script>");
        }
        html.append("</head><body>");

        html.append("<div class='dealcontainer' id='dealcontainer'>");
        if(!TextUtils.isEmpty(dealDetails)){
            html.append(dealDetails);
        }
        html.append("</div>");
        html.append("<div class='wikicontainer' id='wikicontainer'>");
        if(!TextUtils.isEmpty(wiki)){
            html.append(wiki);
        }
        html.append("</div>");
        html.append("<div class='postcontainer' id='postcontainer'>");
        if(!TextUtils.isEmpty(comments)){
            html.append(comments);
        }
        html.append("</div>");

        html.append("</body></html>");
        return html.toString();
    }

    /**
     * Builds the deal header markup. Only the image URLs and the outgoing link are HTML-encoded;
     * title, price, store name, post time and body are inserted as raw markup.
     */
    public static String formatHtml(String title, String price, String storename, String outgoinglink, String body, String posttime, String tags, String image, String[] relatedImages, String customButtonText, int relatedImageCount, boolean isHot, int score, int numReplies, boolean isFreeShipping, boolean offerReminder){

        StringBuilder html = new StringBuilder(1024);
        html.append("<div class='dealheader'>");

        html.append("<div class='content'>");

        // The loop is bounded by relatedImageCount, not by the array's length, so the count must
        // not exceed relatedImages.length. Null or empty entries are skipped.
        if(relatedImageCount > 0){
            html.append("<div class='tagblock'>");
            for(int ix=0; ix<relatedImageCount; ix++){
                if(relatedImages[ix] != null && relatedImages[ix].length() > 0){
                    html.append("<div class='tagimg'>");
                    html.append("<img src='").append(TextUtils.htmlEncode(relatedImages[ix])).append("' />");
                    html.append("</div>");
                }
            }
            html.append("</div>");
        }

        html.append("<div class='scoreblock'>");
        // A score of 0 omits the score block. A positive score gets an explicit "+", while a
        // negative one already carries its "-", so 12 shows "+12" and -3 shows "-3".
        if(score != 0){
            html.append("<div class='score'>");
            html.append("<img src='file:///android_res/drawable/thumbup_web.png'>");
            html.append("<span>");
            if(score > 0){
                html.append("+");
            }
            html.append(score);
            html.append("</span></div>");
        }
        // The comment count block is omitted when there are no replies.
        if(numReplies != 0){
            html.append("<div class='comments'>");
            html.append("<img src='file:///android_res/drawable/comment_icon.png'>");
            html.append("<span>");
            html.append(numReplies);
            html.append("</span></div>");
        }
        html.append("</div>");

        if(!TextUtils.isEmpty(image)){
            html.append("<div class='dealimage'>");
            html.append("<img src='").append(TextUtils.htmlEncode(image)).append("' />");
            html.append("</div>");
        }
        html.append("<div class='title'>").append(title);
        if(isHot){
            html.append("<div class='hotdealinline'></div>");
        }
        html.append("</div>");
        // The price is written only inside the store block, so a deal without a store name shows
        // no price line.
        if(! TextUtils.isEmpty(storename)){
            html.append("<div class='store'>");
            html.append("<div class='price'>").append(price).append("</div>");
            if(isFreeShipping){
                html.append("<div class='freeship'>+Free Shipping</div>");
            }
            html.append(" at ").append(storename).append("</div>");
        }
        // The remind link is always emitted with the fixed href "slick-nav-remind". offerReminder
        // only chooses its label, "REMIND ME LATER" when true and "REMINDER SAVED" otherwise.
        html.append("<a class='remind' href='slick-nav-remind'>");
            html.append("<div class='remindleft'></div>");
            html.append("<div class='remindcenter'>");
            if (offerReminder) {
                html.append("REMIND ME LATER");
            } else {
                html.append("REMINDER SAVED");
            }
            html.append("</div>");
            html.append("<div class='remindright'></div>");
        html.append("</a>");
        if(! TextUtils.isEmpty(outgoinglink)){
            // The buybutton parameter is appended before encoding, so its ampersand is written as
            // &amp; in the attribute, and the browser reads it back as a plain ampersand.
            html.append("<a class='buynow' href='").append(TextUtils.htmlEncode(outgoinglink + "&buybutton=true")).append("'>");
                html.append("<div class='buynowleft'></div>");
                html.append("<div class='buynowcenter'>");
                String btn;
                // A non-empty custom label wins over buttonName, and either one is upper-cased;
                // "Get deal" becomes "GET DEAL".
                if(customButtonText != null && !customButtonText.equals("")){
                    btn = customButtonText.toUpperCase();
                }else {
                   btn = buttonName.toUpperCase();
                }
                if(TextUtils.isEmpty(storename)){
                    html.append(btn);
                }else {
                    html.append(btn).append("<span class='buynowstore'> at ").append(storename).append("</span>");
                }
                html.append("</div>");
                html.append("<div class='buynowright'></div>");
            html.append("</a>");
        }
        html.append("<div class='gradientdivider'></div><div class='divider'>");
        // A post time such as "3 hours" is rendered as "Posted 3 hours ago". The DETAILS heading
        // is written even when there is no post time.
        if(!TextUtils.isEmpty(posttime)){
            html.append("Posted ").append(posttime).append(" ago");
        }
        html.append("<br/><br/>DETAILS</div>");

        html.append("<div class='detailtext'>");
        // The body goes in as raw markup with no emptiness check, so a null body appears as the
        // text "null".
        html.append(body);
        html.append("</div>");
        html.append("</div>");

        html.append("</div>");  //close deal header


        return html.toString();
    }
}
