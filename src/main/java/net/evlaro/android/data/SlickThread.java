/*
 * Maps forum threads between three forms: JSON from the server, ContentValues rows for the
 * slick_thread table served at CONTENT_URI, and list-item views. parseThread turns one JSON thread
 * object into values keyed by the column constants. updateView reads those same columns back from
 * a Cursor and binds them into a recycled row layout through AQuery, using getRatingIcon to pick
 * the thumb image for the score level. createNavBar and generateHtmlContainer are separate string
 * builders for an HTML page shell and its paging bar. All members are static, so the class holds
 * no state between calls.
 */
package net.evlaro.android.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.androidquery.AQuery;

import net.evlaro.android.R;
import net.evlaro.android.SlickFragment;
import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.util.SlickUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder; every member is a constant or a static helper.
 */
public class SlickThread {
  
  public static final String TABLE_THREAD = "slick_thread";
  /**
   * The URI path is the table name, so renaming TABLE_THREAD also changes this content URI.
   */
  public static final Uri CONTENT_URI = Uri.parse("content://net.evlaro.android.provider/" + TABLE_THREAD);

  /**
   * Uses Android's conventional "_id" column name, which CursorAdapter requires. parseThread fills
   * it from the JSON "id", so the server thread id doubles as the row id.
   */
  public static final String COLUMN_THREAD_ID = "_id";
  public static final String COLUMN_THREAD_POSTED_USER = "slick_thread_postusername";
  public static final String COLUMN_THREAD_POSTED_USERID = "slick_thread_postuserid";
  public static final String COLUMN_THREAD_INDEX = "slick_thread_index";
  public static final String COLUMN_THREAD_TITLE = "slick_thread_title";
  public static final String COLUMN_THREAD_DEALID = "slick_thread_dealid";
  public static final String COLUMN_THREAD_PAGE = "slick_thread_page";
  public static final String COLUMN_THREAD_FORUMID = "slick_thread_forumid";
  public static final String COLUMN_THREAD_CATEGORYID = "slick_thread_categoryid";
  public static final String COLUMN_THREAD_POSTID = "slick_thread_postid";
  public static final String COLUMN_THREAD_NUMVOTES = "slick_thread_numvoted";
  public static final String COLUMN_THREAD_SCORE = "slick_thread_score";
  public static final String COLUMN_THREAD_SCORELEVEL = "slick_thread_scorelevel";
  public static final String COLUMN_THREAD_NUMREPLIES = "slick_thread_numreplies";
  public static final String COLUMN_THREAD_TIMEPOSTED = "slick_thread_timeposted";
  public static final String COLUMN_THREAD_TIMELASTREPLY = "slick_thread_timelastreply";
  public static final String COLUMN_THREAD_UNREADCOUNT = "slick_thread_unreadcount";
  public static final String COLUMN_THREAD_IMAGE = "slick_thread_image";
  public static final String COLUMN_THREAD_HASNEWPOSTS = "slick_thread_hasnewpost";
  public static final String COLUMN_THREAD_SHOWSCORE = "slick_thread_showscore";
  public static final String COLUMN_THREAD_CANVOTE = "slick_thread_canvote";
  public static final String COLUMN_THREAD_ISFRONTPAGE = "slick_thread_isfrontpage";
  public static final String COLUMN_THREAD_ISPOPULAR = "slick_thread_ispopular";
  public static final String COLUMN_THREAD_ISLOCAL = "slick_thread_islocal";
  public static final String COLUMN_THREAD_ISFREESHIPPING = "slick_thread_isfreeshipping";
  public static final String COLUMN_THREAD_ISFAVORITE = "slick_thread_isfavorite";
  public static final String COLUMN_THREAD_ISFIREDEAL = "slick_thread_isfiredeal";
  public static final String COLUMN_THREAD_ISUSERSTICKY = "slick_thread_isusersticky";
  public static final String COLUMN_THREAD_ISFORUMSTICKY = "slick_thread_isforumsticky";
  public static final String COLUMN_THREAD_TAGS = "slick_thread_tags";
  public static final String COLUMN_THREAD_NUMPAGES = "slick_thread_numpages";
  /**
   * Holds the hashCode of the search query that produced the row, or 0 when there was none; for
   * example "a" is stored as 97. Different strings can share a hash.
   */
  public static final String COLUMN_THREAD_QUERYID = "slick_thread_queryid";
  public static final String COLUMN_THREAD_PERMALINK = "slick_thread_permalink";
  public static final String COLUMN_THREAD_OUTGOINGLINK = "slick_thread_outgoinglink";
  public static final String COLUMN_THREAD_HASOUTGOINGLINK = "slick_thread_hasoutgoinglink";
  public static final String COLUMN_THREAD_VOTE = "slick_thread_vote";
  public static final String COLUMN_THREAD_HASREMINDER = "slick_thread_hasreminder";
  public static final String COLUMN_THREAD_SHOWSHARE = "slick_thread_showshare";

