/*
 * Hosts a special-event screen that shows either a three-tab pager of screen-type fragments or,
 * for the CyberWeek event, one screen-type fragment, and stacks deal, coupon and other fragments
 * over it in a shared container. Intent extras choose the event and the starting deep link.
 * handleDeepLink and the show methods record each step in deepLinkHistory, while the pager records
 * visited tabs in pageHistory. onBackPressed unwinds in a fixed order: the store-mode back stack,
 * then web view history, then navigateBack, which uses navState to restore the header and tabs.
 * updateHeader switches between the event logo and a back arrow with a store logo or name.
 */
package net.evlaro.android;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.evlaro.android.coupons.CouponDetailFragment;
import net.evlaro.android.deals.details.NewDealDetailFragment;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.StoreScreen;
import net.evlaro.android.model.TrackEvent;
import net.evlaro.android.screen.ScreenTypeFragment;
import net.evlaro.android.utility.AppSettings;
import net.evlaro.android.utility.InactivityMonitor;
import net.evlaro.android.widgets.CustomViewPager;

public class SpecialEventsActivity extends AppCompatActivity {

    private static final String TAG = SpecialEventsActivity.class.getName();
    /**
     * Static, so every instance of this activity shares it; onCreate clears it so each new
     * instance starts outside store mode, and onBackPressed clears it on its non-store branch.
     */
    static private boolean storeMode = false;

    @BindView(R.id.special_events_sliding_tabs)
    TabLayout mSlidingTabs;
    @BindView(R.id.special_events_viewpager)
    CustomViewPager mViewPager;
    @BindView(R.id.close)
    ImageView close;

    private RelativeLayout storeLogoLayout;
    private ImageView storeLogoImage;
    private TextView storeName;
    private ImageView specialEventsLogo;
    private ImageView homeButton;
    private FrameLayout screenContainer;
    private View anchorView;

    /**
     * Event name from the intent; the code calls equals on it in onCreate, navigateBack and
     * onBackPressed, so it must be present.
     */
    private String specialEvent;
    private String deepLink;
    /**
     * Saved by updateHeader whenever the back arrow is shown, so navigateBack can rebuild the same
     * header while navState is 2.
     */
    private String headerTitle;
    private String headerLogoUrl;
    private SpecialEventsPagerAdapter pagerAdapter;

    /**
     * Set by navigateBack just before its setCurrentItem, so the onPageSelected that call fires
     * does not push the page it is returning to back onto pageHistory.
     */
    boolean suppressPageHistory = false;
    /**
     * One entry per handleDeepLink call, removed one per back press; onBackPressed reads its last
     * entry to decide whether the store header should stay.
     */
    private ArrayList<String> deepLinkHistory = new ArrayList<>();
    /**
     * Cache of pager fragments by position, filled by the adapter's getItem and read by onBackPressed to
     * find the visible web view.
     */
    SparseArray<Fragment> fragmentArray = new SparseArray<>();
    /**
     * Tracking events keyed by screen URL; filled through putTrackEvent and read by fireTrackEvent
     * when a tab is selected.
     */
    Map<String, TrackEvent> trackEvents = new HashMap<>();
    /**
     * Visited pager positions, seeded with 0 in onCreate. For example, moving tabs 0 to 1 to 2
     * gives [0, 1, 2]; one back press removes 2 and returns to 1.
     */
    ArrayList<Integer> pageHistory = new ArrayList<Integer>();
    /**
     * Takes the values 0, 1 and 2: showDealDetail sets 2, hideTabs sets 1, and navigateBack
     * returns either to 0.
     */
    private int navState = 0;

