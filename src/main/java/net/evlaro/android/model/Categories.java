/*
 * Response holding the category list plus featured coupons, given as image carousel entries read
 * from the "featuredcoupons" key.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Categories extends BaseModel {

    @SerializedName("featuredcoupons")
    private List<ImageCarousel> featuredCoupons;

    @SerializedName("categories")
    private List<Category> categories;

    public List<Category> getCategories() {
        return categories;
    }

    public List<ImageCarousel> getFeaturedCoupons() { return featuredCoupons; }
}
