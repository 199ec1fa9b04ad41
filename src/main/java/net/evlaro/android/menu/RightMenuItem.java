/*
 * A menu row that stores a title, an icon resource, a type code and a layout, and draws itself
 * into an adapter row through getView. The setters return the item, so calls can be chained when
 * an item is built. convertView picks between reusing a recycled row and inflating a new one.
 * getView then sets the background, text and icon through AQuery. onClick passes the click to an
 * optional callback.
 */
package net.evlaro.android.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import net.evlaro.android.R;

public class RightMenuItem {
    private String title;
    private int iconResource;
    protected boolean indent = false;
    protected boolean enable = true;
    protected int type;
    protected int layoutId;
    protected int layoutType;
    private RightMenuOnClick clickCallback;

    /**
     * This constructor leaves the title null and the icon 0, so the default getView shows no text
     * and hides the icon.
     */
    public RightMenuItem(int type, int layoutType, int layoutId){
        this.type = type;
        this.layoutId = layoutId;
        this.layoutType = layoutType;
    }

    public RightMenuItem(String title, int icon, int type){
        this.title = title;
        this.iconResource = icon;
        this.type = type;
        this.layoutId = R.id.menu_item_container;
        this.layoutType = R.layout.menu_item;
    }

    public RightMenuItem(String title, int icon, int type, int layoutType, int layoutId){
        this(title, icon, type);
        this.layoutId = layoutId;
        this.layoutType = layoutType;
    }

    @Override
    public String toString(){
        return title;
    }

    public RightMenuItem setIndent(boolean indent){
        this.indent = indent;
        return this;
    }

    public RightMenuItem setEnable(boolean enable){
        this.enable = enable;
        return this;
    }

    public RightMenuItem setClickCallback(RightMenuOnClick callback){
        this.clickCallback = callback;
        return this;
    }

    protected View convertView(View convert, ViewGroup parent, LayoutInflater inflater){
        View view;
        // A recycled view is reused only when its own id equals layoutId; any other view is
        // inflated fresh. Passing false builds the view without attaching it to the parent, as
        // adapter rows require.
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
        // Indented items get the highlighted selector. Setting 0 clears any background left on a
        // reused row.
        if(indent){
            aq.background(R.drawable.menu_highlighted_selector);
        }else{
            aq.background(0);
        }

        aq.find(R.id.menu_item_text).text(title);

        if(iconResource != 0) {
            // Indenting moves the icon's left margin from 4 to 24. The other three margins stay at
            // 4.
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

    public boolean onClick(Context context){
        // With no callback, the click counts as handled and returns true. Otherwise the callback's
        // answer is returned.
        return clickCallback != null ? clickCallback.menuOnClick(this) : true;
    }

    public static interface RightMenuOnClick{
        public boolean menuOnClick(RightMenuItem menu);
    }
}
