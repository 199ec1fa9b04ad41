/*
 * Stand-in for GenericListItem of the in-house FastLibrary (not served): a row from any layout
 * whose text views are filled by id; subclasses override onItemClick for clickable rows.
 */
package com.quaderix.fastlibrary.list;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class GenericListItem extends BaseFastItem<View> {
    private final SparseArray<CharSequence> texts = new SparseArray<>();

    public GenericListItem(int layoutId) {
        super(layoutId, false);
    }

    public GenericListItem(int layoutId, boolean clickable) {
        super(layoutId, clickable);
    }

    public GenericListItem setText(int viewId, CharSequence text) {
        texts.put(viewId, text);
        return this;
    }

    @Override
    public View createViewHolder(View itemView) {
        return itemView;
    }

    @Override
    public void updateViewFromHolder(View itemView, View holder) {
        for (int i = 0; i < texts.size(); i++) {
            View v = holder.findViewById(texts.keyAt(i));
            if (v instanceof TextView) ((TextView) v).setText(texts.valueAt(i));
        }
    }

    @Override
    public void onItemClick(Activity activity, Fragment fragment) {
    }
}
