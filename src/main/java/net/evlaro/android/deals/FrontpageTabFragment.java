/*
 * Shows the paged front-page deal list inside one tab of the deals pager. The first onCreateView
 * of each instance runs loadAdsConfig, which builds a FrontpageAdapter through setupDealsAdapter,
 * sometimes wrapped in a MoPub native-ad adapter, and starts the first retrieveFrontpageDeals
 * request. Later pages are requested from the scroll listener near the end of the list; each
 * response is given date headers, appended to the adapter and cached, and its last deal id becomes
 * the paging value for the next request. Pull-to-refresh and the refresh banner go through
 * refreshDeals, which resets the paging state and rebuilds the adapter. Ad-scan and top-deal lists
 * arrive as bus events between onStart and onStop and are pushed into whichever adapter is
 * current, while lastDealId and the last applied showExpired value are static and so shared by
 * every instance.
 */
package net.evlaro.android.deals;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.heapanalytics.android.internal.HeapInternal;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.squareup.otto.Subscribe;
import com.taplytics.sdk.CodeBlockListener;
import com.taplytics.sdk.Taplytics;
import com.taplytics.sdk.TaplyticsVar;
import com.taplytics.sdk.TaplyticsVarListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.Adscan;
import net.evlaro.android.model.ApiResponse;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Deals;
import net.evlaro.android.model.StickyDeal;
import net.evlaro.android.model.TopDeals;
import net.evlaro.android.services.ApiEventService;
import net.evlaro.android.services.BusProvider;
import net.evlaro.android.services.RetrofitFactory;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.services.EvlaroApiServices;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import org.parceler.Parcels;

import retrofit.RetrofitError;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * frontpageDeals, frontpageDealsTTL, the cache helpers and dismissProgressDialog are not declared
 * here and come from DealOutclickFragment.
 */
public class FrontpageTabFragment extends DealOutclickFragment
{
    /**
     * Set at the end of each onCreateView, so it points to the instance that most recently built
     * its view.
     */
    public static FrontpageTabFragment instance;
    private static final String TAG = FrontpageTabFragment.class.getName();
    /**
     * Id of the last deal received, passed with the next page request; 0 means the next request
     * fetches the first page. Being static, it is shared by every instance and cleared by
     * resetCache.
     */
    private static int lastDealId = 0;
    private static int MODE_ADS = 0;
    private static int MODE_LIST = 1;
    /**
     * The showExpired value the current list was built for; setupDealsAdapter compares it with the
     * preference to decide whether to discard the list and start over.
     */
    private static boolean lastUserSetting = AppPreferences.showExpired;
    /**
     * Static, so the blank-screen report in the failure handler is sent at most once per process.
     */
    private static boolean blankScreenReported = false;
    private static final Object lock = new Object();

    /**
     * First page of the last network load plus every page appended after it; shown without a
     * network call once when useCachedDeals is set.
     */
    private Deals cachedDeals;
    private boolean useCachedDeals;
    private TopDeals topDeals;
    private List<Adscan> adscans;

    Bundle savedState;
    private FrontpageAdapter dealsAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout refreshLayout;
    @BindView(R.id.frontpage_deals)
    RecyclerView mDealsList;
    private LinearLayout circleLayout;
    private TextView refreshText;
    private LinearLayoutManager layoutManager;
    private MoPubRecyclerAdapter adRecyclerAdapter;
    /**
     * True while a page request is pending, so the scroll listener starts no second one.
     */
    private boolean isLoadingMore = false;
    /**
     * False while a request is pending; it pauses the scroll listener's page tracking and tab-bar
     * handling, not the load-more check.
     */
    private boolean loadAllowed = false;
    private boolean adsEnabled = false;
    private boolean showDfpAds = false;
    /**
     * Starts very large so the first user scroll compares as upward and restores the tab bar
     * rather than collapsing it.
     */
    private int previousScrollPos = 99999;
    /**
     * Set by a touch drag and cleared in onResume; only when true do scrolls collapse or restore
     * the tab bar.
     */
    private boolean userScrolled = false;
    private int displayMode = MODE_LIST;
    /**
     * Updated on every scroll and used to restore the position in onResume.
     */
    private int firstVisibleItem = 0;
    /**
     * Instance field, so it survives view re-creation and loadAdsConfig runs only on the first
     * onCreateView of this instance.
     */
    private boolean initialized = false;
    private int scrollOffset = 0;
    private int lastVisiblePosition = 0;
    /**
     * Item count at the last tracked page: -1 before any tracking, 0 right after a refresh,
     * otherwise the total count when the last page was tracked.
     */
    private int lastRefreshCount = -1;
    private View rootView = null;
    private boolean wasVisible = false;
    /**
     * Number of handled responses since the last refresh; it decides whether sticky deals are
     * requested and when first_visit is cleared.
     */
    private int requestCount = 0;

