/*
 * Builds a debug screen that stacks seven test ad slots, one per ad unit and format, and rebuilds
 * them all on pull-to-refresh. For each slot, createAdContainer inflates a titled container that
 * starts hidden and sends an Amazon DTB bid request. Whichever DTB callback fires, loadAd builds a
 * Google AdLoader that accepts either a native ad or an Ad Manager banner, and AppUtils.loadDfpAd
 * starts it with the bid response when one exists. Loaded native ads are bound through a
 * NativeAdViews holder, banners replace the slot's contents, and a failed load hides the slot. The
 * fragment's view and the parentContainer captured in onCreateView must exist before any slot is
 * built.
 */
package net.evlaro.android.more.settings

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import java.lang.ref.WeakReference
import net.evlaro.android.BaseFragment
import net.evlaro.android.R
import net.evlaro.android.EvlaroApplication
import net.evlaro.android.ads.model.AdLoadOptions
import net.evlaro.android.utility.AppSettings
import net.evlaro.android.utility.AppUtils

/**
 * Debug fragment whose only state is the container it was inflated into; every ad view lives in
 * the inflated layout and the listeners' closures.
 */
class TestAdsFragment : BaseFragment() {

    /**
     * Set in onCreateView and used only as the inflation parent for slot layouts, so they get
     * matching layout params without being attached.
     */
    private var parentContainer: ViewGroup? = null

    /**
     * Releases each ad delivered into a slot; run when the slots are rebuilt or the view goes away.
     */
    private val adDestroyers = mutableListOf<() -> Unit>()

    private fun destroyLoadedAds() {
        adDestroyers.forEach { it() }
        adDestroyers.clear()
    }

    override fun onDestroyView() {
        destroyLoadedAds()
        super.onDestroyView()
    }

    companion object {
        private val TAG = TestAdsFragment::class.java.name
    }

    /**
     * Runs after onCreateView, so requireView() and parentContainer are both set by the time slots
     * are created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh).apply {
            setOnRefreshListener {
                refreshAds()
            }
        }
        // The first load happens here, so every ad slot is rebuilt each time the view is
        // recreated.
        loadAllAds()
    }

    override fun onBackPressed() {
        requireActivity().supportFragmentManager.popBackStack()
    }

    /**
     * Captures the container before returning so that createAdContainer can inflate against it
     * later.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.test_ads_fragment, container, false)
        parentContainer = container
        return view
    }


    /**
     * Handles a native ad delivered by the AdLoader: it binds the assets first, then swaps the
     * prepared native layout into the slot and reveals it.
     */
    private fun showNativeAd(
        nativeAdViews: NativeAdViews,
        googleAdContainer: LinearLayout,
        containerForNativeAd: View,
        ad: NativeAd?
    ) {
        // Binding before the view is attached means the slot never shows empty asset views; on
        // null input bindNativeAd hides the slot, but the lines below then make it visible again.
        bindNativeAd(nativeAdViews, ad, googleAdContainer)
        googleAdContainer.apply {
            removeAllViews()
            addView(containerForNativeAd)
            visibility = View.VISIBLE
        }
    }

    /**
     * Handles a banner from the AdLoader by replacing whatever the slot held with the delivered
     * AdManagerAdView.
     */
    private fun showManagerAdView(googleAdContainer: LinearLayout, managerAdView: AdManagerAdView?) {
        googleAdContainer.apply {
            removeAllViews()
            addView(managerAdView)
            visibility = View.VISIBLE
        }
    }

