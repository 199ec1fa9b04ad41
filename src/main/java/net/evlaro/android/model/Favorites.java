/*
 * One page of favorites split by kind into threads, local deals and coupons, with a more flag and
 * the last item id.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Favorites extends BaseModel {
	
	@SerializedName("thread")
	private List<Thread> threads;
	
	@SerializedName("localdeal")
	private List<Deal> localDeals;
	
	@SerializedName("coupon")
	private List<Coupon> coupons;
	
	@SerializedName("more")
	private boolean hasMoreItems;
	
	@SerializedName("lastitemid")
	private int lastItemId;

    public List<Coupon> getCoupons() {
        return coupons;
    }

    public List<Thread> getThreads() {
        return threads;
    }

    public List<Deal> getLocalDeals() {
        return localDeals;
    }
    
	/**
	 * True only when all three lists are null or empty; e.g. no threads, null local deals and one
	 * coupon gives false.
	 */
	public boolean isEmpty() {	
		if ((threads == null || threads.size() <= 0) && (localDeals == null || localDeals.size() <= 0) && (coupons == null || coupons.size() <= 0)) {
			return true;
		}		
		
		return false;
	}
	
	public int getLastItemId() {
		return lastItemId;
	}
	
	public boolean isHasMoreItems() {
		return hasMoreItems;
	}
}
