/*
 * Fetches a native ad for a React Native placement and passes it to the fragment. loadAd starts a
 * coroutine on the main dispatcher and builds a fetcher from the fragment's ad unit id and
 * targeting. It then records the ad and renders it into the given view; the view held in viewRef
 * is read only at render time.
 */
package net.evlaro.android.reactnative

import android.view.View
import com.facebook.react.uimanager.ThemedReactContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.evlaro.android.ads.NativeAdFetcher
import net.evlaro.reactnativelibrary.AdLoader2
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

class AdLoaderCallback(private val fragment: SDReactNativeFragment, private val viewRef: Ref.ObjectRef<View>) : AdLoader2 {
    override fun loadAd(view: View, placementId: String, reactContext: ThemedReactContext) {
        CoroutineScope(Dispatchers.Main).launch {
            val ad = withContext(Dispatchers.Main) {
                NativeAdFetcher(
                    WeakReference(reactContext),
                    fragment.adUnitId,
                    fragment.adTargeting
                ).fetch(placementId, "", 6, 0, 0)
            }

            withContext(Dispatchers.Main) {
                // A null result from fetch ends the call with nothing recorded or rendered.
                if (ad != null) {
                    fragment.recordAd(ad)
                    fragment.renderAd(view, ad, reactContext, viewRef.element)
                }
            }
        }
    }
}