  /**
   * Lists every schema column in schema order, plus update_timestamp, which parseThread never
   * writes.
   */
  public static final String[] PROJECTION_THREAD = new String[] {
    COLUMN_THREAD_ID,
    COLUMN_THREAD_POSTED_USER,
    COLUMN_THREAD_POSTED_USERID,
    COLUMN_THREAD_INDEX,
    COLUMN_THREAD_TITLE,
    COLUMN_THREAD_DEALID,
    COLUMN_THREAD_PAGE,
    COLUMN_THREAD_FORUMID,
    COLUMN_THREAD_CATEGORYID,
    COLUMN_THREAD_POSTID,
    COLUMN_THREAD_NUMVOTES,
    COLUMN_THREAD_SCORE,
    COLUMN_THREAD_SCORELEVEL,
    COLUMN_THREAD_NUMREPLIES,
    COLUMN_THREAD_TIMEPOSTED,
    COLUMN_THREAD_TIMELASTREPLY,
    COLUMN_THREAD_UNREADCOUNT,
    COLUMN_THREAD_IMAGE,
    COLUMN_THREAD_HASNEWPOSTS,
    COLUMN_THREAD_SHOWSCORE,
    COLUMN_THREAD_CANVOTE,
    COLUMN_THREAD_ISFRONTPAGE,
    COLUMN_THREAD_ISPOPULAR,
    COLUMN_THREAD_ISLOCAL,
    COLUMN_THREAD_ISFREESHIPPING,
    COLUMN_THREAD_ISFAVORITE,
    COLUMN_THREAD_ISFIREDEAL,
    COLUMN_THREAD_ISUSERSTICKY,
    COLUMN_THREAD_ISFORUMSTICKY,
    COLUMN_THREAD_TAGS,
    COLUMN_THREAD_NUMPAGES,
    COLUMN_THREAD_QUERYID,
    COLUMN_THREAD_PERMALINK,
    COLUMN_THREAD_OUTGOINGLINK,
    COLUMN_THREAD_HASOUTGOINGLINK,
    COLUMN_THREAD_VOTE,
    COLUMN_THREAD_HASREMINDER,
    COLUMN_THREAD_SHOWSHARE,
    "update_timestamp"
  };

