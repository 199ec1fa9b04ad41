/*
 * Puts each loaded ad view into the given layout, replacing its previous children, then makes the
 * layout visible.
 */
package net.evlaro.android.more.settings

import android.view.View
import android.widget.LinearLayout
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.android.gms.ads.formats.OnPublisherAdViewLoadedListener

class PublisherAdViewListener(private val layout: LinearLayout) : OnPublisherAdViewLoadedListener {

    override fun onPublisherAdViewLoaded(adView: PublisherAdView) {
        // Clearing first stops repeated loads from stacking views.
        this.layout.removeAllViews()
        this.layout.addView(adView)
        this.layout.visibility = View.VISIBLE
    }
}
