/*
 * Describes the local alert table for the content provider, and turns alert data into table rows
 * and into list rows on screen. The column constants feed PROJECTION_ALERT and SCHEMA_ALERT, and
 * the schema pairs each column with its SQL type. parseAlert maps one alert JSON object from the
 * server to ContentValues for those columns and records the caller's position as the index.
 * updateView reads a cursor row built on the same columns and fills an alert list row. It reads
 * the id up front, wires the edit, delete, options-menu and expand/collapse clicks, and then picks
 * a thumb image from the stored vote level.
 */
package net.evlaro.android.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaderix.fastlibrary.request.FastVolley;

import net.evlaro.android.AlertListFragment;
import net.evlaro.android.R;
import net.evlaro.android.SlickActivity;
import net.evlaro.android.task.DealAlertDeleteRequest;
import net.evlaro.android.task.SlickRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Contains a static structure of strings and builders for Slick Deals deal alert data.
 * 
 */
public class SlickAlert {

    /**
     * TABLE_ALERT is a compile-time constant, so its value is already folded in here even though
     * it is declared further down; the URI path segment is the table name.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://net.evlaro.android.provider/" + SlickAlert.TABLE_ALERT);

    /** Alert table name */
    public static final String TABLE_ALERT = "slick_alert";

    // Alert column names
    /** Integer alert ID column name */
    public static final String COLUMN_ALERT_ID = BaseColumns._ID;
    /** String alert name column name */
    public static final String COLUMN_ALERT_NAME = "slick_alert_name";
    /** String alert keywords column name */
    public static final String COLUMN_ALERT_KEYWORDS = "slick_alert_keywords";
    /** Integer alert forum/list ID column name */
    public static final String COLUMN_ALERT_FORUMID = "slick_alert_forumid";
    /** String alert forum/list name column name */
    public static final String COLUMN_ALERT_FORUMNAME = "slick_alert_forumname";
    /** Integer alert vote level column name */
    public static final String COLUMN_ALERT_VOTELEVEL = "slick_alert_votelevel";
    /** String alert time expire column name */
    public static final String COLUMN_ALERT_TIMEEXPIRE = "slick_alert_timeexpire";
    /** Integer alert notify by (email or PM) column name */
    public static final String COLUMN_ALERT_NOTIFYBY = "slick_alert_notifyby";
    /** String alert notification time type column name */
    public static final String COLUMN_ALERT_NOTIFYTYPE = "slick_alert_notifytype";
    /** Integer alert frequency column name */
    public static final String COLUMN_ALERT_FREQUENCY = "slick_alert_frequency";
    /** String frequency type column name */
    public static final String COLUMN_ALERT_FREQUENCYTYPE = "slick_alert_frequencytype";
    /** Integer index column name */
    public static final String COLUMN_ALERT_INDEX = "slick_alert_index";

    /**
     *  Projection used to retrieve all columns of Alert data (SELECT * FROM slick_alert).
     */
    public static final String[] PROJECTION_ALERT = {COLUMN_ALERT_ID, COLUMN_ALERT_NAME, COLUMN_ALERT_KEYWORDS, COLUMN_ALERT_FORUMID,
            COLUMN_ALERT_FORUMNAME, COLUMN_ALERT_VOTELEVEL, COLUMN_ALERT_TIMEEXPIRE, COLUMN_ALERT_NOTIFYBY, COLUMN_ALERT_NOTIFYTYPE,
            COLUMN_ALERT_FREQUENCY, COLUMN_ALERT_FREQUENCYTYPE, COLUMN_ALERT_INDEX, "update_timestamp"};

    /**
     * Schema of the Alert table.  SCHEMA_ALERT[x][0] = col name, [x][1] = col type, [x][2] = full col name
     */
    public static final String[][] SCHEMA_ALERT = {{COLUMN_ALERT_ID, "INTEGER UNIQUE", COLUMN_ALERT_ID},
            {COLUMN_ALERT_NAME, "VARCHAR", COLUMN_ALERT_NAME},
            {COLUMN_ALERT_KEYWORDS, "VARCHAR", COLUMN_ALERT_KEYWORDS},
            {COLUMN_ALERT_FORUMID, "INTEGER", COLUMN_ALERT_FORUMID},
            {COLUMN_ALERT_FORUMNAME, "VARCHAR", COLUMN_ALERT_FORUMNAME},
            {COLUMN_ALERT_VOTELEVEL, "INTEGER", COLUMN_ALERT_VOTELEVEL},
            {COLUMN_ALERT_TIMEEXPIRE, "VARCHAR", COLUMN_ALERT_TIMEEXPIRE},
            {COLUMN_ALERT_NOTIFYBY, "INTEGER", COLUMN_ALERT_NOTIFYBY},
            {COLUMN_ALERT_NOTIFYTYPE, "VARCHAR", COLUMN_ALERT_NOTIFYTYPE},
            {COLUMN_ALERT_FREQUENCY, "INTEGER", COLUMN_ALERT_FREQUENCY},
            {COLUMN_ALERT_FREQUENCYTYPE, "VARCHAR", COLUMN_ALERT_FREQUENCYTYPE},
            {COLUMN_ALERT_INDEX, "INTEGER", COLUMN_ALERT_INDEX},
            {"update_timestamp", "DATETIME", "update_timestamp"}};

