/*
 * Backs a list view with JSON objects, keeping them both in arrival order for positions and in a
 * map keyed by an integer id field for lookups. setArray replaces the data and appendArray extends
 * it; each then rebuilds a per-position cache of day timestamps parsed from each item's timeposted
 * string and notifies the list. getView asks the supplied callback to build each row. For rows
 * chosen by getViewType, it wraps that row under a date header inflated here. The view id stamped
 * on each returned row records which kind it is, so only plain rows are passed back to the
 * callback for reuse.
 */
package net.evlaro.android.util;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evlaro.android.R;
import net.evlaro.android.SlickActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlickJsonAdapter extends BaseAdapter {

    /**
     * Finds the first run of three digit groups joined by hyphens; rebuildHeaderCache hands it to
     * java.sql.Date.valueOf, which accepts only year-month-day order and throws
     * IllegalArgumentException otherwise.
     */
    private static final Pattern datePattern = Pattern.compile("(\\d+-\\d+-\\d+)");
    /**
     * Lookup by the item's id field; an item whose id repeats an earlier one replaces it here,
     * while both stay in position_reference.
     */
    private SparseArray<JSONObject> id_reference = new SparseArray<JSONObject>();
    private ArrayList<JSONObject> position_reference = new ArrayList<JSONObject>();
    private SlickJsonCallback callback;
    private SlickActivity parentActivity;
    /**
     * Name of the integer field read as each item's id, both for id_reference keys and for
     * getItemId.
     */
    private String id_field = "id";
    private LayoutInflater inflater;
    /**
     * When false, rebuildHeaderCache leaves every timestamp at 0, so sticky mode finds no day
     * changes and header text is empty.
     */
    private boolean showHeaders = true;

    /**
     * Used both as view-type codes and as the view id stamped on returned rows; getView reads the
     * id back to tell reusable rows apart.
     */
    private static final int ITEM_WITH_HEADER = 1;
    private static final int ITEM_REGULAR = 2;

    public SlickJsonAdapter(SlickActivity parent, String id_field, SlickJsonCallback delegate) {
        this.id_field = id_field;
        this.callback = delegate;
        this.inflater = LayoutInflater.from(parent);
        this.parentActivity = parent;
    }

    public SlickJsonAdapter(SlickActivity parent, SlickJsonCallback delegate) {
        this.callback = delegate;
        this.inflater = LayoutInflater.from(parent);
        this.parentActivity = parent;
    }

    /**
     * The header flag is set before appendArray so that its cache rebuild honours it.
     */
    public void setArray(JSONArray data, boolean showHeaders) throws JSONException {
        this.showHeaders = showHeaders;
        this.id_reference.clear();
        this.position_reference.clear();
        appendArray(data);
    }

    public void appendArray(JSONArray data) throws JSONException {
        // New objects go after the existing ones: with 3 items held, data index 0 is stored at
        // position 3. A null array adds nothing but still rebuilds and notifies. getInt throws
        // JSONException for an item lacking a numeric id, and items of this array handled before
        // it stay added.
        int start = this.position_reference.size();
        if (data != null){
            for (int ix = 0; ix < data.length(); ix++) {
                JSONObject obj = data.getJSONObject(ix);
                this.id_reference.put(obj.getInt(this.id_field), obj);
                this.position_reference.add(ix + start, obj);
            }
        }
        rebuildHeaderCache();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.position_reference.size();
    }

    @Override
    public JSONObject getItem(int position) {
        // A position past the end is clamped to the last item.
        if (position >= this.position_reference.size())
            return this.position_reference.get(this.position_reference.size() - 1);
        return this.position_reference.get(position);
    }

    public JSONObject getItemById(int id) { return this.id_reference.get(id); }

    @Override
    public long getItemId(int position) {
        // Clamps like getItem; optInt yields 0 when the id field is missing or not numeric.
        if (position >= this.position_reference.size())
            return this.position_reference.get(this.position_reference.size() - 1).optInt(id_field);
        return this.position_reference.get(position).optInt(id_field);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View theView;

        switch (getViewType(position)) {
            case ITEM_WITH_HEADER:
                // Header rows ignore convertView and are freshly inflated on every call.
                theView = getItemWithHeader(position, null, parent);
                theView.setId(ITEM_WITH_HEADER);
                break;
            default:
                if (convertView == null) {
                    theView = this.callback.getView(null, parent, getItem(position));
                } else { // only reuse views of the regular type
                    // A recycled view stamped as a header row is withheld, since the callback
                    // expects its own row layout.
                    theView = this.callback.getView(convertView.getId() == ITEM_REGULAR ? convertView : null, parent, getItem(position));
                }
                theView.setId(ITEM_REGULAR);
        }

        return theView;
    }

    public int getViewType(int position) {
        // In sticky mode a header goes where the day differs from the previous item, except on the
        // last item; otherwise only the first row gets one. With cached days A, A, B, B, position
        // 2 gets a header and position 0 does not.
        if (this.areHeadersSticky) {
            return ((itemAtHasHeader(position) && ((position + 1) < this.position_reference.size())) ? ITEM_WITH_HEADER : ITEM_REGULAR);
        } else {
            return ((position == 0) ? ITEM_WITH_HEADER : ITEM_REGULAR);
        }
    }

    public void setAreHeadersSticky(boolean areHeadersSticky) {
        this.areHeadersSticky = areHeadersSticky;
    }

    public boolean areHeadersSticky = false;

    /**
     * Puts the header at index 0 and the callback's row at index 1 in a new frame; the header is
     * disabled and given no click listener.
     */
    public View getItemWithHeader(int position, View convertView, ViewGroup parent) {
        LinearLayout layout = getLayout(parent);

        View header = getHeaderView(position, null, parent);

        header.setEnabled(false);
        header.setOnClickListener(null);
        layout.addView(header, 0);
        layout.addView(this.callback.getView(convertView, parent, getItem(position)), 1);

        return layout;
    }

    public boolean itemAtHasHeader(int position) {
        // When the cache is missing or shorter than the position, it is rebuilt and this call
        // answers false; later calls use the new cache.
        if (this.positionData == null || this.positionData.length <= position) {
            rebuildHeaderCache();
            return false;
        }
        // Position 0 never counts as a change, as there is no previous item.
        return position != 0 && (this.positionData[position - 1] != this.positionData[position]);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    public List<JSONObject> getItemList() {
        return new ArrayList<JSONObject>(this.position_reference);
    }

    /*
        Sticky Header specific
     */

    private LinearLayout getLayout(ViewGroup parent) {
        return (LinearLayout) inflater.inflate(R.layout.frame_item_with_header, parent, false);
    }

    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // The header view contains a TextView that shows the date of the item.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.deal_item_divider, parent, false);
            SlickFonts.setFont(convertView, -1, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.deal_item_header_text);
        textView.setText(getHeaderString(position));
        return convertView;
    }

    public String getHeaderString(int position) {
        long timecode = getHeaderId(position);
        // Positions with no parsed date hold 0 and so get an empty header; otherwise the text
        // shows weekday, month and day of month in the default locale.
        return (timecode > 0L) ? new SimpleDateFormat("EEE, MMM d").format(new Date(timecode)) : "";
    }

    public long getHeaderId(int position) {
        // Rebuilds lazily when the cache is missing or shorter than the position asked for.
        if (this.positionData == null || this.positionData.length <= position)
            rebuildHeaderCache();

        return this.positionData[position];
    }

    private long[] positionData;

    public void rebuildHeaderCache() {
        // One slot per item, so items with no timeposted match keep 0; a matched date becomes the
        // milliseconds of its start of day in the default time zone.
        positionData = new long[this.position_reference.size()];
        if (this.showHeaders) {
            for (int ix = 0; ix < this.position_reference.size(); ix++) {
                String timestamp = this.position_reference.get(ix).optString("timeposted");
                Matcher dateMatch = datePattern.matcher(timestamp);
                if (dateMatch.find()) {
                    java.sql.Date result = java.sql.Date.valueOf(dateMatch.group(1));
                    positionData[ix] = result.getTime();
                }
            }
        }
    }

    /*
        DELEGATE
     */

    public interface SlickJsonCallback {
        /**
         * Builds or refills a row for item; convertView is null or a row this adapter earlier
         * stamped as regular.
         */
        public View getView(View convertView, ViewGroup parent, JSONObject item);
    }
}
