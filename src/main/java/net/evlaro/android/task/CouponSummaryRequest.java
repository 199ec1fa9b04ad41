/*
 * Loads the coupon summary, carousel images and a list of stores, parsing each array into item
 * objects that are returned together in a CouponSummaryResult. The response is cached under the
 * fixed key pair 1/1, since the request takes no parameters.
 */
package net.evlaro.android.task;

import java.util.ArrayList;

import net.evlaro.android.list.CarouselImageItem;
import net.evlaro.android.list.CouponStoreItem;
import net.evlaro.android.request.SlickCache;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponSummaryRequest extends SlickRequest<CouponSummaryRequest.CouponSummaryResult> {

    public CouponSummaryRequest(SlickResults<CouponSummaryResult> listener) {
        super("https://api.shopapp.example/api/1/coupon_summary.json", false, listener);
        this.cacheResponse(1,1,SlickCache.TYPE_COUPON_SUMMARY);
    }

    @Override
    protected CouponSummaryResult processData(JSONObject data) throws Exception {
        ArrayList<CarouselImageItem> carousel = new ArrayList<CarouselImageItem>();
        JSONArray carousels = data.optJSONArray("carousels");
        // Carousel items keep the order of the response array.
        for(int i = 0; i < carousels.length(); i++){
            carousel.add(new CarouselImageItem(carousels.getJSONObject(i)));
        }
        ArrayList<CouponStoreItem> stores = new ArrayList<CouponStoreItem>();
        JSONArray storeJSON = data.optJSONArray("stores");
        for(int i = 0; i < storeJSON.length(); i++){
            stores.add(new CouponStoreItem(storeJSON.getJSONObject(i)));
        }
        // The constructor takes stores first and carousel second, the reverse of the parse order;
        // both lists are stored as given and stay mutable.
        return new CouponSummaryResult(stores,carousel);
    }

    public static class CouponSummaryResult{
        public final ArrayList<CouponStoreItem> stores;
        public final ArrayList<CarouselImageItem> carousel;

        public CouponSummaryResult(ArrayList<CouponStoreItem> stores, ArrayList<CarouselImageItem> carousel) {
            this.stores = stores;
            this.carousel = carousel;
        }
    }
}
