/*
 * Holds a list of coupons and a list of stores, plus the "more" flag from the response; isMore
 * returns false when that key is absent.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Coupons extends BaseModel {

    @SerializedName("stores")
    private List<Store> stores;

    @SerializedName("coupons")
    private List<Coupon> coupons;

    @SerializedName("more")
    private boolean more;

    public List<Store> getStores() {
        return stores;
    }

    public List<Coupon> getCoupons() {
        return coupons;
    }

    public boolean isMore() {
        return more;
    }


}
