/*
 * Builds the settings screen as sections of a SectionFastAdapter. General toggles are always
 * added; notification and list toggles are added only when the user is logged in. Sections for the
 * app version and, when the launching intent carries the new-user flag, a Finished button follow.
 * Each toggle is a SettingToggleItem bound to a key, a default value and the default
 * SharedPreferences. The two notification toggles also queue a PushUpdateRequest after their own
 * handling. The adapter is also the click listener, so every item handles its own taps.
 */
package net.evlaro.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.quaderix.fastlibrary.list.GenericListItem;
import com.quaderix.fastlibrary.list.SectionFastAdapter;

import net.evlaro.android.analytics.MixPanelHelper;
import net.evlaro.android.list.SettingToggleItem;
import net.evlaro.android.task.PushUpdateRequest;
import net.evlaro.android.util.SlickPreferences;

public class SettingsFragment extends SlickFragment {
    private SectionFastAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MixPanelHelper.trackViewScreen("settings");

        ListView settingListView = (ListView) view.findViewById(R.id.settings_listview);

        adapter = new SectionFastAdapter(this, 4);
        settingListView.setAdapter(adapter);
        settingListView.setOnItemClickListener(adapter);

        // The default preferences are shared by every toggle below and read through the key each
        // toggle is given.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        adapter.addItems(0,
                new GenericListItem(R.layout.setting_divider_item, false).setText(R.id.setting_divider_title, getString(R.string.settings_general)),
                new SettingToggleItem(getString(R.string.settings_imagelist), "evlaro_list_images", true, prefs),
                new SettingToggleItem(getString(R.string.settings_showexpired), "evlaro_show_expired", false, prefs)
        );

        // Sections 1 and 2 exist only for logged-in users, so their keys cannot be changed from
        // here otherwise.
        if(SlickPreferences.logged_in){
            adapter.addItems(1,
                new GenericListItem(R.layout.setting_divider_item, false).setText(R.id.setting_divider_title, getString(R.string.settings_notifications)),
                new SettingToggleItem(getString(R.string.settings_fp_notifications), "evlaro_fp_notifications", true, prefs){
                    @Override
                    public void onItemClick(Activity act, Fragment fragment) {
                        // super runs the toggle's own handling first, then the push-update request
                        // is queued.
                        super.onItemClick(act, fragment);
                        queueRequest(new PushUpdateRequest(getActivity(), null));
                    }
                },
                new SettingToggleItem(getString(R.string.settings_fp_notifications_combine), "evlaro_fp_notifications_combine", true, prefs).dependentOnKey("evlaro_fp_notifications"),
                new SettingToggleItem(getString(R.string.settings_alert_notifications), "evlaro_alert_notifications", true, prefs){
                    @Override
                    public void onItemClick(Activity act, Fragment fragment) {
                        super.onItemClick(act, fragment);
                        queueRequest(new PushUpdateRequest(getActivity(), null));
                    }
                }
            );


            adapter.addItems(2,
                new GenericListItem(R.layout.setting_divider_item, false).setText(R.id.setting_divider_title, getString(R.string.settings_lists)),
                new SettingToggleItem(getString(R.string.settings_favorites_default), "evlaro_favorites_default", true, prefs),
                new SettingToggleItem(getString(R.string.evlaro_reminder_default), "evlaro_reminder_default", true, prefs),
                new SettingToggleItem(getString(R.string.evlaro_list_ask_always), "evlaro_list_ask_always", true, prefs)
            );

        }

        // Any exception during the package lookup is printed, and the version row is left out.
        try {
            PackageInfo appInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            adapter.addItems(4,
                    new GenericListItem(R.layout.setting_info_item).setText(R.id.setting_text,"Version "+appInfo.versionName+" ("+appInfo.versionCode+")")
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The flag defaults to false. The Finished button starts MainActivity with CLEAR_TOP,
        // which clears the activities above an existing MainActivity in the task, and then
        // finishes this activity.
        if(getActivity().getIntent().getBooleanExtra("evlaro_newuser_settingsflag", false)){
            adapter.addItems(3,
                    new GenericListItem(R.layout.setting_button_item, true){
                        @Override
                        public void onItemClick(Activity act, Fragment fragment) {
                            act.startActivity(new Intent(act, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            act.finish();
                        }
                    }.setText(R.id.title, "Finished")
            );
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting_fragment;
    }

    @Override
    protected void refreshData() {
        // Nothing needs reloading, so completion is reported at once.
        onRefreshComplete();
    }

    @Override
    public String getTitle() {
        return "Settings";
    }
}
