/*
 * Stand-in for FastItem of the in-house FastLibrary (not served): one row of a SectionFastAdapter
 * or one page of a FastPagerAdapter, which builds its own view from a layout.
 */
package com.quaderix.fastlibrary.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.Fragment;

public abstract class FastItem {
    protected int layoutId;
    protected int id;
    protected boolean enabled;
    private BaseAdapter adapter;

    protected FastItem(int layoutId, int id, boolean clickable) {
        this.layoutId = layoutId;
        this.id = id;
        this.enabled = clickable;
    }

    public int getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public abstract void onItemClick(Activity activity, Fragment fragment);

    /** Builds the row (or reuses convertView when it came from the same layout) and fills it. */
    public abstract View getView(LayoutInflater inflater, View convertView, ViewGroup parent);

    void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    /** Redraws the list that shows this item. */
    public void notifyDataSetChanged() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
