/*
 * Bundles up to four ad objects in one holder: a PublisherAdView and a UnifiedNativeAd from the
 * older Google Mobile Ads classes, and a NativeAd and an AdManagerAdView from the newer ones. Each
 * field is set and read only through its own setter and getter, and no logic links one field to
 * another. None is required, so any getter returns null until its setter has been called.
 */
package net.evlaro.android.model;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.nativead.NativeAd;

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

    // The same two ads in the newer Google Mobile Ads types (the React Native screen's ad slots).
    private NativeAd nativeAd;
    private AdManagerAdView adManagerAdView;

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(final NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public AdManagerAdView getAdManagerAdView() {
        return adManagerAdView;
    }

    public void setAdManagerAdView(final AdManagerAdView adManagerAdView) {
        this.adManagerAdView = adManagerAdView;
    }
}
