/*
 * Runs as a Runnable that sizes a FrameLayout to a publisher ad's size and places the ad view
 * inside it. Every dimension is kept in dp and converted to pixels through DisplayUtils against
 * the fragment's context.
 */
package net.evlaro.android.reactnative

import android.widget.FrameLayout
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.gms.ads.doubleclick.PublisherAdView
import net.evlaro.android.utility.DisplayUtils

// Sizes the container to the ad's dimensions, lays out the ad view and attaches it to the container.
class AdViewLayouter(
    private val adView: PublisherAdView?,
    private val fragment: SDReactNativeFragment,
    reactContext: ThemedReactContext,
    private val layout: FrameLayout
) :
    Runnable {
    override fun run() {
        val layoutParams = layout.layoutParams
        // The cast throws when adView or its ad size is null, so the safe calls below are reached
        // only with a non-null view.
        val width = adView?.getAdSize()?.getWidth() as Int
        val height = adView?.getAdSize()?.getHeight() as Int
        layoutParams.height = DisplayUtils.toPixels(fragment.context, height)
        layoutParams.width = DisplayUtils.toPixels(fragment.context, width)
        adView?.measure(
            DisplayUtils.toPixels(fragment.context, width),
            DisplayUtils.toPixels(fragment.context, height)
        )
        // The ad is offset 50 dp right and 25 dp down, so a 300 by 250 ad spans 50,25 to 350,275
        // in dp.
        adView?.layout(
            DisplayUtils.toPixels(fragment.context, 50),
            DisplayUtils.toPixels(fragment.context, 25 /*offsetY*/),
            DisplayUtils.toPixels(fragment.context, 50 + width),
            DisplayUtils.toPixels(fragment.context, 25 + height)
        )
        layout.addView(adView)
    }

}