  /**
   * Each entry is {column name, SQL type, the same column name again}; only _id is declared
   * UNIQUE.
   */
  public static final String[][] SCHEMA_THREAD = new String[][] {
    { COLUMN_THREAD_ID, "INTEGER UNIQUE", COLUMN_THREAD_ID },
    { COLUMN_THREAD_POSTED_USER, "VARCHAR", COLUMN_THREAD_POSTED_USER },
    { COLUMN_THREAD_POSTED_USERID, "INTEGER", COLUMN_THREAD_POSTED_USERID },
    { COLUMN_THREAD_INDEX, "INTEGER", COLUMN_THREAD_INDEX },
    { COLUMN_THREAD_TITLE, "VARCHAR", COLUMN_THREAD_TITLE },
    { COLUMN_THREAD_DEALID, "INTEGER", COLUMN_THREAD_DEALID },
    { COLUMN_THREAD_PAGE, "INTEGER", COLUMN_THREAD_PAGE },
    { COLUMN_THREAD_FORUMID, "INTEGER", COLUMN_THREAD_FORUMID },
    { COLUMN_THREAD_CATEGORYID, "INTEGER", COLUMN_THREAD_CATEGORYID },
    { COLUMN_THREAD_POSTID, "INTEGER", COLUMN_THREAD_POSTID },
    { COLUMN_THREAD_NUMVOTES, "INTEGER", COLUMN_THREAD_NUMVOTES },
    { COLUMN_THREAD_SCORE, "INTEGER", COLUMN_THREAD_SCORE },
    { COLUMN_THREAD_SCORELEVEL, "REAL", COLUMN_THREAD_SCORELEVEL },
    { COLUMN_THREAD_NUMREPLIES, "INTEGER", COLUMN_THREAD_NUMREPLIES },
    { COLUMN_THREAD_TIMEPOSTED, "VARCHAR", COLUMN_THREAD_TIMEPOSTED },
    { COLUMN_THREAD_TIMELASTREPLY, "VARCHAR", COLUMN_THREAD_TIMELASTREPLY },
    { COLUMN_THREAD_UNREADCOUNT, "INTEGER", COLUMN_THREAD_UNREADCOUNT },
    { COLUMN_THREAD_IMAGE, "INTEGER", COLUMN_THREAD_IMAGE },
    { COLUMN_THREAD_HASNEWPOSTS, "INTEGER", COLUMN_THREAD_HASNEWPOSTS },
    { COLUMN_THREAD_SHOWSCORE, "INTEGER", COLUMN_THREAD_SHOWSCORE },
    { COLUMN_THREAD_CANVOTE, "INTEGER", COLUMN_THREAD_CANVOTE },
    { COLUMN_THREAD_ISFRONTPAGE, "INTEGER", COLUMN_THREAD_ISFRONTPAGE },
    { COLUMN_THREAD_ISPOPULAR, "INTEGER", COLUMN_THREAD_ISPOPULAR },
    { COLUMN_THREAD_ISLOCAL, "INTEGER", COLUMN_THREAD_ISLOCAL },
    { COLUMN_THREAD_ISFREESHIPPING, "INTEGER", COLUMN_THREAD_ISFREESHIPPING },
    { COLUMN_THREAD_ISFAVORITE, "INTEGER", COLUMN_THREAD_ISFAVORITE },
    { COLUMN_THREAD_ISFIREDEAL, "INTEGER", COLUMN_THREAD_ISFIREDEAL },
    { COLUMN_THREAD_ISUSERSTICKY, "INTEGER", COLUMN_THREAD_ISUSERSTICKY },
    { COLUMN_THREAD_ISFORUMSTICKY, "INTEGER", COLUMN_THREAD_ISFORUMSTICKY },
    { COLUMN_THREAD_TAGS, "VARCHAR", COLUMN_THREAD_TAGS },
    { COLUMN_THREAD_NUMPAGES, "INTEGER", COLUMN_THREAD_NUMPAGES },
    { COLUMN_THREAD_QUERYID, "INTEGER", COLUMN_THREAD_QUERYID },
    { COLUMN_THREAD_PERMALINK, "VARCHAR", COLUMN_THREAD_PERMALINK },
    { COLUMN_THREAD_OUTGOINGLINK, "VARCHAR", COLUMN_THREAD_OUTGOINGLINK },
    { COLUMN_THREAD_HASOUTGOINGLINK, "INTEGER", COLUMN_THREAD_HASOUTGOINGLINK },
    { COLUMN_THREAD_VOTE, "INTEGER", COLUMN_THREAD_VOTE },
    { COLUMN_THREAD_HASREMINDER, "INTEGER", COLUMN_THREAD_HASREMINDER },
    { COLUMN_THREAD_SHOWSHARE, "INTEGER", COLUMN_THREAD_SHOWSHARE },
    { "update_timestamp", "DATETIME", "update_timestamp" }
  };

