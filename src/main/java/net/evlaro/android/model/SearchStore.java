/*
 * Wraps the stores Gson reads from the store key; the list starts empty, so an absent key still
 * gives a non-null list.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchStore extends BaseModel implements Serializable {

    @SerializedName("store")
    private List<Store> stores = new ArrayList<>();


    public List<Store> getStores() {
        return stores;
    }
}
