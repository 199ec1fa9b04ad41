/*
 * Stand-in for the Amazon Publisher Services DTBAdRequest (APS/DTB SDK, not served). No bid server
 * can be reached from this build: every loadAd ends, on the main thread, in onFailure (network error).
 */
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    private DTBAdSize[] sizes = new DTBAdSize[0];

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    public void loadAd(final DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(new AdError(AdError.ErrorCode.NETWORK_ERROR, "No bid server is reachable"));
            }
        });
    }
}
