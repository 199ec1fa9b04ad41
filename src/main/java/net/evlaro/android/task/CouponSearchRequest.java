/*
 * Searches stores by query text and returns the matching stores together with the query that
 * produced them, so a caller can match results to the search they belong to. No cacheResponse call
 * is made for this request.
 */
package net.evlaro.android.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.evlaro.android.list.CouponStoreItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponSearchRequest extends SlickRequest<CouponSearchRequest.CouponSearchResult> {
    private final String query;

    public CouponSearchRequest(String query, SlickResults<CouponSearchResult> listener) {
        super("https://api.shopapp.example/api/1/searchstore.json", false, listener);
        this.query = query;
        append("q", query);
    }

    @Override
    protected CouponSearchResult processData(JSONObject data) throws Exception {
        ArrayList<CouponStoreItem> stores = new ArrayList<CouponStoreItem>();
        // The stores are read from the singular key "store".
        JSONArray data_arrray = data.optJSONArray("store");
        for(int i = 0; i < data_arrray.length(); i++){
            stores.add(new CouponStoreItem(data_arrray.getJSONObject(i)));
        }
        return new CouponSearchResult(stores,query);
    }

    public static class CouponSearchResult{
        public final List<CouponStoreItem> stores;
        public final String query;

        public CouponSearchResult(ArrayList<CouponStoreItem> stores, String query) {
            // The list is wrapped in an unmodifiable view; the view still reflects the ArrayList
            // passed in, which processData does not keep.
            this.stores = Collections.unmodifiableList(stores);
            this.query = query;
        }
    }
}
