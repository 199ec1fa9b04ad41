/*
 * Hosts the deals tab pager and the screens opened over it. Four tab items are built from
 * resources, and the pager adapter creates each tab fragment by reflection from the
 * deal_tab_fragments class names, registering this fragment as its parent. Detail and local map
 * screens replace the tab container on the activity back stack while the tab bar is hidden, and a
 * full-screen web view can cover the pager. Back presses unwind web history first, then the detail
 * screen, then the activity. A location client connects while no user location is stored and saves
 * the coarse fix to preferences. The tab bar collapses and expands through HeightAnimation, and
 * page changes report analytics through static trigger fields on AnalyticsTracker.
 */
package net.evlaro.android.deals;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.deals.details.DealDetailViewModel;
import net.evlaro.android.deals.details.NewDealDetailFragment;
import net.evlaro.android.model.Deal;
import net.evlaro.android.tab.SlidingTabLayout;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.SDWebView;
import net.evlaro.android.widgets.CustomViewPager;

/*
    This fragment is the main fragment for all the deals tabs
 */
public class DealsFragment extends DealOutclickFragment
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = DealsFragment.class.getName();

    // Createing lock object
    private static final Object LOCK = new Object();

    /** Factory for the deal detail view model */
    ViewModelProvider.Factory viewModelFactory;

    /** Web View background layout */
    private RelativeLayout blackFridayLayout;

    /** Web View */
    private SDWebView blackFridayWebView;

    /** Adapter for the view pager */
    private TabPagerAdapter tabAdapter;

    /** The {@link androidx.viewpager.widget.ViewPager} that will display the tabs */
    @BindView(R.id.tab_pager)
    CustomViewPager mViewPager;

    /** The tab layout for the view pager */
    private SlidingTabLayout tabLayout;

    /** Fragment class names for the tabs and the detail screens */
    private String[] dealTabFragments;

    /** Short tab names reported to analytics, eg. Local */
    private String[] shortDealTabFragments;

    /** The current focused tab */
    private int currentTab = -1;

    /** The flag for whether the detail fragment is showing */
    private boolean detailShowing = false;

    /** The list of tab items for deals fragment */
    private List<TabItem> tabItems = new ArrayList<>();

    /** Main deal detail fragment */
    private DealDetailFragment dealDetailFragment;

    // Google location services
    private GoogleApiClient googleApiClient;

    /**
     * Built once in createLocationRequest during onCreate and reused by every startLocationUpdates
     * call.
     */
    private LocationRequest locationRequest;

    // Duration to restore the tab bar, in milliseconds
    private int durationLong = 225;

    // Duration to collapse the tab bar, in milliseconds
    private int durationMedium = 225;

    // Duration to restore the tab bar after a page change, in milliseconds
    private int durationShort = 225;

    // Whether the tab bar is collapsed
    private boolean tabBarCollapsed = false;

    // Whether the tab bar is animating
    private boolean animating = false;

    /**
     * Full height of the tab bar in pixels, taken from the first layout pass; both HeightAnimation
     * directions scale this value, so it is the bar's expanded size.
     */
    private int tabLayoutHeight;

    // Whether the tabs get scrolled
    private boolean tabScrolled = false;

    // Tab to scroll to when this fragment is shown
    private int pendingTab = -1;

    // Whether this fragment is visible, set in #onStart() and #onResume() and cleared in #onPause()
    private boolean visible = false;

    // Whether we're scrolling
    private boolean scrolling = false;

    // Whether this fragment contains the visible web view to display Black Friday products
    private boolean webViewShowing = false;

    // Switches to the frontpage tab after a push opened the activity; registered while the view exists
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them from
     * saved state.
     */
    public DealsFragment() {
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * Holds whichever detail screen instantiateDealDetailFragment created last; null until the
     * first one is opened.
     */
    public DealDetailFragment getDealDetailFragment() {
        return dealDetailFragment;
    }

    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        // 10800000 ms is three hours between regular updates.
        locationRequest.setInterval(10800000L);
        // Updates computed for other clients may still arrive, but no more often than every 5000
        // ms.
        locationRequest.setFastestInterval(5000);
        // 20000 × 1.61 gives 32200 metres; moves shorter than that produce no update.
        locationRequest.setSmallestDisplacement(20000f * 1.61f);
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
    }

    /**
     * Launches DealDetailView to show details for an item
     */
    protected void instantiateDealDetailFragment(Deal deal, boolean jumpToLastPost, boolean topDeals) {
        Log.d(TAG, "instantiateDealDetailFragment");
        Log.d(TAG, "------->   currentTab: [" + currentTab + "]");

        // Hide the tab bar
        tabLayout.setVisibility(View.GONE);
        // Set to true for tab to detect when transitioning to this screen
        detailShowing = true;

        try {
            // Fails with a ClassCastException if the host activity is not a NavigationPage; the
            // catch below then restores the tab bar.
            boolean showNewDetail = ((NavigationPage) getActivity()).isNewDealDetailEnabled();
            // Entries 6 and 4 of deal_tab_fragments name the two detail classes, so that array
            // needs at least seven entries.
            String className = showNewDetail ? dealTabFragments[6] : dealTabFragments[4];
            // Reflection needs a public no-argument constructor on the named class; a missing
            // class or constructor ends in the catch below.
            DealOutclickFragment detailFragment = (DealOutclickFragment) Class.forName(className).newInstance();
            detailFragment.setParent(this);

            if (topDeals) {
                AnalyticsTracker.currentPage = "Top Deals";
            } else {
                // Uses the pager position rather than currentTab, because getItem sets currentTab
                // to the last tab it built, which can be a neighbour the pager preloaded.
                AnalyticsTracker.currentPage = shortDealTabFragments[mViewPager.getCurrentItem()];
            }

            FragmentTransaction fragmentTransaction
                    = getActivity().getSupportFragmentManager().beginTransaction();
            // Goes into the activity's fragment manager, not the child manager, so popping the
            // "DealDetailFragment" entry in invalidateChild brings the previous content back.
            fragmentTransaction.replace(
                    R.id.tab_fragment,
                    (Fragment) detailFragment).addToBackStack("DealDetailFragment");
            // commit only schedules the transaction, so the setters below still reach the new
            // fragment before it is attached when this runs on the main thread.
            fragmentTransaction.commit();

            if (showNewDetail) {
                // The deal is also put into the activity-scoped DealDetailViewModel, so every
                // fragment of this activity that asks for that view model sees the same deal.
                DealDetailViewModel viewModel = ViewModelProviders.of(getActivity(), viewModelFactory)
                        .get(DealDetailViewModel.class);
                viewModel.setDeal(deal);

                // setTab receives currentTab, the last position the adapter built.
                dealDetailFragment = (NewDealDetailFragment) detailFragment;
                ((NewDealDetailFragment) detailFragment).setJumpToLastPost(jumpToLastPost);
                ((NewDealDetailFragment) detailFragment).setDeal(deal);
                ((NewDealDetailFragment) detailFragment).setTab(currentTab);
            } else {
                dealDetailFragment = (DealDetailFragment) detailFragment;
                ((DealDetailFragment) detailFragment).setJumpToLastPost(jumpToLastPost);
                ((DealDetailFragment) detailFragment).setDeal(deal);
                ((DealDetailFragment) detailFragment).setTab(currentTab);
            }
        } catch (Exception e) {
            // Any failure is logged, and showTabBar both shows the bar again and clears
            // detailShowing, so the next back press does not try to pop a screen that was never
            // pushed.
            Log.e(TAG, "Exception: " + e, e);
            showTabBar();
        }
    }

    /**
     * Launches the local map fragment to show deals around the user's location.
     */
    public void instantiateLocalMapFragment(LatLng location, List<Deal> deals) {
        // Follows the same replace-and-push pattern as the detail screen, under the back stack
        // name "LocalMapFragment", but it leaves the tab bar and detailShowing unchanged.
        Log.d(TAG, "instantiateLocalMapFragment");
        try {
            // The class is loaded by name and then cast to LocalMapFragment, so this string must
            // stay in step with that class's name.
            String className = "net.evlaro.android.deals.LocalMapFragment";
            DealOutclickFragment localMapFragment = (DealOutclickFragment) Class.forName(className).newInstance();
            localMapFragment.setParent(this);
            ((LocalMapFragment) localMapFragment).setLocation(location);
            ((LocalMapFragment) localMapFragment).setDeals(deals);

            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.tab_fragment, (Fragment) localMapFragment).addToBackStack("LocalMapFragment");
            fragmentTransaction.commit();
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.toString());
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.toString());
        } catch (java.lang.InstantiationException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Pops the detail screen off the back stack and shows the tab bar
     */
    @Override
    public void invalidateChild() {
        // popBackStack removes the newest entry, which is the detail or map screen pushed by the
        // methods above.
        Log.d(TAG, "invalidateChild");
        getActivity().getSupportFragmentManager().popBackStack();

        // Also clears detailShowing, so the next back press falls through to finishing the
        // activity.
        showTabBar();
    }

    /**
     * Handles the back button: web view history first, then the detail screen, then the activity
     */
    @Override
    public void onBackPressed() {
        // The web view is checked first because it covers the pager whenever it is showing.
        if (webViewShowing) {
            if (blackFridayWebView.canGoBack()) {
                blackFridayWebView.goBack();
            } else {
                hideWebView();
            }
        } else if (detailShowing) {
            invalidateChild();
        } else {
            // The count is only logged; the activity finishes whatever the back stack holds.
            int backStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
            Log.d(TAG, "backStackCount: " + backStackCount);

            // Exit the activity
            getActivity().finish();
        }
    }

    /**
     * Called once the location client connects in onStart; it either uses a cached fix or asks for
     * fresh updates.
     */
    @Override
    public void onConnected(Bundle bundle) {
        try {
            // Only coarse location permission is checked.
            int coarsePermission = ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_COARSE_LOCATION");
            if (coarsePermission == PackageManager.PERMISSION_GRANTED) {
                // getLastLocation returns null when no fix is cached; the requested updates then
                // end in onLocationChanged.
                Location mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (mCurrentLocation == null) {
                    startLocationUpdates();
                } else {
                    AppPreferences.setDouble("evlaro_account_user_latitude", mCurrentLocation.getLatitude());
                    AppPreferences.setDouble("evlaro_account_user_longitude", mCurrentLocation.getLongitude());
                    // Stops any updates started earlier, for example by onResume, once a fix has
                    // been saved.
                    stopLocationUpdates();
                }
            }
        } catch (Exception e) {
            // Failures such as a SecurityException are only logged, and no location is stored.
            Log.e(TAG, "Location has not being granted in this device: " + e, e);
        }
    }

    /**
     * Suspension is ignored; no updates are requested again until a later connect or resume.
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
        // onConnectionFailed.
    }

    /**
     * Creates the options menu through the activity
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Creating Menu Items through NavigationPage
        super.onCreateOptionsMenu(menu, inflater);
        ((NavigationPage) getActivity()).onCreateOptionsMenu(menu);
    }

    /**
     * Rebinds the tab strip so it rebuilds its tabs for the new configuration; the null check
     * covers a view that has not been created yet.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (tabLayout != null) {
            tabLayout.setViewPager(mViewPager);
        }
    }

    /**
     * Runs before onCreateView, so the tab items and the resource arrays are ready when the
     * adapter and the tab colorizer first read them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the client connects, because onConnected may call startLocationUpdates,
        // which reads locationRequest.
        createLocationRequest();

        // The client is only built here; onStart connects it and onStop disconnects it.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        initTabs();

        detailShowing = false;
    }

    // Initializes all the tab items
    private void initTabs() {
        // The two arrays are read in parallel by tab position; deal_tab_fragments also holds the
        // detail classes at 4 and 6 and the no-location class at 5.
        dealTabFragments = getResources().getStringArray(R.array.deal_tab_fragments);
        shortDealTabFragments = getResources().getStringArray(R.array.short_deal_tab_fragments);

        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, a color reference is followed, so typedValue.data holds
        // the final color int.
        getActivity().getTheme().resolveAttribute(R.attr.row_divider, typedValue, true);
        int dividerColor = typedValue.data;

        // The pager count comes from this list, so its entries decide how many tabs exist; the
        // order here sets the tab positions, which follow deal_tab_fragments.
        tabItems.add(new TabItem(getString(R.string.featured_label), ContextCompat.getColor(getActivity(), R.color.subnav_featured), dividerColor));
        tabItems.add(new TabItem(getString(R.string.frontpage_label), ContextCompat.getColor(getActivity(), R.color.subnav_frontpage), dividerColor));
        tabItems.add(new TabItem(getString(R.string.popular_label), ContextCompat.getColor(getActivity(), R.color.subnav_popular), dividerColor));
        tabItems.add(new TabItem(getString(R.string.local_label), ContextCompat.getColor(getActivity(), R.color.subnav_local), dividerColor));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View view = null;

        try {
            view = inflater.inflate(R.layout.deal_fragment, container, false);
            ButterKnife.bind(this, view);

            // Report the fact that this Fragment has an Options Menu
            setHasOptionsMenu(true);

            mViewPager = (CustomViewPager) view.findViewById(R.id.tab_pager);
            // The child fragment manager nests the tab fragments inside this fragment, so they are
            // saved and restored along with it.
            tabAdapter = new TabPagerAdapter(getChildFragmentManager());
            mViewPager.setAdapter(tabAdapter);

            blackFridayLayout = (RelativeLayout) view.findViewById(R.id.black_friday_layout);
            blackFridayWebView = (SDWebView) view.findViewById(R.id.black_friday_webview);

            tabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
            tabLayout.setDealsFragment(true);
            tabLayout.setViewPager(mViewPager);
            tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

                @Override
                public int getIndicatorColor(int position) {
                    // Positions come from the pager, so they stay within the four tab items.
                    return tabItems.get(position).getColor();
                }

            });

            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                // Fires on every frame of a swipe or programmatic scroll, so the work below
                // repeats many times for each page change.
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // With pageChangeTrigger 3 and page 0 scrolled, a "backArrow" view is tracked
                    // once, then the code is reset to -1.
                    if (AnalyticsTracker.pageChangeTrigger == 3 && position == 0) {
                        AnalyticsTracker.trackDealsPage(shortDealTabFragments[position], "backArrow", getTabPageNum(position));
                        AnalyticsTracker.pageChangeTrigger = -1;
                    }

                    // While inAppBrowserActive is set, the flag is consumed without tracking and
                    // the trigger stays at 4, so the next scroll callback on page 0 reports
                    // "dealsNavDefault".
                    if ((AnalyticsTracker.pageChangeTrigger == 4) && (position == 0)) {
                        if (!AnalyticsTracker.inAppBrowserActive) {
                            AnalyticsTracker.trackDealsPage(shortDealTabFragments[position], "dealsNavDefault", getTabPageNum(position));
                            AnalyticsTracker.pageChangeTrigger = -1;
                        } else {
                            AnalyticsTracker.inAppBrowserActive = false;
                        }
                    }
                    // With a stored user location, page 3 shows the activity's search results and
                    // any other page expands the search panel; without a location the panel always
                    // expands.
                    if (AppPreferences.userLocation != null) {
                        if (position == 3) {
                            if (getActivity() instanceof NavigationPage) {
                                ((NavigationPage) getActivity()).showSearchResults();
                            }
                        } else {
                            if (getActivity() instanceof NavigationPage) {
                                ((NavigationPage) getActivity()).expandSearchPanel();
                            }
                        }
                    } else {
                        if (getActivity() instanceof NavigationPage) {
                            ((NavigationPage) getActivity()).expandSearchPanel();
                        }
                    }

                    // onPageSelected reads this flag, so a page selected while the pager sits
                    // between pages counts as a swipe, and one selected on a page boundary goes
                    // through the trigger switch.
                    if (positionOffset != 0) {
                        scrolling = true;
                    } else {
                        scrolling = false;
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    Log.i(TAG, "onPageSelected.calling showSlidingTab... " + AnalyticsTracker.pageChangeTrigger);

                    // The view pager change tab
                    if (visible) {
                        // Reopens a collapsed tab bar with the short duration, but only while this
                        // fragment is resumed.
                        expandTabBar(true);
                    }

                    // An eventCount of 2 suppresses all page tracking and leaves pageChangeTrigger
                    // untouched.
                    if (AnalyticsTracker.eventCount != 2) {
                        if (scrolling) {
                            AnalyticsTracker.trackDealsPage(shortDealTabFragments[position], "swipe", getTabPageNum(position));
                        } else {
                            // skipPageSelectedEvent suppresses the switch for exactly one
                            // selection, because it is cleared right after.
                            if (!AnalyticsTracker.skipPageSelectedEvent) {
                                // Each trigger code picks the label sent for this page: 6 sends
                                // nothing, 0 and 1 send "appDefault", 2 "tap", 3 "backArrow", 4
                                // "dealsNavDefault", 5 "pushOther", and any other code "unknown".
                                switch (AnalyticsTracker.pageChangeTrigger){
                                    case 6:
                                        break;
                                    case 0:
                                    case 1:
                                        // debugEnabled blocks the "appDefault" report;
                                        // onViewCreated clears it once a pending tab has been
                                        // applied.
                                        if (!AnalyticsTracker.debugEnabled) {
                                            AnalyticsTracker.trackDealsPage(shortDealTabFragments[position], "appDefault", getTabPageNum(position));
                                            AnalyticsTracker.eventCount = 0;
                                        }
                                        break;
                                    case 2:
                                        AnalyticsTracker.trackDealsPage(shortDealTabFragments[position], "tap", getTabPageNum(position));
                                        break;
                                    case 3:
                                        AnalyticsTracker.trackDealsPage(shortDealTabFragments[position], "backArrow", getTabPageNum(position));
                                        break;
                                    case 4:
                                        AnalyticsTracker.trackDealsPage(shortDealTabFragments[position], "dealsNavDefault", getTabPageNum(position));
                                        break;
                                    case 5:
                                        AnalyticsTracker.trackDealsPage(shortDealTabFragments[position], "pushOther", getTabPageNum(position));
                                        break;
                                    default:
                                        AnalyticsTracker.trackDealsPage(shortDealTabFragments[position], "unknown", getTabPageNum(position));
                                        break;
                                }
                            }
                            AnalyticsTracker.skipPageSelectedEvent = false;
                        }
                        // After a tracked selection the trigger returns to -1, except that 6
                        // becomes 5, so the next selection is reported as "pushOther".
                        if(AnalyticsTracker.pageChangeTrigger != 6) {
                            AnalyticsTracker.pageChangeTrigger = -1;
                        } else{
                            AnalyticsTracker.pageChangeTrigger--;
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

            });
        } catch (Throwable e) {
            // Any setup failure is logged and rethrown, so no half-built view is returned and the
            // back stack listener below is never registered.
            Log.e(TAG, "onCreateView: " + e, e);
            throw new RuntimeException(e);
        }

        // Switch to the frontpage tab when the activity was opened from a push notification
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The extra is removed after the first switch, so later back stack changes do not
                // force tab 1 again.
                if (getActivity().getIntent().getBooleanExtra("fromPush", false)) {
                    mViewPager.setCurrentItem(1);
                    getActivity().getIntent().removeExtra("fromPush");
                }
            }
        };
        // Registering on the activity's manager lets the listener see the detail and map screens
        // being pushed and popped.
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener lives on the activity's back stack, so it goes with this fragment's view.
        getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    /**
     * Reads a static field on FrontpageTabFragment instead of asking this adapter.
     */
    public FrontpageTabFragment getFrontpageTab() {
        return FrontpageTabFragment.instance;
    }

    /**
     * baseURL and url are joined as they are, so any separator must already be part of one of
     * them.
     */
    public void showWebView(String screenName, String baseURL, String url) {
        // Makes onBackPressed route back presses to the web view history until hideWebView runs.
        webViewShowing = true;
        // Hides the tab bar
        blackFridayLayout.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.GONE);
        // The pager is hidden too, so only the web view layout stays on screen.
        mViewPager.setVisibility(View.GONE);
        blackFridayWebView
                .setActivity(getActivity())
                .setUrl(baseURL + url)
                .setScreenName(screenName)
                .setFragment(this)
                .load();
    }

    /**
     * Skips the reload before the view exists or before any URL has been loaded.
     */
    public void reloadWebView() {
        if (blackFridayWebView != null && blackFridayWebView.getLoadUrl() != null) {
            blackFridayWebView.load();
        }
    }

    /**
     * Reverses showWebView; the web view itself is left as it is, so reloadWebView can still use
     * its last URL.
     */
    public void hideWebView() {
        webViewShowing = false;
        blackFridayLayout.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);
        mViewPager.setVisibility(View.VISIBLE);
    }

    public void collapseTabBar() {
        // The animating flag is set before the animation starts, so calls made during the 225 ms
        // run are ignored; tabBarCollapsed only changes when the animation ends.
        if (AppPreferences.collapsibleNav && !tabBarCollapsed && !animating) {
            animating = true;
            tabLayout.setVisibility(View.VISIBLE);

            // Shrinks the bar from tabLayoutHeight down to 0.
            HeightAnimation animation = new HeightAnimation(tabLayout, tabLayoutHeight, false);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tabBarCollapsed = true;
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            animation.setDuration(durationMedium);
            tabLayout.startAnimation(animation);
        }
    }

    /**
     * Uses durationLong, unlike the pager's own expand, which uses durationShort.
     */
    public void restoreTabBar() {
        expandTabBar(false);
    }

    public boolean selectTab(int tab) {
        boolean scrolled = false;

        // Returns true when the tab is selected at once and false when it is stored for later.
        if (mViewPager != null) {
            mViewPager.setCurrentItem(tab);
            scrolled = true;
        } else {
            // This fragment has not been intantiated yet, so defer this operation
            // so that this fragment will switch to this tab once its view is created
            pendingTab = tab;
        }

        return scrolled;
    }

    public void expandTabBar(boolean fromViewPager) {
        if (AppPreferences.collapsibleNav && tabBarCollapsed && !animating) {
            animating = true;
            tabLayout.setVisibility(View.VISIBLE);

            // Grows the bar from 0 back to tabLayoutHeight.
            HeightAnimation animation = new HeightAnimation(tabLayout, tabLayoutHeight, true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tabBarCollapsed = false;
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // Both durations are 225 ms, so the choice does not change the speed yet.
            animation.setDuration(fromViewPager ? durationShort : durationLong);
            tabLayout.startAnimation(animation);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");
        if (!tabScrolled) {
            Log.d(TAG, "------->   tab NOT scrolled yet");
            // Posting delays the selection until the current layout pass has run, so the pager
            // already has its adapter and size.
            mViewPager.post(new Runnable() {
                @Override
                public void run() {
                    // With no pending tab the pager opens on tab 1; a pending tab wins, is
                    // consumed, and clears debugEnabled so "appDefault" tracking can happen again.
                    if (pendingTab == -1) {
                        mViewPager.setCurrentItem(1 /*default to frontpage tab*/);
                    } else {
                        mViewPager.setCurrentItem(pendingTab);
                        pendingTab = -1;
                        AnalyticsTracker.debugEnabled = false;
                    }

                    // Later view re-creations skip this block and keep the pager's restored
                    // position.
                    tabScrolled = true;
                }
            });
        }

        // On activity re-created by configuration changes, this fragment has restore the
        // collapsed state of the tab bar
        if (tabBarCollapsed && AppPreferences.collapsibleNav) {
            // Hide the tab bar
            tabLayout.getLayoutParams().height = 0;
            // The collapsed bar is set to height 0 directly, with no animation, so it matches the
            // saved tabBarCollapsed flag.
            tabLayout.requestLayout();
        }

        // Measure the tab bar height once it has been laid out
        ViewTreeObserver vto = tabLayout.getViewTreeObserver();
        // The listener removes itself on its first call, so the height is read once per view; the
        // SDK 16 check picks the renamed removal method.
        vto.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout ()
                    {
                        if (Build.VERSION.SDK_INT >= 16)
                            tabLayout.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        else
                            tabLayout.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);

                        // An earlier height is kept, because a bar restored as collapsed reports 0
                        // here and its full size would be lost.
                        if (tabLayoutHeight == 0) {
                            tabLayoutHeight = tabLayout.getHeight();
                        }
                    }
                }
        );
    }

    /**
     * Called for updates started by onConnected or onResume; one fix is enough, so updates stop at
     * once.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            AppPreferences.setDouble("evlaro_account_user_latitude", location.getLatitude());
            AppPreferences.setDouble("evlaro_account_user_longitude", location.getLongitude());
            stopLocationUpdates();
            if (tabAdapter != null) {
                // This makes the adapter run getItemPosition again, which drops a
                // NoLocationFragment only once AppPreferences.userLocation is set.
                tabAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // Does nothing unless the client is connected.
        stopLocationUpdates();
        visible = false;
        // We're going to be paused (could be hidden)
        if(AnalyticsTracker.pageChangeTrigger == -1){
            AnalyticsTracker.pageChangeTrigger = 1;
        }
        // A sessionCount of 1 becomes 2, which makes the next reportTabView skip tracking before
        // it resets the count to 0.
        if (AnalyticsTracker.sessionCount == 1){
            AnalyticsTracker.sessionCount = 2;
        }
        if (getActivity() instanceof NavigationPage) {
            ((NavigationPage) getActivity()).collapseSearchPanel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // Restarts updates only for a client that is still connected and while no location is
        // stored; onConnected covers a fresh connection.
        if (googleApiClient != null && googleApiClient.isConnected() && AppPreferences.userLocation == null) {
            startLocationUpdates();
        }

        // Clears a flag that a paused animation may have left set, since a stale value would block
        // every later collapse and expand.
        animating = false;

        visible = true;

        // Tab 3 is left out because getItem already calls reportTabView when it builds that tab.
        if (mViewPager.getCurrentItem() != 3) {
            reportTabView();
        }

        if (tabAdapter != null) {
            // Lets tab 3 switch from the no-location screen once a location is known.
            tabAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        visible = true;
        Log.d(TAG, "onStart");

        // When a location is already stored, the client never connects and no updates are
        // requested.
        if (AppPreferences.userLocation == null && googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (googleApiClient != null) {
            // Balances the connect in onStart; onPause has already removed any updates.
            googleApiClient.disconnect();
        }
    }

    /**
     * Shows the tab bar and marks the detail screen as closed.
     */
    private void showTabBar() {
        // Only shows the bar and clears the flag; any pop of the back stack is left to the caller.
        Log.d(TAG, "showTabBar");
        Log.d(TAG, "currentTab: [" + currentTab + "]");
        tabLayout.setVisibility(View.VISIBLE);

        detailShowing = false;
    }

    /**
     * Does nothing without coarse permission; failures such as a client that is not connected are
     * logged.
     */
    protected void startLocationUpdates() {
        int coarsePermission = ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_COARSE_LOCATION");
        if (coarsePermission == PackageManager.PERMISSION_GRANTED) {
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            } catch (Exception e) {
                Log.e(TAG, "Location has not being granted in this device: " + e, e);
            }
        }
    }

    protected void stopLocationUpdates() {
        // removeLocationUpdates needs a connected client, so calls made before the connection or
        // after onStop do nothing.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    /**
     * Reports the app-default tab view to analytics.
     */
    public void reportTabView() {
        // Proceed only if there is no other click event that is recorded
        if ((AnalyticsTracker.pageChangeTrigger == 1) && (AnalyticsTracker.sessionCount != 2)){
            // Example: paused with trigger -1 and sessionCount 1, onPause sets them to 1 and 2, so
            // this call skips tracking and resets the count to 0; after the next pause, trigger 1
            // with count 0 sends "appDefault" and resets the trigger to -1.
            if (AnalyticsTracker.eventCount == 0) {
                AnalyticsTracker.trackDealsPage(shortDealTabFragments[mViewPager.getCurrentItem()], "appDefault",
                        getTabPageNum(mViewPager.getCurrentItem()));
                AnalyticsTracker.pageChangeTrigger = -1;
            }
        }
        // Reset the session count
        AnalyticsTracker.sessionCount = 0;
    }

    /**
     * Map tab number to the page number tracked for that tab.
     * @param tabNumber - tab number.
     * @return page number.
     */
    public int getTabPageNum(int tabNumber){
        // Tabs past 2 map to page 1.
        switch (tabNumber) {
            // The page numbers are read from static AnalyticsTracker fields when the method is
            // called, not stored here.
            case 0:
                return AnalyticsTracker.featuredPageNum;
            case 1:
                return AnalyticsTracker.frontpagePageNum;
            case 2:
                return AnalyticsTracker.popularPageNum;
            default:
                return 1;
        }
    }

    /**
     * Becomes true once the first posted tab selection from onViewCreated has run.
     */
    public boolean isTabScrolled() {
        return tabScrolled;
    }

    /**
     * The state adapter destroys off-screen tab fragments and saves their state, so getItem can
     * run again for a position it already built.
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter {

        private FragmentManager fragmentManager;

        TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            // Kept so getItemPosition can remove a stale no-location fragment directly.
            this.fragmentManager = fragmentManager;
        }


        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "TabFragmentPagerAdapter.getItem , position: " + position);
            Fragment fragment = null;

            try {
				String className;

				// Tab 3 picks the local class at index 3 when a location is stored and the
				// no-location class at index 5 otherwise, renames its analytics label to match,
				// and reports the view.
				if (position == 3) {
					if (AppPreferences.userLocation != null) {
						className = dealTabFragments[3];
						shortDealTabFragments[3] = "Local";
						reportTabView();
					} else {
						className = dealTabFragments[5];
						shortDealTabFragments[3] = "Local:PleaseTurnOnLocation";
						reportTabView();
					}
				} else {
					className = dealTabFragments[position];
				}
				// Records the last position built; with preloading this can be a neighbour of the
				// visible page.
				currentTab = position;
				// This logs the array entry at position, which for tab 3 may differ from the class
				// actually loaded.
				Log.d(TAG, "TabFragmentPagerAdapter.getItem , tab name: " + dealTabFragments[position]);

				// The class needs a public no-argument constructor, and the cast needs it to be a
				// Fragment and a DealOutclickFragment.
				fragment = (Fragment) Class.forName(className).newInstance();

                // Set the parent for outclick delegation
                ((DealOutclickFragment) fragment).setParent(DealsFragment.this);

				// Only the local tab receives the stored location, through setObjectValue.
				if (position == 3) {
					if (AppPreferences.userLocation != null) {
						((DealOutclickFragment) fragment).setObjectValue(AppPreferences.userLocation);
					}
				}
            } catch (Throwable e) {
				// This should not reach
				Crashlytics.logException(e);
            }

            return fragment;
        }

        /**
         * Runs for each live fragment after notifyDataSetChanged; any other case keeps the default
         * answer, which leaves the fragment in place.
         */
        @Override
        public int getItemPosition(Object object) {
            // Force update the NoLocationFragment when the user turns on location
            if ((object instanceof NoLocationFragment) && (AppPreferences.userLocation != null)) {
                // After the stale fragment is removed, POSITION_NONE makes the pager call
                // getItem(3) again, which now loads the local class.
                fragmentManager.beginTransaction().remove((Fragment) object).commit();
                return POSITION_NONE;
            } else {
                return super.getItemPosition(object);
            }
        }

        @Override
        public int getCount() {
            // initTabs adds four items, so the pager has four pages.
            return tabItems.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabItems.get(position).getTitle();
        }
    }

    /**
     * Holds one tab's title and indicator color, fixed when the tab is created.
     */
    static class TabItem {
        private final CharSequence title;
        private final int color;
        private final int dividerColor;

        TabItem(CharSequence title, int color, int dividerColor) {
            this.title = title;
            this.color = color;
            this.dividerColor = dividerColor;
        }

        CharSequence getTitle() {
            return title;
        }

        int getColor() {
            return color;
        }
    }

    /**
     * Changes the view's real layout height on every frame instead of transforming its drawing, so
     * the surrounding layout moves with it.
     */
    public static class HeightAnimation extends Animation
    {
        private final int targetHeight;
        private final View view;
        private final boolean expanding;

        public HeightAnimation(View view, int targetHeight, boolean expanding) {
            this.view = view;
            this.targetHeight = targetHeight;
            this.expanding = expanding;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            int newHeight;

            if (expanding) {
                // Example: with a target of 120 px and an interpolated time of 0.5, both
                // directions give 60; at time 1, expanding gives 120 and collapsing gives 0.
                newHeight = (int) (targetHeight * interpolatedTime);
            } else {
                newHeight = (int) (targetHeight * (1 - interpolatedTime));
            }

            // Because the layout params are changed, the final height stays after the animation
            // ends.
            view.getLayoutParams().height = newHeight;
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the framework that the view's bounds change while this animation runs.
            return true;
        }
    }
}