  /**
   * Keys read with getInt, getString, getBoolean or getDouble are required, and a missing or
   * mistyped one throws JSONException with no partial result. Keys read with opt* or guarded by
   * has() are optional. The forum argument serves both as the category id and as the fallback
   * forum id.
   */
  public static ContentValues parseThread(JSONObject threadData, int forum, int startIndex, int page, String query, boolean isCategory) throws JSONException {
    ContentValues values = new ContentValues();
    
    values.put(COLUMN_THREAD_ID, threadData.getInt("id"));
    values.put(COLUMN_THREAD_POSTED_USER, threadData.getString("postusername"));
    values.put(COLUMN_THREAD_POSTED_USERID, threadData.getInt("postuserid"));
    values.put(COLUMN_THREAD_TITLE, threadData.getString("title"));
    
    // Index and page are written only when positive. With startIndex 0 or page 0 the key is absent
    // from the returned values rather than stored as 0.
    if (startIndex > 0)
      values.put(COLUMN_THREAD_INDEX, startIndex);
    if (page > 0)
      values.put(COLUMN_THREAD_PAGE, page);
    // When isCategory is true the forum argument is a category id. Either way the JSON "forumid"
    // wins for the forum column, and the argument is used only when that key is absent.
    if (isCategory)
      values.put(COLUMN_THREAD_CATEGORYID, forum);
    values.put(COLUMN_THREAD_FORUMID, threadData.optInt("forumid", forum));

    values.put(COLUMN_THREAD_QUERYID, query != null ? query.hashCode() : 0);

    values.put(COLUMN_THREAD_POSTID, threadData.getInt("postid"));
    values.put(COLUMN_THREAD_NUMVOTES, threadData.getInt("numvoted"));
    values.put(COLUMN_THREAD_SCORE, threadData.getInt("score"));
    values.put(COLUMN_THREAD_SCORELEVEL, threadData.getDouble("scorelevel"));
    values.put(COLUMN_THREAD_NUMREPLIES, threadData.getInt("numreplies"));
    values.put(COLUMN_THREAD_TIMEPOSTED, threadData.getString("timeposted"));
    // Image is written only when the key exists, so an absent image leaves the column out of the
    // values.
    if (threadData.has("image"))
      values.put(COLUMN_THREAD_IMAGE, threadData.optString("image"));
    values.put(COLUMN_THREAD_TIMELASTREPLY, threadData.getString("timelastreply"));

    values.put(COLUMN_THREAD_UNREADCOUNT, threadData.getInt("unreadcount"));
    // Flags are put as Boolean values, and updateView reads them back as integers and tests them
    // with > 0.
    values.put(COLUMN_THREAD_HASNEWPOSTS, threadData.getBoolean("hasnewpost"));
    if (threadData.has("hasreminder"))
      values.put(COLUMN_THREAD_HASREMINDER, threadData.optBoolean("hasreminder"));

    // Showscore defaults to true when absent, while canvote defaults to false, as do the other
    // optBoolean flags.
    values.put(COLUMN_THREAD_SHOWSCORE, threadData.optBoolean("showscore", true));
    values.put(COLUMN_THREAD_CANVOTE, threadData.optBoolean("canvote"));

    values.put(COLUMN_THREAD_ISFRONTPAGE, threadData.getBoolean("isfrontpage"));
    values.put(COLUMN_THREAD_ISPOPULAR, threadData.getBoolean("ispopulardeal"));
    values.put(COLUMN_THREAD_ISLOCAL, threadData.getBoolean("islocaldeal"));
    values.put(COLUMN_THREAD_ISFREESHIPPING, threadData.getBoolean("isfreeshipping"));
    values.put(COLUMN_THREAD_ISFAVORITE, threadData.optBoolean("isfavorite"));
    values.put(COLUMN_THREAD_ISFIREDEAL, threadData.getBoolean("isfiredeal"));

    values.put(COLUMN_THREAD_SHOWSHARE, threadData.optBoolean("showsharing", true));
    values.put(COLUMN_THREAD_PERMALINK, threadData.optString("permalink"));

    values.put(COLUMN_THREAD_VOTE, threadData.optInt("vote", 0));

    values.put(COLUMN_THREAD_HASOUTGOINGLINK, threadData.optBoolean("hasoutgoinglink"));
    // Passing null as the fallback stores a null outgoing link when the key is absent, rather than
    // an empty string.
    values.put(COLUMN_THREAD_OUTGOINGLINK, threadData.optString("outgoinglink", null));

    // Sticky flags are left out entirely when absent, unlike isfavorite or canvote, which are
    // written as false.
    if (threadData.has("isusersticky"))
      values.put(COLUMN_THREAD_ISUSERSTICKY, threadData.getBoolean("isusersticky"));
    if (threadData.has("isforumsticky"))
      values.put(COLUMN_THREAD_ISFORUMSTICKY, threadData.getBoolean("isforumsticky"));

    // A thread without "numpages" is treated as having one page.
    values.put(COLUMN_THREAD_NUMPAGES, threadData.optInt("numpages", 1));
    
    return values;
  }

