/*
 * Loads a screen definition from the screen-view API and shows its pages as swipeable tabs, with
 * an error panel and retry when loading fails or returns nothing. loadScreenType enqueues the
 * request. Its callback stores the body in screenType, registers the active tab's screen type on
 * the two shared trackers, and calls setupViewPager, which fills tabItems once and attaches
 * TabPagerAdapter and the sliding tabs. The adapter creates one ScreenFragment per page and
 * records the latest in currentScreenFragment, so back presses, reselection and refreshes reach a
 * page. Screen-view analytics come from the first load, page changes and back stack changes, all
 * through trackScreenView.
 */
package net.evlaro.android.screen

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import io.embrace.android.embracesdk.Embrace
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.evlaro.android.Analytics
import net.evlaro.android.BaseFragment
import net.evlaro.android.NavigationPage
import net.evlaro.android.R
import net.evlaro.android.EvlaroApplication
import net.evlaro.android.SpecialEventsActivity
import net.evlaro.android.ViewIds
import net.evlaro.android.browse.BrowseFragment
import net.evlaro.android.deals.DealsFragment
import net.evlaro.android.model.ScreenTab
import net.evlaro.android.model.ScreenType
import net.evlaro.android.model.TrackEvent
import net.evlaro.android.search.SearchActivity
import net.evlaro.android.tab.SlidingTabLayout
import net.evlaro.android.timing.Tracker
import net.evlaro.android.timing.TrackerImpl
import net.evlaro.android.timing.TrackerStorage
import net.evlaro.android.tracking.providers.AppPageProvider
import net.evlaro.android.tracking.providers.AppSessionProvider
import net.evlaro.android.tracking.views.ViewNameProvider
import net.evlaro.android.utility.ApiConfig
import net.evlaro.android.utility.AppSettings
import net.evlaro.android.utility.AppUtils
import net.evlaro.android.utility.Preferences
import net.evlaro.android.utility.URLSpanNoUnderline
import net.evlaro.android.widgets.CustomViewPager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fragment that displays the pages of a screen in tabs backed by a view pager.
 */
class ScreenTypeFragment : BaseFragment() {
    /**
     * Filled once from screenType's pages by populateTabs and never cleared, so its size and
     * titles drive the adapter for every later rebuild; when non-empty, onConfigurationChanged
     * rebuilds the pager.
     */
    private val tabItems = ArrayList<TabItem>()
    /**
     * Holds the API response body, or a value preset by the caller; when it already has pages,
     * onViewCreated builds the pager without any network call. Its activeTab is consumed once by
     * setupViewPager and then set to -1.
     */
    var screenType: ScreenType? = null
    /**
     * Sent as the "url" request parameter. It also picks the bottom navigation item in onResume,
     * is the target of the open-in-browser button, and decides whether that button is shown.
     */
    var screenUrl: String? = null

    /**
     * When true, loadScreenType uses the sticky request, which carries the stored sticky screen id
     * and the serialized request info.
     */
    var sticky: Boolean = false
    private var lastScreenType: String? = null // last screen type tracked, so the same view event isn't fired again
    /**
     * Merged into the request after "url" is set, so an entry keyed "url" here replaces screenUrl
     * in the request.
     */
    var extraParams: HashMap<String, Any> = hashMapOf()
    /**
     * Used only to pass paging enable and disable on to its own tabs.
     */
    var dealsFragment: DealsFragment? = null
    /**
     * Gates every Embrace error log in both request callbacks.
     */
    var errorLoggingEnabled: Boolean = false
    /**
     * Written on each page selection and restored after a configuration change, because the
     * rebuilt adapter starts again at the first page.
     */
    var currentPosition: Int = 0
    /**
     * refreshIfPending acts only when this and resumed are both true, and clears this flag so one
     * request causes at most one refresh.
     */
    var needsRefresh = false
    var resumed = false
    /**
     * An error code that reached this fragment before its view existed; onViewCreated replays it
     * once and then always clears it.
     */
    var pendingErrorCode: Int? = null
    /**
     * The page most recently created by TabPagerAdapter. Since a view pager also creates
     * neighbouring pages, this need not be the page on screen.
     */
    var currentScreenFragment: ScreenFragment? = null
    /**
     * Used only as a prefix in log message expressions.
     */
    private val className = ScreenTypeFragment::class.java.name
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null

    /**
     * A page was pulled to refresh: the refresh counts as a new load of this screen, and its view
     * is tracked again.
     */
    fun onFeedRefresh() {
        lastScreenType = null
        Preferences.save(Preferences.LAST_SCREEN_LOAD_TIME, System.currentTimeMillis())
    }