    /**
     * Saves the adapter's deals so setupDealsAdapter can rebuild the list from savedState instead
     * of reloading it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (dealsAdapter != null)
        {
            Parcelable deals = Parcels.wrap(dealsAdapter.getDeals());
            outState.putParcelable(TAG, deals);
        }
    }

    /**
     * The argument is not read; any settings change only animates in the refresh banner so the
     * user can reload.
     */
    public void onSettingsChanged(String currentSetting)
    {
        this.animateRefreshLayoutIn();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Each new fragment starts page tracking again at page 1.
        AnalyticsTracker.frontpagePageNum = 1;
        savedState = savedInstanceState;
        // The ad scan and top-deal carousels follow their Taplytics settings, read here before
        // the adapter and onResume ask for them.
        EvlaroUtils.loadAdscanConfig();
        EvlaroUtils.loadTopDealsConfig();
        // The tooltip and category preference fetch happen only until the tooltip banner is
        // dismissed.
        if(!AppPreferences.toolTipBannerDismissed)
        {
            EvlaroUtils.showFrontpageTooltip(getContext());
            EvlaroUtils.fetchCategoryPreferences();
        }
    }

    /**
     * Replaces dealsAdapter with a new FrontpageAdapter in all three branches and decides whether
     * to load: a changed showExpired setting or no saved state starts from the first page, while a
     * non-empty saved list is reused with no request. It reads adsEnabled and showDfpAds, so
     * loadAdsConfig must set them first, and it needs swipeRefresh and mDealsList from
     * onCreateView.
     */
    private void setupDealsAdapter()
    {
        stopRefreshing();
        // lastUserSetting is static, so a change made while any instance existed is detected here.
        if(lastUserSetting != AppPreferences.showExpired)
        {
            // Drops the paging value and the inherited cache so the list is reloaded from the top
            // with the new setting.
            lastDealId = 0;
            frontpageDeals = null;
            lastUserSetting = AppPreferences.showExpired;
            dealsAdapter = new FrontpageAdapter(adsEnabled, showDfpAds, this.getActivity(), new Deals(), new DealClickListener()
            {
                @Override
                public void onDealClick(Deal deal, boolean jumpToLastPost, int clickPosition)
                {
                    EvlaroUtils.markDealRead(getActivity(), deal);
                    ((NavigationPage) FrontpageTabFragment.this.getActivity()).getDealsFragment().instantiateDealDetailFragment(deal, jumpToLastPost, false);
                }
            }, mDealsList, this);
            // The request is asynchronous; its handler reads the dealsAdapter field when it runs,
            // so it fills the adapter just created.
            loadDeals();
        }
        else
        {
            if (savedState != null)
            {
                Deals deals;
                // Reads back the list stored by onSaveInstanceState under the same TAG key.
                ArrayList<Deal> savedDealsList = Parcels.unwrap(savedState.getParcelable(TAG));
                if(savedDealsList != null && savedDealsList.size() > 0)
                {
                    deals = new Deals(savedDealsList);
                    // Paging continues after the last restored deal, and loadAllowed is set
                    // because no request is started for this branch.
                    updateLastDealId(savedDealsList);
                    loadAllowed = true;
                }
                else
                {
                    // An empty saved list is treated like no saved state: paging restarts at 0 and
                    // the first page is requested.
                    lastDealId = 0;
                    deals = new Deals();
                    loadDeals();
                }

                dealsAdapter = new FrontpageAdapter(adsEnabled, showDfpAds, this.getActivity(), deals, new DealClickListener()
                {
                    @Override
                    public void onDealClick(Deal deal, boolean jumpToLastPost, int clickPosition)
                    {
                        EvlaroUtils.markDealRead(getActivity(), deal);
                        ((NavigationPage) FrontpageTabFragment.this.getActivity()).getDealsFragment().instantiateDealDetailFragment(deal, jumpToLastPost, false);
                    }
                }, mDealsList, this);
            }
            else
            {
                lastDealId = 0;
                dealsAdapter = new FrontpageAdapter(adsEnabled, showDfpAds, this.getActivity(), new Deals(), new DealClickListener()
                {
                    @Override
                    public void onDealClick(Deal deal, boolean jumpToLastPost, int clickPosition)
                    {
                        EvlaroUtils.markDealRead(getActivity(), deal);
                        ((NavigationPage) FrontpageTabFragment.this.getActivity()).getDealsFragment().instantiateDealDetailFragment(deal, jumpToLastPost, false);
                    }
                }, mDealsList, this);
                loadDeals();
            }
        }

        // Assumes the parent fragment is a DealsFragment; the cast fails otherwise.
        dealsAdapter.setFragment((DealsFragment)getParentFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Any error while building the view is logged and swallowed, so rootView may be returned
        // null or only partly set up.
        try
        {
            rootView = inflater.inflate(R.layout.frontpage_tab_fragment, container, false);
            ButterKnife.bind(this, rootView);
            swipeRefresh = rootView.findViewById(R.id.frontpage_tab_refresh_list);
            refreshLayout = rootView.findViewById(R.id.refresh_layout);
            circleLayout = rootView.findViewById(R.id.circle_layout);
            refreshText = rootView.findViewById(R.id.refresh_text);
            // With the frontpageCacheClear preference set, the inherited cached list is discarded
            // before the adapter is set up.
            if(AppPreferences.frontpageCacheClear)
            {
                frontpageDeals = null;
            }

            mDealsList.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(getActivity());
            mDealsList.setLayoutManager(layoutManager);
            // loadAdsConfig needs mDealsList and layoutManager in place, since it attaches the
            // adapter to the list.
            if(!initialized)
            {
                loadAdsConfig();
                initialized = true;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                refreshLayout.setElevation(50);
            }

            // Tapping the refresh banner reloads from the first page and scrolls back to the top.
            refreshLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    HeapInternal.captureClick(v);
                    refreshDeals();
                    layoutManager.smoothScrollToPosition(mDealsList, null, 0);
                }
            });
            final NavigationPage navigationPage = (NavigationPage) getActivity();
            navigationPage.selectDealsTab();
            // Handles page tracking, tab-bar collapse and restore, loading the next page and
            // showing the footer as the list scrolls.
            mDealsList.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);
                    DealsFragment dealsFragment = navigationPage.getDealsFragment();
                    // Nothing here runs until the parent DealsFragment has its view pager, so
                    // firstVisibleItem is not updated before then.
                    if (dealsFragment.mViewPager != null)
                    {
                        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                        int totalItemCount = layoutManager.getItemCount();
                        int visibleItemCount = layoutManager.getChildCount();
                        //track scrolling only if visible tab is Frontpage
                        if(loadAllowed && dealsFragment.mViewPager.getCurrentItem() == 1)
                        {
                            int currentScrollPos = firstVisibleItem + visibleItemCount;
                            lastVisiblePosition = currentScrollPos;

                            // Counts a new page once the last visible position reaches the count
                            // saved at the last tracked page. With lastRefreshCount at 20 after
                            // the first page, nothing fires until more items load; with 40 items
                            // and position 20 visible, page 2 is tracked and the saved count
                            // becomes 40. At -1 nothing is tracked, only the count is saved.
                            if(layoutManager.findLastVisibleItemPosition() >= lastRefreshCount)
                            {
                                if(lastRefreshCount > 0)
                                {
                                    AnalyticsTracker.frontpagePageNum++;
                                    AnalyticsTracker.trackDealsPage("Frontpage", "unknown", AnalyticsTracker.frontpagePageNum);
                                }
                                else if(lastRefreshCount == 0)
                                {
                                    // A refresh sets lastRefreshCount to 0, so the first scroll
                                    // after it is tracked as a refresh at page 1.
                                    AnalyticsTracker.trackDealsPage("Frontpage", "refresh", AnalyticsTracker.frontpagePageNum);
                                }
                                lastRefreshCount = totalItemCount;
                            }

                            if(userScrolled)
                            {
                                // A larger first-visible plus visible count than before means the
                                // list moved down: ads go to the active state and the tab bar
                                // collapses; moving up reverses both.
                                if(currentScrollPos > previousScrollPos)
                                {
                                    if (dealsAdapter != null)
                                    {
                                        dealsAdapter.setAdState(FrontpageAdapter.STATE_ACTIVE);
                                    }
                                    dealsFragment.collapseTabBar();
                                }
                                else if(currentScrollPos < previousScrollPos)
                                {
                                    if(dealsAdapter != null)
                                    {
                                        dealsAdapter.setAdState(FrontpageAdapter.STATE_DEFAULT);
                                    }
                                    dealsFragment.restoreTabBar();
                                }
                            }
                            // Updated on every tracked scroll, even without a user drag, so the
                            // next comparison is against the latest position.
                            previousScrollPos = currentScrollPos;
                        }
                        int scrollPosition = firstVisibleItem + visibleItemCount;
                        // Starts the next page near the end of the list. With totalItemCount
                        // at 40, the load fires once firstVisibleItem + visibleItemCount reaches
                        // 25, and only after the list has scrolled past item 1. isLoadingMore
                        // allows just one request at a time.
                        if (firstVisibleItem > 1 && scrollPosition >= totalItemCount - 15)
                        {
                            if (!isLoadingMore)
                            {
                                // Cleared again on success, on the auth error, on any
                                // failure and when there is no network.
                                isLoadingMore = true;
                                loadDeals();
                            }
                        }
                        // Shows the footer once the visible range reaches the last item, for
                        // example 19 or more with 20 items; the handlers hide it again when a
                        // response or failure arrives.
                        if(scrollPosition >= totalItemCount - 1)
                        {
                            dealsAdapter.showFooter();
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                {
                    // Only a touch drag enables tab-bar collapse and restore, so programmatic
                    // scrolls do not move it.
                    if(newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    {
                        userScrolled = true;
                    }
                }
            });

            // Pull-to-refresh takes the same path as the refresh banner, without the scroll to
            // top.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    refreshDeals();
                }
            });
            EvlaroApplication.tracker.setScreenName("Frontpage Deals");
            EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Frontpage Deals", this.getClass().getName());
            EvlaroApplication.tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }
        catch (Throwable e)
        {
            Crashlytics.logException(e);
        }

        // Set even when building the view failed and rootView is null.
        instance = this;
        return rootView;
    }

    /**
     * Resets paging, tracking and sticky-deal state, empties the list and rebuilds the adapter
     * through loadAdsConfig, which loads the first page again.
     */
    public void refreshDeals()
    {
        // Clears the first-visit flag sent with deal requests before the next page is fetched.
        AppPreferences.setInt("first_visit", 0);
        // Back to 0 so the next two requests again ask for sticky deals.
        requestCount = 0;
        animateRefreshLayoutOut();
        AnalyticsTracker.frontpagePageNum = 1;
        // 0 rather than -1 makes the scroll listener report the next page view as a refresh.
        lastRefreshCount = 0;
        lastDealId = 0;
        // Without this, setupDealsAdapter would rebuild the list from the saved deals instead of
        // loading from the top.
        savedState = null;
        dealsAdapter.clearDeals();
        frontpageDeals = null;
        // Removes the old rows from the layout manager before the new adapter is attached.
        layoutManager.removeAllViews();
        dealsAdapter.resetAdFlags();
        dealsAdapter.resetAnnouncementFlags();
        EvlaroUtils.pageOffset = 0;
        EvlaroUtils.resetAdPositions();
        // Replaces dealsAdapter, and sometimes the ad adapter, and starts the first-page request.
        loadAdsConfig();
        // Runs after loadAdsConfig because that call created a new adapter, which otherwise would
        // have no ad scans or top deals until the next bus event.
        dealsAdapter.setAdscans(adscans);
        dealsAdapter.setTopDeals(topDeals);
    }

    /**
     * Shrinks the refresh banner to 27% width while moving it 150 px up, both over 300 ms. At the
     * end it is hidden and reset to full width and its resting place, so the next
     * animateRefreshLayoutIn starts from a known state.
     */
    private void animateRefreshLayoutOut()
    {
        final AnimatorSet animatorSet = new AnimatorSet();

        final ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(refreshLayout, "translationY", 0, -150);
        final ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(refreshLayout, "ScaleX", 1, .27f);
        translationYAnim.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                // Hides the text first so it is not squeezed while the banner narrows.
                refreshText.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                refreshLayout.setVisibility(View.GONE);
                refreshLayout.clearAnimation();
                // These reverse animators run with the default duration while the banner is gone,
                // so the reset is not seen.
                final ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(refreshLayout, "ScaleX", .27f, 1);
                final ObjectAnimator translationY = ObjectAnimator.ofFloat(refreshLayout, "translationY", -150, 0);
                scaleAnim.start();
                translationY.start();
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });
        animatorSet.play(scaleXAnim).with(translationYAnim);
        animatorSet.setDuration(300);
        animatorSet.start();
    }

    /**
     * Plays in order: the circle drops 100 px into place over 300 ms, then the banner widens from
     * 27% to full width over 300 ms, and the text appears only after that.
     */
    private void animateRefreshLayoutIn()
    {
        circleLayout.clearAnimation();
        refreshLayout.clearAnimation();
        final ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(circleLayout, "translationY", -100, 0);
        final ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(refreshLayout, "ScaleX", .27f, 1);
        translationYAnim.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                circleLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // When the circle has landed it is swapped for the banner, which is then widened
                // by the second animator.
                circleLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });
        scaleXAnim.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // The text returns only once the banner is back at full width.
                refreshText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });
        AnimatorSet scaleAnimSet = new AnimatorSet();
        // after chains the widening behind the drop, and setDuration on the set gives both
        // animators 300 ms.
        scaleAnimSet.play(scaleXAnim).after(translationYAnim);
        scaleAnimSet.setDuration(300);
        scaleAnimSet.start();
    }

    /**
     * Read and cleared by retrieveFrontpageDeals on the next load.
     */
    public void setUseCachedDeals(boolean state)
    {
        useCachedDeals = state;
    }

    /**
     * Keeps the received ad scans so refreshDeals can hand them to a new adapter; events that
     * arrive while the fragment is not added are ignored.
     */
    @Subscribe
    public void GetAdscansEvent(ApiEventService.AdscansEvent event)
    {
        if(isAdded())
        {
            adscans = event.adscans.getAdscans();
            for(Adscan adscan : adscans)
            {
            }
            if(dealsAdapter != null)
            {
                dealsAdapter.setAdscans(adscans);
            }
        }
    }

    /**
     * Stored as well as forwarded; onResume requests top deals only while topDeals is still null.
     */
    @Subscribe
    public void GetTopDealsEvent(ApiEventService.TopDealsEvent event)
    {
        if(isAdded())
        {
            topDeals = event.deals;
            if (dealsAdapter != null)
            {
                dealsAdapter.setTopDeals(topDeals);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Bus events are only delivered between onStart and onStop.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        BusProvider.getBus().unregister(this);
    }

    /**
     * Reads the ad experiment settings and builds the adapter. If the Taplytics code block has run
     * by the time runCodeBlock returns, the deals adapter is wrapped in a MoPub adapter that loads
     * native ads; otherwise the plain deals adapter is attached. Either way setupDealsAdapter
     * runs, which may start a deal request.
     */
    private void loadAdsConfig()
    {
        TaplyticsVar<Boolean> dfpNativeBannerAds = new TaplyticsVar<Boolean>("shouldShowDFPNativeBannerAds", false, new TaplyticsVarListener()
        {
            @Override
            public void variableUpdated(Object newValue)
            {

            }
        });
        // The value read now, default false, is what the adapter built below receives.
        showDfpAds = dfpNativeBannerAds.get();
        Taplytics.runCodeBlock("Mopub Ads", new CodeBlockListener()
        {
            @Override
            public void run()
            {
                // Set before setupDealsAdapter so the new FrontpageAdapter is created in ad mode.
                adsEnabled = true;
                displayMode = MODE_ADS;
                setupDealsAdapter();
                if (adRecyclerAdapter != null)
                {
                    // Destroys any earlier ad adapter before it is replaced.
                    adRecyclerAdapter.destroy();
                }
                // Wraps the adapter just built, so setupDealsAdapter must run first.
                adRecyclerAdapter = new MoPubRecyclerAdapter(getActivity(), dealsAdapter);
                // Binds the native ad fields to the views of native_ad_list_item.
                MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(new ViewBinder.Builder(R.layout.native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .build());
                adRecyclerAdapter.registerAdRenderer(adRenderer);
                mDealsList.setAdapter(adRecyclerAdapter);
                if(adRecyclerAdapter != null && adsEnabled)
                {
                    // Ads are requested with an empty keyword string.
                    RequestParameters mRequestParameters = new RequestParameters.Builder().keywords("").build();
                    adRecyclerAdapter.loadAds("YOUR_MOPUB_AD_UNIT_ID", mRequestParameters);
                }
                else
                {
                    Crashlytics.log(Log.ERROR, TAG, "MoPubRecyclerAdapter is null");
                }
            }
        });

        // adsEnabled is true here only if the code block has already run; otherwise the plain
        // adapter is attached and the list mode is used.
        if(!adsEnabled)
        {
            setupDealsAdapter();
            mDealsList.setAdapter(dealsAdapter);
            displayMode = MODE_LIST;
            adRecyclerAdapter = null;
        }

        // Cleared so the next call, from refreshDeals, again starts with ads off until the code
        // block runs.
        adsEnabled = false;
    }

    @Override
    public void onDestroy()
    {
        // The ad adapter is destroyed before the fragment itself.
        if (adRecyclerAdapter != null)
        {
            adRecyclerAdapter.destroy();
        }
        super.onDestroy();
    }

    /**
     * Attaches the adapter again and restores the scroll position, then asks for fresh ad scans
     * and, if not yet received, top deals.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // The ad adapter is preferred because it wraps dealsAdapter; attaching dealsAdapter alone
        // would drop the ads.
        if(adRecyclerAdapter != null)
        {
            mDealsList.setAdapter(adRecyclerAdapter);
            // Restores the earlier scroll position after the adapter is attached again, starting
            // from the first item that was visible.
            mDealsList.scrollToPosition(firstVisibleItem);
        }
        else if(dealsAdapter != null)
        {
            mDealsList.setAdapter(dealsAdapter);
            mDealsList.scrollToPosition(firstVisibleItem);
        }
        // A scroll caused by restoring the position must not collapse the tab bar, so a new drag
        // is needed first.
        userScrolled = false;

        ApiEventService apiService = new ApiEventService(getActivity());
        // Ad scans are requested on every resume while enabled, and the result comes back through
        // GetAdscansEvent.
        if(EvlaroUtils.adscanAndroid)
        {
            apiService.fetchAdscans(EvlaroUtils.adscanType, EvlaroUtils.adscanSort, EvlaroUtils.adscanLimit);
        }
        if(AppConfig.topDealsEnabled && EvlaroUtils.showTopDealsBar)
        {
            // Only fetched while no top deals have been received yet.
            if (topDeals == null)
            {
                // The interval is converted from milliseconds to seconds, for example 3600000
                // becomes 3600.
                apiService.fetchTopDeals(EvlaroUtils.topDealsLimit, EvlaroUtils.minPrice, (int) (AppConfig.topDealsIntervalMillis/1000));
            }
        }
        AppConfig.setValue("app_last_opened_timestamp", Long.valueOf(System.currentTimeMillis()));

        DealsFragment dealsFragment = ((NavigationPage) getActivity()).getDealsFragment();
        // The adapter gets the parent's view pager only once it exists; otherwise this is skipped
        // until a later resume.
        if(dealsAdapter != null && dealsFragment.mViewPager != null)
        {
            dealsAdapter.setViewPager(dealsFragment.mViewPager);
        }
    }

    /**
     * Clears the shared cached list and paging value, so the next load by any instance starts from
     * the first page.
     */
    public static void resetCache()
    {
        frontpageDeals = null;
        lastDealId = 0;
    }


    private void loadDeals()
    {
        retrieveFrontpageDeals();
    }

    /**
     * Loads one page: from cachedDeals when useCachedDeals is set and a cached page exists,
     * otherwise from the server with lastDealId as the paging value. Every path ends by clearing
     * isLoadingMore and setting loadAllowed again, on success, on the auth error, on failure and
     * when there is no network.
     */
    private void retrieveFrontpageDeals()
    {
        Log.d(TAG, "retrieveFrontpageDeals()...");
        if (EvlaroUtils.checkNetworkAndWarn(this.getActivity()))
        {
            // Pauses scroll tracking until this load ends.
            this.loadAllowed = false;
            // When cached deals were requested and a cached page exists, that page is shown
            // without a network call. It is then consumed, so the next load goes to the server.
            if(cachedDeals == null || !useCachedDeals)
            {
                // Without an activity nothing is requested and the flags stay as they are.
                if(getActivity() != null)
                {
                    String lastRequest = AppPreferences.frontpageLastRequest;
                    int showExpired = AppPreferences.showExpired ? 1 : 0;
                    // Sent only for a first-page load by a signed-in user while the save flag is
                    // on; failures are ignored.
                    if(AppConfig.saveExplicitOnboarding && AppPreferences.authKey != null && this.lastDealId == 0)
                    {
                        EvlaroApiServices evlaroApiServices = RetrofitFactory.createService(EvlaroApiServices.class);
                        HashMap<String, String> params = new HashMap();
                        params.put("apikey", ServiceHelper.getServiceUrl());
                        params.put("appdevice", "android");
                        params.put("appversion", ServiceHelper.getVersionCode());
                        params.put("tstoken", EvlaroUtils.getTimestampToken());
                        params.put("auth_token", AppPreferences.authKey);
                        Call<ApiResponse> apiResponseCall = evlaroApiServices.saveCategoryPreferences(params, EvlaroUtils.loadFavoriteCategories(this.getContext()), null, null);
                        apiResponseCall.enqueue(new Callback<ApiResponse>() {
                            @Override
                            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                                if(response.isSuccessful()) {
                                    // Stores false under save_explicit_onboarding once the server
                                    // accepts the categories.
                                    AppConfig.setBoolean("save_explicit_onboarding", false);
                                }

                            }

                            @Override
                            public void onFailure(Call<ApiResponse> call, Throwable t) {
                            }
                        });
                    }

                    // Builds frequency-cap values from stored sticky deals. An entry whose
                    // cleanTimestamps returns true is removed; any other entry adds its timestamp
                    // count under its key, so key 123 with 2 timestamps sends
                    // frequencyCapImpressions[123] = 2.
                    Map stickyDealsParams = new HashMap();
                    Iterator iterator = EvlaroUtils.getStickyDeals(getActivity()).entrySet().iterator();

                    while(iterator.hasNext()) {
                        Map.Entry stickyDeal = (Map.Entry)iterator.next();
                        if(((StickyDeal)stickyDeal.getValue()).cleanTimestamps()) {
                            iterator.remove();
                        } else {
                            stickyDealsParams.put("frequencyCapImpressions[" + stickyDeal.getKey() + "]", ((StickyDeal)stickyDeal.getValue()).getTimestampsCount());
                        }
                    }

                    // Writes the sticky-deal map back after the entries were cleaned.
                    EvlaroUtils.saveStickyDeals(this.getActivity(), EvlaroUtils.getStickyDeals(this.getActivity()));

                    // requestCount 0 or 1 gives 1, so sticky deals are asked for in the first two
                    // requests after a refresh; from 2 on it gives 0.
                    int showStickyDeals = requestCount > 1 ? 0 : 1;
                    int includeACD = AppConfig.includeAcd ? 1 : 0;
                    ServiceHelper.getService().frontpageDeals(
                            ServiceHelper.getServiceUrl(),
                            AppPreferences.authKey,
                            EvlaroUtils.getTimestampToken(),
                            this.lastDealId,
                            showExpired,
                            "android",
                            EvlaroUtils.parseApiDate(lastRequest),
                            AppPreferences.firstVisit,
                            showStickyDeals,
                            includeACD,
                            ServiceHelper.getVersionCode(),
                            stickyDealsParams,
                            1, new retrofit.Callback()
                    {
                        @Override
                        public void success(Object frontPageDeals, retrofit.client.Response response)
                        {
                            handleFrontpageDeals((Deals) frontPageDeals, response);
                        }

                        public void handleFrontpageDeals(Deals frontPageDeals, retrofit.client.Response response)
                        {
                            // Nothing happens when the fragment is no longer added or the body is
                            // null, and then isLoadingMore stays set.
                            if(FrontpageTabFragment.this.isAdded() && frontPageDeals != null)
                            {
                                // Counted before the auth check, so error responses also count.
                                requestCount++;
                                // This exact status and message are handled as an auth failure:
                                // the spinner stops and an error is shown, but no deals are added.
                                if("error".equals(frontPageDeals.getStatus()) && "Invalid auth_token and apikey".equals(frontPageDeals.getMessage()))
                                {
                                    stopRefreshing();
                                    EvlaroUtils.showAuthError(FrontpageTabFragment.this.getContext());
                                    FrontpageTabFragment.this.isLoadingMore = false;
                                    FrontpageTabFragment.this.loadAllowed = true;
                                }
                                else
                                {
                                    // The first response of a refresh keeps the first-visit value,
                                    // and later ones clear it.
                                    if(requestCount > 1)
                                    {
                                        AppPreferences.setInt("first_visit", 0);
                                    }
                                    dismissProgressDialog();
                                    dealsAdapter.hideFooter();
                                    AppPreferences.setString("frontpage_deals_last_request", frontPageDeals.getLastRequest());
                                    // Gives each deal a date header: a sticky deal takes the
                                    // header of the deal before it, a popular deal uses its
                                    // popular time, and others use their posted time. With a
                                    // regular deal posted at A, then a sticky deal, then a popular
                                    // deal at P, the headers are A, A and P.
                                    for (int i = 0; i < frontPageDeals.getDeals().size(); ++i)
                                    {
                                        if(frontPageDeals.getDeals().get(i).isSticky())
                                        {
                                            // A sticky deal in first place keeps whatever header
                                            // it arrived with.
                                            if(i > 0)
                                            {
                                                frontPageDeals.getDeals().get(i).setDateHeader(frontPageDeals.getDeals().get(i - 1).getDateHeader());
                                            }
                                        }
                                        else if(frontPageDeals.getDeals().get(i).isPopularDeal())
                                        {
                                            frontPageDeals.getDeals().get(i).setDateHeader(frontPageDeals.getDeals().get(i).getTimePopular());
                                        }
                                        else
                                        {
                                            frontPageDeals.getDeals().get(i).setDateHeader(frontPageDeals.getDeals().get(i).getTimePosted());
                                        }
                                    }
                                    dealsAdapter.addDeals(frontPageDeals);
                                    dealsAdapter.notifyDataSetChanged();
                                    // Checked before updateLastDealId changes lastDealId: a first
                                    // page replaces the cache and records its time, while a later
                                    // page is appended to both caches.
                                    if (lastDealId == 0)
                                    {
                                        cachedDeals = frontPageDeals;
                                        addDealsToCache("FrontpageDeals", frontPageDeals, Deals.class);
                                        frontpageDealsTTL = System.currentTimeMillis();
                                    }
                                    else
                                    {
                                        if (cachedDeals != null)
                                        {
                                            cachedDeals.add(frontPageDeals);
                                        }
                                        addDealsCollectionToCache("FrontpageDeals", frontPageDeals.getDeals());
                                    }

                                    // The next request continues from the last deal of this page.
                                    updateLastDealId(frontPageDeals.getDeals());
                                    stopRefreshing();
                                    isLoadingMore = false;
                                    loadAllowed = true;
                                }
                            }

                        }

                        @Override
                        public void failure(RetrofitError error)
                        {
                            Log.d(TAG, "FrontpageTabFragment.isFragmentVisible(): " + EvlaroUtils.isFragmentVisible(FrontpageTabFragment.this));
                            // Cleared before the visibility check, so later scrolls can try again
                            // even when the failure is not shown.
                            isLoadingMore = false;
                            loadAllowed = true;
                            // Dialogs are shown only while the fragment is visible; only network
                            // and unexpected errors get one, and other kinds just hide the footer
                            // and stop the spinner.
                            if(FrontpageTabFragment.this.isAdded() && EvlaroUtils.isFragmentVisible(FrontpageTabFragment.this))
                            {
                                dealsAdapter.hideFooter();
                                dismissProgressDialog();
                                isLoadingMore = false;
                                if(error.getKind() == RetrofitError.Kind.NETWORK)
                                {
                                    EvlaroUtils.createOkDialog(getActivity(), getResources().getString(R.string.loading_error), getResources().getString(R.string.retrieving_deals_network_error)).show();
                                }
                                else if(error.getKind() == RetrofitError.Kind.UNEXPECTED)
                                {
                                    EvlaroUtils.createOkDialog(getActivity(), getResources().getString(R.string.loading_error), getResources().getString(R.string.retrieving_deals_unexpected_error)).show();
                                }
                                loadAllowed = true;
                                stopRefreshing();
                                // blankScreenReported is static, so only the first failure shown
                                // in the process is reported.
                                if(!blankScreenReported)
                                {
                                    EvlaroUtils.reportBlankScreen(getActivity(), error);
                                    blankScreenReported = true;
                                }
                            }
                        }
                    });
                }
            }
            else
            {
                // The cached page is shown once and then dropped, and useCachedDeals is cleared,
                // so the next load goes to the server.
                dealsAdapter.addDeals(cachedDeals);
                dealsAdapter.notifyDataSetChanged();
                cachedDeals = null;
                useCachedDeals = false;
                isLoadingMore = false;
                loadAllowed = true;
            }

        }
        else
        {
            // With no network no request is made, and the flags are cleared so a later scroll or
            // refresh can try again.
            Log.d(TAG, "NO_INTERNET_CONNECTION");
            isLoadingMore = false;
            stopRefreshing();
            loadAllowed = true;
        }
    }

    /**
     * Stops the pull-to-refresh spinner only while it is showing.
     */
    private void stopRefreshing()
    {
        if(swipeRefresh.isRefreshing())
        {
            swipeRefresh.setRefreshing(false);
        }
    }


    /**
     * Takes the id of the last deal in the list, for example 812, and sends it with the next
     * request; a null or empty list leaves lastDealId unchanged.
     */
    private void updateLastDealId(List<Deal> deals)
    {
        if(deals != null && deals.size() > 0)
        {
            lastDealId = deals.get(deals.size() - 1).getId();
        }
    }


    /**
     * Clears the adapter's announcement flags each time the fragment pauses.
     */
    @Override
    public void onPause()
    {
        if(dealsAdapter != null)
        {
            dealsAdapter.resetAnnouncementFlags();
        }
        super.onPause();
    }
}