    /**
     * Alert notify by type constants
     */
    public static final int NOTIFY_EMAIL = 1;
    /**
     * NOTIFY_BOTH equals NOTIFY_EMAIL | NOTIFY_PM (1 | 2 = 3), but updateView matches it as a
     * value of its own and does not test bits.
     */
    public static final int NOTIFY_PM = 2;
    public static final int NOTIFY_BOTH = 3;

    /**
     * Alert frequency constants
     */
    public static final int FREQUENCY_INSTANT = 1;
    /**
     * As with the notify constants, FREQUENCY_BOTH is 3, the sum of the two single choices.
     */
    public static final int FREQUENCY_DAILY = 2;
    public static final int FREQUENCY_BOTH = 3;

    /**
     * Builds a {@link android.content.ContentValues} from an alert {@link org.json.JSONObject}.
     * @param json JSON object that represents an Alert
     * @return Alert ContentValues created from the parsed JSON Object
     * @throws org.json.JSONException When a required field of the Alert JSON is missing or has the wrong type
     */
    public static ContentValues parseAlert(JSONObject json, int index) throws JSONException {
        ContentValues result = new ContentValues();
        // getInt and getString throw JSONException when a key is absent, so id, name, keywords,
        // forumid, forumname, votelevel, notifyby and frequency are all required; the two
        // optString fields fall back to an empty string instead.
        result.put(COLUMN_ALERT_ID, json.getInt("id"));
        result.put(COLUMN_ALERT_NAME, json.getString("name"));
        result.put(COLUMN_ALERT_KEYWORDS, json.getString("keywords"));
        result.put(COLUMN_ALERT_FORUMID, json.getInt("forumid"));
        result.put(COLUMN_ALERT_FORUMNAME, json.getString("forumname"));
        result.put(COLUMN_ALERT_VOTELEVEL, json.getInt("votelevel"));
        result.put(COLUMN_ALERT_NOTIFYBY, json.getInt("notifyby"));
        result.put(COLUMN_ALERT_NOTIFYTYPE, json.optString("notificationtype"));
        result.put(COLUMN_ALERT_FREQUENCY, json.getInt("frequency"));
        result.put(COLUMN_ALERT_FREQUENCYTYPE, json.optString("frequencytype"));
        // index comes from the caller, not the JSON, and is stored unchanged; timeexpire and
        // update_timestamp are not set by this method.
        result.put(COLUMN_ALERT_INDEX, index);
        return result;
    }

    /**
     * Thumb drawables indexed by vote level 0 to 14. Indexes 7, 9, 11 and 13 hold 0 rather than a
     * drawable, so level 8 maps to alertcell3hthumb and level 10 maps to alertcell4thumb.
     */
    private static final int[] RATING_IMAGES = {R.drawable.alertcell0thumb, R.drawable.alertcell0hthumb,
            R.drawable.alertcell1thumb, R.drawable.alertcell1hthumb,
            R.drawable.alertcell2thumb, R.drawable.alertcell2hthumb,
            R.drawable.alertcell3thumb, 0, R.drawable.alertcell3hthumb, 0,
            R.drawable.alertcell4thumb, 0, R.drawable.alertcell4hthumb, 0,
            R.drawable.alertcell5thumb};

