/*
 * Embeds a React Native screen in a fragment and gives it API headers, ad loading and deal
 * navigation. onCreateView copies the current ErrorParser headers into a map. It then builds an ad
 * loader and a callback handler and passes all three to ReactViewFactory. onViewCreated takes the
 * ReactInstanceManager from the view that was returned. When React Native asks for an ad, loadAd
 * fetches it in a background coroutine, and bindAdViews fills either the native ad layout or the
 * banner slot. lastLoadTime is shared by onCreateView and the header getter to throttle header
 * refreshes. An Embrace loading event runs from view creation until onDestroy.
 */
package net.evlaro.android.reactnative

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView

import io.embrace.android.embracesdk.Embrace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.evlaro.android.NavigationPage
import net.evlaro.android.R
import net.evlaro.android.EvlaroApplication
import net.evlaro.android.ads.AdFetcher
import net.evlaro.android.ads.loader.AdLoaderHelper
import net.evlaro.android.deals.callback.CallbackHelper
import net.evlaro.android.deals.callback.DealsCallbackHelper
import net.evlaro.android.model.SDNativeAd
import net.evlaro.android.services.ErrorParser
import net.evlaro.android.services.EvlaroApiServices
import net.evlaro.android.utility.ApiConfig
import net.evlaro.android.utility.AppConfig
import net.evlaro.android.utility.AppSettings
import net.evlaro.android.utility.AppUtils
import net.evlaro.reactnativelibrary.AdCallbackManager
import net.evlaro.reactnativelibrary.AdLoader2
import net.evlaro.reactnativelibrary.ReactViewFactory

/**
 * Fragment whose view is built by ReactViewFactory instead of a layout inflation, so the inflater
 * argument is never used.
 */
class SDReactNativeFragment : Fragment() {
    private val adLoaderHelper: AdLoaderHelper = AdLoaderHelper()

    //  React Native Ads and Callback Helpers
    private var callbackHelper: CallbackHelper = DealsCallbackHelper()
    /**
     * Set by loadAd each time a fetch returns a non-null ad, so it always holds the most recent
     * one.
     */
    private var loadedAd: SDNativeAd? = null

    private var reactInstanceManager: ReactInstanceManager? = null
    /**
     * Wall-clock milliseconds of the last header load. It is set in onCreateView and again
     * whenever the aPIHeaders getter starts a refresh.
     */
    private var lastLoadTime: Long = 0

    private val adScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Clears the header cache before reloading, so the reload cannot be served from stale cached
     * entries.
     */
    private suspend fun refreshHeaders() {
        AppUtils.clearHeaderCache()
        AppUtils.reloadHeaders()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the loading event opened in onCreateView, so the recorded span covers the whole
        // fragment lifetime after view creation.
        Embrace.getInstance().endEvent("react_native_popular_tab_loading")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast assumes the factory returned a ReactRootView; any other view type throws
        // ClassCastException here.
        reactInstanceManager = (view as ReactRootView).reactInstanceManager
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var reactRootView: View? = null
        // Keys and values are nullable because they are copied directly from the ErrorParser
        // header names and values.
        val appHeaders: HashMap<String?, String?> = java.util.HashMap()
        lastLoadTime = System.currentTimeMillis()
        Embrace.getInstance().startEvent("react_native_popular_tab_loading")

        // ErrorParser is initialised before createService, and the new service is registered
        // application-wide before headers are read.
        ErrorParser.initialize()
        val service: EvlaroApiServices =
            ErrorParser.createService(EvlaroApiServices::class.java)
        EvlaroApplication.setApiService(service)
        // When ErrorParser has no headers, the map goes to React Native empty and has no
        // screen_view_api_url entry.
        if (ErrorParser.headers != null) {
            for (i in 0 until ErrorParser.headers.size) {
                appHeaders[ErrorParser.headers.name(i)] =
                    ErrorParser.headers.value(i)
            }
            appHeaders["screen_view_api_url"] =
                ApiConfig.baseUrl + "sdapi/screen-view/2/screen?url=exampleapp://popularScreen"
        }

        // React Native calls loadAd once per ad slot. Each call starts its own coroutine on the
        // Default dispatcher. A null result from fetchAd binds nothing and leaves the slot
        // untouched.
        val adLoader2 = object : AdLoader2 {
            override fun loadAd(viewToBindAd: View, placementId: String, reactContext: ThemedReactContext) {
                adScope.launch {
                    var sdNativeAd: SDNativeAd? = withContext(Dispatchers.Default) {
                        AdFetcher(adLoaderHelper, callbackHelper).fetchAd(placementId, "", 6, 0, 0)
                    }
                    withContext(Dispatchers.Main) {
                        sdNativeAd?.let { ad ->
                            loadedAd = ad
                            // reactRootView is a captured local, so this reads whatever value it
                            // holds when the ad arrives, which is after createReactView has
                            // assigned it.
                            bindAdViews(viewToBindAd, ad, reactContext, reactRootView)
                        }
                    }
                }
            }
        }
        // Local class, so it can read and write the fragment's lastLoadTime, activity and
        // refreshHeaders directly.
        class ReactAdCallbackHandler() : AdCallbackManager {
            private fun openDealDetails(fragment: SDReactNativeFragment, dealId: String?) {
                Embrace.getInstance().startEvent("react_native_open_deal_details");
                // The cast throws if the hosting activity is not a NavigationPage.
                val activity: NavigationPage = fragment.activity as NavigationPage
                activity.showDealDetails(dealId)
            }

            /**
             * Builds a fresh map on every read. If lastLoadTime is 0 and the clock reads 130000,
             * the gap of 130000 ms exceeds 120000, so a refresh is launched and lastLoadTime
             * becomes 130000. The refresh runs asynchronously, so the headers copied in that same
             * call may still be the ones from before the refresh.
             */
            override val aPIHeaders: HashMap<String?, String?>?
                get() {
                    val apiHeaders: HashMap<String?, String?> = java.util.HashMap()
                    // Refresh the cached headers at most every two minutes
                    if (System.currentTimeMillis() - lastLoadTime > 120000) {
                        GlobalScope.launch(Dispatchers.IO) {
                            refreshHeaders()
                        }
                        lastLoadTime = System.currentTimeMillis()
                    }

                    ErrorParser.initialize()
                    val service: EvlaroApiServices =
                        ErrorParser.createService(EvlaroApiServices::class.java)
                    EvlaroApplication.setApiService(service)
                    if (ErrorParser.headers != null) {
                        for (i in 0 until ErrorParser.headers.size) {
                            apiHeaders[ErrorParser.headers.name(i)] =
                                ErrorParser.headers.value(i)
                        }
                        // Replaces any Authorization value from ErrorParser with a bearer token
                        // built from AppConfig.accessToken. This happens only when headers exist.
                        apiHeaders.remove("Authorization")
                        apiHeaders.put("Authorization",
                            "Bearer " + AppConfig.accessToken)
                        apiHeaders["screen_view_api_url"] =
                            ApiConfig.baseUrl + "sdapi/screen-view/2/screen?url=exampleapp://popularScreen"
                    }
                    return apiHeaders;
                }

            /**
             * React Native may call this off the main thread, so navigation is posted to the UI
             * thread. If the fragment is detached, activity is null and the click is dropped.
             */
            override fun onDealClicked(dealId: String?) {
                activity?.runOnUiThread {
                    openDealDetails(this@SDReactNativeFragment, dealId)
                }
            }
        }
        // The cast throws if the fragment is not attached to an activity when the view is created.
        reactRootView = ReactViewFactory.createReactView(
            activity as Activity,
            true,
            appHeaders,
            adLoader2,
            ReactAdCallbackHandler(),
            AppSettings.reactNativeEnabled,
        )
        return reactRootView
    }

