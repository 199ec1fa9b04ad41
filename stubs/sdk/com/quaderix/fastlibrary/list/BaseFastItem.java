/*
 * Stand-in for BaseFastItem of the in-house FastLibrary (not served): a FastItem with a view
 * holder that is made once per inflated view and kept in the view's tag.
 */
package com.quaderix.fastlibrary.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFastItem<Holder> extends FastItem {

    public BaseFastItem(int layoutId) {
        this(layoutId, 0, true);
    }

    public BaseFastItem(int layoutId, int id) {
        this(layoutId, id, true);
    }

    public BaseFastItem(int layoutId, boolean clickable) {
        this(layoutId, 0, clickable);
    }

    public BaseFastItem(int layoutId, int id, boolean clickable) {
        super(layoutId, id, clickable);
    }

    public abstract Holder createViewHolder(View itemView);

    public abstract void updateViewFromHolder(View itemView, Holder holder);

    public Object generateViewHolder(View itemView) {
        return createViewHolder(itemView);
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null || !(view.getTag() instanceof Tag) || ((Tag) view.getTag()).layoutId != layoutId) {
            view = inflater.inflate(layoutId, parent, false);
            view.setTag(new Tag(layoutId, generateViewHolder(view)));
        }
        updateViewFromHolder(view, (Holder) ((Tag) view.getTag()).holder);
        return view;
    }

    private static class Tag {
        final int layoutId;
        final Object holder;

        Tag(int layoutId, Object holder) {
            this.layoutId = layoutId;
            this.holder = holder;
        }
    }
}
