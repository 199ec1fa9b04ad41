/*
 * Requests coupons either for one coupon ID or for one page of a store, and turns the response
 * into a CouponListResult holding the parsed coupons, the page number and the first store's name
 * and logo URL. Both constructors use the same endpoint but different cache types, so the two
 * kinds of response are cached apart.
 */
package net.evlaro.android.task;

import java.util.ArrayList;

import net.evlaro.android.list.CouponItem;
import net.evlaro.android.request.SlickCache;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponListRequest extends SlickRequest<CouponListRequest.CouponListResult> {
    private int page;

    /**
     * For a single coupon the page is fixed at 1 and not sent; the cast to int for the cache key
     * keeps only the low 32 bits of the ID.
     */
    public CouponListRequest(long couponId, SlickResults<CouponListResult> listener) {
        super("https://api.shopapp.example/api/1/coupon.json", false, listener);
        append("couponid",couponId);
        page = 1;
        cacheResponse((int)couponId,page,SlickCache.TYPE_COUPON_SINGLE);
    }

    /**
     * Store listing is paged; cache type TYPE_COUPON_LIST keeps it apart from single-coupon entries (TYPE_COUPON_SINGLE).
     */
    public CouponListRequest(int storeid, int page, SlickResults<CouponListResult> listener) {
        super("https://api.shopapp.example/api/1/coupon.json", false, listener);
        append("storeid",storeid);
        append("page", page);
        // The page is kept so the result can report which page it holds.
        this.page = page;
        cacheResponse(storeid,page,SlickCache.TYPE_COUPON_LIST);
    }

    @Override
    protected CouponListResult processData(JSONObject data) throws Exception {
        ArrayList<CouponItem> couponList = new ArrayList<CouponItem>();
        String storeName = null;
        String storeLogo = null;
        JSONArray coupons = data.optJSONArray("coupons");
        for(int i = 0; i < coupons.length(); i++){
            couponList.add(new CouponItem(coupons.getJSONObject(i)));
        }
        // Store details come only from the first entry of "stores"; when that array is missing or
        // empty, both stay null, and missing fields inside the store give "".
        JSONArray stores = data.optJSONArray("stores");
        if(stores != null && stores.length()>0){
            JSONObject store = stores.optJSONObject(0);
            storeName = store.optString("store_name");
            storeLogo = store.optString("store_logo_url");
        }
        // The page echoed here is the one requested, not one read from the response.
        return new CouponListResult(couponList,page,storeName,storeLogo);
    }

    public static class CouponListResult{
        public final ArrayList<CouponItem> coupons;
        public final int page;
        public final String storeName, storeLogoUrl;

        public CouponListResult(ArrayList<CouponItem> couponList, int page, String storeName, String storeLogoUrl) {
            this.coupons = couponList;
            this.page = page;
            this.storeName = storeName;
            this.storeLogoUrl = storeLogoUrl;
        }
    }
}
