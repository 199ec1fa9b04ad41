/*
 * Stand-in for SectionFastAdapter of the in-house FastLibrary (not served): a ListView adapter
 * made of numbered sections of FastItems, shown in section order; it also forwards item clicks.
 * Items that are FastPagerAdapter.FastPagerExtraCallbacks are told when their row is shown and
 * when they leave the list.
 */
package com.quaderix.fastlibrary.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SectionFastAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private final Fragment fragment;
    private final ArrayList<List<FastItem>> sections;

    public SectionFastAdapter(Fragment fragment, int sectionCount) {
        this.fragment = fragment;
        this.sections = new ArrayList<>(sectionCount);
    }

    private List<FastItem> section(int index) {
        while (sections.size() <= index) sections.add(new ArrayList<FastItem>());
        return sections.get(index);
    }

    public void replaceSection(int index, FastItem... items) {
        replaceSection(index, Arrays.asList(items));
    }

    public void replaceSection(int index, List<? extends FastItem> items) {
        removeAll(section(index));
        addAll(index, items);
    }

    public void addItems(int index, FastItem... items) {
        addItems(index, Arrays.asList(items));
    }

    public void addItems(int index, List<? extends FastItem> items) {
        addAll(index, items);
    }

    public void clearSection(int index) {
        clearSections(index);
    }

    public void clearSections(int... indexes) {
        for (int index : indexes) removeAll(section(index));
        notifyDataSetChanged();
    }

    private void addAll(int index, List<? extends FastItem> items) {
        for (FastItem item : items) item.setAdapter(this);
        section(index).addAll(items);
        notifyDataSetChanged();
    }

    private void removeAll(List<FastItem> section) {
        for (FastItem item : section) {
            if (item instanceof FastPagerAdapter.FastPagerExtraCallback)
                ((FastPagerAdapter.FastPagerExtraCallback) item).onDestroyPageView(item);
        }
        section.clear();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (List<FastItem> s : sections) count += s.size();
        return count;
    }

    @Override
    public FastItem getItem(int position) {
        for (List<FastItem> s : sections) {
            if (position < s.size()) return s.get(position);
            position -= s.size();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FastItem item = getItem(position);
        View view = item.getView(LayoutInflater.from(parent.getContext()), convertView, parent);
        if (item instanceof FastPagerAdapter.FastPagerExtraCallback)
            ((FastPagerAdapter.FastPagerExtraCallback) item).onCreatePageView(view, item);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof FastItem && ((FastItem) item).isEnabled() && fragment.getActivity() != null)
            ((FastItem) item).onItemClick(fragment.getActivity(), fragment);
    }
}
