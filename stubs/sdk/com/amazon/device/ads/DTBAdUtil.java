/*
 * Stand-in for the Amazon Publisher Services DTBAdUtil (APS/DTB SDK, not served): turns a bid into
 * an Ad Manager request builder. No bid is ever received here, so the builder carries no bid targeting.
 */
package com.amazon.device.ads;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;

public final class DTBAdUtil {
    public static final DTBAdUtil INSTANCE = new DTBAdUtil();

    private DTBAdUtil() {
    }

    public AdManagerAdRequest.Builder createAdManagerAdRequestBuilder(DTBAdResponse response) {
        return new AdManagerAdRequest.Builder();
    }
}
