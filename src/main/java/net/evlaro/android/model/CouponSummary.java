/*
 * Summary response holding image carousels, a list of stores and a separate list of featured
 * stores, each from its own key; any field whose key is absent stays null.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CouponSummary extends BaseModel {

    @SerializedName("carousels")
    private List<ImageCarousel> carousels;

    @SerializedName("stores")
    private List<Store> stores;

    @SerializedName("featuredstores")
    private List<Store> featuredStores;

    public List<ImageCarousel> getCarousels() {
        return carousels;
    }

    public List<Store> getStores() {
        return stores;
    }

    public List<Store> getFeaturedStores() {
        return featuredStores;
    }
}
