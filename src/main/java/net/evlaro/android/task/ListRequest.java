/*
 * Fetches the signed-in user's favorites or reminders list and flattens the response into one list
 * of items. The constructor picks the endpoint from the list category and turns on response
 * caching. processData then reads four optional JSON arrays in a fixed order: threads, "fp" deals,
 * local deals, then coupons, so the result keeps that grouping.
 */
package net.evlaro.android.task;

import java.util.ArrayList;

import net.evlaro.android.list.FavoriteItem;
import net.evlaro.android.list.SlickFastItem;
import net.evlaro.android.request.SlickCache;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListRequest extends SlickRequest<ListRequest.ListResult> {
	
	/**
	 * listCategory must be 1 or 2; any other value makes getRequestUrl throw
	 * IllegalArgumentException before the superclass constructor runs.
	 */
	public ListRequest(int listCategory, SlickResults<ListResult> listener) {
		super(getRequestUrl(listCategory), false, listener);
		// The list category doubles as both cache arguments, so favorites and reminders are cached
		// apart; both share the cache type TYPE_FAVREMINDER_LIST.
		cacheResponse(listCategory, listCategory, SlickCache.TYPE_FAVREMINDER_LIST);
	}

	@Override
	protected ListResult processData(JSONObject result) throws Exception {
    	ArrayList<SlickFastItem> listItems = new ArrayList<SlickFastItem>();
		JSONArray threads = result.optJSONArray("thread");
		if (threads != null && threads.length() > 0) {
			for (int ix = 0; ix < threads.length(); ix++) {
				listItems.add(new FavoriteItem(threads.getJSONObject(ix), 0));
			}
		}
		
		JSONArray deals = result.optJSONArray("fp");
		if (deals != null && deals.length() > 0) {
			for (int ix = 0; ix < deals.length(); ix++) {
				listItems.add(new FavoriteItem(deals.getJSONObject(ix), 1));
			}
		}

		JSONArray localdeals = result.optJSONArray("localdeal");
		if (localdeals != null && localdeals.length() > 0) {
			for (int ix = 0; ix < localdeals.length(); ix++) {
				final JSONObject itemObj = localdeals.getJSONObject(ix);		
				listItems.add(new FavoriteItem(itemObj, 2));
			}
		}	
		
		JSONArray coupons = result.optJSONArray("coupon");
		if (coupons != null && coupons.length() > 0) {
			for (int ix = 0; ix < coupons.length(); ix++) {
				final JSONObject itemObj = coupons.getJSONObject(ix);		
				listItems.add(FavoriteItem.createCoupon(itemObj));
			}
		}	
    	
		return new ListResult(listItems);
	}

	/**
	 * Maps category 1 to the favorites endpoint and 2 to the reminders endpoint.
	 */
	private static String getRequestUrl(int listCategory) {
		final String url;
		switch (listCategory) {
			case 1:
				url = "https://api.dealsapp.example/api/1/favoritelist.json";
				break;
			case 2:
				url = "https://api.dealsapp.example/api/1/reminderlist.json";
				break;
			default:
				throw new IllegalArgumentException("INVALID LIST CATEGORY: " + listCategory);
		}
		
		return url;
	}

	public static class ListResult {
		
		/**
		 * Holds all threads first, then "fp" entries, local deals and coupons, each group in
		 * response order.
		 */
		public final ArrayList<SlickFastItem> listItems;
		
		public ListResult(ArrayList<SlickFastItem> listItems) {
			this.listItems = listItems;
		}
		
	}
	
}
