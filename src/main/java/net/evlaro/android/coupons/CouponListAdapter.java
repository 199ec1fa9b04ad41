/*
 * Shows a list of stores, with each row holding the store's logo, its name and a formatted coupon
 * count. The adapter keeps the list object it was given, so addStores and clear also change the
 * caller's list. Rows are recycled through a ButterKnife-bound ViewHolder kept in the view tag.
 * addStores also has Picasso prefetch each new logo so rows can take it from the cache.
 */
package net.evlaro.android.coupons;

import android.content.Context;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.Store;
import net.evlaro.android.utility.AppPreferences;

public class CouponListAdapter extends BaseAdapter {

	private static final String TAG = CouponListAdapter.class.getName();
	private List<Store> stores;
	private Context context;

	public CouponListAdapter(Context con, List<Store> stores) {
		this.context = con;
		this.stores = stores;
	}

	public void addStores(List<Store> stores) {

		// A null or empty batch is ignored. Neither this method nor clear redraws the list.
		if (stores != null && stores.size() > 0) { 	
			this.stores.addAll(stores);
			
			for (Store s: stores) {
				// fetch() downloads the image into Picasso's cache without a target view.
				Picasso.with(context).load(s.getStoreLogoUrl()).fetch();
			}			
		}
	}

	public int getCount() {
		return stores != null ? stores.size() : 0;
	}
	
	public void clear() {
		if (stores != null) {
			stores.clear();
		}
	}

	public Object getItem(int pos) {
		return stores != null && stores.size() > 0 ? stores.get(pos) : null;
	}

	public long getItemId(int pos) {
		return pos;
	}


	public View getView(final int pos, View convertView, ViewGroup parent) {
		View view = convertView;
		final ViewHolder holder;
		Store store = (Store) getItem(pos);

		if (view == null) {

			LayoutInflater viewInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			view = viewInflater.inflate(R.layout.store_coupon_list_row, parent, false);
			holder = new ViewHolder(view);
			view.setTag(holder);

		} else {

			holder = (ViewHolder) view.getTag();

		}
		
		holder.storeName.setText(store.getStoreName());
		holder.storeName.setTypeface(EvlaroApplication.fonts.openSansSemibold);
		// The count is inserted into the format placeholder of the nbr_coupons string; a
		// placeholder of the wrong type makes String.format throw.
		String couponsText = String.format(context.getResources().getString(R.string.nbr_coupons), store.getNumberCoupons());
		holder.nbrCoupons.setText(couponsText);
		holder.nbrCoupons.setTypeface(EvlaroApplication.fonts.openSansSemibold);
		
	    Picasso.with(context)
	    		.load(store.getStoreLogoUrl())
	    		.into(holder.storeImage);

		// Only the midnight theme gives the logo a background.
		if (AppPreferences.midnightTheme) {
			holder.storeImage.setBackgroundColor(ContextCompat.getColor(context, R.color.white_fc));
			holder.storeImage.setBackgroundResource(R.drawable.rounded_deal_alert_icon);
		}

		return view;
	}

	/**
	 * ButterKnife.bind fills these fields through the matching binding class, which throws if a
	 * view is missing.
	 */
	static class ViewHolder {
		@BindView(R.id.store_name) TextView storeName;
		@BindView(R.id.store_image) ImageView storeImage;
        @BindView(R.id.nbr_coupons) TextView nbrCoupons;
		
		public ViewHolder(View view) {
			ButterKnife.bind(this, view);
			
		}
	}
}
