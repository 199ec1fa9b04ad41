/* Stand-in for the Google Mobile Ads OnAdManagerAdViewLoadedListener (play-services-ads, not served). */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.admanager.AdManagerAdView;

public interface OnAdManagerAdViewLoadedListener {
    void onAdManagerAdViewLoaded(AdManagerAdView adManagerAdView);
}
