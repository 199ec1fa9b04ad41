/*
 * Supplies rows for a list of deals: it holds a list of Deal objects, appends more through
 * addDeals while asking Picasso to prefetch their images, and binds one row per position in
 * getView. Rows are recycled through a ViewHolder kept in each view's tag, so getView sets
 * visibility, color and alpha on both branches of each condition instead of trusting what a reused
 * row last showed. Whether thumbnails appear and which image transformation applies are read from
 * the static AppPreferences flags on every call.
 */
package net.evlaro.android.deals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Deals;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

public class DealListAdapter2 extends BaseAdapter {
	private static final String TAG = DealListAdapter2.class.getName();
	private Context context;
	private List<Deal> deals;

	public DealListAdapter2(Context context, Deals deals) {
		this.context = context;
		// Keeps the list returned by getDeals() as given; a null Deals throws here, while a null
		// list is tolerated because getCount and addDeals check for it.
		this.deals = deals.getDeals();
	}

	public void addDeals(Deals deals) {
		// Null or empty input changes nothing, and no prefetch runs.
		if (deals != null && deals.getDeals() != null && deals.getDeals().size() > 0) {
			if (this.deals == null) {
				// With no list yet, a new ArrayList is built so later addAll calls have a growable
				// list to append to.
				this.deals = new ArrayList<>(deals.getDeals());
			} else {
				this.deals.addAll(deals.getDeals());
			}
			for (Deal d : deals.getDeals()) {
				try {
					// fetch() loads the image with no target, warming Picasso's cache so rows show
					// it sooner; the transformation is picked the same way as in getView so both
					// requests match. A failure on one deal is swallowed so the remaining deals
					// still prefetch.
					Picasso.with(context).load(d.getImage())
							.transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation).fetch();
				} catch (Exception ignored) {

				}
			}
		}
	}

	@Override
	public int getCount() {
		return (deals != null) ? deals.size() : 0;
	}

	public List<Deal> getDeals() {
		return deals;
	}

	@Override
	public Object getItem(int position) {
		// An empty list gives null, but a position outside a non-empty list throws from List.get;
		// getView dereferences the result, so it must only be called for positions below getCount.
		return (deals != null && deals.size() > 0) ? deals.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when deals are added in front of others.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Deal deal = (Deal) getItem(position);
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.local_deal_list_row, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (AppPreferences.listImages) {
			holder.thumbnailLayout.setVisibility(View.VISIBLE);

			try {
				// If loading throws, the pending request on this recycled ImageView is cancelled
				// so an earlier deal's image cannot land in it later, and the picture is cleared.
				Picasso.with(context).load(deal.getImage())
						.transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation)
						.into(holder.thumbnail);
			} catch (Exception ignored) {
				Picasso.with(context).cancelRequest(holder.thumbnail);
				holder.thumbnail.setImageDrawable(null);
			}

			// Extra padding views fill the height when there is no thumbnail; INVISIBLE keeps
			// their space, GONE drops it.
			holder.topPadding.setVisibility(View.GONE);
			holder.bottomPadding.setVisibility(View.GONE);
		} else {
			holder.thumbnailLayout.setVisibility(View.GONE);
			holder.topPadding.setVisibility(View.INVISIBLE);
			holder.bottomPadding.setVisibility(View.INVISIBLE);
		}

		holder.title.setText(deal.getTitle());
		holder.title.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

		holder.price.setText(EvlaroUtils.prefixDollar(deal.getPrice()));
		holder.price.setTypeface(EvlaroApplication.Fonts.openSansBold);

		holder.extra.setText(" at " + deal.getStoreName());
		holder.extra.setTypeface(EvlaroApplication.Fonts.openSansSemiboldItalic);

		// Hidden first because a recycled row may still show the icon from another deal.
		holder.fireIcon.setVisibility(View.GONE);
		if (deal.isFireDeal()) {
			holder.fireIcon.setImageResource(R.drawable.ic_fire);
			holder.fireIcon.setVisibility(View.VISIBLE);
		}

		if (deal.isShowFlag()) {
			holder.sticky.setVisibility(View.VISIBLE);
			holder.sticky.setText(deal.getFlagText());
			// The flag colors arrive without a leading '#', so "FF6600" becomes "#FF6600";
			// Color.parseColor throws IllegalArgumentException on anything that is not a valid hex
			// color.
			holder.sticky.setTextColor(Color.parseColor("#" + deal.getFlagTextColor()));
			((GradientDrawable) holder.sticky.getBackground().mutate()).setColor(Color.parseColor("#" + deal.getFlagBackgroundColor()));
		} else {
			// INVISIBLE rather than GONE keeps the flag's space so row layout stays the same with
			// or without a flag.
			holder.sticky.setVisibility(View.INVISIBLE);
		}

		// Expired deals are drawn at half opacity with a grey price; the else branch restores full
		// opacity and green for reused rows.
		if (deal.isExpired()) {
			if (AppPreferences.listImages) {
				holder.thumbnail.setAlpha(0.5f);
			}
			holder.title.setAlpha(0.5f);
			holder.price.setTextColor(ContextCompat.getColor(context, R.color.grey_99));
			holder.price.setAlpha(0.5f);
			holder.fireIcon.setAlpha(0.5f);
		} else {
			holder.thumbnail.setAlpha(1f);
			holder.title.setAlpha(1f);
			holder.price.setTextColor(ContextCompat.getColor(context, R.color.green_sd));
			holder.price.setAlpha(1f);
			holder.fireIcon.setAlpha(1f);
		}

		return convertView;
	}

	/**
	 * Caches the row's child views from a single set of findViewById calls made when the row is
	 * inflated.
	 */
	public static class ViewHolder {
		public final ImageView thumbnail;
		public final ImageView fireIcon;
		public final TextView title;
		public final TextView price;
		public final TextView extra;
		public final TextView sticky;
		private final FrameLayout thumbnailLayout;
		private final View topPadding;
		private final View bottomPadding;

		public ViewHolder(View view) {
			thumbnailLayout = (FrameLayout) view.findViewById(R.id.deal_row_thumbnail_layout);
			thumbnail = (ImageView) view.findViewById(R.id.deal_row_thumbnail);
			fireIcon = (ImageView) view.findViewById(R.id.deal_row_fire);
			title = (TextView) view.findViewById(R.id.deal_row_title);
			price = (TextView) view.findViewById(R.id.deal_row_price);
			extra = (TextView) view.findViewById(R.id.deal_row_extra);
			sticky = (TextView) view.findViewById(R.id.deal_row_sticky);
			topPadding = view.findViewById(R.id.no_image_padding_top);
			bottomPadding = view.findViewById(R.id.no_image_padding_bottom);
		}
	}
}
