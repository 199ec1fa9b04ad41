/*
 * Binds featured deals to deal list rows and reports taps through a DealItemClickListener. add
 * appends a batch and pre-fetches its images with Picasso, while clearList empties the same list
 * in place. getView marks each shown deal as featured and fills a recycled row through its
 * ViewHolder. Thumbnail visibility and shaping follow the display-images and midnight theme
 * settings, and flag colours arrive from the deal as hex strings that get a leading hash.
 */
package net.evlaro.android.deals;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Deals;
import net.evlaro.android.utility.SlickPreferences;
import net.evlaro.android.utility.SlickUtils;

public class FeaturedResultsListAdapter extends BaseAdapter {
	private Context context;
	private List<Deal> deals;
	private DealItemClickListener itemClickListener;
	
	private static final String TAG = FeaturedResultsListAdapter.class.getName();
	
	/**
	 * Deal colour strings arrive without this prefix; for example, ff8800 becomes #ff8800 for
	 * Color.parseColor.
	 */
	private static final String HASH_SIGN = "#";
	
	public FeaturedResultsListAdapter(Context context, Deals deals, DealItemClickListener itemClickListener) {
		this.context = context;
		this.deals = deals.getDeals();
		this.itemClickListener = itemClickListener;
	}
	
	/**
	 * Removes index 0 once per starting element, which empties the list object the adapter shares
	 * with the Deals it came from. A refresh is requested only when something was removed.
	 */
	public void clearList() {
		int dealsSize = deals.size();
		
		if (dealsSize > 0) {
			for (int x = 0; x < dealsSize; x++) {
				deals.remove(0);
			}
			
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Appends rather than replaces. Null, null-list or empty batches are ignored, and no refresh
	 * is requested here.
	 */
	public void add(Deals additionalResults) {
		if (additionalResults != null && additionalResults.getDeals() != null && additionalResults.getDeals().size() > 0) {
			deals.addAll(additionalResults.getDeals());
			
			// Pre-cache the images of the added deals
			for (Deal deal : additionalResults.getDeals()) {
				try {
					 // Uses the same transformation choice as getView; fetch() loads the image
					 // without a target view.
					 Picasso.with(context)
								 .load(deal.getImage())
								 .transform(SlickPreferences.midnight_theme ? SlickUtils.ROUNDED_TRANSFORMATION : 
									 SlickUtils.NO_TRANSFORMATION)
								 .fetch();
				} catch (Exception ex) {
					// Pre-caching is best effort
				}
			}
		}
	}
	
	/**
	 * Returns the live list, so changes a caller makes show up in the adapter.
	 */
	public List<Deal> getDeals() {
		return deals;
	}

	@Override
	public int getCount() {
		return deals != null ? deals.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return deals != null && deals.size() > 0 ? deals.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Deal deal = (Deal)getItem(position);
		// Changes the model: every deal drawn by this adapter is flagged as featured.
		deal.setFeaturedDeal(true);
		
		ViewHolder viewHolder = null;
				
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.deal_list_row, parent, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// A new listener on each bind makes a recycled row report the deal it shows now, not the
		// one it was first built for.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				itemClickListener.onItemClick(deal);
			}
		});
		
		viewHolder.setDeal(deal);
		
		if (SlickPreferences.display_list_images) {
			viewHolder.itemThumbnailLayout.setVisibility(View.VISIBLE);
			// If Picasso throws while starting the load, the fallback drawable is shown instead.
			try {
				Picasso.with(context)
						 .load(deal.getImage())
						 .transform(SlickPreferences.midnight_theme ? SlickUtils.ROUNDED_TRANSFORMATION :
								 SlickUtils.NO_TRANSFORMATION)
						 .into(viewHolder.itemThumbnail);
			} catch (Exception ex) {
				viewHolder.itemThumbnail.setImageResource(R.drawable.ic_sd);
			}
		} else {
			 // Hides the thumbnail layout; it is made visible again when list images are
			 // enabled.
			 viewHolder.itemThumbnailLayout.setVisibility(View.GONE);
		}
		
