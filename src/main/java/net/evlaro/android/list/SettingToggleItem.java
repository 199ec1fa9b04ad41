/*
 * Shows a boolean SharedPreferences setting as a row with a switch and flips the stored value when
 * the row is tapped. A row tied to a parent key with dependentOnKey is shown disabled while that
 * parent setting is false. Taps on a disabled row are ignored.
 */
package net.evlaro.android.list;

import android.app.Activity;
import android.content.SharedPreferences;
import androidx.fragment.app.Fragment;
import android.view.View;
import android.widget.TextView;

import net.evlaro.android.R;

import org.jraf.android.backport.switchwidget.Switch;

public class SettingToggleItem extends SlickFastItem<SettingToggleItem.SettingHolder> {
    private String title, key;
    private String parentKey = null;
    private boolean defaultValue, keyEnabled = true;
    private SharedPreferences settings;
    public SettingToggleItem(String title, String key, boolean defaultValue, SharedPreferences settings) {
        super(R.layout.setting_toggle_item);
        this.title = title;
        this.key = key;
        this.settings = settings;
        this.defaultValue = defaultValue;
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public SettingToggleItem dependentOnKey(String key){
        this.parentKey = key;
        return this;
    }

    @Override
    public SettingHolder createViewHolder(View itemView) {
        return new SettingHolder(itemView);
    }

    @Override
    public void updateViewFromHolder(View parent, SettingHolder holder) {
        holder.title.setText(title);

        // keyEnabled is only recomputed here, so onItemClick acts on the state seen at the last
        // bind; a missing parent key counts as enabled.
        if(parentKey != null){
            keyEnabled = settings.getBoolean(parentKey, true);
        }

        parent.setEnabled(keyEnabled);
        holder.title.setEnabled(keyEnabled);
        holder.toggle.setEnabled(keyEnabled);

        // The switch reflects the stored value, or defaultValue when the key has never been
        // written.
        boolean val = settings.getBoolean(key, defaultValue);

        holder.toggle.setChecked(val);
    }

    @Override
    public void onItemClick(Activity act, Fragment frag) {
        if(keyEnabled){
            boolean val = settings.getBoolean(key, defaultValue);
            // commit writes synchronously, so the new value is already stored when the refresh
            // rebinds the row and reads it back.
            settings.edit().putBoolean(key, !val).commit();
            notifyDataSetChanged();
        }
    }

    public static class SettingHolder {
        public TextView title;
        public Switch toggle;

        public SettingHolder(View itemView) {
            title = (TextView)itemView.findViewById(R.id.setting_item_title);
            toggle = (Switch)itemView.findViewById(R.id.setting_item_toggle);
        }
    }
}