    /**
     * A page with its own header is a nested screen: the host shows its nested toolbar (back
     * button and the page's title).
     */
    fun showPageHeader() {
        if (activity is NavigationPage) {
            (activity as NavigationPage).getToolbarController().showNestedState()
        } else if (activity is SearchActivity) {
            (activity as SearchActivity).getToolbarController().showNestedState()
        }
    }

    /**
     * Does nothing until the adapter has created at least one page.
     */
    fun refreshScreenFragment() {
        currentScreenFragment?.scrollToTop()
    }

    /**
     * Runs the base handling first, then passes the reselection to the current page.
     */
    override fun onReselected() {
        super.onReselected()
        currentScreenFragment?.onReselected()
    }


    /**
     * First lets the page dismiss an open popup. If one was dismissed, only the toolbar switches
     * to nested state and nothing is popped. Otherwise the toolbar handles back, the child or
     * result screen flag is cleared, and the activity's back stack is popped once.
     */
    override fun onBackPressed() {

        // Cleared on every back press, whether or not anything is popped.
        NavigationPage.pendingScreenUrl = ""
        if (currentScreenFragment != null && currentScreenFragment!!.dismissPopupIfShowing()) {
            if (activity is NavigationPage) {
                (activity as NavigationPage).getToolbarController().showNestedState()
            } else if (activity is SearchActivity) {
                (activity as SearchActivity).getToolbarController().showNestedState()
            }
        } else {
            if (activity is NavigationPage) {
                (activity as NavigationPage).getToolbarController().handleBack()
                // The count is read before this fragment's entry is popped; under four entries the
                // user is taken to be heading back to a root screen, so the root toolbar is shown.
                if (fragmentManager!!.backStackEntryCount < 4) {
                    (activity as NavigationPage).getToolbarController().showRootState()
                }
            } else if (activity is SearchActivity) {
                (activity as SearchActivity).getToolbarController().handleBack()
            }
            // The else branch casts any host that is not a NavigationPage to SearchActivity.
            if (activity is NavigationPage) {
                (activity as NavigationPage).setChildScreenShown(false)
            } else {
                (activity as SearchActivity).setResultScreenShown(false)
            }
            // Pops the activity's own fragment manager, not childFragmentManager, so the top entry
            // of the host's stack is removed.
            activity?.let { a ->
                a.supportFragmentManager?.let { f ->
                    f.popBackStack()
                }
            }
        }

    }

    /**
     * requireView throws if the view is gone, so call this only between onViewCreated and view
     * destruction.
     */
    fun setPagingEnabled(enabled: Boolean) {
        requireView().findViewById<CustomViewPager>(ViewIds.viewPager).setPagingEnabled(enabled)

        (dealsFragment?.viewPager as? CustomViewPager)?.setPagingEnabled(enabled)
    }

    /** disables the scrolling / paging of the tabs  */
    fun disablePagingAndEvents() {
        // Only special-events hosts have tabs to hide; paging is turned off for every host.
        if (activity is SpecialEventsActivity) {
            (activity as SpecialEventsActivity).hideTabs()
        }
        setPagingEnabled(false)
    }

    fun showNoContentView() {
        // Uses the nullable view, so it does nothing once the view is destroyed.
        val v = view?.findViewById<View>(ViewIds.noContentView)
        v?.let {
            it.visibility = View.VISIBLE
        }
    }

