/* Stand-in for the Google Mobile Ads OnPublisherAdViewLoadedListener (play-services-ads, not served). */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

public interface OnPublisherAdViewLoadedListener {
    void onPublisherAdViewLoaded(PublisherAdView publisherAdView);
}
