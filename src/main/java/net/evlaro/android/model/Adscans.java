/*
 * Response that carries a list of Adscan entries on top of the BaseModel status fields.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Adscans model
 */

public class Adscans extends BaseModel {
    @SerializedName("adscans")
    private List<Adscan> adscans;

    public List<Adscan> getAdscans() {
        return adscans;
    }
}