    /**
     * Inflates the layout and registers a back stack listener on the host's fragment manager. The
     * listener re-sends screen views when the user returns to this screen, and any exception
     * inside it is caught.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.screen_type_layout, container, false)
        // track the visible tab when the back stack changes
        backStackListener?.let { fragmentManager?.removeOnBackStackChangedListener(it) }
        backStackListener = FragmentManager.OnBackStackChangedListener {
            try {
                if (fragmentManager != null) {
                    // Two entries with "ScreenType" on top means a screen type is showing again
                    // after a pop. Its visible tab is tracked only if it is not a store or
                    // category list, and only if it differs from lastScreenType, so the same view
                    // is not sent twice in a row.
                    if (fragmentManager!!.backStackEntryCount == 2) {
                        if (fragmentManager!!.getBackStackEntryAt(fragmentManager!!.backStackEntryCount - 1).name == "ScreenType") {
                            if (screenType != null) {
                                val viewPager = requireView().findViewById<CustomViewPager>(ViewIds.viewPager)
                                val currentScreenType = screenType!!.pages[viewPager.currentItem].screen?.tracking?.screenType

                                if (currentScreenType != "StoreList" && currentScreenType != "CategoryList") {
                                    if (lastScreenType != currentScreenType) {
                                        trackScreenView(viewPager.currentItem)
                                        lastScreenType = currentScreenType
                                    }
                                }
                            }
                        }
                    }
                }
                // One entry with "BrowseFragment" on top always tracks the visible tab, with no
                // lastScreenType check.
                if (fragmentManager != null && fragmentManager!!.backStackEntryCount == 1) {
                    if (fragmentManager!!.getBackStackEntryAt(fragmentManager!!.backStackEntryCount - 1).name == "BrowseFragment") {
                        if (screenType != null) {
                            val viewPager = requireView().findViewById<CustomViewPager>(ViewIds.viewPager)
                            trackScreenView(viewPager.currentItem)
                        }
                    }
                }
            } catch (ex: Exception) {
            }
        }
        fragmentManager!!.addOnBackStackChangedListener(backStackListener!!)
        return view
    }

    /**
     * Chooses between building the pager from a preset screenType, replaying a stored error, or
     * starting a network load, then wires the retry and browser buttons.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (screenType != null && screenType!!.pages.size > 0) {
            setupViewPager()
        } else {
            // attempt to finish setup of the error if it was created previously but we didn't have the view
            val pendingError = pendingErrorCode
            // applied is null only when no code was stored; for an unhandled code such as 500,
            // applyErrorState returns false, so applied is false and neither a load nor an error
            // panel follows.
            val applied = pendingError?.let { applyErrorState(it) }
            if (applied == null) {
                requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)
                    .setOnRefreshListener { this.loadScreenType() }
                loadScreenType()
            }
        }
        // Cleared on every path so a stored error is shown at most once.
        pendingErrorCode = null
        // Turns paging back on, since disablePagingAndEvents may have left it off on an earlier
        // view.
        setPagingEnabled(true)
        requireView().findViewById<TextView>(ViewIds.retryButton).setOnClickListener { loadScreenType() }
        requireView().findViewById<TextView>(ViewIds.openInBrowserButton).setOnClickListener {
            // Uri.parse gets screenUrl as it stands, with no check; the button is hidden for
            // app-scheme URLs by applyErrorState.
            val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(screenUrl))
            startActivity(intent)
        }
    }

    /**
     * Redraws the current page's list only when a refresh was requested and the fragment is
     * resumed.
     */
    fun refreshIfPending() {
        if (needsRefresh && resumed) {
            needsRefresh = false
            val fragment = currentScreenFragment
            fragment?.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Rebuilds the adapter from the existing tabItems without repopulating them, then moves back
     * to currentPosition, which the new adapter would otherwise reset.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (tabItems.isNotEmpty() && view?.findViewById<SlidingTabLayout>(ViewIds.slidingTabs) != null) {
            setupViewPager()
            requireView().findViewById<CustomViewPager>(ViewIds.viewPager).currentItem = currentPosition
        }
    }

    override fun onResume() {
        super.onResume()
        if (activity is NavigationPage) {
            (activity as NavigationPage).apply {
                // Browse keywords are checked first, so a URL containing both "store" and "thread"
                // selects the browse item.
                val url = screenUrl.orEmpty()
                if ((url.contains("browse") || url.contains("coupon") || url.contains("cpn") || url.contains("store") || url.contains("categories"))) {
                    selectBrowseNavItem()
                }else if ((url.contains("thread") || url.contains("Screen"))) {
                    selectDealsNavItem()
                }

                // The root toolbar set here can be switched to nested state by the back stack
                // check below.
                refreshToolbar()
                getToolbarController().showRootState()
            }
        } else if (activity is SearchActivity) {
            (activity as SearchActivity).isSearchExpanded().let {
                (activity as SearchActivity).updateSearchBar(it)
            }
        }
        // With more than two entries and neither Browse nor Deals on top, the nested toolbar wins
        // over the root state set above.
        if (activity is NavigationPage && parentFragmentManager.backStackEntryCount > 2) {
            if (parentFragmentManager.getBackStackEntryAt(parentFragmentManager.backStackEntryCount - 1).name != BrowseFragment::class.simpleName && parentFragmentManager.getBackStackEntryAt(parentFragmentManager.backStackEntryCount - 1).name != DealsFragment::class.simpleName) {
                (activity as NavigationPage).getToolbarController().showNestedState()
            }
        }
        // Sends a Browse PageView on every resume while BrowseFragment is on top, including
        // resumes with no new navigation.
        if (parentFragmentManager.backStackEntryCount > 0 && parentFragmentManager.getBackStackEntryAt(parentFragmentManager.backStackEntryCount - 1).name == BrowseFragment::class.simpleName) {
            try {
                val browseData = JSONObject()
                browseData.put("PageName", "Browse")
                Analytics.track("PageView", browseData)
            } catch (ignored: JSONException) {
                ignored.printStackTrace()
            }
        }
        // Only the page tracker resumes here; the session tracker resumes after each load attempt
        // finishes, in the callbacks' finally blocks.
        secondaryTracker.resume()
    }

    override fun onPause() {
        super.onPause()
        // Both trackers pause, so time spent away from this screen is left out of their elapsed
        // values.
        primaryTracker.pause()
        secondaryTracker.pause()
    }

    /**
     * Shows the spinner, hides any old error, builds the parameters, and enqueues the request.
     * Both callbacks end by resuming primaryTracker.
     */
    private fun loadScreenType() {

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = true
        requireView().findViewById<LinearLayout>(ViewIds.errorContainer).setVisibility(View.GONE)
        val params = HashMap<String, Any>()
        val url = screenUrl
        if (url != null) {
            params["url"] = url
        }
        // Extras are added after "url", so duplicate keys take the extras' values.
        if (!extraParams.isEmpty()) {
            params.putAll(extraParams)
        }
        val apiUrl = ApiConfig.baseUrl + "sdapi/screen-view/2/screen"

        // Sent on every request; the feed parameter below is added only for one exact screen URL.
        params["vdc"] = 1
        if (url == "evlaro://frontpageUnifiedFeed") {
            params["recombeeFeed"] = 2
        }


        AppUtils.hideKeyboard(activity, activity?.currentFocus)
        // The sticky request sends two fixed "1" strings and the request info as JSON, alongside
        // the same URL and parameters.
        val call = if (sticky) {
            EvlaroApplication.apiClient.service().getStickyScreenType(apiUrl, params,
                AppSettings.stickyScreenId.toString(),
                "1",
                "1",
                Gson()
                    .toJson(AppUtils.requestInfo))
        } else {
            EvlaroApplication.apiClient.service().getScreenType(apiUrl, params)
        }
        // Retrofit delivers these callbacks on the main thread on Android, so they may touch
        // views, but the fragment may have lost its view by then.
        call.enqueue(object : Callback<ScreenType> {

            // Stops the spinner if the view still exists, logs to Embrace when enabled, and shows
            // the no-content state the same way as an HTTP 204.
            override fun onFailure(call: Call<ScreenType>, t: Throwable) {
                className + "onFailure message: " + t.localizedMessage
                try {
                    // Checks the nullable view first, because requireView would throw if the view
                    // is already gone.
                    if (view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh) != null) {
                        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = false
                    }
                    if (errorLoggingEnabled) {
                        val map = HashMap<String, Any>()
                        map["Request"] = call.request().toString()
                        Embrace.getInstance().logError(t, "DealsScreenError", map, false)
                    }
                    applyErrorState(204)
                } finally {
                    primaryTracker.resume()
                }
            }

            // Runs in this order: stop the spinner, let known error codes end the call, store the
            // body, register trackers, check for empty content, then track and build the pager.
            override fun onResponse(call: Call<ScreenType>, response: Response<ScreenType>) {
                className + "onResponse code: " + response.code()
                try {
                    if (isAdded) {
                        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = false
                    }
                    // This also returns true when the fragment is not added, so a detached
                    // fragment stops here without storing the body. In the logging, screenType
                    // still holds the previous load's value.
                    if (applyErrorState(response.code())) {
                        if (errorLoggingEnabled && isAdded) {
                            logErrorToEmbrace(response, "DealsScreenError", call.request().toString())
                        }
                        return
                    }
                    // For a code that applyErrorState does not handle, such as 500, the body is
                    // null, so screenType becomes null and the empty-content branch below shows
                    // the 204 state.
                    screenType = response.body()
                    screenType?.let {
                        // activeTab indexes pages directly, so the response must give an index
                        // within the page list or -1.
                        if (it.activeTab > -1) {
                            val track = it.pages[it.activeTab].screen?.tracking
                            val screenType = track?.screenType
                            // wait 5 seconds before storing the last refresh time
                            viewLifecycleOwner.lifecycleScope.launch {
                                delay(5000)
                                Preferences.save(Preferences.LAST_SCREEN_LOAD_TIME, System.currentTimeMillis())
                            }

                            if (screenType != null) {
                                // record the active tab's screen type on both trackers
                                primaryTracker.registerScreen(screenType)
                                secondaryTracker.registerScreen(screenType)
                            }
                        }
                    }
                    // screenType has already been replaced here, so a failed reload drops the
                    // earlier pages even though the pager keeps its old tabs.
                    if (!response.isSuccessful || screenType == null || screenType!!.pages.size <= 0) {
                        if (errorLoggingEnabled && isAdded) {
                            logErrorToEmbrace(response, "DealsScreenError", call.request().toString())
                        }
                        applyErrorState(204)
                        return
                    }
                    className + "onResponse code: " + response.body()
                    // Tab 0 is tracked first. If activeTab differs, setupViewPager moves the pager
                    // after adding its page listener, and that listener tracks the active tab as
                    // well.
                    trackScreenView(0)
                    setupViewPager()

                    // A body whose status is "error" but has pages still builds the pager and also
                    // shows a generic screen error.
                    if ("error" == screenType?.status) {
                        AppUtils.showScreenError(context)
                    }
                } finally {
                    primaryTracker.resume()
                }
            }
        })
    }

