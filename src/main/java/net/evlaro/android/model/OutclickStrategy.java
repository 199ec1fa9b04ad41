package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * One way of opening a merchant link (button, checkout, app2app, redirect), tried in the order outclickinfo.json gives.
 */
public class OutclickStrategy {

    @SerializedName("type")
    private String type;
    @SerializedName("url")
    private String url;
    @SerializedName("publisherReference")
    private String publisherReference;
    @SerializedName("forcedCheckout")
    private boolean forcedCheckout;

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getPublisherReference() {
        return publisherReference;
    }

    public boolean isForcedCheckout() {
        return forcedCheckout;
    }
}
