/*
 * A search row with the fixed type 971, built from the search layout.
 */
package net.evlaro.android.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import net.evlaro.android.R;

public class SearchMenuItem extends SlickMenuItem{

    public SearchMenuItem(){
        super(971, R.layout.menu_search_item, R.id.menu_item_container);
        this.enable = true;
    }

    @Override
    public View getView(View convert, ViewGroup parent, AQuery aq, LayoutInflater inflater) {
        // Only reuses or inflates the row. Nothing inside it is bound here.
        return convertView(convert, parent, inflater);
    }
}