    /**
     * Sends the raw response, status code and request. API status and message are included only
     * when screenType is set, which on the early-return path is the previous load's value.
     */
    private fun logErrorToEmbrace(response: Response<ScreenType>, errorName: String, request: String) {
        val map = HashMap<String, Any?>()
        map["Raw Response"] = response.toString()
        map["Status Code"] = response.code()
        if (screenType != null) {
            map["API Status"] = screenType!!.status
            map["Message"] = screenType!!.message
        }
        map["Request"] = request
        Embrace.getInstance().logError(errorName, map, false)
    }

    /**
     * Returns true when a code was handled, or at once when the fragment is not added; it returns
     * false for any other code and changes nothing. Handled: 204 and 404 share the feedback text,
     * 408 uses its own linked text, and 429 shows no extra text, so its feedback view is hidden.
     */
    private fun applyErrorState(code: Int): Boolean {
        if (!isAdded) return true
        var spannedErrorDesc: Spannable? = null
        when (code) {
            204 -> {
                requireView().findViewById<TextView>(ViewIds.errorTitle).text = resources.getString(R.string.no_content_title)
                requireView().findViewById<TextView>(ViewIds.errorDescription).text = resources.getString(R.string.no_content_description)
                spannedErrorDesc = SpannableString(resources.getString(R.string.submit_feedback_description))
                // The ranges 38–58 and 73–96 are fixed character offsets into the
                // submit_feedback_description string, so changing that string's wording means
                // updating these offsets too.
                spannedErrorDesc.setSpan(FeedbackLinkSpan("#", this), 38, 58, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                if (isAdded) {
                    spannedErrorDesc.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(),
                        if (AppSettings.isDarkMode) R.color.blueberry_200 else R.color.blueberry_500)), 38, 58, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannedErrorDesc.setSpan(StyleSpan(Typeface.BOLD), 38, 58, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannedErrorDesc.setSpan(URLSpanNoUnderline("mailto:support@deals.example"), 73, 96, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannedErrorDesc.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(),
                        if (AppSettings.isDarkMode) R.color.blueberry_200 else R.color.blueberry_500)), 73, 96, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannedErrorDesc.setSpan(StyleSpan(Typeface.BOLD), 73, 96, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                requireView().findViewById<TextView>(ViewIds.retryButton).visibility = View.VISIBLE
                // App-scheme URLs hide the browser button; any other URL, or a null one, shows it.
                if (screenUrl?.startsWith("evlaro://") == true) {
                    requireView().findViewById<TextView>(ViewIds.openInBrowserButton).visibility = View.GONE
                } else {
                    requireView().findViewById<TextView>(ViewIds.openInBrowserButton).visibility = View.VISIBLE
                }
            }
            404 -> {
                requireView().findViewById<TextView>(ViewIds.errorTitle).text = resources.getString(R.string.not_found_title)
                requireView().findViewById<TextView>(ViewIds.errorDescription).text = resources.getString(R.string.no_content_description)
                spannedErrorDesc = SpannableString(resources.getString(R.string.submit_feedback_description))
                spannedErrorDesc.setSpan(FeedbackLinkSpan("#", this), 38, 58, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                if (isAdded) {
                    spannedErrorDesc.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(),
                        if (AppSettings.isDarkMode) R.color.blueberry_200 else R.color.blueberry_500)), 38, 58, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannedErrorDesc.setSpan(StyleSpan(Typeface.BOLD), 38, 58, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannedErrorDesc.setSpan(URLSpanNoUnderline("mailto:support@deals.example"), 73, 96, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannedErrorDesc.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(),
                        if (AppSettings.isDarkMode) R.color.blueberry_200 else R.color.blueberry_500)), 73, 96, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannedErrorDesc.setSpan(StyleSpan(Typeface.BOLD), 73, 96, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // A not-found result offers neither retry nor the browser.
                requireView().findViewById<TextView>(ViewIds.retryButton).visibility = View.GONE
                requireView().findViewById<TextView>(ViewIds.openInBrowserButton).visibility = View.GONE
            }
            408 -> {
                requireView().findViewById<TextView>(ViewIds.errorTitle).text = resources.getString(R.string.request_timeout_title)
                requireView().findViewById<TextView>(ViewIds.errorDescription).text = resources.getString(R.string.request_timeout_description)
                spannedErrorDesc = SpannableString(resources.getString(R.string.request_timeout_spannable_string))
                if (isAdded) {
                    // Offsets 25–48 and 116–148 index into request_timeout_spannable_string and
                    // must follow any change to that text.
                    spannedErrorDesc.setSpan(URLSpanNoUnderline("https://deals.example"), 25, 48, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannedErrorDesc.setSpan(StyleSpan(Typeface.BOLD), 25, 48, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannedErrorDesc.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(),
                        if (AppSettings.isDarkMode) R.color.blueberry_200 else R.color.blueberry_500)), 25, 48, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannedErrorDesc.setSpan(URLSpanNoUnderline("https://twitter.com/exampledeals"), 116, 148, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannedErrorDesc.setSpan(StyleSpan(Typeface.BOLD), 116, 148, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannedErrorDesc.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(),
                        if (AppSettings.isDarkMode) R.color.blueberry_200 else R.color.blueberry_500)), 116, 148, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                requireView().findViewById<TextView>(ViewIds.retryButton).visibility = View.VISIBLE
                if (screenUrl?.startsWith("evlaro://") == true) {
                    requireView().findViewById<TextView>(ViewIds.openInBrowserButton).visibility = View.GONE
                } else {
                    requireView().findViewById<TextView>(ViewIds.openInBrowserButton).visibility = View.VISIBLE
                }
            }
            429 -> {
                requireView().findViewById<TextView>(ViewIds.errorTitle).text = resources.getString(R.string.too_many_requests_title)
                requireView().findViewById<TextView>(ViewIds.errorDescription).text = resources.getString(R.string.too_many_requests_description)
                requireView().findViewById<TextView>(ViewIds.retryButton).visibility = View.VISIBLE
                if (screenUrl?.startsWith("evlaro://") == true) {
                    requireView().findViewById<TextView>(ViewIds.openInBrowserButton).visibility = View.GONE
                } else {
                    requireView().findViewById<TextView>(ViewIds.openInBrowserButton).visibility = View.VISIBLE
                }
            }
            else -> return false
        }
        // The text is null only for 429, which hides the feedback view instead of showing old
        // text.
        if (spannedErrorDesc == null || spannedErrorDesc.isBlank()) {
            requireView().findViewById<TextView>(ViewIds.errorFeedback).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(ViewIds.errorFeedback).text = spannedErrorDesc
            // LinkMovementMethod is needed for the URL and feedback spans to receive taps.
            requireView().findViewById<TextView>(ViewIds.errorFeedback).movementMethod = LinkMovementMethod.getInstance()
            requireView().findViewById<TextView>(ViewIds.errorFeedback).visibility = View.VISIBLE
        }
        requireView().findViewById<LinearLayout>(ViewIds.errorContainer).visibility = View.VISIBLE
        return true
    }

    /**
     * Only a NavigationPage host opens feedback; elsewhere the feedback link does nothing.
     */
    private fun openFeedback() {
        if (activity is NavigationPage) {
            (activity as NavigationPage).showFeedback()
        }
    }

    /**
     * Builds the event data from the page's tracking block: the content id, context data as an
     * array of one-key objects, and elapsed times when the event name matches the current view
     * name. For example, an item with key " color " and value "red" adds {"color":"red"}. position
     * must be a valid page index, or the list access throws.
     */
    private fun trackScreenView(position: Int) {
        if (screenType != null) {
            val data: JSONObject
            try {
                data = JSONObject()
                val tracking = screenType!!.pages[position].screen?.tracking
                data.put("PageVariant", tracking?.screenContentId)
                if (tracking?.contextData != null) {
                    val contextData = JSONArray()
                    for (item in tracking.contextData!!) {
                        val kv = JSONObject()
                        kv.put(item.key?.trim(), item.value)
                        contextData.put(kv)
                    }
                    data.put("ContextData", contextData)
                }
                val screenType = tracking?.screenType
                // Elapsed times are attached only when "View <screenType>" equals the name the
                // view-name provider reports.
                if ("View $screenType" == ViewNameProvider().name()) {
                    val trackerStorage = TrackerStorage()
                    data.put(AppSessionProvider().key(),
                        trackerStorage.format(
                            primaryTracker.elapsed()))
                    data.put(AppPageProvider().key(),
                        trackerStorage.format(
                            secondaryTracker.elapsed()))
                }

                // in SpecialEventsActivity the event is also queued with the activity
                if (activity is SpecialEventsActivity) {
                    val se_activity = activity as SpecialEventsActivity
                    // Sent directly only while the activity's queue is empty; the event is queued
                    // under screenUrl either way.
                    if (se_activity.trackEvents.size < 1) {
                        Analytics.track("View $screenType", data)
                    }

                    val te = TrackEvent()
                    te.event = "View $screenType"
                    te.metaData = data
                    se_activity.putTrackEvent(screenUrl, te)
                } else {
                    // These three screen types send no view event from here.
                    when(screenType){
                        "For You","Frontpage","Popular"-> {
                            // no view event is sent from here for these screens
                        }
                        else -> {
                            Analytics.track("View $screenType", data)
                        }
                    }

                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Returns early when the fragment is detached. It hides the refresh layout, fills tabItems
     * only if empty, attaches a new adapter and the tab strip, and then applies the selected tab
     * styling.
     */
    private fun setupViewPager() {
        if (!isAdded) return
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).visibility = View.GONE
        if (tabItems.isEmpty()) {
            populateTabs()
        }

        val pagerAdapter = TabPagerAdapter(childFragmentManager)
        requireView().findViewById<CustomViewPager>(ViewIds.viewPager).setAdapter(pagerAdapter)
        requireView().findViewById<SlidingTabLayout>(ViewIds.slidingTabs).let {
            it.setCustomTabView(R.layout.browse_tabs_layout, R.id.browse_tab_name)
            it.setViewPager(requireView().findViewById(ViewIds.viewPager))
        }
        requireView().findViewById<CustomViewPager>(ViewIds.viewPager).setEnabled(false)
        requireView().findViewById<SlidingTabLayout>(ViewIds.slidingTabs).setCustomTabColorizer(object : SlidingTabLayout.TabColorizer {
            override fun getIndicatorColor(position: Int): Int {
                // Reads the dark-mode setting on each call, so the indicator colour follows the
                // setting current at draw time.
                return ContextCompat.getColor(getContext()!!,if (AppSettings.isDarkMode) R.color.blueberry_200 else R.color.blueberry_500)
            }
        })
            // A single page hides the tab strip and gets no page listener, so its view is tracked
            // only by the load and back stack paths. Each call with several pages replaces the
            // previous page listener on the pager.
            if (screenType!!.pages.size > 1) {
                requireView().findViewById<SlidingTabLayout>(ViewIds.slidingTabs).invalidate()
                pageChangeListener?.let { requireView().findViewById<CustomViewPager>(ViewIds.viewPager).removeOnPageChangeListener(it) }
                pageChangeListener = object : ViewPager.OnPageChangeListener {
                    override fun onPageSelected(position: Int) {

                        className + "onPageSelected " + position
                        // track the page view
                        currentPosition = position
                        trackScreenView(position)

                        // update the tab styles
                        updateTabStyles(position)
                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                    override fun onPageScrollStateChanged(state: Int) {}
                }
                requireView().findViewById<CustomViewPager>(ViewIds.viewPager).addOnPageChangeListener(pageChangeListener!!)
                // activeTab is applied once and then reset to -1, so later rebuilds keep the
                // position restored from currentPosition instead.
                if (screenType!!.activeTab > -1) {
                    requireView().findViewById<CustomViewPager>(ViewIds.viewPager).currentItem = screenType!!.activeTab
                    screenType!!.activeTab = -1
                }
            } else {
                requireView().findViewById<SlidingTabLayout>(ViewIds.slidingTabs).visibility = View.GONE
            }

        // Styles tabs for the current item, which is the active tab if one was just applied.
        updateTabStyles(requireView().findViewById<CustomViewPager>(ViewIds.viewPager).currentItem)
    }

    /**
     * Sets the strip background on every pass and the typeface on every title. The tab at position
     * gets white text and the others neutral text, and each tab's content description copies its
     * title. It needs a non-null context.
     */
    private fun updateTabStyles(position: Int) {
        val mContext = context

        val tabLayout = requireView().findViewById<SlidingTabLayout>(ViewIds.slidingTabs)
        val tabCount = tabLayout.getTabStrip().childCount
        if (tabCount > 0) {
            for (i in 0..tabCount - 1) {
                val tabTextView = tabLayout.getTabStrip().getChildAt(i).findViewById<TextView>(ViewIds.tabTitle)
                tabLayout.getTabStrip().setBackgroundColor(ContextCompat.getColor(mContext!!, R.color.charcoal_700))
                tabTextView.typeface = EvlaroApplication.Typefaces.primary
                if (i == position) {
                    tabTextView.setTextColor(ContextCompat.getColor(mContext, R.color.White))
                } else {
                    tabTextView.setTextColor(ContextCompat.getColor(mContext, R.color.neutral_900))
                }

                tabLayout.getTabStrip().getChildAt(i).contentDescription = tabTextView.text
            }
        }
    }

    /**
     * Resolves the row_divider theme attribute for the divider colour; without an activity,
     * typedValue.data stays 0.
     */
    private fun populateTabs() {
        val typedValue = TypedValue()
        var theme: Resources.Theme? = null
        if (activity != null) {
            theme = activity!!.theme
        }
        theme?.resolveAttribute(R.attr.row_divider, typedValue, true)
        val dividerColor = typedValue.data

        for (pages in screenType?.pages!!) {
            // Replaces a missing tab on the response's page itself, so later reads of pages.tab
            // see the empty tab.
            if (pages.tab == null) { // use an empty tab when none is set
                pages.tab = ScreenTab()
            }
            // tabIndicatorColor must be non-null and a format Color.parseColor accepts; otherwise
            // populateTabs throws and no tabs are added after that page.
            tabItems.add(TabItem(pages.tab!!.label, Color.parseColor(pages.tab!!.tabIndicatorColor!!), dividerColor))
        }
    }

    override fun onDestroyView() {
        backStackListener?.let { fragmentManager?.removeOnBackStackChangedListener(it) }
        backStackListener = null
        super.onDestroyView()
    }

    /**
     * Refreshes the host toolbar before the base teardown so it no longer reflects this screen.
     */
    override fun onDestroy() {

        if (activity is NavigationPage) {
            (activity as NavigationPage).refreshToolbar()
        }

        super.onDestroy()
    }

    /**
     * title feeds the adapter's page titles; the two colours are stored with it.
     */
    class TabItem(val title: CharSequence, private val indicatorColor: Int, private val dividerColor: Int)

    /**
     * An inner class, so it reads tabItems, screenType and screenUrl live from the enclosing
     * fragment rather than from copies.
     */
    inner class TabPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {


        /**
         * Returns the number of tab items, not the number of pages, so the two must stay aligned.
         */
        override fun getCount(): Int {
            return tabItems.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return tabItems[position].title
        }

        /**
         * Creates a ScreenFragment by reflection, gives it a back reference and its page, and
         * records it as currentScreenFragment. On the front-page screen URL, an exact
         * case-sensitive match, it also turns on see-new-deals. Any failure is sent to Crashlytics
         * and an empty ScreenTypeFragment is returned in its place.
         */
        override fun getItem(position: Int): Fragment {
            className + "TabFragmentPagerAdapter.getItem , position: " + position
            try {
                val cls = Class.forName("net.evlaro.android.screen.ScreenFragment")
                val fragment = cls.newInstance() as ScreenFragment
                fragment.screenTypeFragment = this@ScreenTypeFragment
                fragment.screenPages = screenType?.pages?.get(position)
                currentScreenFragment = fragment

                if (screenUrl.equals("evlaro://frontpageScreen", false)) {
                    currentScreenFragment?.enableSeeNewDeals()
                }

                return fragment
            } catch (t: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(t)
                return ScreenTypeFragment()
            }
        }
    }

    /**
     * Its click opens the in-app feedback through the fragment instead of following the
     * placeholder URL.
     */
    private class FeedbackLinkSpan(url: String?, private val fragment: ScreenTypeFragment) : URLSpanNoUnderline(url) {
        override fun onClick(widget: View) {
            fragment.openFeedback()
        }
    }

    /**
     * Shared by every instance. Each load registers the active tab's screen type on both trackers.
     * primaryTracker resumes after each load attempt and secondaryTracker in onResume, and onPause
     * pauses both. Their elapsed values are added to matching view events.
     */
    companion object {
        /** trackers for the app session and the page session **/
        @JvmField
        val primaryTracker: Tracker = TrackerImpl("",
            AppSessionProvider(),
            EvlaroApplication.appStartTime, TrackerStorage())


        @JvmField
        val secondaryTracker: Tracker = TrackerImpl("",
            AppPageProvider(),
            EvlaroApplication.appStartTime, TrackerStorage())
    }
}
