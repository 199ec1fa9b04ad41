/*
 * Fetches one ad slot for a deal list. fetchAd gets its targeting from AdLoaderHelper, starts an
 * AdLoader on the main thread and suspends until the loader reports a native ad, a banner view or
 * a failure. Each outcome goes to CallbackHelper and is returned as an SDNativeAd or null.
 */
package net.evlaro.android.ads

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import net.evlaro.android.ads.loader.AdLoaderHelper
import net.evlaro.android.deals.callback.CallbackHelper
import net.evlaro.android.model.SDNativeAd
import kotlin.coroutines.resume

/**
 * Fetches the ad of one placement (its Ad Manager unit id) through Google Mobile Ads: a native ad,
 * or else a banner. Null when no ad is delivered; the callback helper hears either outcome.
 */
class AdFetcher(private val helper: AdLoaderHelper, private val callbacks: CallbackHelper) {

    suspend fun fetchAd(placementId: String, keyword: String, position: Int, page: Int, index: Int): SDNativeAd? =
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { continuation ->
                val ad = SDNativeAd()
                // Only the first outcome resumes the continuation. A later callback, or one after
                // the caller is cancelled, is dropped, since resuming twice would throw.
                fun deliver(result: SDNativeAd?) {
                    if (continuation.isActive) {
                        continuation.resume(result)
                    }
                }
                // Both success paths fill their own field of the same SDNativeAd. The banner path
                // accepts 320x50 and 300x250 sizes.
                AdLoader.Builder(helper.context, placementId)
                    .forNativeAd { nativeAd ->
                        ad.nativeAd = nativeAd
                        callbacks.onAdLoaded(placementId)
                        deliver(ad)
                    }
                    .forAdManagerAdView({ view ->
                        ad.adManagerAdView = view
                        callbacks.onAdLoaded(placementId)
                        deliver(ad)
                    }, AdSize.BANNER, AdSize.MEDIUM_RECTANGLE)
                    .withAdListener(object : AdListener() {
                        override fun onAdFailedToLoad(error: LoadAdError) {
                            callbacks.onAdFailedToLoad(placementId, error.code)
                            // Resuming with null after reporting the error code means the caller
                            // simply gets no ad.
                            deliver(null)
                        }
                    })
                    .build()
                    .loadAd(helper.buildRequest(keyword, position, page, index))
            }
        }
}
