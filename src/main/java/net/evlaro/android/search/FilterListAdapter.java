/*
 * Drives an expandable list of four search filter groups, each showing its options as radio
 * buttons and its current choice in the group header. The current choice for each group is read
 * from the static map held by SearchFilterHelper, matched by option id against the statically
 * built option lists, and kept as a child index in selectedPositions. A radio click writes the
 * index back through SearchFilterHelper.updateFilter, retitles the header through the holder
 * getGroupView recorded, passes the helper's map to the listener and redraws. Group indexes 0 to 3
 * follow the same order in filterKeys and in the helper's switch.
 */
package net.evlaro.android.search;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.heapanalytics.android.internal.HeapInternal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;

public class FilterListAdapter extends BaseExpandableListAdapter {

    /**
     * Receives the helper's whole filter map after every option click, not just the entry that
     * changed.
     */
    public interface OnFilterChangedListener {

        void onFilterChanged(Map<String, String> filters);
    }

    /**
     * Keeps the header's selected-option TextView so a child click can retitle its group without
     * rebuilding the header.
     */
    private static class GroupViewHolder {

        TextView selectedText;
    }

    private Context context;
    private List<String> groupTitles;
    /**
     * Options shown as children; getChildView and the click handler use indexes into these lists,
     * while selection matching uses menuOptions, so both need the same order per group.
     */
    private List<List<SearchFilterOptions.FilterOption>> childOptions;
    /**
     * Indexed by group position and filled as getGroupView runs; padded entries stay null until
     * their group is drawn.
     */
    private List<GroupViewHolder> groupViews;
    private OnFilterChangedListener listener;

    /**
     * Checked child index per group, one slot per filter key; a group whose stored value matches
     * no option id keeps the default 0.
     */
    private int[] selectedPositions;

    private static final String[] filterTitles = {
            "Rating: ",
            "Date: ",
            "Forum: ",
            "Search In: "
    };

    private static final String[] filterKeys = {
            "thumbs",
            "days",
            "forums",
            "searchin"
    };

    /**
     * The same map object SearchFilterHelper updates in place, so changes from updateFilter and
     * resetDefaults show here without reassigning the field.
     */
    private static Map<String, String> filterValues = SearchFilterHelper.getFilters();

    /**
     * Built once when the class loads and used only to turn stored ids into indexes and labels.
     */
    private static final List<List<SearchFilterOptions.FilterOption>> menuOptions = SearchFilterOptions.buildFilterOptions();

    public FilterListAdapter(Context context, List<String> groupTitles, List<List<SearchFilterOptions.FilterOption>> childOptions, OnFilterChangedListener listener) {
        this.context = context;
        this.groupTitles = groupTitles;
        this.childOptions = childOptions;
        // Reads the static filterValues, so it needs all four keys present, as the helper's
        // defaults provide.
        this.selectedPositions = initSelectedPositions();
        // The size is only a capacity; the list starts empty.
        this.groupViews = new ArrayList<>(groupTitles.size());
        this.listener = listener;
    }

    /**
     * For each group i, finds the option in menuOptions[i] whose id equals the value stored under
     * filterKeys[i]. Example: with defaults, "thumbs" holds "-1", so slot 0 gets the index of the
     * group 0 option whose id is "-1".
     */
    private int[] initSelectedPositions() {
        int[] selectedPositions = new int[4];
        for (int i = 0; i < filterValues.size(); i++) {
            List<SearchFilterOptions.FilterOption> options = menuOptions.get(i);
            String filterValue = filterValues.get(filterKeys[i]);
            for (int ii = 0; ii < options.size(); ii++) {
                // A filter key absent from the map makes filterValue null and this throws.
                if (filterValue.equals(options.get(ii).id)) {
                    // There is no break, so if two options share an id the later index wins.
                    selectedPositions[i] = ii;
                }
            }
        }

        for (int i = 0; i < selectedPositions.length; i++) {
            Log.d("filterListAdapter", "getSelectedPositions , i: " + i + " , val: " + selectedPositions[i]);
        }
        return selectedPositions;
    }

    /**
     * Resets the helper's map in place, re-reads it and recomputes the checked indexes before
     * redrawing; the listener is not called here.
     */
    public void refresh() {
        SearchFilterHelper.resetDefaults();
        filterValues = SearchFilterHelper.getFilters();
        selectedPositions = initSelectedPositions();
        notifyDataSetChanged();
    }

    /**
     * Gives the label of the first option whose id equals the stored value, or the fallback text
     * when none matches.
     */
    private String getSelectedLabel(int listPosition) {
        Log.d("filterListAdapter", "getSelectedLabel , group: " + listPosition);
        List<SearchFilterOptions.FilterOption> options = menuOptions.get(listPosition);
        String filterValue = filterValues.get(filterKeys[listPosition]);
        for (int i = 0; i < options.size(); i++) {
            SearchFilterOptions.FilterOption menu = options.get(i);
            if (filterValue.equals(menu.id)) {
                Log.d("filterListAdapter", "getSelectedLabel , menu.label: " + menu.label);
                return menu.label;
            }
        }

        return "Select one option";
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childOptions.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        // Ids are plain positions, consistent with hasStableIds returning false.
        return expandedListPosition;
    }

