/*
 * Stand-in for FastPagerAdapter of the in-house FastLibrary (not served): a ViewPager adapter whose
 * pages are FastItems; a tap on a clickable page runs its onItemClick.
 */
package com.quaderix.fastlibrary.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FastPagerAdapter extends PagerAdapter {
    /** Told when the view of an item that shows pages is made and when the item goes away. */
    public interface FastPagerExtraCallback {
        void onCreatePageView(View root, FastItem item);

        void onDestroyPageView(FastItem item);
    }

    private final Fragment parentFragment;
    private final List<FastItem> items = new ArrayList<>();

    public FastPagerAdapter(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    public void replaceItems(List<? extends FastItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final FastItem item = items.get(position);
        View view = item.getView(LayoutInflater.from(container.getContext()), null, container);
        if (item.isEnabled()) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (parentFragment.getActivity() != null) item.onItemClick(parentFragment.getActivity(), parentFragment);
                }
            });
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