    /**
     * The cursor must already sit on the row to bind and must carry the name, keywords, forum
     * name, notify-by, id and vote-level columns, because getColumnIndex returns -1 for an absent
     * column and the read then fails. Each call replaces the click listeners on this row's views.
     */
    public static void updateView(View alertRow, Cursor dataRow, final SlickActivity activity, final AlertListFragment parent, final SlickRequest.SlickResults<Void> deleteCallback ){

        TextView alertName = (TextView) alertRow.findViewById(R.id.alert_name);
        alertName.setText(dataRow.getString(dataRow.getColumnIndex(SlickAlert.COLUMN_ALERT_NAME)));

        TextView alertKeywords = (TextView) alertRow.findViewById(R.id.alert_item_keywords);
        alertKeywords.setText(dataRow.getString(dataRow.getColumnIndex(SlickAlert.COLUMN_ALERT_KEYWORDS)));

        TextView alertForums = (TextView) alertRow.findViewById(R.id.alert_item_forums);
        alertForums.setText(dataRow.getString(dataRow.getColumnIndex(SlickAlert.COLUMN_ALERT_FORUMNAME)));

        TextView alertNotify = (TextView) alertRow.findViewById(R.id.alert_item_notify);
        int notifyType = dataRow.getInt(dataRow.getColumnIndex(SlickAlert.COLUMN_ALERT_NOTIFYBY));
        // A notify-by value outside 1 to 3 matches no case and leaves the text view as it was.
        switch (notifyType){
            case SlickAlert.NOTIFY_EMAIL:
                alertNotify.setText(R.string.notify_email);
                break;
            case SlickAlert.NOTIFY_PM:
                alertNotify.setText(R.string.notify_pm);
                break;
            case SlickAlert.NOTIFY_BOTH:
                alertNotify.setText(R.string.notify_both);
                break;
        }

        final View dropDown = alertRow.findViewById(R.id.alert_item_dropdown);
        // The id is read now because the listeners run after this method returns and use only
        // these captured values; dropDown and alertId must be final so the anonymous classes can
        // capture them.
        final int alertId = dataRow.getInt(dataRow.getColumnIndex(COLUMN_ALERT_ID));
        alertRow.findViewById(R.id.alert_option_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showEditAlert(alertId);
                dropDown.setVisibility(View.GONE);
            }
        });

        alertRow.findViewById(R.id.alert_option_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the menu and shows a wait dialog before queueing the delete;
                // deleteCallback is handed to the request to receive its result.
                dropDown.setVisibility(View.GONE);
                parent.createDialog("Deleting Deal Alert", "Please wait...");
                FastVolley.queueRequest(new DealAlertDeleteRequest(alertId, deleteCallback)
                        .build(parent));
            }
        });

        View alertOption = alertRow.findViewById(R.id.alert_item_options);
        alertOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The options button toggles only the dropdown and does not touch the expandable
                // detail area.
                if(dropDown.getVisibility() == View.VISIBLE){
                    dropDown.setVisibility(View.GONE);
                }else{
                    dropDown.setVisibility(View.VISIBLE);
                }
            }
        });

        alertRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Views are looked up again from v, which is this row, instead of using the
                // captured dropDown.
                View inner = v.findViewById(R.id.alert_item_inner);
                View expandBar = v.findViewById(R.id.alert_item_expandfooter);
                TextView expandText = (TextView) expandBar.findViewById(R.id.alert_expand_text);
                ImageView expandIcon = (ImageView) expandBar.findViewById(R.id.alert_expand_icon);

                View dropDown = v.findViewById(R.id.alert_item_dropdown);
                // While the dropdown is open, a tap on the row only closes it, and the next tap
                // expands or collapses the details.
                if(dropDown.getVisibility() == View.VISIBLE){
                    dropDown.setVisibility(View.GONE);
                }
                else{
                    // Example: inner goes from GONE to VISIBLE and the footer switches to the
                    // collapse text and indicator; a later tap reverses both.
                    if(inner.getVisibility() == View.GONE) {
                        inner.setVisibility(View.VISIBLE);
                        expandText.setText(R.string.alert_collapse);
                        expandIcon.setImageResource(R.drawable.alertcellcollapseindicator2x);
                    }else {
                        inner.setVisibility(View.GONE);
                        expandText.setText(R.string.alert_expand);
                        expandIcon.setImageResource(R.drawable.alertcellexpandindicator2x);
                    }
                }

            }
        });

        ImageView alertRating = (ImageView) alertRow.findViewById(R.id.alert_item_thumbs);
        int rating = dataRow.getInt(dataRow.getColumnIndex(COLUMN_ALERT_VOTELEVEL));
        // Levels 1 to 14 index RATING_IMAGES, so level 3 shows alertcell1hthumb. Any negative
        // level shows the ignore thumb, and a level of 0 or of 15 or more falls through to the
        // front-page thumb.
        if(rating > 0 && rating < 15){
            alertRating.setImageResource(RATING_IMAGES[rating]);
        } else if(rating < 0){
            alertRating.setImageResource(R.drawable.alertcellignorethumb);
        } else{
            alertRating.setImageResource(R.drawable.alertcellfrontpagethumb);
        }
    }
}
