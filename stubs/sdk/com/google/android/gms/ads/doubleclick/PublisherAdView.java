/*
 * Stand-in for the Google Mobile Ads PublisherAdView (play-services-ads, not served): a plain
 * FrameLayout. The SDK hands such views to OnPublisherAdViewLoadedListener once an ad is loaded;
 * no ad is ever loaded here.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

public final class PublisherAdView extends FrameLayout {

    public PublisherAdView(Context context) {
        super(context);
    }

    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The size of the loaded ad; nothing is ever loaded, so null. */
    public AdSize getAdSize() {
        return null;
    }
}
