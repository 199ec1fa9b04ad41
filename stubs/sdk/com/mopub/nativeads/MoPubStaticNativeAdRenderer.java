/* Stand-in for MoPub's static native ad renderer (MoPub SDK, not served): holds the ViewBinder; no ad ever reaches it. */
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer {
    private final ViewBinder viewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }
}
