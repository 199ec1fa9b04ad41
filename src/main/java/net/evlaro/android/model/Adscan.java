/*
 * Holds one ad scan as Gson reads it from JSON, each field filled from the key named in its
 * @SerializedName and left at 0 or null when that key is absent, exposed through read-only
 * getters.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Adscan model that contains information specific to an Adscan.
 */
public class Adscan {
    @SerializedName("adscanType")
    private String adscanType;

    @SerializedName("storeName")
    private String storeName;

    @SerializedName("storeId")
    private int storeId;

    @SerializedName("publishDate")
    private long publishDate;

    @SerializedName("numberOfDeals")
    private int numberOfDeals;

    @SerializedName("numberOfAdscanPages")
    private int numberOfAdscanPages;

    /**
     * Each thumbnail is an AdscanThumbnail object holding a url, not a bare string.
     */
    @SerializedName("adscanThumbnailImages")
    private List<AdscanThumbnail> adscanThumbnailImages;

    @SerializedName("adscanUrl")
    private String adscanUrl;


    public String getAdscanType() {
        return adscanType;
    }

    public String getStoreName() {
        return storeName;
    }

    public int getStoreId() {
        return storeId;
    }

    public long getPublishDate() {
        return publishDate;
    }

    public int getNumberOfDeals() {
        return numberOfDeals;
    }

    public int getNumberOfAdscanPages() {
        return numberOfAdscanPages;
    }

    public List<AdscanThumbnail> getAdscanThumbnailImages() {
        return adscanThumbnailImages;
    }

    public String getAdscanUrl() {
        return adscanUrl;
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing Adscan; url is the only
     * field in this file with a setter.
     */
    public class AdscanThumbnail {

        @SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(final String url) {
            this.url = url;
        }
    }
}