    /**
     * Fills the native layout from the ad's assets, or hides the slot when either the ad or the
     * view holder is null; loadAd's failure path calls it with a null ad for that reason.
     */
    fun bindNativeAd(nativeAdViews: NativeAdViews?, nativeAd: NativeAd?, googleAdContainer: LinearLayout) {
        if (nativeAd == null || nativeAdViews == null) {
            googleAdContainer.visibility = View.GONE
        } else {
            try {

                nativeAdViews.headline.text = nativeAd.headline
                nativeAdViews.caption.text = nativeAd.body
                nativeAdViews.clickHereButton.text = nativeAd.callToAction
                // Registering each asset view with NativeAdView is what lets the SDK attribute
                // clicks and impressions to those views.
                nativeAdViews.nativeAdView.mediaView = nativeAdViews.mainImage
                nativeAdViews.nativeAdView.callToActionView = nativeAdViews.clickHereButton
                nativeAdViews.nativeAdView.bodyView = nativeAdViews.caption
                nativeAdViews.nativeAdView.headlineView = nativeAdViews.headline
                // Caps the body text at two lines so long ad copy cannot stretch the fixed native
                // layout.
                nativeAdViews.caption.maxLines = 2
                nativeAdViews.advertiserTitle.visibility = View.GONE
                nativeAdViews.headline.typeface = EvlaroApplication.Typefaces.headlineTypeface
                nativeAdViews.caption.typeface = EvlaroApplication.Typefaces.bodyTypeface
                nativeAdViews.advertiserTitle.typeface = EvlaroApplication.Typefaces.advertiserTypeface
                nativeAdViews.clickHereButton.typeface = EvlaroApplication.Typefaces.headlineTypeface
                nativeAdViews.adLabel.typeface = EvlaroApplication.Typefaces.adLabelTypeface
                // Light theme keeps the layout's own colours; only dark theme overrides the
                // borders and text colours.
                if (AppSettings.isDarkTheme) {
                    nativeAdViews.nativeAdLayout.background = ContextCompat.getDrawable(requireContext(), R.drawable.rectangular_border_midnight)
                    nativeAdViews.headline.setTextColor(Color.WHITE)
                    nativeAdViews.mainImage.background = ContextCompat.getDrawable(requireContext(), R.drawable.rectangular_border_midnight)
                    nativeAdViews.caption.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_fa))
                    nativeAdViews.advertiserTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_fa))
                }
                // setNativeAd comes after every asset view is registered so that the SDK sees the
                // complete mapping when it attaches the ad.
                nativeAdViews.nativeAdView.setNativeAd(nativeAd)
                nativeAdViews.nativeAdLayout.visibility = View.VISIBLE
            } catch (ex: java.lang.Exception) {
                Log.e(TAG, "Content Ad Exception: ", ex)
            }
        }
    }

    /**
     * Returns the slot view right away; the ad arrives later through the DTB callback and then the
     * AdLoader listeners, which fill in googleAdContainer.
     */
    fun createAdContainer(@StringRes testAdId: Int, title: String?, appFormat: String): View {
        // Inflated with attachToRoot false so the caller (loadAllAds) decides where the slot is
        // added.
        val adSlot = layoutInflater.inflate(R.layout.test_ad_container, parentContainer, false)
        val googleAdContainer: LinearLayout =
            adSlot.findViewById<LinearLayout>(R.id.test_ad_container).apply {
                adSlot.findViewById<TextView>(R.id.ad_title).apply {
                    text = title
                    if (AppSettings.isDarkTheme) {
                        setTextColor(Color.WHITE)
                    }
                }
                // Each slot stays hidden until an ad is actually delivered into it.
                visibility = View.GONE
            }


        // One native layout is inflated per slot and shared by both DTB callbacks, so only one of
        // them ever needs to bind into it.
        val containerForNativeAd: View = layoutInflater.inflate(R.layout.google_native_ad_100, null)
        val nativeAdViews = NativeAdViews(containerForNativeAd)

        // The ad is loaded whether or not the A9 bid request succeeds
        val adCallback: DTBAdCallback = object : DTBAdCallback {
            // A failed bid still loads the Google ad, just with no bid response.
            override fun onFailure(adError: AdError) {

                loadAd(
                    googleAdContainer = googleAdContainer,
                    nativeAdViews = nativeAdViews,
                    containerForNativeAd = containerForNativeAd,
                    testAdId = testAdId,
                    adResponse = null,
                    appFormat = appFormat,
                )
            }

            override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                loadAd(
                    googleAdContainer = googleAdContainer,
                    nativeAdViews = nativeAdViews,
                    containerForNativeAd = containerForNativeAd,
                    testAdId = testAdId,
                    adResponse = dtbAdResponse,
                    appFormat = appFormat,
                )
            }
        }

        val dtbAdRequest = DTBAdRequest()
        // Requests a single 320x50 slot from DTB for every format, including native and
        // medium-rectangle slots.
        dtbAdRequest.setSizes(DTBAdSize(320, 50, "A9_SLOT_UUID_PLACEHOLDER"))
        dtbAdRequest.loadAd(adCallback)
        return adSlot
    }

    private fun refreshAds() {
        // Clearing first is required because loadAllAds only appends; without it each refresh
        // would add seven more slots.
        destroyLoadedAds()
        requireView().findViewById<LinearLayout>(R.id.test_ad_parent_container).removeAllViews()
        loadAllAds()
        // The spinner stops as soon as the requests are sent, not when the ads finish loading.
        requireView().findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh).apply {
            isRefreshing = false
        }
    }

    /**
     * Adds the seven slots in a fixed order; the string resource gives the ad unit id and the
     * third argument is passed through to loadDfpAd as the format tag.
     */
    fun loadAllAds() {
        requireView().findViewById<LinearLayout>(R.id.test_ad_parent_container).addView(
            createAdContainer(
                R.string.test_ad_unit_id_320_banner,
                "320 Banner Ad",
                "320banner"
            )
        )
        requireView().findViewById<LinearLayout>(R.id.test_ad_parent_container).addView(
            createAdContainer(
                R.string.test_ad_unit_id_300_banner,
                "300 Banner Ad",
                "300banner"
            )
        )
        requireView().findViewById<LinearLayout>(R.id.test_ad_parent_container).addView(
            createAdContainer(
                R.string.test_ad_unit_id_native,
                "Native Ad",
                "native"
            )
        )
        requireView().findViewById<LinearLayout>(R.id.test_ad_parent_container).addView(
            createAdContainer(
                R.string.test_ad_unit_id_facebook_native,
                "Facebook Native Ad",
                "facebooknative"
            )
        )
        requireView().findViewById<LinearLayout>(R.id.test_ad_parent_container).addView(
            createAdContainer(
                R.string.test_ad_unit_id_a9_banner,
                "A9 Banner Ad",
                "a9banner"
            )
        )
        requireView().findViewById<LinearLayout>(R.id.test_ad_parent_container).addView(
            createAdContainer(
                R.string.test_ad_unit_id_320_prebid,
                "320 Prebid Ad",
                "320sdk"
            )
        )
        requireView().findViewById<LinearLayout>(R.id.test_ad_parent_container).addView(
            createAdContainer(
                R.string.test_ad_unit_id_300_prebid,
                "300 Prebid Ad",
                "300sdk"
            )
        )
    }

    /**
     * Builds and starts one AdLoader for a slot; it runs on a DTB callback, which may arrive after
     * the fragment has left its activity.
     */
    private fun loadAd(
        googleAdContainer: LinearLayout,
        nativeAdViews: NativeAdViews,
        containerForNativeAd: View,
        @StringRes testAdId: Int,
        adResponse: DTBAdResponse?,
        appFormat: String,
    ) {
        // Native ads go through showNativeAd using the holder and layout created for this slot.
        val nativeAdOnAdLoadedListener =
            NativeAd.OnNativeAdLoadedListener { nativeAd ->
                adDestroyers.add { nativeAd.destroy() }
                showNativeAd(
                    nativeAdViews = nativeAdViews,
                    googleAdContainer = googleAdContainer,
                    containerForNativeAd = containerForNativeAd,
                    ad = nativeAd
                )
            }

        // Banners of either declared size go straight into the slot.
        val onAdManagerAdViewLoadedListener =
            OnAdManagerAdViewLoadedListener { managerAdView ->
                adDestroyers.add { managerAdView.destroy() }
                showManagerAdView(googleAdContainer, managerAdView)
            }

        // Skips the load when the fragment is no longer attached, since requireActivity() and
        // getString() below would fail without an activity.
        if (activity != null) {
            val dfpAdLoader = AdLoader.Builder(
                requireActivity(),
                (activity as FragmentActivity).getString(testAdId)
            )
                .forNativeAd(nativeAdOnAdLoadedListener)
                .withAdListener(object : AdListener() {
                    // Logs the error together with the ad unit id and hides the slot by binding a
                    // null ad.
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        Log.e(
                            TAG,
                            "Content Ad Failed to load: $adError " + activity?.getString(testAdId)
                        )
                        bindNativeAd(nativeAdViews, null, googleAdContainer)
                    }

                    // On a load event with nothing yet shown in the slot, it creates an
                    // AdManagerAdView for the same unit and puts it in the slot.
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        if (googleAdContainer.visibility == View.VISIBLE) return
                        // context is null when the fragment is detached, in which case nothing
                        // is added.
                        val adView = context?.let { AdManagerAdView(it) } ?: return
                        adDestroyers.add { adView.destroy() }
                        val managerAdView = WeakReference<AdManagerAdView?>(adView)
                        AppUtils.setupAdManagerAdView(
                            (activity as FragmentActivity).getString(testAdId),
                            managerAdView,
                            null,
                            0
                        )
                        googleAdContainer.apply {
                            removeAllViews()
                            addView(adView)
                            visibility = View.VISIBLE
                        }
                    }
                })
                .forAdManagerAdView(
                    onAdManagerAdViewLoadedListener,
                    AdSize.BANNER,
                    AdSize.MEDIUM_RECTANGLE
                )
                .build()
            // Starts the loader through the shared helper, passing the DTB response (possibly
            // null), the fixed "test" tag and the slot's format string.
            AppUtils.loadDfpAd(
                adResponse,
                activity?.getString(R.string.dfp_app_version) ?: "",
                dfpAdLoader,
                null,
                null,
                null,
                null,
                false,
                "test",
                appFormat,
                0,
                0,
                AdLoadOptions(),
            )
        }
    }

    /**
     * Looks up every asset view of one inflated native layout once, so binding does not repeat
     * findViewById; each lookup assumes the layout contains that id.
     */
    inner class NativeAdViews(view: View) {
        val nativeAdView: NativeAdView =
            view.findViewById<NativeAdView>(R.id.native_ad_wrapper)
        val nativeAdLayout: RelativeLayout = view.findViewById<RelativeLayout>(R.id.native_ad)
        val mainImage: MediaView =
            view.findViewById<MediaView>(R.id.mainImage)
        val headline: TextView =
            view.findViewById<TextView>(R.id.headline)
        val caption: TextView =
            view.findViewById<TextView>(R.id.caption)
        val advertiserTitle: TextView =
            view.findViewById<TextView>(R.id.advertiser_title)
        val clickHereButton: Button =
            view.findViewById<Button>(R.id.click_here)
        val adLabel: TextView = view.findViewById<TextView>(R.id.ad)

    }
}
