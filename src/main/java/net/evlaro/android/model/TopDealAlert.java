/*
 * Holds one alert option read by Gson: a title, a criteria id, an image URL and whether it has
 * been added.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TopDealAlert extends BaseModel implements Serializable {

    @SerializedName("title")
    private String title;

    @SerializedName("criteriaId")
    private int criteriaId;

    @SerializedName("image")
    private String imageUrl;

    /**
     * Starts false and changes through setAdded, so code can update the added state locally after
     * parsing without a new response.
     */
    @SerializedName("isAdded")
    private boolean added = false;

    public String getTitle() {
        return title;
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(final boolean added) {
        this.added = added;
    }

    public int getCriteriaId() {
        return criteriaId;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
