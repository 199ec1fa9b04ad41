/* Stand-in for the Google Mobile Ads MediaContent (play-services-ads, not served): a native ad's media. */
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

public interface MediaContent {
    Drawable getMainImage();
}
