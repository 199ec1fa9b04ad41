/*
 * A menu row that stores a title, an icon resource, a type code and a layout, and renders into an
 * adapter row through getView. Subclasses with their own layouts use the type-and-layout
 * constructor and override getView. Unlike RightMenuItem, it has no click callback. Its title
 * colour follows the enable flag, and it sets no background.
 */
package net.evlaro.android.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import net.evlaro.android.R;

public class SlickMenuItem {
    private String title;
    private int iconResource;
    protected boolean indent = false;
    protected boolean enable = true;
    protected int type;
    protected int layoutId;
    protected int layoutType;

    /**
     * For subclasses with custom layouts. The title stays null and the icon 0.
     */
    public SlickMenuItem(int type, int layoutType, int layoutId){
        this.type = type;
        this.layoutId = layoutId;
        this.layoutType = layoutType;
    }

    public SlickMenuItem(String title, int icon, int type){
        this.title = title;
        this.iconResource = icon;
        this.type = type;
        this.layoutId = R.id.menu_item_container;
        this.layoutType = R.layout.menu_item;
    }

    /**
     * Runs the three-argument constructor first, then replaces its default layout and container
     * id.
     */
    public SlickMenuItem(String title, int icon, int type, int layoutType, int layoutId){
        this(title, icon, type);
        this.layoutId = layoutId;
        this.layoutType = layoutType;
    }

    @Override
    public String toString(){
        return title;
    }

    public SlickMenuItem setIndent(boolean indent){
        this.indent = indent;
        return this;
    }

    public SlickMenuItem setEnable(boolean enable){
        this.enable = enable;
        return this;
    }

    protected View convertView(View convert, ViewGroup parent, LayoutInflater inflater){
        View view;
        // Reuse happens only when the recycled view's id equals layoutId. Otherwise layoutType is
        // inflated without being attached to the parent.
        if(convert == null || convert.getId() != layoutId){
            view = inflater.inflate(layoutType, parent, false);
        }else {
            view = convert;
        }
        return view;
    }

    public View getView(View convert, ViewGroup parent, AQuery aq, LayoutInflater inflater){
        View view = convertView(convert, parent, inflater);
        aq.recycle(view);

        // Disabled items get the disabled text colour resource. Because no background is set,
        // indent only changes the icon margin.
        aq.find(R.id.menu_item_text).text(title).textColor(!enable ? inflater.getContext().getResources().getColor(R.color.menu_item_disabled_text) : inflater.getContext().getResources().getColor(R.color.menu_item_enabled_text));

        if(iconResource != 0) {
            // The left margin is 24 when indented and 4 otherwise.
            aq.find(R.id.menu_item_icon).visible().image(iconResource).margin(indent ? 24 : 4, 4, 4, 4);
        }else{
            aq.find(R.id.menu_item_icon).gone();
        }

        return view;
    }

    public int getType() {
        return type;
    }

    public boolean isEnabled(){
        return enable;
    }
}
