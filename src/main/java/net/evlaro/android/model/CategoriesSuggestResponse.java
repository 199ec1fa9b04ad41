/*
 * Suggestion response carrying matching categories and stores from the "categories" and "stores"
 * keys, on top of the BaseModel status fields.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CategoriesSuggestResponse extends BaseModel {

    @SerializedName("categories")
    private List<Category> categories;

    @SerializedName("stores")
    private List<Store> stores;

    public List<Category> getCategories() {
        return categories;
    }

    public List<Store> getStores() {
        return stores;
    }
}
