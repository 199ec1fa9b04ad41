/*
 * Store suggestions from the "stores" key, kept as an empty list when that key is absent.
 */
package net.evlaro.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AutoSuggestStores extends BaseModel implements Serializable {

    private List<Store> stores = new ArrayList<>();

    public List<Store> getStores() {
        return stores;
    }
}