    private void showScreenContainer() {

        screenContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Sends nothing when no event was stored for this URL, so tab switches before putTrackEvent
     * runs are not tracked.
     */
    void fireTrackEvent(String deepLink)
    {
        if (trackEvents.containsKey(deepLink)) {

            Analytics.track(trackEvents.get(deepLink).getEvent(), trackEvents.get(deepLink).getMetaData());
        }
    }
    /**
     * Lets the visible screen handle back first, then restores the header, then either hides the
     * overlay container, steps back through pageHistory or finishes.
     */
    private void navigateBack()
    {
        if (pagerAdapter != null) {

            // Uses the adapter's getItem, which returns the cached fragment for the current position or
            // creates and caches one.
            Fragment currentFragment = pagerAdapter.getItem(mViewPager.getCurrentItem());

            if (currentFragment instanceof ScreenTypeFragment) {

                ScreenTypeFragment screenTypeFragment = (ScreenTypeFragment) currentFragment;

                if (screenTypeFragment.getCurrentScreenFragment() != null) {

                    // A true result means the inner screen consumed the back press, so header,
                    // tabs and history stay unchanged.
                    if (screenTypeFragment.getCurrentScreenFragment().popNavigationPage())
                    {
                        return;
                    }
                }
            }
        }

        // In deal-detail state (2) the stored store header is shown again instead of the tabs.
        if (navState != 2) {

            mSlidingTabs.setVisibility(View.VISIBLE);
            updateHeader(false, null, null);
        }
        else {

            updateHeader(true, headerTitle, headerLogoUrl);
        }

        // Store mode keeps the container open, so that case falls to the pageHistory branch
        // instead.
        if (screenContainer.getVisibility() == View.VISIBLE && navState != 2
                && !storeMode) {

            hideScreenContainer();
        }
        else if (navState != 2) {

            // With only the seeded entry left there is no earlier tab, so back leaves the
            // activity.
            if (pageHistory.size() == 1) {

                finish();
            } else {

                pageHistory.remove(pageHistory.size() - 1);
                suppressPageHistory = true;
                mViewPager.setCurrentItem(pageHistory.get(pageHistory.size() - 1));
            }
        }

        // Both checks run in sequence, so a navState of 2 becomes 1 and then 0 in the same call;
        // either non-zero state ends at 0.
        if (navState == 2) {

            navState = 1;
        }

        if (navState == 1) {

            navState = 0;
        }

        // Pop the top of the back stack
        getSupportFragmentManager().popBackStack();

        // If only one in stack left, go home: the pop above (it runs after this method) takes the
        // last overlay away, so the overlay container closes over the tabs as well.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1 && !specialEvent.equals("CyberWeek")) {

            hideScreenContainer();
            mSlidingTabs.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collapses any store or categories URL, whatever its suffix, to the bare link. This lets
     * onBackPressed compare the last history entry against the plain store link. The method then
     * selects a tab or switches mode.
     */
    private void handleDeepLink(String deepLink) {

        if (deepLink.contains("evlaro://store")) {
            deepLink = "evlaro://store";
        }

        if (deepLink.contains("evlaro://categories")) {
            deepLink = "evlaro://categories";
        }

        // Added after normalizing, so the history holds the collapsed form.
        deepLinkHistory.add(deepLink);

        // Tab selection only works when the pager and tabs were set up, which onCreate does only
        // for events other than CyberWeek.
        switch (deepLink) {
            case "evlaro://blackfriday/best-deals":

                mSlidingTabs.getTabAt(1).select();
                break;
            case "evlaro://blackfriday/adscans":

                mSlidingTabs.getTabAt(2).select();
                break;
            case "evlaro://blackfriday":

                mSlidingTabs.getTabAt(0).select();
                break;
            case "evlaro://browse":

                // Hide the tabs while browsing
                mSlidingTabs.setVisibility(View.GONE);
                updateHeader(false, null, null);
                break;
            case "evlaro://store":

                // Store and categories screens enable store mode, which makes onBackPressed pop
                // the fragment back stack before anything else.
                storeMode = true;
                break;
            case "evlaro://categories":

                storeMode = true;
                break;
        }
    }

    /**
     * Closing the overlay also resets the header to the event logo, so no back arrow stays behind.
     */
    void hideScreenContainer() {

        screenContainer.setVisibility(View.GONE);
        updateHeader(false, null, null);
    }

    /**
     * The first call for a tab inflates and installs a custom text view with the icon above the
     * title. Later calls only recolor it and swap the icon, so the title passed on those calls is
     * ignored.
     */
    void styleTab(int tabPosition, int tabTextColor, int tabDrawableId, String tabTitle) {

        if (mSlidingTabs.getTabAt(tabPosition).getCustomView() == null) {

            Typeface typeface = EvlaroApplication.Typefaces.tabFont;
            TextView tabText = (TextView)LayoutInflater.from(this).inflate(R.layout.tab_cell, null);
            tabText.setText(tabTitle);
            tabText.setTextColor(tabTextColor);
            tabText.setTypeface(typeface);

            Drawable icon = ContextCompat.getDrawable(this, tabDrawableId);
            tabText.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);

            mSlidingTabs.getTabAt(tabPosition).setCustomView(tabText);

            // Tab width must be calculated after its view is set
            LayoutParams lp = tabText.getLayoutParams();

            // Splits the screen width evenly over the adapter's count of 3; on a 1080-pixel-wide
            // screen each tab gets 360 pixels. pagerAdapter must already be set.
            lp.width = getResources().getDisplayMetrics().widthPixels / pagerAdapter.getCount();
        }
        else {

            TextView tabText = (TextView)mSlidingTabs.getTabAt(tabPosition).getCustomView();
            tabText.setTextColor(tabTextColor);
            Drawable icon = ContextCompat.getDrawable(this, tabDrawableId);
            tabText.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }
    }

    /**
     * With the back arrow, tabs and event logo are hidden and a store logo or name is shown.
     * Without it, the event logo comes back and the store area is hidden. Note that the storeName
     * parameter shadows the field of the same name.
     */
    public void updateHeader(boolean backArrowEnabled, final String storeName, String storeLogoUrl) {

        if (backArrowEnabled) {

            mSlidingTabs.setVisibility(View.GONE);

            // Saved before any loading so navigateBack can repeat this header later.
            this.headerTitle = storeName;
            this.headerLogoUrl = storeLogoUrl;

            this.specialEventsLogo.setVisibility(View.GONE);
            homeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_back_arrow));
            this.storeLogoLayout.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(storeLogoUrl)) {

                // The name is hidden while the logo loads and only shown again if loading fails.
                this.storeName.setVisibility(View.GONE);
                Picasso.with(this).load(storeLogoUrl)
                        .into(storeLogoImage, new Callback() {
                    // The callback names the field through SpecialEventsActivity.this because the
                    // captured parameter storeName would otherwise shadow it.
                    @Override
                    public void onSuccess() {

                        SpecialEventsActivity.this.storeName.setVisibility(View.GONE);
                        storeLogoImage.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {

                        // On a failed load the name text is the fallback; with no name either, the
                        // whole store area is hidden.
                        if (!TextUtils.isEmpty(storeName)) {

                            SpecialEventsActivity.this.storeName.setTypeface(EvlaroApplication.Typefaces.headerFont);
                            storeLogoImage.setVisibility(View.GONE);
                            SpecialEventsActivity.this.storeName.setVisibility(View.VISIBLE);
                            SpecialEventsActivity.this.storeName.setText(storeName);
                        }
                        else {

                            storeLogoLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }
            else if (!TextUtils.isEmpty(storeName)) {

                this.storeName.setTypeface(EvlaroApplication.Typefaces.headerFont);
                storeLogoImage.setVisibility(View.GONE);
                this.storeName.setVisibility(View.VISIBLE);
                this.storeName.setText(storeName);
            }
            else  {

                // Neither a logo URL nor a name, so no store header is shown at all.
                storeLogoLayout.setVisibility(View.GONE);
            }
        }
        else {

            // The false branch does not touch the tabs, so callers that want them back set their
            // visibility themselves.
            homeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sd_logo_sd));
            this.specialEventsLogo.setVisibility(View.VISIBLE);
            this.storeLogoLayout.setVisibility(View.GONE);
        }
    }

    public void showCouponDetail(StoreScreen.Offer offer, StoreScreen.StoreInfo storeInfo,
                                 BaseFragment parentFragment, String trackEvent) {

        // Records a history entry so the removal in onBackPressed has one to take for this screen.
        handleDeepLink("");

        CouponDetailFragment couponDetailFragment = CouponDetailFragment.newInstance(offer, storeInfo, parentFragment);
        // The track event string is handed to the fragment as its source URL.
        couponDetailFragment.sourceUrl = trackEvent;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.screen_type_fragment, couponDetailFragment)
                .addToBackStack("CouponDetail")
                .commit();
    }

