/*
 * Shows a list of sort option labels, highlights one of them in a colour taken from the theme, and
 * reports taps to an OnSortListener. The constructor copies the labels and starts the highlight at
 * AppPreferences.searchSortOrderIndex. getView inflates a row or reuses a recycled one, colours it
 * by comparing its position with selectedPosition, and attaches a click handler. A click tells the
 * listener first, then moves the highlight and calls notifyDataSetChanged so every visible row is
 * recoloured.
 */
package net.evlaro.android.search;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.heapanalytics.android.internal.HeapInternal;

import java.util.Arrays;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.utility.AppPreferences;

public class SortOptionsAdapter extends ArrayAdapter<String> {

    private Context context;
    private OnSortListener listener;

    /**
     * The position highlighted as the selected sort option.
     */
    private int selectedPosition = 0;
    /**
     * White and black are only defaults; the constructor replaces both with the theme's
     * menu_selected_text and menu_unselected_text values.
     */
    private int selectedColor = 0xFFFFFFFF;
    private int unselectedColor = 0xFF000000;
    private String[] items;

    /**
     * context must be an Activity, because getView casts it to get a LayoutInflater.
     * onSortListener must be non-null, because every click calls it.
     */
    public SortOptionsAdapter(Context context, int sortPosition, String[] items, OnSortListener onSortListener) {
        super(context, 0, items);

        this.context = context;
        this.selectedPosition = AppPreferences.searchSortOrderIndex;
        // A null array becomes an empty one, so later indexing into items never meets null.
        if (items == null) {
            this.items = new String[0];
        } else {
            this.items = Arrays.copyOf(items, items.length);
        }
        this.listener = onSortListener;
        // One TypedValue is reused for both attributes, which works because data is read right
        // after each resolve.
        TypedValue typedValue = new TypedValue();
        Resources.Theme currentTheme = context.getTheme();
        currentTheme.resolveAttribute(R.attr.menu_selected_text, typedValue, true);
        this.selectedColor = typedValue.data;
        currentTheme.resolveAttribute(R.attr.menu_unselected_text, typedValue, true);
        this.unselectedColor = typedValue.data;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.search_sort_list_item, parent, false);
            // The holder caches the label lookup so recycled rows skip findViewById.
            viewHolder = new ViewHolder();
            viewHolder.label = (TextView) convertView.findViewById(R.id.search_sort_label_view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.label.setText(items[position]);
        viewHolder.label.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        if (position == selectedPosition) {
            viewHolder.label.setTextColor(selectedColor);
        } else {
            viewHolder.label.setTextColor(unselectedColor);
        }
        // The listener is set again on every bind because a recycled view must report its current
        // position, not the one it was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeapInternal.captureClick(v);
                Log.d("SortOptionsAdapter", "onClick: ");
                // The listener sees the new position before selectedPosition changes, so the
                // highlight moves only after it returns.
                listener.onSortSelected(position);
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    static class ViewHolder {
        TextView label;
    }

    public interface OnSortListener {
        void onSortSelected(final int position);
    }
}
