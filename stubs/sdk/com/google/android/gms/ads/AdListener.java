/* Stand-in for the Google Mobile Ads AdListener (play-services-ads, not served): callbacks of an ad load. */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    /** Old form of the failure callback (before LoadAdError); called together with the new one. */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
