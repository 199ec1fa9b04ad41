/*
 * Builds one list row per RateVoteItem from the given layout, with the title in a thin font and an
 * icon chosen by the item's type. Items of type 1 are shown as disabled, 20-pixel-high non-voting
 * rows.
 */
package net.evlaro.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.evlaro.android.R;
import net.evlaro.android.list.RateVoteItem;

public class SlickVoteListAdapter extends ArrayAdapter<RateVoteItem> {
 
	Context mContext; 
	int mLayoutResourceId;
	RateVoteItem data[] = null;
	
	public SlickVoteListAdapter(Context context, int layoutResourceId, RateVoteItem[] data) {
		super(context, layoutResourceId, data);

		mLayoutResourceId = layoutResourceId;
		mContext = context;
		this.data = data;
	}
	
	/**
	 * Inflates a new row on every call instead of using convertView. mContext must be an Activity,
	 * or the cast throws ClassCastException.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
		View row = inflater.inflate(mLayoutResourceId, parent, false);				
 
		ImageView ImgIcon = (ImageView)row.findViewById(R.id.rate_item_icon);
 		TextView TxtTitle = (TextView)row.findViewById(R.id.rate_item_text);
 		  
		RateVoteItem item = data[position];

		TxtTitle.setText(item.title); 
		Typeface helveticaNeueThin = SlickFonts.loadFont(getContext(), "HelveticaNeue-Thin.ttf", 3);
		TxtTitle.setTypeface(helveticaNeueThin);	
		
		// Type 0 gets the circle; every other value, including 1, gets the dash.
		if (item.type == 0) {
			ImgIcon.setImageResource(R.drawable.rate_circle);
		} else {
			ImgIcon.setImageResource(R.drawable.rate_dash);
		}
		
		if (item.type == 1) {
			// non-voting item
	        row.setEnabled(false); 
	        row.setOnClickListener(null);
	        // The height of 20 is in pixels and replaces the height the inflated layout gave the
	        // row.
	        row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, 20));
		}
 
		return row;
	} 
}
