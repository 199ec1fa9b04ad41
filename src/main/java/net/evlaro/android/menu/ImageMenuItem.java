/*
 * A menu row that shows one drawable in the image layout. The constructor clears the enable flag,
 * so isEnabled reports false for this row.
 */
package net.evlaro.android.menu;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import net.evlaro.android.R;

public class ImageMenuItem extends SlickMenuItem {
    private Drawable imageDrawable;

    public ImageMenuItem(int menuid, Drawable image) {
        super(menuid, R.layout.menu_image_item, R.id.menu_item_container);
        imageDrawable = image;
        enable = false;
    }

    @Override
    public View getView(View convert, ViewGroup parent, AQuery aq, LayoutInflater inflater) {
        View view =  convertView(convert, parent, inflater);
        // Points the query helper at this row, so the find call works inside it. When the drawable
        // is null, nothing is set, so a reused row keeps whatever image it showed before.
        aq.recycle(view);
        if (imageDrawable != null){
            aq.find(R.id.menu_image_item).image(imageDrawable);
        }
        return view;
    }
}
