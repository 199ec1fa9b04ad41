/*
 * Gson-bound picture reference: a URL plus its pixel size, each read from the key of the same
 * name; both ints stay 0 if their key is absent.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A member's picture. Serializable because Deal$$Parcelable and the Serializable User carry it.
 */
public class Avatar implements Serializable {

    @SerializedName("url")
    private String url;
    @SerializedName("width")
    private int width;
    @SerializedName("height")
    private int height;

    public String getUrl() {
        return url;
    }

    /**
     * The only mutator; width and height keep their parsed values.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