    @Override
    public View getChildView(int listPosition,
                             int expandedListPosition,
                             boolean isLastChild,
                             View convertView,
                             ViewGroup parent) {
        // The label comes from childOptions, the same list the click's index refers to.
        String expandedListText = ((SearchFilterOptions.FilterOption) getChild(listPosition, expandedListPosition)).label;
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; a recycled convertView skips this and is re-bound below.
            convertView = layoutInflater.inflate(R.layout.search_filter_list_item, null);
        }

        RadioButton radioButton = convertView.findViewById(R.id.search_filter_list_item_label);
        radioButton.setText(expandedListText);
        radioButton.setTypeface(EvlaroApplication.Fonts.openSansRegular);

        final int groupPosition = listPosition;
        final String label = expandedListText;

        // Set on every bind because a recycled row keeps whatever checked state it last had.
        boolean checked = (expandedListPosition == selectedPositions[listPosition]);
        radioButton.setChecked(checked);
        // The tag holds the child index, which the click handler reads back.
        radioButton.setTag(expandedListPosition);
        // A new listener replaces any listener on a recycled row, so a click acts on the row's
        // current group and option.
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeapInternal.captureClick(v);
                selectedPositions[groupPosition] = (int) v.getTag();
                // Uses the holder stored by getGroupView, so the group must have been drawn before
                // a child click; otherwise the list lookup fails.
                GroupViewHolder groupViewHolder = (GroupViewHolder) getGroup(groupPosition);
                Log.i("filterListAdapter", "(A) group to string: " + groupViewHolder.selectedText.getText());
                groupViewHolder.selectedText.setText(label);
                Log.i("filterListAdapter", "(B) group to string: " + groupViewHolder.selectedText.getText());

                Log.i("filterListAdapter", "get the parent view chingaos!");

                groupViewHolder.selectedText.setText(label);

                Log.d("filterListAdapter", "listPosition: " + groupPosition);
                Log.d("filterListAdapter", "selectedPosition: " + selectedPositions[groupPosition]);
                // The index goes through unchanged and the helper reads it as a position in that
                // group's value array; for example, group 1 with index 3 stores DAYS_OPTIONS[3],
                // "14", under "days".
                SearchFilterHelper.updateFilter(groupPosition, selectedPositions[groupPosition]);
                // The listener gets the helper's live map object, not a copy.
                listener.onFilterChanged(SearchFilterHelper.getFilters());

                // The redraw rebuilds headers from filterValues and re-checks radios from
                // selectedPositions.
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        return childOptions.get(listPosition).size();
    }

    // Returns the view holder recorded for the group, not its title.
    @Override
    public Object getGroup(int listPosition) {
        return groupViews.get(listPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groupTitles.size();
    }

    @Override
    public long getGroupId(int listPosition) {
        return listPosition;
    }

    @Override
    public View getGroupView(int listPosition,
                             boolean isExpanded,
                             View convertView,
                             ViewGroup parent) {
        Log.i("filterListAdapter", "getGroupView - {listPosition: " + listPosition + " , isExpanded: " + isExpanded + "}");
        // A fresh holder on each call, so the holder stored for a group points at the header view
        // drawn most recently.
        GroupViewHolder groupViewHolder = new GroupViewHolder();
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.search_filter_list_group, null);
        }

        TextView title = convertView.findViewById(R.id.search_filter_group_title);
        title.setText(groupTitles.get(listPosition));
        title.setTypeface(EvlaroApplication.Fonts.openSansRegular);

        TextView selectedText = convertView.findViewById(R.id.search_filter_group_selected);
        selectedText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

        ImageView indicator = convertView.findViewById(R.id.search_filter_group_indicator);
        // Turns the indicator 180 degrees while the group is expanded and back to 0 when
        // collapsed.
        if (isExpanded) {
            indicator.setRotation(180f);
        } else {
            indicator.setRotation(0f);
        }

        String selectedTextString = getSelectedLabel(listPosition);
        Log.d("filterListAdapter", "getSelectedLabel: " + selectedTextString);
        selectedText.setText(selectedTextString);

        groupViewHolder.selectedText = selectedText;
        // The parent's tag is overwritten on each call and ends up holding the holder of the last
        // group drawn.
        parent.setTag(groupViewHolder);

        // Pads the list up to this group's index, then replaces the stored holder for the group.
        while (groupViews.size() <= listPosition) {
            groupViews.add(null);
        }
        groupViews.set(listPosition, groupViewHolder);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        return true;
    }

}