    override fun onDestroyView() {
        adScope.coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    /**
     * Renders a fetched ad into a React-hosted ad slot. A native ad fills the text and media
     * layout, an AdManagerAdView goes into the banner frame, and with neither both containers are
     * hidden.
     */
    private fun bindAdViews(
        view: View,
        sdNativeAd: SDNativeAd,
        reactContext: ThemedReactContext,
        reactRootView: View?,
    ) {
        // These casts and lookups sit outside the try blocks. A view that is not a RelativeLayout,
        // or one missing an id, throws into the calling coroutine instead of being logged.
        val mainView = view as RelativeLayout
        val nativeAdView = mainView.findViewById<View>(R.id.native_ad_wrapper) as NativeAdView
        val parentLayout = mainView.findViewById<View>(R.id.parentLayout) as LinearLayout
        val mainImage = mainView.findViewById<View>(R.id.mainImage) as MediaView
        val dummyImage = mainView.findViewById<View>(R.id.dummyImage) as ImageView
        val headline = mainView.findViewById<View>(R.id.headline) as TextView
        val caption = mainView.findViewById<View>(R.id.caption) as TextView
        val advertiser = mainView.findViewById<View>(R.id.advertiser_title) as TextView
        val clickHere = mainView.findViewById<View>(R.id.click_here) as Button
        val adAttribute = mainView.findViewById<View>(R.id.ad) as TextView
        val publisherAdView = mainView.findViewById<View>(R.id.publisherAd) as FrameLayout
        val progressBarLoading: ProgressBar? = mainView.findViewById(R.id.progressBarLoading)

        // Native ad path: hides the spinner and the banner frame, shows the text layout, then
        // copies headline, body and call-to-action text.
        if (sdNativeAd.nativeAd != null) {
            try {
                progressBarLoading?.visibility = View.GONE
                publisherAdView.visibility = View.GONE
                parentLayout.visibility = View.VISIBLE
                headline.text = sdNativeAd.nativeAd!!.headline
                caption.text = sdNativeAd.nativeAd!!.body
                clickHere.text = sdNativeAd.nativeAd!!.callToAction
                val mediaContent = sdNativeAd.nativeAd!!.mediaContent
                dummyImage.setImageDrawable(mediaContent?.mainImage)
                // Media content is populated in the media view once setNativeAd() is called.
                nativeAdView.mediaView = mainImage
                // The asset views are registered before setNativeAd below, so the SDK can bind
                // clicks and media to them.
                nativeAdView.callToActionView = clickHere
                nativeAdView.bodyView = caption
                nativeAdView.headlineView = headline

                // The image is measured and laid out by hand, at 80 dp high, because the
                // React-hosted view may not get a normal layout pass.
                dummyImage.measure(
                    AppUtils.dpToPx(context, 80),
                    AppUtils.dpToPx(context, 80)
                )
                dummyImage.layout(0, 0, AppUtils.dpToPx(context, 80), AppUtils.dpToPx(context, 80))
                caption.maxLines = 2
                advertiser.visibility = View.GONE
                headline.typeface = EvlaroApplication.Typefaces.bold
                caption.typeface = EvlaroApplication.Typefaces.regular
                advertiser.typeface = EvlaroApplication.Typefaces.medium
                clickHere.typeface = EvlaroApplication.Typefaces.bold
                adAttribute.typeface = EvlaroApplication.Typefaces.light

                // Applies the dark border, background and text colours only when React Native mode
                // is on; otherwise the layout keeps its XML styling.
                if (AppSettings.reactNativeEnabled) {
                    parentLayout.background = ContextCompat.getDrawable(
                        context as Context,
                        R.drawable.rectangular_border_midnight
                    )
                    mainView.setBackgroundColor(
                        ContextCompat.getColor(
                            context as Context,
                            R.color.grey_26
                        )
                    )
                    headline.setTextColor(Color.WHITE)
                    mainImage.background = ContextCompat.getDrawable(
                        context as Context,
                        R.drawable.rectangular_border_midnight
                    )
                    caption.setTextColor(
                        ContextCompat.getColor(
                            context as Context,
                            R.color.grey_fa
                        )
                    )
                    advertiser.setTextColor(
                        ContextCompat.getColor(
                            context as Context,
                            R.color.grey_fa
                        )
                    )
                }

                // Forces the ad row to the full screen width and 100 dp high before the ad is
                // attached.
                parentLayout.measure(
                    resources.displayMetrics.widthPixels,
                    AppUtils.dpToPx(context, 100)
                )
                parentLayout.layout(
                    0, 0,
                    resources.displayMetrics.widthPixels,
                    AppUtils.dpToPx(context, 100)
                )

                // Called last, after every asset view has been assigned, so the SDK sees the
                // complete mapping.
                nativeAdView.setNativeAd(sdNativeAd.nativeAd!!)
                val nativeAdDescription = "NATIVE $view"
            } catch (e: Exception) {
                // Failures are logged and swallowed, so a bad ad leaves the slot partly filled
                // instead of crashing.
                Log.e(TAG, "Content Ad Exception: ", e)
            }
        } else if (sdNativeAd.adManagerAdView != null) {
            try {
                // Banner path: hides the native layout and the spinner, then clears any previous
                // banner before attaching the new one.
                parentLayout.visibility = View.GONE
                progressBarLoading?.visibility = View.GONE
                publisherAdView.visibility = View.VISIBLE
                publisherAdView.removeAllViews()
                val adManagerAdView = sdNativeAd.adManagerAdView
                // The view attachment is queued on React Native's UI queue thread. this is the
                // enclosing fragment, whose context is used for dp conversion.
                reactContext.runOnUiQueueThread {
                    attachAdManagerView(publisherAdView, adManagerAdView, this)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Enhanced Banner Ad Exception: ", e)
            }
        } else {
            // With neither ad type present, both containers are hidden but the progress bar keeps
            // its current visibility.
            parentLayout.visibility = View.GONE
            publisherAdView.visibility = View.GONE
        }
    }

    companion object {
        private val TAG: String = SDReactNativeFragment::class.java.getName()

        /**
         * Sizes the frame to the ad's dp size and lays the ad out with a 50 dp left and 25 dp top
         * offset. For a 320x50 ad the bounds are dp(50), dp(25), dp(370), dp(75). Casting to Int
         * throws when adManagerAdView or its adSize is null.
         */
        private fun attachAdManagerView(
            publisherView: FrameLayout,
            adManagerAdView: AdManagerAdView?,
            fragment: SDReactNativeFragment,
        ) {
            val layout = publisherView.layoutParams
            val width: Int = adManagerAdView?.adSize?.width as Int
            val height: Int = adManagerAdView?.adSize?.height as Int
            // Mutates the frame's existing layoutParams in place, so the frame must already have
            // layout params.
            layout.height = AppUtils.dpToPx(fragment.context, height)
            layout.width = AppUtils.dpToPx(fragment.context, width)
            adManagerAdView
                ?.measure(
                    AppUtils.dpToPx(fragment.context, width),
                    AppUtils.dpToPx(fragment.context, height)
                )
            adManagerAdView
                ?.layout(
                    AppUtils.dpToPx(fragment.context, 50),
                    AppUtils.dpToPx(fragment.context, 25),
                    AppUtils.dpToPx(fragment.context, width + 50),
                    AppUtils.dpToPx(fragment.context, height + 25)
                )
            // Adds the banner as the frame's only child, since bindAdViews removed all earlier
            // views.
            publisherView.addView(adManagerAdView)
        }
    }
}
