package net.evlaro.android.model;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Holds one of two ad forms; either field may be null, so callers check which one is set.
 */
public class SDNativeAd {
    private PublisherAdView publisherAdView;
    private UnifiedNativeAd unifiedNativeAd;

    public PublisherAdView getPublisherAdView() {
        return publisherAdView;
    }

    public void setPublisherAdView(final PublisherAdView publisherAdView) {
        this.publisherAdView = publisherAdView;
    }

    public UnifiedNativeAd getUnifiedNativeAd() {
        return unifiedNativeAd;
    }

    public void setUnifiedNativeAd(final UnifiedNativeAd unifiedNativeAd) {
        this.unifiedNativeAd = unifiedNativeAd;
    }
}
