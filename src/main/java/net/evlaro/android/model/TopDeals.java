/*
 * Holds one page of deals as Thread objects plus more and showAds flags; unlike Threads, showAds
 * here is false and deals is null when their keys are absent.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TopDeals extends BaseModel {

    @SerializedName("deals")
    private List<Thread> deals;

    @SerializedName("more")
    private boolean more;

    @SerializedName("showAds")
    private boolean showAds;

    public boolean isMore() {
        return more;
    }

    public boolean isShowAds() {
        return showAds;
    }

    public List<Thread> getDeals() {
        return deals;
    }
}
