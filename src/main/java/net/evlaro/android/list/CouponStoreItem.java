/*
 * Turns one store record from a JSON response into a list row that shows the store name, a coupon
 * count and a logo. The logo is loaded through the shared Volley image loader. The store id passed
 * to the base item is read back with getId on click and sent to CouponStoreActivity, along with
 * the name and logo URL. matches lets a caller filter rows by store name.
 */
package net.evlaro.android.list;

import android.app.Activity;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.quaderix.fastlibrary.request.FastVolley;

import net.evlaro.android.CouponStoreActivity;
import net.evlaro.android.R;

import org.json.JSONObject;

public class CouponStoreItem extends SlickFastItem<CouponStoreItem.StoreHolder> {
    private final String storeName;
    private final String storeLogo;
    private final int numCoupons;

    public CouponStoreItem(JSONObject jsobj) {
        // optInt falls back to 0, so a record without storeid gets item id 0; the other fields use
        // the same lenient lookups.
        super(R.layout.coupon_store_item, jsobj.optInt("storeid"));
        this.storeName = jsobj.optString("store_name");
        this.storeLogo = jsobj.optString("store_logo_url");
        this.numCoupons = jsobj.optInt("numcoupons");
    }

    @Override
    public StoreHolder createViewHolder(View itemView) {
        return new StoreHolder(itemView);
    }

    @Override
    public void updateViewFromHolder(View parent, StoreHolder holder) {
        holder.title.setText(storeName);
        // The count is joined to a fixed suffix, so a count of 12 renders as "12 Coupons".
        holder.subtext.setText(numCoupons+" Coupons");
        holder.logo.setImageUrl(storeLogo, FastVolley.getImageLoader());
    }

    @Override
    public void onItemClick(Activity act, Fragment frag) {
        // The three extras are read by CouponStoreActivity under these exact keys, so renaming one
        // here means changing it there too.
        act.startActivity(new Intent(act, CouponStoreActivity.class)
                .putExtra("store_id", this.getId())
                .putExtra("store_name", storeName)
                .putExtra("store_logo", storeLogo));
    }

    public String getName(){
        return storeName;
    }

    public boolean matches(String query){
        // Case-insensitive substring test: query "mart" matches "SuperMart". A null store name
        // never matches.
        return storeName != null && storeName.toLowerCase().contains(query.toLowerCase());
    }

    public String getLogoUrl(){
        return storeLogo;
    }

    public static class StoreHolder {
        public TextView title;
        public TextView subtext;
        public NetworkImageView logo;

        public StoreHolder(View itemView) {
            this.title = (TextView)itemView.findViewById(R.id.coupon_store_name);
            this.subtext = (TextView)itemView.findViewById(R.id.coupon_store_subtext);
            this.logo = (NetworkImageView)itemView.findViewById(R.id.coupon_store_logo);
        }
    }
}