  /**
   * The cursor must include every column read here; getColumnIndex returns -1 for a missing one.
   * Each optional element is explicitly shown or hidden on every call.
   */
  public static void updateView(View view, AQuery aq, Cursor c, SlickFragment parent) {
    // Rebinds the AQuery instance to this row so the find and id calls below target its children;
    // list rows are reused, so without it they could reach another row's views.
    aq.recycle(view);

    // set the thread title
    TextView titleTV = aq.find(R.id.thread_item_title).text(c.getString(c.getColumnIndex(COLUMN_THREAD_TITLE))).getTextView();
    // Unread threads get a bold title; the explicit NORMAL branch clears bold left over on a
    // recycled row.
    if (c.getInt(c.getColumnIndex(COLUMN_THREAD_HASNEWPOSTS)) > 0)
      titleTV.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    else
      titleTV.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

    // update the thread ratings
    int score = c.getInt(c.getColumnIndex(COLUMN_THREAD_SCORE));
    // The rating is shown only when showscore is set and the score is non-zero. A score of 0 hides
    // both views even if showscore is on.
    if (c.getInt(c.getColumnIndex(COLUMN_THREAD_SHOWSCORE)) > 0 && score != 0) {
      float scoreLvl = c.getFloat(c.getColumnIndex(COLUMN_THREAD_SCORELEVEL));
      aq.find(R.id.thread_item_rating_image).image(getRatingIcon(scoreLvl)).visible();
      // Positive scores get an explicit plus sign, so 3 shows as "+3". Negative ones already carry
      // their minus from toString, so -2 shows as "-2".
      aq.find(R.id.thread_item_rating_text).text((score > 0 ? "+" : "") + Integer.toString(score)).visible();
    } else {
      aq.find(R.id.thread_item_rating_text).gone();
      aq.find(R.id.thread_item_rating_image).gone();
    }

    // set the thumbnail (optional)
    String imageUrl = c.getString(c.getColumnIndex(COLUMN_THREAD_IMAGE));
    // The thumbnail needs both the display_list_images preference and a non-empty URL. The two
    // true flags ask AQuery to use its memory and file caches.
    if (SlickPreferences.display_list_images && imageUrl != null && imageUrl.length() > 0) {
      aq.id(R.id.thread_item_image).image(imageUrl, true, true).visible();
    } else
      aq.find(R.id.thread_item_image).image(R.drawable.ic_launcher).gone();

    // set the tag (optional)
    int tag = 0;
    // Later checks overwrite earlier ones, so forum sticky wins over user sticky, which wins over
    // front page. A thread flagged both front page and forum sticky shows only the sticky tag.
    if (c.getInt(c.getColumnIndex(COLUMN_THREAD_ISFRONTPAGE)) > 0)
      tag = R.drawable.threadcellfrontpagetag;
    if (c.getInt(c.getColumnIndex(COLUMN_THREAD_ISUSERSTICKY)) > 0)
      tag = R.drawable.threadcellmystickytag;
    if (c.getInt(c.getColumnIndex(COLUMN_THREAD_ISFORUMSTICKY)) > 0)
      tag = R.drawable.threadcellstickytag;

    // Resource ids are positive, so 0 means no tag was chosen.
    if (tag > 0)
      aq.find(R.id.thread_item_tag).image(tag).visible();
    else
      aq.find(R.id.thread_item_tag).gone();

    // set the other display details
    String timeposted = SlickUtils.shortDateTime(c.getString(c.getColumnIndex(COLUMN_THREAD_TIMEPOSTED)));
    String postedby = c.getString(c.getColumnIndex(COLUMN_THREAD_POSTED_USER));
    // The details line is date, then " - ", then the poster name. It is passed through
    // Html.fromHtml, so markup or entities in either part are rendered rather than shown
    // literally.
    String details = timeposted + " - " + postedby;
    aq.find(R.id.thread_item_details).text(Html.fromHtml(details));

    boolean isFavorite = (c.getInt(c.getColumnIndex(COLUMN_THREAD_ISFAVORITE)) > 0);
    boolean hasReminder = (c.getInt(c.getColumnIndex(COLUMN_THREAD_HASREMINDER)) > 0);
    // The selector image depends on both the favorite and reminder flags together;
    // SlickDeal.getFavoriteDrawable makes the choice.
    aq.find(R.id.deal_item_list_selector).image(SlickDeal.getFavoriteDrawable(isFavorite, hasReminder));

    // set the number of replies
    aq.find(R.id.thread_item_comment_text).text(Integer.toString(c.getInt(c.getColumnIndex(COLUMN_THREAD_NUMREPLIES))) + " COMMENTS");
  }

