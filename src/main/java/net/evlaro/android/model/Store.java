/*
 * Describes a store read by Gson, with two separate pairs of id and name: storeid with store_name,
 * and id with name, the second pair kept in the onboarding fields. Nothing copies one pair into
 * the other, so each is 0 or null when its keys are absent. The logo URLs and coupon counts and
 * flags are stored as sent.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

public class Store extends BaseModel {

    @SerializedName("storeid")
    private int storeid;

    @SerializedName("store_name")
    private String storeName;

    @SerializedName("store_logo_url")
    private String storeLogoUrl;

    @SerializedName("store_logo_marquee_url")
    private String storeLogoMarqueeUrl;

    @SerializedName("numcoupons")
    private int numberCoupons;

    @SerializedName("hasOnlineCoupon")
    private boolean hasOnlineCoupon;

    @SerializedName("hasInStoreCoupon")
    private boolean hasInStoreCoupon;

    @SerializedName("name")
    private String onboardingName;

    @SerializedName("id")
    private int onboardingId;

    private boolean deepLinking = false;


    public int getStoreid() {
        return storeid;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStoreLogoUrl() {
        return storeLogoUrl;
    }

    public String getStoreLogoMarqueeUrl() {
        return storeLogoMarqueeUrl;
    }

    public int getNumberCoupons() {
        return numberCoupons;
    }

    public boolean isHasOnlineCoupon() {
        return hasOnlineCoupon;
    }

    public boolean isHasInStoreCoupon() {
        return hasInStoreCoupon;
    }

    public boolean isDeepLinking() {
        return deepLinking;
    }

    public void setDeepLinking(final boolean deepLinking) {
        this.deepLinking = deepLinking;
    }

    public String getOnboardingName() {
        return onboardingName;
    }

    public int getOnboardingId() {
        return onboardingId;
    }
}
