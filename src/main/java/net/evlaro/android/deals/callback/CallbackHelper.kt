package net.evlaro.android.deals.callback

/** Hears how the ad slots of a deal list fared. */
interface CallbackHelper {
    fun onAdLoaded(placementId: String)

    fun onAdFailedToLoad(placementId: String, errorCode: Int)
}
