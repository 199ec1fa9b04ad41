/* Stand-in for MoPub's MoPubNativeAdPositioning (MoPub SDK, not served): where ads go in a list, as the ad server says. */
package com.mopub.nativeads;

public final class MoPubNativeAdPositioning {

    public static MoPubServerPositioning serverPositioning() {
        return new MoPubServerPositioning();
    }

    public static class MoPubServerPositioning {
    }
}
