/*
 * Side-menu list built from items other screens register. When a share intent is set, a disabled
 * share header is added, followed by one indented entry for each activity that can handle the
 * intent. Every change (register, unregister, a new share intent, resume, a preference change)
 * rebuilds the list through regenerateMenu, which gets a fresh list from generateMenu and reloads
 * the adapter. A click on an enabled item runs that item's onClick, and a true result slides the
 * menu back to the content. Preference callbacks are registered only between onResume and onPause.
 */
package net.evlaro.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.menu.RightMenuItem;
import net.evlaro.android.menu.ShareMenuItem;
import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.widget.ActivityChooserModel;

public class RightMenuFragment extends SlickFragment implements AdapterView.OnItemClickListener, SlickPreferences.SlickPreferenceListener {
    /**
     * History file name passed to ActivityChooserModel.get for the share entries.
     */
    public static final String DEFAULT_SHARE_HISTORY_FILE_NAME = "share_history.xml";
    /**
     * Each item appears once, checked with equals, and items are shown in the order they were
     * registered.
     */
    private ArrayList<RightMenuItem> registeredMenuItems = new ArrayList<>();

    private RightMenuAdapter menuAdapter;
    private ListView menuList;
    private ActivityChooserModel activityModel;
    /**
     * null means the menu has no share section.
     */
    private Intent shareIntent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View fragView, Bundle savedInstanceState) {
        super.onViewCreated(fragView, savedInstanceState);
        menuList = (ListView) fragView.findViewById(R.id.menu_list);
        // regenerateMenu uses menuAdapter, so register, unregister and setShareIntent depend on
        // this having run first.
        menuAdapter = new RightMenuAdapter(getActivity(), generateMenu(getActivity()));
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(this);
    }

    public void registerMenuItem(RightMenuItem item){
        // A duplicate is ignored and does not trigger a rebuild.
        if(!registeredMenuItems.contains(item)) {
            registeredMenuItems.add(item);
            regenerateMenu();
        }
    }

    public boolean unregisterMenuItem(RightMenuItem item){
        // remove returns false when the item was not registered; the menu is rebuilt either way.
        boolean success = registeredMenuItems.remove(item);
        regenerateMenu();
        return success;
    }

    public ArrayList<RightMenuItem> generateMenu(Context cont){
        // A new list is built because ArrayAdapter works on the list it is given, so
        // menuAdapter.clear() empties this copy and leaves registeredMenuItems intact.
        ArrayList<RightMenuItem> menu = new ArrayList<>();
        for(RightMenuItem item : registeredMenuItems){
            menu.add(item);
        }
        if(shareIntent != null) {
            // The header is disabled, so onItemClick and isEnabled ignore it; its type code is
            // 964.
            menu.add(new RightMenuItem(cont.getString(R.string.slick_menu_share), R.drawable.actionicon, 964).setEnable(false));
            // The model is fetched again on each rebuild and given the current intent; entries
            // follow the model's index order.
            activityModel = ActivityChooserModel.get(getActivity(), DEFAULT_SHARE_HISTORY_FILE_NAME);
            activityModel.setIntent(shareIntent);
            int shareCount = activityModel.getActivityCount();
            PackageManager pm = getSlickActivity().getPackageManager();
            for (int ix = 0; ix < shareCount; ix++) {
                ResolveInfo act = activityModel.getActivity(ix);
                // Each entry carries its ResolveInfo and the model, and is indented under the
                // share header.
                menu.add(new ShareMenuItem(act.loadLabel(pm).toString(), act.loadIcon(pm), act, activityModel).setIndent(true));
            }
        }
        return menu;
    }

    private void regenerateMenu(){
        menuAdapter.clear();
        for(RightMenuItem item : generateMenu(getActivity())){
            menuAdapter.add(item);
        }
        // Tells the ListView to drop its current views and redraw every row.
        menuAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RightMenuItem selected = menuAdapter.getItem(position);
        // Disabled rows, such as the share header, do nothing when clicked.
        if(selected.isEnabled()){
            if(selected.onClick(getActivity())){
                getSlickActivity().getSlidingMenu().showContent();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        regenerateMenu();
        SlickPreferences.registerClientListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SlickPreferences.unregisterClientListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPreferenceChange() {
        regenerateMenu();
    }

    public void setShareIntent(Intent share){
        this.shareIntent = share;
        regenerateMenu();
    }

    @Override
    protected void loadingFailed(int type, String errorMessage, int code) {

    }

    @Override
    protected void loadingSuccess(int type, Message msg) {
    }

    @Override
    protected int getMenuId() {
        return 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.menu_list_fragment;
    }

    @Override
    protected void refreshData() {
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Each item inflates or reuses its own row view through the shared AQuery and inflater, and
     * setFont is applied to every row.
     */
    private class RightMenuAdapter extends ArrayAdapter<RightMenuItem> {
        private LayoutInflater inflater;
        private AQuery aq;

        public RightMenuAdapter(Context context, List<RightMenuItem> menu) {
            super(context, R.layout.menu_item, R.id.menu_item_text, menu);
            this.aq = new AQuery(RightMenuFragment.this.getActivity().getApplicationContext());
            inflater = LayoutInflater.from(RightMenuFragment.this.getActivity());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = getItem(position).getView(convertView, parent, aq, inflater);
            setFont(v, -1, true);
            return v;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position).isEnabled();
        }

        @Override
        public long getItemId(int position) {
            // The row id is the item's type code, not its position.
            return getItem(position).getType();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 961 gets view type 1 and all others 0, so a row only recycles a view of its own
            // kind; getViewTypeCount must stay at 2 to match.
            switch(getItem(position).getType()){
                case 961:
                    return 1;
                default:
                    return 0;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }
}
