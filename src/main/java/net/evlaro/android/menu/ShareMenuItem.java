/*
 * A menu row for one app in a share list. It shows the app's label and drawable icon. A click
 * starts the activity that the ActivityChooserModel picks for the stored ResolveInfo. It uses the
 * parent's layout-and-type constructor, so the inherited title and icon stay unset and this class
 * draws from its own fields.
 */
package net.evlaro.android.menu;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import net.evlaro.android.R;
import net.evlaro.android.widget.ActivityChooserModel;

public class ShareMenuItem extends RightMenuItem{
    private String appTitle;
    private ResolveInfo launchEntry;
    private Drawable iconDrawable;
    private ActivityChooserModel model;
    
    public ShareMenuItem(String application, Drawable appIcon, ResolveInfo appEntry, ActivityChooserModel actModel){
        super(955, R.layout.menu_item, R.id.menu_item_container);
        this.appTitle = application;
        this.iconDrawable = appIcon;
        this.launchEntry = appEntry;
        this.enable = true;
        this.model = actModel;
    }

    @Override
    public View getView(View convert, ViewGroup parent, AQuery aq, LayoutInflater inflater) {
        View view = convertView(convert, parent, inflater);
        aq.recycle(view);
        
        // The indented background is handled the same way as in RightMenuItem, clearing the
        // background with 0 on reused rows.
        if(indent){
            aq.background(R.drawable.menu_highlighted_selector);
        }else{
            aq.background(0);
        }
        
        // The text colour follows the enable flag: the disabled colour resource when false, the
        // enabled one otherwise.
        aq.find(R.id.menu_item_text).text(appTitle).textColor(!enable ? inflater.getContext().getResources().getColor(R.color.menu_item_disabled_text) : inflater.getContext().getResources().getColor(R.color.menu_item_enabled_text));
        
        if(iconDrawable != null) {
            // The drawable icon is forced to 26 by 26 and uses the same indent-dependent left
            // margin.
            aq.find(R.id.menu_item_icon).visible().image(iconDrawable).margin(indent ? 24 : 4, 4, 4, 4).width(26).height(26);
        }else{
            aq.find(R.id.menu_item_icon).gone();
        }

        return view;
    }

    @Override
    public boolean onClick(Context context) {
        Log.e("ShareMenuItem", "Starting intent for " + appTitle);
        // Finds the entry's index in the model and starts the intent that chooseActivity returns.
        // A null context skips the launch, but the click is still reported as handled.
        if(context != null) context.startActivity(model.chooseActivity(model.getActivityIndex(launchEntry)));
        return true;
    }
}