  /**
   * Picks the first bucket whose upper bound the rating is below, in half-point steps from -5 to
   * 5. For example, 1.2 fails < 1.0 but passes < 1.5, giving threadlist1thumb. The range from 0 up
   * to 1.0 is one full point wide and maps to threadlist0hthumb. Ratings of 5.0 or more fall
   * through to threadlist5thumb, and so does NaN, because every comparison with it is false.
   */
  public static int getRatingIcon(float rating) {
    return rating < -4.5F ? R.drawable.threadlist5thumbdown : rating < -4.0F ? R.drawable.threadlist4hthumbdown : rating < -3.5F ? R.drawable.threadlist4thumbdown
        : rating < -3.0F ? R.drawable.threadlist3hthumbdown : rating < -2.5F ? R.drawable.threadlist3thumbdown : rating < -2.0F ? R.drawable.threadlist2hthumbdown
            : rating < -1.5F ? R.drawable.threadlist2thumbdown : rating < -1.0F ? R.drawable.threadlist1hthumbdown : rating < -0.5F ? R.drawable.threadlist1thumbdown
                : rating < 0.0F ? R.drawable.threadlist0hthumbdown : rating < 1.0F ? R.drawable.threadlist0hthumb : rating < 1.5F ? R.drawable.threadlist1thumb
                    : rating < 2.0F ? R.drawable.threadlist1hthumb : rating < 2.5F ? R.drawable.threadlist2thumb : rating < 3.0F ? R.drawable.threadlist2hthumb
                        : rating < 3.5F ? R.drawable.threadlist3thumb : rating < 4.0F ? R.drawable.threadlist3hthumb : rating < 4.5F ? R.drawable.threadlist4thumb
                            : rating < 5.0F ? R.drawable.threadlist4hthumb : R.drawable.threadlist5thumb;
  }

  /**
   * Appends a four-button paging table with the current page number in the middle. First and prev
   * are enabled only when current > 1, and next and last only when max > current. With current 1
   * and max 3, first and prev get navdisabled and next and last get navenabled. With current equal
   * to max, all four are disabled. Links use slick-nav-* hrefs rather than real URLs.
   */
  public static void createNavBar(StringBuilder sb, int current, int max) {
    sb.append("<div class='navbarcontainer'><table class='navbar' id='navbar'><tbody><tr>");

    if (current > 1)
      sb.append("<td class='navfirst navbutton navenabled'>");
    else
      sb.append("<td class='navfirst navbutton navdisabled'>");
    sb.append("<a href='slick-nav-first'></a></td>");

    if (current > 1)
      sb.append("<td class='navprev navbutton navenabled'>");
    else
      sb.append("<td class='navprev navbutton navdisabled'>");
    sb.append("<a href='slick-nav-prev'></a></td>");

    sb.append("<td class='navpageparent' id='navpage'>");
    // The current page is the only visible text. Max is used only to decide whether the forward
    // buttons are enabled, never displayed.
    sb.append("<div class='navpage' >").append(current).append("</div>");
    sb.append("</td>");

    if (max > current)
      sb.append("<td class='navnext navbutton navenabled'>");
    else
      sb.append("<td class='navnext navbutton navdisabled'>");
    sb.append("<a href='slick-nav-next'></a></td>");

    if (max > current)
      sb.append("<td class='navlast navbutton navenabled'>");
    else
      sb.append("<td class='navlast navbutton navdisabled'>");
    sb.append("<a href='slick-nav-last'></a></td>");

    sb.append("</tr></tbody></table></div>");
  }

  public static String generateHtmlContainer() {
    StringBuilder sb = new StringBuilder(1024);
    sb.append("<html><head>");
    sb.append("<link rel='stylesheet' href='file:///android_asset/slick.css' />");
    sb.append("<script src='file:///android_asset/slick.js' type='text/javascript'></script>");
    sb.append("</head><body>");
    sb.append("<div class='postcontainer' id='postcontainer'>");
    sb.append("</div>");
    sb.append("</body></html>");
    return sb.toString();
  }
}