    /**
     * Shows a deal over the current screen and sets navState to 2 so that back returns to the
     * saved header. deal may be a model Thread or a Deal, and a negative dealPosition leaves the
     * position unset.
     */
    public void showDealDetail(Object deal, BaseFragment parentFragment, int dealPosition, String sourcePageSource) {

        handleDeepLink("");

        navState = 2;

        // Any exception in this block, including a failed cast of deal to Deal, is caught below
        // and ignored, so no fragment is added.
        try {

            Class dealDetailClass = Class.forName("net.evlaro.android.deals.details.NewDealDetailFragment");
            NewDealDetailFragment dealDetail = (NewDealDetailFragment)dealDetailClass.newInstance();

            showScreenContainer();

            if (deal instanceof net.evlaro.android.model.Thread) {
                dealDetail.setDeal((net.evlaro.android.model.Thread) deal);
            } else {
                dealDetail.setDeal((Deal) deal);
            }

            dealDetail.setSpecialEventMode(true);

            if (dealPosition >= 0) {
                dealDetail.setPosition(dealPosition);
            }

            if (parentFragment != null) {
                dealDetail.setCallerFragment(parentFragment);
            }

            dealDetail.setStandalone(false);
            dealDetail.setSource(sourcePageSource);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.screen_type_fragment, dealDetail)
                    .addToBackStack("DealDetail")
                    .commitAllowingStateLoss();
        }
        catch (Exception e) { }
    }

    /**
     * Creates a fragment from its class name, which needs a public no-argument constructor, and
     * shows it in the container. Returns null when lookup or creation fails; those cases are only
     * logged and nothing is shown.
     */
    public Fragment showFragmentByClassName(String className) {

        Fragment fragment = null;

        try {

            Class fragmentClass = Class.forName(className);
            fragment = (Fragment)fragmentClass.newInstance();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.screen_type_fragment, fragment, "SpecialEventsFragment")
                    .addToBackStack("SpecialEventsFragment");
            ft.commit();
            screenContainer.setVisibility(View.VISIBLE);
        }
        catch (ClassNotFoundException e) {

            Log.e(TAG, e.toString());
        }
        catch (IllegalAccessException e) {

            Log.e(TAG, e.toString());
        }
        catch (InstantiationException e) {

            Log.e(TAG, e.toString());
        }

        return fragment;
    }

    /**
     * Records the URL first, so store or categories links enter store mode before the fragment is
     * added, then overlays a new screen-type fragment for it.
     */
    public void showScreenType(String url) {

        handleDeepLink(url);

        ScreenTypeFragment fragment = new ScreenTypeFragment();
        fragment.setScreenUrl(url);

        showScreenContainer();

        getSupportFragmentManager().beginTransaction()
                .add(R.id.screen_type_fragment, fragment)
                .addToBackStack("ScreenType")
                .commitAllowingStateLoss();
    }

    /**
     * Updates an existing entry in place rather than replacing it, so any holder of that
     * TrackEvent object sees the new event and metadata.
     */
    public void putTrackEvent(String screenUrl, TrackEvent event) {

        if (trackEvents.containsKey(screenUrl)) {

            trackEvents.get(screenUrl).setEvent(event.getEvent());
            trackEvents.get(screenUrl).setMetaData(event.getMetaData());
        }
        else {

            trackEvents.put(screenUrl, event);
        }
    }

    /**
     * Each press drops one deepLinkHistory entry, then tries the following in order: the store
     * back stack, web view history, the CyberWeek single-screen stack, and finally navigateBack.
     */
    @Override
    public void onBackPressed() {

        if (!deepLinkHistory.isEmpty()) { deepLinkHistory.remove(deepLinkHistory.size() - 1); }

        // In store mode with more than one stacked fragment, only the back stack is popped; the
        // method returns before showDefaultLogo.
        if (storeMode && getSupportFragmentManager().getBackStackEntryCount() > 1) {

            if (getSupportFragmentManager().getBackStackEntryCount() == 2) {

                // When one store screen remains below, the back-arrow header stays; any other
                // remaining screen gets the event header.
                if (!deepLinkHistory.get(deepLinkHistory.size() - 1).equals("evlaro://store")) {

                    updateHeader(false, null, null);
                }
            }

            getSupportFragmentManager().popBackStack();
            return;
        }
        else {

            storeMode = false;

            // Reads the cache instead of the adapter, so nothing is created here.
            Fragment currentFragment = fragmentArray.get(mViewPager.getCurrentItem());

            if (currentFragment != null && currentFragment instanceof SDWebViewFragment) {

                SDWebViewFragment webViewFragment = (SDWebViewFragment) currentFragment;

                // Browses back inside the web view before leaving it.
                if (webViewFragment.getWebView().canGoBack()) {

                    webViewFragment.getWebView().goBack();
                    return;
                }
            }

            // CyberWeek has no pager, so back only walks the fragment back stack and finishes when
            // one entry is left.
            if (specialEvent.equals("CyberWeek")) {

                specialEventsLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cyberweek));
                mSlidingTabs.setVisibility(View.GONE);

                if (getSupportFragmentManager().getBackStackEntryCount() == 1) {

                    finish();
                }
                else {

                    getSupportFragmentManager().popBackStack();

                    // With two entries left, the header is reset to the event logo.
                    if (getSupportFragmentManager().getBackStackEntryCount() == 2) {

                        updateHeader(false, null, null);
                    }
                }
            }
            else {

                navigateBack();
            }
        }

        // Runs for every path that did not return early, restoring the home button icon.
        showDefaultLogo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        storeMode = false;

        // The theme is set before setContentView so the inflated layout uses it.
        setTheme(AppSettings.darkMode ? R.style.Theme_Evlaro_Dark : R.style.Theme_Evlaro);
        setContentView(R.layout.special_events);

        storeLogoLayout = findViewById(R.id.store_logo_layout);
        storeLogoImage = findViewById(R.id.store_logo_image);
        storeName = findViewById(R.id.store_name);
        specialEventsLogo = findViewById(R.id.special_events_logo);
        homeButton = findViewById(R.id.home_button);
        anchorView = findViewById(R.id.anchor);

        ButterKnife.bind(this);

        screenContainer = findViewById(R.id.screen_type_fragment);

        // Seed entry for the first tab; navigateBack finishes when only this entry remains.
        pageHistory.add(0);

        specialEvent = this.getIntent().getStringExtra("SpecialEvent");
        deepLink = this.getIntent().getStringExtra("DeepLink");

        if (specialEvent.equals("BlackFriday")) {

            specialEventsLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.blackfriday));
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                onBackPressed();
            }
        });

        // CyberWeek hides the tabs and opens its deep link directly; every other event builds the
        // three-tab pager.
        if (specialEvent.equals("CyberWeek")) {

            specialEventsLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cyberweek));
            mSlidingTabs.setVisibility(View.GONE);
            showScreenType(deepLink);
        }
        else {

            // The adapter has to exist before styleTab runs, since styleTab divides the screen
            // width by its count.
            pagerAdapter = new SpecialEventsPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(pagerAdapter);

            mSlidingTabs.setupWithViewPager(mViewPager);

            // Called after setupWithViewPager, which creates the tabs that styleTab fetches by
            // position.
            styleTab(0, Color.WHITE, R.drawable.tabbar_icn_blackfriday_active, "Black Friday");
            styleTab(1, ContextCompat.getColor(this, R.color.grey_8c), R.drawable.tabbar_icn_bestdeals, "Best Deals");
            styleTab(2, ContextCompat.getColor(this, R.color.grey_8c), R.drawable.tabbar_icn_adscans, "Ad Scans");

            // Registered before the deep link below moves the pager, so that move is recorded in
            // pageHistory and restyles the tabs.
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {

                    hideScreenContainer();

                    // The flag is consumed by exactly one page change.
                    if (suppressPageHistory) {

                        suppressPageHistory = false;
                    } else {

                        pageHistory.add(position);
                    }

                    // All three tabs are reset to grey, then the selected one is drawn white with
                    // its active icon and its tracking event fires.
                    styleTab(0, ContextCompat.getColor(SpecialEventsActivity.this, R.color.grey_8c),
                            R.drawable.tabbar_icn_blackfriday, "");
                    styleTab(1, ContextCompat.getColor(SpecialEventsActivity.this, R.color.grey_8c),
                            R.drawable.tabbar_icn_bestdeals, "");
                    styleTab(2, ContextCompat.getColor(SpecialEventsActivity.this, R.color.grey_8c),
                            R.drawable.tabbar_icn_adscans, "");

                    switch (position) {
                        case 0:
                            styleTab(position, Color.WHITE, R.drawable.tabbar_icn_blackfriday_active, "");
                            fireTrackEvent("evlaro://blackfriday");
                            break;

                        case 1:
                            styleTab(position, Color.WHITE, R.drawable.tabbar_icn_bestdeals_active, "");
                            fireTrackEvent("evlaro://blackfriday/best-deals");
                            break;
                        case 2:
                            styleTab(position, Color.WHITE, R.drawable.tabbar_icn_adscans_active, "");
                            fireTrackEvent("evlaro://blackfriday/adscans");
                            break;
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // The three event links select their tab; any other link opens as an overlay screen
            // above the first tab.
            switch (deepLink) {
                case "evlaro://blackfriday":

                    mViewPager.setCurrentItem(0);
                    hideScreenContainer();
                    break;
                case "evlaro://blackfriday/best-deals":

                    mViewPager.setCurrentItem(1);
                    hideScreenContainer();
                    break;
                case "evlaro://blackfriday/adscans":

                    mViewPager.setCurrentItem(2);
                    hideScreenContainer();
                    break;
                default:

                    showScreenType(deepLink);
                    break;
            }
        }
    }

    /**
     * Only the deep link is re-read; the event type from the first intent stays in effect.
     */
    @Override
    protected void onNewIntent(final Intent intent) {

        super.onNewIntent(intent);

        deepLink = intent.getStringExtra("DeepLink");
        showScreenType(deepLink);
    }

    /**
     * The inactivity timer is reset only while tracking is switched on.
     */
    @Override
    public void onUserInteraction() {

        if (InactivityMonitor.inactivityTracking) {
            InactivityMonitor.resetInactivityTimer(this);
        }
        super.onUserInteraction();
    }

    /**
     * Sets navState to 1, so the next navigateBack shows the tabs again and returns navState to 0.
     */
    public void hideTabs() {

        navState = 1;
        mSlidingTabs.setVisibility(View.GONE);
    }

    public View getAnchorView() {

        return anchorView;
    }

    /**
     * Returns the live map, so callers share state with putTrackEvent and fireTrackEvent.
     */
    public Map getTrackEvents() {

        return trackEvents;
    }

    public void showDefaultLogo() {

        homeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sd_logo_sd));
    }

    public void showBackArrow() {

        homeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_back_arrow));
    }

    /**
     * Supplies one screen-type fragment per tab and keeps them in the activity's fragmentArray so
     * each position is built only once.
     */
    class SpecialEventsPagerAdapter extends FragmentStatePagerAdapter {

        private FragmentManager fragmentManager;

        SpecialEventsPagerAdapter(FragmentManager fm) {

            super(fm);
            fragmentManager = fm;
        }

        /**
         * Returns the cached fragment when one exists; otherwise it creates a ScreenTypeFragment,
         * gives positions 0 to 2 their event URL and caches it. Any failure is recorded with
         * Crashlytics and yields null.
         */
        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;

            try {

                Class screenTypeFragmentClass = Class.forName(ScreenTypeFragment.class.getName());

                if (fragmentArray.indexOfKey(position) >= 0) {

                    fragment = fragmentArray.get(position);
                }
                else {

                    fragment = (Fragment) screenTypeFragmentClass.newInstance();
                    ScreenTypeFragment screenTypeFragment = (ScreenTypeFragment) fragment;

                    // A position outside 0 to 2 gets no URL but is still cached.
                    switch (position) {
                        case 0:
                            screenTypeFragment.setScreenUrl("evlaro://blackfriday");
                            break;

                        case 1:
                            screenTypeFragment.setScreenUrl("evlaro://blackfriday/best-deals");
                            break;
                        case 2:
                            screenTypeFragment.setScreenUrl("evlaro://blackfriday/adscans");
                            break;
                    }

                    fragmentArray.put(position, fragment);
                }
            }
            catch (Throwable t) {

                FirebaseCrashlytics.getInstance().recordException(t);
                return null;
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch(position) {
                case 0:
                {
                    return "Black Friday";
                }

                case 1:
                {
                    return "Best Deals";
                }

                case 2:
                {
                    return "Ad Scans";
                }
            }

            return null;
        }

        @Override
        public int getCount() {

            return 3;
        }
    }
}