		viewHolder.itemTitle.setText(deal.getTitle());
		viewHolder.itemTitle.setTypeface(EvlaroApplication.Fonts.OpenSans_Semibold);
		viewHolder.itemPrice.setText(deal.getPrice());
		viewHolder.itemPrice.setTypeface(EvlaroApplication.Fonts.OpenSans_Bold);
		viewHolder.itemExtra.setText(deal.getExtra());
		viewHolder.itemExtra.setTypeface(EvlaroApplication.Fonts.OpenSans_SemiboldItalic);
		viewHolder.itemScore.setText(String.valueOf(deal.getScore()));
		viewHolder.itemScore.setTypeface(EvlaroApplication.Fonts.OpenSans_Bold);
		viewHolder.itemReplies.setText(String.valueOf(deal.getNumReplies()));
		viewHolder.itemReplies.setTypeface(EvlaroApplication.Fonts.OpenSans_Bold);
		// Featured rows never show the date divider.
		viewHolder.itemDate.setVisibility(View.GONE);
		
		// Reset to visible first, so a recycled row that hid the icon shows it again for a fire
		// deal.
		viewHolder.itemFireDeal.setVisibility(View.VISIBLE);
		
		if (deal.isFireDeal()) {
			viewHolder.itemFireDeal.setImageResource(R.drawable.ic_fire);
		} else {
			viewHolder.itemFireDeal.setVisibility(View.GONE);
		}
		
		if (deal.isShowFlag()) {
			// In midnight mode the flag's background colour is used as its text colour and no
			// background is set. The light theme uses both the text and background colours.
			if (SlickPreferences.midnight_theme) {
				viewHolder.itemSticky.setVisibility(View.VISIBLE);
				viewHolder.itemSticky.setText(deal.getFlagText());
				viewHolder.itemSticky.setTextColor(Color.parseColor(HASH_SIGN + deal.getFlagBackgroundColor()));
			} else {
				viewHolder.itemSticky.setVisibility(View.VISIBLE);
				viewHolder.itemSticky.setText(deal.getFlagText());
				viewHolder.itemSticky.setTextColor(Color.parseColor(HASH_SIGN + deal.getFlagTextColor()));
				viewHolder.itemSticky.setBackgroundColor(Color.parseColor(HASH_SIGN + deal.getFlagBackgroundColor()));				
			}
		} else {
			// INVISIBLE, unlike GONE, keeps the flag's space in the row layout.
			viewHolder.itemSticky.setVisibility(View.INVISIBLE);
		}
				
		return convertView;
	}
	
	/**
	 * Caches a deal row's subviews so findViewById runs only when a row is inflated.
	 */
	public static class ViewHolder {
		private final FrameLayout itemThumbnailLayout;
		public final ImageView itemThumbnail;
		public final ImageView itemFireDeal;
		public final TextView itemTitle;
		public final TextView itemPrice;
		public final TextView itemExtra;
		public final TextView itemSticky;
		public final TextView itemScore;
		public final TextView itemReplies;
		public final TextView itemDate;
				
		private Deal mDeal;
		
		public ViewHolder(final View view) {
			itemThumbnailLayout = (FrameLayout)view.findViewById(R.id.deal_row_thumbnail_layout);
			itemThumbnail = (ImageView)view.findViewById(R.id.deal_row_thumbnail);
			itemFireDeal = (ImageView)view.findViewById(R.id.deal_row_fire);
			itemTitle = (TextView)view.findViewById(R.id.deal_row_title);
			itemPrice = (TextView)view.findViewById(R.id.deal_row_price);
			itemExtra = (TextView)view.findViewById(R.id.deal_row_extra);
			itemSticky = (TextView)view.findViewById(R.id.deal_row_sticky);
			itemScore = (TextView)view.findViewById(R.id.deal_row_score_level);
			itemReplies = (TextView)view.findViewById(R.id.deal_row_replies);
			itemDate = (TextView)view.findViewById(R.id.deal_row_date_divider);
		}
		
		public void setDeal(Deal deal) {
			mDeal = deal;
		}
	}
}
