/* Stand-in for MoPub's (3.x) native ad renderer (MoPub SDK, not served): holds the ViewBinder; no ad ever reaches it. */
package com.mopub.nativeads;

public class MoPubNativeAdRenderer implements MoPubAdRenderer {
    private final ViewBinder viewBinder;

    public MoPubNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }
}
