package net.evlaro.reactnativelibrary

import android.view.View
import com.facebook.react.uimanager.ThemedReactContext

/** Fills an ad slot of the React Native screen (a view made from AdLayoutIds.adViewLayout) with the ad of placementId. */
interface AdLoader2 {
    fun loadAd(viewToBindAd: View, placementId: String, reactContext: ThemedReactContext)
}
