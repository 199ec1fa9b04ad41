/*
 * Turns ad outcomes from the deal lists into Analytics events: "Ad Loaded" carries the placement
 * id, and "Ad Failed" carries the placement id and the error code, each in a Bundle.
 */
package net.evlaro.android.deals.callback

import android.os.Bundle
import net.evlaro.android.Analytics

/** The deal lists' ad outcomes, reported as analytics events. */
class DealsCallbackHelper : CallbackHelper {
    override fun onAdLoaded(placementId: String) {
        Analytics.trackEvent("Ad Loaded", Bundle().apply { putString("Placement", placementId) })
    }

    override fun onAdFailedToLoad(placementId: String, errorCode: Int) {
        Analytics.trackEvent("Ad Failed", Bundle().apply {
            putString("Placement", placementId)
            putInt("ErrorCode", errorCode)
        })
    }
}
