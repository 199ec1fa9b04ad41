/*
 * Serves a list view whose rows are produced by row-builder objects: each position's builder
 * receives the shared inflater and any recycled view and returns the row, so different row kinds
 * can share one list.
 */
package net.evlaro.android.forums;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.forums.rows.RowBuilder;

public class ForumListAdapter extends BaseAdapter {
    private final static String TAG = ForumListAdapter.class.getName();
    private LayoutInflater inflater;
    private List<RowBuilder> items = new ArrayList<>();

    public ForumListAdapter(Context context, List<RowBuilder> builders) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The caller's list replaces the empty default by reference; a null list gives a count of
        // zero.
        this.items = builders;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // The position is not range-checked; a position at or past the size throws.
        return (items != null && items.size() > 0) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Row creation is delegated entirely to the builder, which decides whether to reuse
        // convertView.
        return ((RowBuilder) getItem(position)).createView(inflater, convertView);
    }
}
