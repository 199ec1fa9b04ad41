package net.evlaro.android;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.inject.Inject;

import butterknife.ButterKnife;
import dagger.android.AndroidInjection;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.support.HasSupportFragmentInjector;

import io.flutter.embedding.engine.FlutterEngine;

import net.evlaro.android.coupons.CouponsFragment;
import net.evlaro.android.deals.DealDetailFragment;
import net.evlaro.android.browse.BrowseStoreDetailFragment;
import net.evlaro.android.deals.DealsFragment;
import net.evlaro.android.deals.details.DealDetailViewModel;
import net.evlaro.android.deals.details.NewDealDetailFragment;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Deals;
import net.evlaro.android.model.Thread;
import net.evlaro.android.more.settings.SettingsFragment;
import net.evlaro.android.post.ShareDealFragment;
import net.evlaro.android.profile.ProfileFragment;
import net.evlaro.android.screen.ScreenTypeFragment;
import net.evlaro.android.search.MenuController;
import net.evlaro.android.search.SearchActivity;
import net.evlaro.android.search.SearchBarController;
import net.evlaro.android.search.SearchFilterHelper;
import net.evlaro.android.util.SlickURL;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.AppUtils;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The app's main screen, opened by EvlaroLauncher: a top bar (the search bar, or the title header
 * of a pushed screen), the content of the selected tab in R.id.tab_fragment, and the bottom tabs
 * Deals (0), Coupons (1), Forums (2), Deal alerts (3) and Profile (4). Screens reached from a tab
 * are swapped over it by index (R.array.navigation_fragments) and popped by Back. The intent's
 * data, when set, is a deep link opened through handleDeepLink once the Deals tab is in place.
 */
public class NavigationPage extends AppCompatActivity implements HasSupportFragmentInjector {

    private static final String TAG = NavigationPage.class.getName();

    public static final int TAB_DEALS = 0;
    public static final int TAB_COUPONS = 1;
    public static final int TAB_FORUMS = 2;
    public static final int TAB_DEAL_ALERTS = 3;
    public static final int TAB_PROFILE = 4;

    /** Swap index of the search landing page, which opens over the front page (R.id.search_fragment). */
    private static final int SEARCH_DISCOVERY = 14;
    private static final int SETTINGS = 5;
    private static final int FEEDBACK = 10;
    private static final int PREFERENCE_CENTER = 13;
    /** A push's launch_screen for one deal alert's settings (its dcId extra names the alert). */
    private static final int DEAL_ALERT_SETTINGS = 55;

    /** Back-stack name of the browse screen on top, cleared by BrowseFragment. */
    public static String currentTag = "";
    /** Name of the server-driven screen on top, cleared when it is left. */
    public static String currentScreenName = "";
    /** Screen link waiting for its ScreenTypeFragment, cleared when that screen is left. */
    public static String pendingScreenUrl = "";

    private static boolean badgePending = false;
    private static NavigationPage running;

    // Dagger 2 injection:
    @Inject
    ViewModelProvider.Factory viewModelFactory;

    @Inject
    DispatchingAndroidInjector<Fragment> fragmentInjector;

    // Bound by NavigationPage_ViewBinding:
    RelativeLayout navigationContainer;
    View dividerBorder;
    TextView dealAlertsTabText;
    TextView couponsTabText;
    TextView dealsTabText;
    TextView forumsTabText;
    TextView profileTabText;
    LinearLayout frontPageLayout;
    LinearLayout rankerLayout;
    LinearLayout rankerParent;
    TextView rankerSlugText;
    TextView rankerStickyText;
    LinearLayout searchHistoryLayout;
    FrameLayout webviewFrameEditUsername;
    ProgressBar lazyLoadProgressBar;

    private FrameLayout searchToolbarFrame;
    private FrameLayout searchOverlay;
    private FrameLayout searchFragmentContainer;
    private TextView profileBadge;

    private SearchBarController searchToolbar;
    private HeaderController headerController;
    private ToolbarController toolbarController;
    private MenuController menuController;

    private int currentTab = TAB_DEALS;
    /** The tabs opened before the current one, most recent first (Back returns through them). */
    private final Deque<Integer> tabHistory = new ArrayDeque<>();
    private boolean bottomNavigationHidden = false;
    private boolean bottomNavigationActive = true;
    private boolean toolbarRestored = true;
    private boolean childScreenShown = false;
    private boolean jumpToLastPost = false;

    private DealsFragment dealsFragment;
    private CouponsFragment couponsFragment;
    private ProfileFragment profileFragment;
    private SettingsFragment settingsFragment;
    private final List<Deal> deals = new ArrayList<>();
    private FlutterEngine flutterEngine;

    // -- HasSupportFragmentInjector ------------------------------------------

    @Override
    public AndroidInjector<Fragment> supportFragmentInjector() {
        return fragmentInjector;
    }

    // -- Lifecycle -----------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(AppPreferences.midnightTheme ? R.style.Theme_Evlaro_Dark : R.style.Theme_Evlaro);
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        running = this;

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.navigation_page);
        ButterKnife.bind(this);

        searchToolbarFrame = (FrameLayout) findViewById(R.id.search_toolbar_frame_layout);
        searchOverlay = (FrameLayout) findViewById(R.id.search_results_overlay);
        searchFragmentContainer = (FrameLayout) findViewById(R.id.search_fragment);
        profileBadge = (TextView) findViewById(R.id.profile_tab_badge);

        searchToolbar = new SearchBarController();
        ViewGroup parent = (ViewGroup) findViewById(R.id.search);
        searchToolbarFrame.addView(searchToolbar.createView(this, getLayoutInflater(), parent));

        View header = findViewById(R.id.header_layout);
        headerController = new HeaderController(this, header);
        toolbarController = new ToolbarController(this, searchToolbarFrame, headerController);
        menuController = new MenuController(findViewById(R.id.header_menu_button));
        toolbarController.showRootState();

        rankerStickyText.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        rankerSlugText.setTypeface(EvlaroApplication.Fonts.openSansRegular);

        // The view model is scoped to this activity, so the deal detail screens share the deal.
        ViewModelProviders.of(this, viewModelFactory).get(DealDetailViewModel.class);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    searchFragmentContainer.setVisibility(View.GONE);
                    showFrontPage();
                }
            }
        });

        if (savedInstanceState == null) {
            updateNavigationBar();
            instantiateFragment(TAB_DEALS, "DealsFragment");
            handleIntent(getIntent());
        } else {
            // Recreated (a theme change, a configuration change): the fragment manager has put the
            // screens back; the page finds its tab screens and tab again.
            FragmentManager fm = getSupportFragmentManager();
            for (String name : new String[]{"DealsFragment", "CouponsFragment", "ProfileFragment", "SettingsFragment"}) {
                Fragment fragment = fm.findFragmentByTag(name);
                if (fragment != null) {
                    keepTabFragment(fragment);
                }
            }
            currentTag = savedInstanceState.getString("currentTag", currentTag);
            setSelectedTab(savedInstanceState.getInt("currentTab", TAB_DEALS));
            int[] history = savedInstanceState.getIntArray("tabHistory");
            if (history != null) {
                for (int i = history.length - 1; i >= 0; i--) {
                    tabHistory.push(history[i]);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentTab", currentTab);
        outState.putString("currentTag", currentTag);
        int[] history = new int[tabHistory.size()];
        int i = 0;
        for (int tab : tabHistory) {
            history[i++] = tab;
        }
        outState.putIntArray("tabHistory", history);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (badgePending) {
            profileBadge.setVisibility(View.VISIBLE);
        }
        updateUnreadBadge();
    }

    @Override
    protected void onDestroy() {
        if (running == this) {
            running = null;
        }
        if (flutterEngine != null) {
            flutterEngine.destroy();
            flutterEngine = null;
        }
        super.onDestroy();
    }

    /**
     * A link (intent data) opens its screen; a push's "last_fp" link does the same, and its
     * "launch_screen" index swaps in that screen (5 = settings).
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A link shared into the app (the ShareDeal alias of this activity): post it as a deal.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_TEXT)) {
            ShareDealFragment.create(intent.getStringExtra(Intent.EXTRA_TEXT)).show(getSupportFragmentManager(), "ShareDealFragment");
            return;
        }
        if (intent.getData() != null) {
            handleDeepLink(intent.getDataString());
        } else if (intent.hasExtra("last_fp")) {
            handleDeepLink(intent.getStringExtra("last_fp"));
        }
        // A push's settings action: 5 opens the notification settings, 55 the deal alert it is about.
        int launchScreen = intent.getIntExtra("launch_screen", -1);
        if (launchScreen == DEAL_ALERT_SETTINGS) {
            Fragment alerts = instantiateFragment(TAB_DEAL_ALERTS, "DealAlertsFragment");
            if (alerts != null) {
                Bundle arguments = new Bundle();
                arguments.putInt("dcId", intent.getIntExtra("dcId", 0));
                alerts.setArguments(arguments);
            }
        } else if (launchScreen >= 0 && launchScreen < getResources().getStringArray(R.array.navigation_fragments).length) {
            swapFragment(launchScreen);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SearchBarController.VOICE_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results != null && results.size() > 0) {
                    searchToolbar.handleVoiceResult(results);
                }
            }
        } else if (requestCode == 2) {
            // Back from the search results or a special event page: the front page shows again
            // with an empty search bar.
            resetSearchState();
            showFrontPage();
        }
    }

    /**
     * Back goes to the screen on top first (its own onBackPressed, when it has one), then pops
     * the back stack, then returns to the Deals tab, and only then leaves the app.
     */
    @Override
    public void onBackPressed() {
        Fragment top = getTopFragment();
        if (top != null && handlesBack(top)) {
            ((BaseFragment) top).onBackPressed();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManager fm = getSupportFragmentManager();
            String leaving = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            fm.popBackStack();
            for (String tabScreen : getResources().getStringArray(R.array.navigation_tab_fragments)) {
                if (tabScreen.endsWith("." + leaving)) {
                    restorePreviousTab();
                    break;
                }
            }
        } else if (currentTab != TAB_DEALS) {
            dealsTabTap();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A screen handles Back when it says how (DealOutclickFragment's own onBackPressed does
     * nothing, so its screens handle Back only when they override it).
     */
    private static boolean handlesBack(Fragment fragment) {
        try {
            Class<?> declaring = fragment.getClass().getMethod("onBackPressed").getDeclaringClass();
            if (fragment instanceof DealOutclickFragment) {
                return declaring != DealOutclickFragment.class;
            }
            return fragment instanceof BaseFragment;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * The fragment the user sees: the search page when one is open over the front page, else the
     * tab's screen.
     */
    public Fragment getTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment search = fm.findFragmentById(R.id.search_fragment);
        if (search != null && searchFragmentContainer.getVisibility() == View.VISIBLE) {
            return search;
        }
        return fm.findFragmentById(R.id.tab_fragment);
    }

    // -- Tabs ----------------------------------------------------------------

    public void dealsTabTap() {
        tabTap(TAB_DEALS);
    }

    public void couponsTabTap() {
        tabTap(TAB_COUPONS);
    }

    public void forumsTabTap() {
        tabTap(TAB_FORUMS);
    }

    public void dealAlertsTabTap() {
        tabTap(TAB_DEAL_ALERTS);
    }

    public void profileTabTap() {
        if (badgePending) {
            badgePending = false;
            profileBadge.setVisibility(View.GONE);
        }
        tabTap(TAB_PROFILE);
    }

    /**
     * A tap on the tab already shown at its root tells its screen it was reselected; any other
     * tap opens that tab afresh.
     */
    private void tabTap(int tab) {
        dismissSearchPanel();
        FragmentManager fm = getSupportFragmentManager();
        Fragment top = fm.findFragmentById(R.id.tab_fragment);
        if (tab == currentTab && top instanceof BaseFragment && top.getClass().getSimpleName().equals(currentTag)) {
            ((BaseFragment) top).onReselected();
            return;
        }
        instantiateFragment(tab, null);
    }

    /**
     * Opens a tab. Deals is the root: it clears the back stack. Any other tab's screen goes over
     * the current one on the back stack, so Back returns to the screen and tab before it (the tab
     * screens' Back restores the previous tab). The screen is named by its class's simple name
     * (e.g. "CouponsFragment"); an unknown or empty name opens the tab's own screen. Returns the
     * new screen, or null if it can't be made.
     */
    public Fragment instantiateFragment(int tab, String fragmentName) {
        String[] tabFragments = getResources().getStringArray(R.array.navigation_tab_fragments);
        if (tab < 0 || tab >= tabFragments.length) {
            tab = TAB_DEALS;
        }
        String className = findFragmentClass(fragmentName, tabFragments[tab]);
        try {
            Fragment fragment = (Fragment) Class.forName(className).newInstance();
            String name = fragment.getClass().getSimpleName();
            FragmentManager fm = getSupportFragmentManager();
            if (tab == TAB_DEALS) {
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.beginTransaction()
                        .replace(R.id.tab_fragment, fragment, name)
                        .commitAllowingStateLoss();
                tabHistory.clear();
            } else {
                fm.beginTransaction()
                        .replace(R.id.tab_fragment, fragment, name)
                        .addToBackStack(name)
                        .commitAllowingStateLoss();
                tabHistory.push(currentTab);
            }
            keepTabFragment(fragment);
            currentTag = name;
            setSelectedTab(tab);
            searchFragmentContainer.setVisibility(View.GONE);
            showFrontPage();
            toolbarController.showRootState();
            return fragment;
        } catch (Exception e) {
            Log.e(TAG, "instantiateFragment " + className + ": " + e, e);
            return null;
        }
    }

    public Fragment navigateTo(int tab, String fragmentName) {
        return instantiateFragment(tab, fragmentName);
    }

    public Fragment navigateTo(int index) {
        return swapFragment(index);
    }

    /**
     * Puts the screen at index in R.array.navigation_fragments over the current one, on the back
     * stack under its simple name: 0 stores, 1 a store's coupons, 2 a category's deals, 3 a
     * forum's threads, 4 more, 5 settings, 6-9 the about pages, 10 feedback, 11 a new forum post,
     * 12 categories, 13 the front page preference centre, 14 the search landing page.
     */
    public Fragment swapFragment(int index) {
        String[] classes = getResources().getStringArray(R.array.navigation_fragments);
        if (index < 0 || index >= classes.length) {
            return null;
        }
        try {
            Fragment fragment = (Fragment) Class.forName(classes[index]).newInstance();
            Fragment caller = getTopFragment();
            if (fragment instanceof DealOutclickFragment) {
                ((DealOutclickFragment) fragment).setParent(caller);
            } else if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).setParent(caller);
            }
            String name = fragment.getClass().getSimpleName();
            int container = R.id.tab_fragment;
            if (index == SEARCH_DISCOVERY) {
                container = R.id.search_fragment;
                searchFragmentContainer.setVisibility(View.VISIBLE);
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(container, fragment, name)
                    .addToBackStack(name)
                    .commitAllowingStateLoss();
            keepTabFragment(fragment);
            currentTag = name;
            return fragment;
        } catch (Exception e) {
            Log.e(TAG, "swapFragment " + classes[index] + ": " + e, e);
            return null;
        }
    }

    private String findFragmentClass(String name, String fallback) {
        if (!TextUtils.isEmpty(name)) {
            for (int array : new int[]{R.array.navigation_tab_fragments, R.array.navigation_fragments}) {
                for (String className : getResources().getStringArray(array)) {
                    if (className.endsWith("." + name)) {
                        return className;
                    }
                }
            }
        }
        return fallback;
    }

    private void keepTabFragment(Fragment fragment) {
        if (fragment instanceof DealsFragment) {
            dealsFragment = (DealsFragment) fragment;
        } else if (fragment instanceof CouponsFragment) {
            couponsFragment = (CouponsFragment) fragment;
        } else if (fragment instanceof ProfileFragment) {
            profileFragment = (ProfileFragment) fragment;
        } else if (fragment instanceof SettingsFragment) {
            settingsFragment = (SettingsFragment) fragment;
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public void selectDealsTab() {
        setSelectedTab(TAB_DEALS);
    }

    public void selectCouponsTab() {
        setSelectedTab(TAB_COUPONS);
    }

    public void selectForumsTab() {
        setSelectedTab(TAB_FORUMS);
    }

    public void selectDealAlertsTab() {
        setSelectedTab(TAB_DEAL_ALERTS);
    }

    public void selectProfileTab() {
        setSelectedTab(TAB_PROFILE);
    }

    /** Browse (stores, categories) lives under the Coupons tab. */
    public void selectBrowseNavItem() {
        setSelectedTab(TAB_COUPONS);
    }

    public void selectDealsNavItem() {
        setSelectedTab(TAB_DEALS);
    }

    /** Marks the tab as selected without changing the screen. */
    private void setSelectedTab(int tab) {
        currentTab = tab;
        bottomNavigationActive = true;
        updateNavigationBar();
    }

    /** Marks the tab opened before the current one again (its screen is left by Back). */
    public void restorePreviousTab() {
        setSelectedTab(tabHistory.isEmpty() ? TAB_DEALS : tabHistory.pop());
    }

    public DealsFragment getDealsFragment() {
        return dealsFragment;
    }

    public CouponsFragment getCouponsFragment() {
        return couponsFragment;
    }

    public ProfileFragment getProfileFragment() {
        return profileFragment;
    }

    public SettingsFragment getSettingsFragment() {
        return settingsFragment;
    }

    public void setSettingsFragment(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    public void openPreferenceCenter() {
        swapFragment(PREFERENCE_CENTER);
    }

    public void openAppFeedback() {
        swapFragment(FEEDBACK);
    }

    public void showFeedback() {
        openAppFeedback();
    }

    // -- Bottom navigation ---------------------------------------------------

    /** Draws the tabs: the selected one in the accent colour while the navigation is active. */
    public void updateNavigationBar() {
        TextView[] tabs = {dealsTabText, couponsTabText, forumsTabText, dealAlertsTabText, profileTabText};
        int selected = ContextCompat.getColor(this, R.color.blue_sd);
        int normal = ContextCompat.getColor(this, AppPreferences.midnightTheme ? R.color.MedGray : R.color.grey_55);
        navigationContainer.setBackgroundColor(AppPreferences.midnightTheme ? ContextCompat.getColor(this, R.color.grey_30) : Color.WHITE);
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(bottomNavigationActive && i == currentTab ? selected : normal);
        }
    }

    public void updateNavigation() {
        updateNavigationBar();
    }

    public void showBottomNavigation() {
        bottomNavigationHidden = false;
        navigationContainer.setVisibility(View.VISIBLE);
        dividerBorder.setVisibility(View.VISIBLE);
    }

    public void hideBottomNavigation() {
        bottomNavigationHidden = true;
        navigationContainer.setVisibility(View.GONE);
        dividerBorder.setVisibility(View.GONE);
    }

    public boolean isBottomNavigationHidden() {
        return bottomNavigationHidden;
    }

    /** The current tab is shown as selected again (a screen that belongs to it is on top). */
    public void activateBottomNavigation() {
        bottomNavigationActive = true;
        updateNavigationBar();
    }

    /** No tab is shown as selected while a screen outside the tabs is on top. */
    public void deactivateBottomNavigation() {
        bottomNavigationActive = false;
        updateNavigationBar();
    }

    /** Shows the profile tab's dot for the signed-in user's new badge. */
    public static void showBadge() {
        badgePending = true;
        if (running != null) {
            running.profileBadge.setVisibility(View.VISIBLE);
        }
    }

    /** Shows the signed-in user's unread message count on the profile tab (hidden at 0). */
    public void updateUnreadBadge() {
        int count = AppPreferences.user != null ? AppPreferences.user.getUnreadpmcount() : 0;
        if (count > 0) {
            profileBadge.setText(Integer.toString(Math.min(count, 99)));
            profileBadge.setVisibility(View.VISIBLE);
        } else {
            profileBadge.setText("");
            profileBadge.setVisibility(badgePending ? View.VISIBLE : View.GONE);
        }
    }

    // -- Cache ---------------------------------------------------------------

    public void addToCache(String cacheKey, Object obj, Class type) {
        PageCache.put(cacheKey, obj, type);
    }

    public void cacheResponse(String cacheKey, Object obj, Class type) {
        addToCache(cacheKey, obj, type);
    }

    public void saveArgument(String cacheKey, Object obj, Class type) {
        addToCache(cacheKey, obj, type);
    }

    public <T> T getCachedObject(String cacheKey, Class<T> type) {
        return PageCache.get(cacheKey, type);
    }

    public Long getCachedTimestamp(String cacheKey) {
        return PageCache.getTimestamp(cacheKey);
    }

    public boolean isInCache(String cacheKey) {
        return PageCache.contains(cacheKey);
    }

    public void removeFromCache(String cacheKey) {
        PageCache.remove(cacheKey);
    }

    public void clearCache() {
        PageCache.clear();
    }

    /** True while a list fetched at fetchTime (ms) is less than 15 minutes old. */
    public boolean isCacheFresh(long fetchTime) {
        return fetchTime > 0 && EvlaroUtils.isWithinMinutes(fetchTime, 15);
    }

    /** The forum summary depends on the signed-in user, so it is fetched again after a sign-in. */
    public static void refreshForumSummaryCache() {
        PageCache.remove("ForumSummary");
    }

    /** Cached screens and the search bar belong to the user who left, so both are cleared. */
    public void onUserLoggedOut() {
        clearCache();
        resetSearchState();
        badgePending = false;
        updateUnreadBadge();
        instantiateFragment(TAB_DEALS, "DealsFragment");
    }

    public void applyThemeChanges() {
        recreate();
    }

    // -- Deal and thread detail ----------------------------------------------

    public boolean isNewDealDetailEnabled() {
        return AppConfig.newDealDetailEnabled;
    }

    /** The next deal opened through showDealDetailFragment opens at its last post. */
    public void setJumpToLastPost(boolean jumpToLastPost) {
        this.jumpToLastPost = jumpToLastPost;
    }

    public Fragment showDealDetailFragment(Deal deal, Fragment caller, int position) {
        return openDeal(deal, caller, position, null, jumpToLastPost, false, null);
    }

    public Fragment swapDealDetailFragment(Deal deal, Fragment caller, int position) {
        return showDealDetailFragment(deal, caller, position);
    }

    /**
     * Opens a deal known only by its thread id (a link, a notification): the thread is fetched
     * first, with the loading bar shown, and opened when it arrives.
     */
    public void showThreadDetail(int threadId, final Fragment caller, final boolean jumpToLastPost) {
        setLoading(true);
        ViewModelProviders.of(this, viewModelFactory).get(DealDetailViewModel.class).fetchThread(threadId, new Callback<Thread>() {
            @Override
            public void onResponse(Call<Thread> call, Response<Thread> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                setLoading(false);
                Thread thread = response.body();
                if (thread != null && "success".equals(thread.getStatus())) {
                    openDeal(thread, caller, -1, null, jumpToLastPost, false, null);
                } else if (thread != null && "Invalid auth_token and apikey".equals(thread.getMessage())) {
                    AppUtils.handleInvalidAuth(NavigationPage.this);
                } else {
                    Toast.makeText(NavigationPage.this, R.string.thread_retrieve_error_message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Thread> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                setLoading(false);
                Toast.makeText(NavigationPage.this, R.string.thread_retrieve_error_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void openThread(int threadId, Fragment caller, boolean jumpToLastPost) {
        showThreadDetail(threadId, caller, jumpToLastPost);
    }

    public Fragment openThread(Thread thread, Fragment caller, int position, String source, boolean jumpToLastPost, boolean featured, String section) {
        return openDeal(thread, caller, position, source, jumpToLastPost, featured, section);
    }

    /** Opens a post's thread (e.g. the deal just posted) by its id. */
    public void openPost(int threadId, Fragment caller, boolean jumpToLastPost, String source) {
        showThreadDetail(threadId, caller, jumpToLastPost);
    }

    /** Opens the deal whose thread id is given as text (e.g. from a React Native screen). */
    public void showDealDetails(String threadId) {
        if (threadId != null && threadId.trim().matches("\\d+")) {
            showThreadDetail(Integer.parseInt(threadId.trim()), null, false);
        }
    }

    /** Opens a deal from its link (evlaro://thread/123 or a web link to a thread). */
    public void showDeal(String url) {
        handleDeepLink(url);
    }

    /**
     * Shows a deal (a list item or a full thread) over the current screen, on the back stack as
     * "DealDetailFragment": the new detail screen when enabled, else the classic one. caller is the
     * screen Back returns to; position is the item's place in its list (-1 if none).
     */
    private Fragment openDeal(Deal deal, Fragment caller, int position, String source, boolean jumpToLastPost,
                              boolean featured, String section) {
        this.jumpToLastPost = false;
        if (deal == null) {
            return null;
        }
        dismissSearchPanel();
        DealDetailFragment detail;
        if (isNewDealDetailEnabled()) {
            NewDealDetailFragment newDetail = new NewDealDetailFragment();
            if (position >= 0) {
                newDetail.setPosition(position);
            }
            if (caller != null) {
                newDetail.setCallerFragment(caller);
            }
            newDetail.setSource(source);
            newDetail.setFeatured(featured);
            newDetail.section = section;
            ViewModelProviders.of(this, viewModelFactory).get(DealDetailViewModel.class).setDeal(deal);
            detail = newDetail;
        } else {
            detail = new DealDetailFragment();
        }
        detail.setParent(caller);
        detail.setTab(currentTab);
        detail.setJumpToLastPost(jumpToLastPost);
        detail.setDeal(deal);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.tab_fragment, detail, "DealDetailFragment")
                .addToBackStack("DealDetailFragment")
                .commitAllowingStateLoss();
        return detail;
    }

    /** The deal on screen loads again (after it was edited). */
    public void refreshDeal(boolean reloadComments) {
        Fragment top = getTopFragment();
        if (top instanceof NewDealDetailFragment) {
            ((NewDealDetailFragment) top).reload(reloadComments);
        } else if (top instanceof DealDetailFragment && ((DealDetailFragment) top).getmDeal() != null) {
            ((DealDetailFragment) top).setDeal(((DealDetailFragment) top).getmDeal());
        }
    }

    /** Deals shown on the local deals list, for the map. */
    public void addDeals(Deals deals) {
        if (deals != null && deals.getDeals() != null) {
            this.deals.addAll(deals.getDeals());
        }
    }

    public List<Deal> getDeals() {
        return deals;
    }

    /** The local map starts at the user's location when it is known. */
    public GoogleMapOptions getMapOptions() {
        GoogleMapOptions options = new GoogleMapOptions().compassEnabled(true).zoomControlsEnabled(true);
        if (AppPreferences.userLocation != null) {
            options.camera(CameraPosition.fromLatLngZoom(AppPreferences.userLocation, 12f));
        }
        return options;
    }

    // -- Deep links ----------------------------------------------------------

    /**
     * Opens the screen a link names. evlaro://thread/123 (also post, frontpage, populardeals,
     * localdeal) and web links to a thread open that deal; evlaro://coupons, evlaro://cpn and
     * evlaro://categories open those lists; server-driven screens (evlaro://...Screen, ...Feed,
     * evlaro://category/<slug>) open as ScreenTypeFragment; evlaro://store/<id> opens that store's
     * page (BrowseStoreDetailFragment); other links to one
     * store, category or ranker page are opened by the search screen; evlaro://blackfriday... opens the special event and
     * evlaro://cybermonday... the Cyber Week page; other web links open in the web page screen.
     */
    public void handleDeepLink(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        List<String> path = uri.getPathSegments();

        SlickURL link = new SlickURL(url);
        switch (link.getType()) {
            case THREAD:
            case POST:
            case FRONTPAGE:
            case POPULARDEALS:
            case LOCALDEAL:
                if (link.getId() > 0) {
                    showThreadDetail((int) link.getId(), null, false);
                    return;
                }
                break;
            default:
                break;
        }

        if ("evlaro".equals(scheme)) {
            switch (host) {
                case "frontpage":
                case "deals":
                    if (path.isEmpty()) {
                        instantiateFragment(TAB_DEALS, "DealsFragment");
                        return;
                    }
                    break;
                case "coupons":
                case "cpn":
                    if (path.isEmpty()) {
                        instantiateFragment(TAB_COUPONS, "CouponsFragment");
                        return;
                    }
                    break;
                case "categories":
                case "categoriesbyslug":
                    if (path.isEmpty()) {
                        swapFragment(12);
                        return;
                    }
                    break;
                case "forum":
                case "forums":
                    instantiateFragment(TAB_FORUMS, "ForumsFragment");
                    return;
                case "dealalerts":
                    instantiateFragment(TAB_DEAL_ALERTS, "DealAlertsFragment");
                    return;
                case "profile":
                    instantiateFragment(TAB_PROFILE, "ProfileFragment");
                    return;
                case "settings":
                    swapFragment(SETTINGS);
                    return;
                case "blackfriday": {
                    Intent intent = new Intent(this, SpecialEventsActivity.class);
                    intent.putExtra("SpecialEvent", "BlackFriday");
                    intent.putExtra("DeepLink", url);
                    startActivityForResult(intent, 2);
                    return;
                }
                case "cybermonday": {
                    Intent intent = new Intent(this, CyberWeekActivity.class);
                    intent.putExtra("DeepLink", url);
                    startActivityForResult(intent, 2);
                    return;
                }
                default:
                    break;
            }
            // A store link (evlaro://store/<id>, e.g. a store card of a server-driven screen) opens
            // the store's page.
            if ("store".equals(host) && path.size() == 1 && TextUtils.isDigitsOnly(path.get(0))) {
                BrowseStoreDetailFragment store = BrowseStoreDetailFragment.newInstance(Integer.parseInt(path.get(0)), null, null);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.tab_fragment, store, "BrowseStoreDetailFragment")
                        .addToBackStack("BrowseStoreDetailFragment")
                        .commitAllowingStateLoss();
                return;
            }
            // A server-driven screen (evlaro://frontpageScreen, ...UnifiedFeed, one category's
            // deals) is shown by ScreenTypeFragment.
            if (host.endsWith("screen") || host.endsWith("feed")
                    || ("category".equals(host) || "store".equals(host)) && path.size() == 1) {
                showScreen(url);
                return;
            }
            // One store, category or ranker page: the search screen fetches and shows it.
            Intent search = new Intent(this, SearchActivity.class);
            search.setAction(Intent.ACTION_VIEW);
            search.setData(uri);
            startActivityForResult(search, 2);
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            Intent web = new Intent(this, WebviewActivity.class);
            web.putExtra("WebviewUrl", url);
            web.putExtra("Title", getString(R.string.app_name));
            startActivity(web);
        }
    }

    // -- Search panel (the search bar) and its ranker --------------------------

    public SearchBarController getSearchPanel() {
        return searchToolbar;
    }

    public void setSearchPanelVisible(boolean visible) {
        searchToolbarFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showSearchToolbar() {
        setSearchPanelVisible(true);
        expandSearchPanel();
    }

    public void hideSearchPanel() {
        dismissSearchPanel();
        setSearchPanelVisible(false);
    }

    /** The search bar shows at full height with its search field. */
    public void expandSearchPanel() {
        setSearchPanelVisible(true);
        ViewGroup.LayoutParams params = searchToolbarFrame.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        searchToolbarFrame.setLayoutParams(params);
        searchToolbar.showSearchView();
    }

    public void collapseSearchPanel() {
        searchToolbar.collapseSearchBar();
    }

    /** Drops what the search bar has open (popups, dim overlay, ranker, keyboard). */
    public void dismissSearchPanel() {
        searchToolbar.dismissPopups();
        hideSearchOverlay();
        hideRanker();
        if (searchToolbar.getSearchView() != null && searchToolbar.getSearchView().hasFocus()) {
            searchToolbar.hideInputMethod();
        }
    }

    public void closeSearchPanel() {
        dismissSearchPanel();
    }

    public void hideOffCanvas() {
        dismissSearchPanel();
    }

    public void focusSearchPanel() {
        if (searchToolbar.getSearchView() != null) {
            searchToolbar.getSearchView().requestFocus();
        }
    }

    /** The search bar's own state (categories label, tools button) goes back to the default. */
    public void resetSearchPanel() {
        searchToolbar.setNavigationIcon(false);
        searchToolbar.showSearchView();
    }

    /** An empty search bar with nothing open over the screen. */
    public void resetSearchState() {
        dismissSearchPanel();
        searchToolbar.clearSearch();
    }

    /** The categories screen shows the search bar with its categories label in place of the field. */
    public void showSearchFullScreen() {
        expandSearchPanel();
        searchToolbar.setNavigationIcon(true);
    }

    /** The search bar with its result controls (sort, filter, count). */
    public void showSearchResults() {
        expandSearchPanel();
        searchToolbar.showSearchControls();
        // DealsFragment calls this for the Local tab: its map button opens the local map.
        searchToolbar.showMapButton();
    }

    /** Dims the screen under the search bar; a touch on the dim closes the bar's popups. */
    public void showSearchOverlay() {
        searchOverlay.setVisibility(View.VISIBLE);
        searchOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchToolbar.dismissPopups();
                hideSearchOverlay();
                hideRanker();
                return true;
            }
        });
    }

    public void hideSearchOverlay() {
        searchOverlay.setVisibility(View.GONE);
    }

    /** Shows the pending ranker phrase (tap to search it again) and the recent searches. */
    public void updateRanker() {
        boolean showRanker = false;
        if (AppConfig.rankerTitle != null) {
            rankerSlugText.setText(AppConfig.rankerTitle);
            rankerLayout.setVisibility(View.VISIBLE);
            rankerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideRanker();
                    searchToolbar.sendSearchQuery(AppConfig.pendingSearchQuery, true, false);
                    AppConfig.setFlag("show_ranker", true);
                }
            });
            showRanker = true;
        } else {
            rankerLayout.setVisibility(View.GONE);
        }
        rankerSlugText.setTextColor(AppPreferences.midnightTheme ? Color.WHITE : ContextCompat.getColor(this, R.color.grey_55));
        rankerParent.setBackgroundColor(AppPreferences.midnightTheme ? ContextCompat.getColor(this, R.color.grey_30) : Color.WHITE);
        searchHistoryLayout.setVisibility(View.VISIBLE);
        EvlaroUtils.showSearchHistory(searchHistoryLayout, getLayoutInflater(), searchToolbar, showRanker);
        rankerParent.setVisibility(View.VISIBLE);
    }

    public void hideRanker() {
        rankerParent.setVisibility(View.GONE);
        searchHistoryLayout.removeAllViews();
    }

    public void hideSearchHistory() {
        searchHistoryLayout.removeAllViews();
        searchHistoryLayout.setVisibility(View.GONE);
    }

    /** The tab screens (front page) show again. */
    public void showFrontPage() {
        frontPageLayout.setVisibility(View.VISIBLE);
    }

    /** The search landing page covers the tab screens. */
    public void hideFrontPage() {
        frontPageLayout.setVisibility(View.GONE);
    }

    public void hideEditUsernameWebView() {
        webviewFrameEditUsername.removeAllViews();
        webviewFrameEditUsername.setVisibility(View.GONE);
    }

    // -- Top bar (search bar, header, toolbar) ---------------------------------

    public HeaderController getHeaderController() {
        return headerController;
    }

    public HeaderController getHeader() {
        return headerController;
    }

    public ToolbarController getToolbarController() {
        return toolbarController;
    }

    public ToolbarController searchBar() {
        return toolbarController;
    }

    public MenuController getMenuController() {
        return menuController;
    }

    /** The one Flutter engine this page's server-driven screens share; made on first use. */
    public FlutterEngine getFlutterEngine() {
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(this);
        }
        return flutterEngine;
    }

    public void setPageTitle(String title, String imageUrl) {
        headerController.setTitle(title, imageUrl);
    }

    public void setActionBarTitle(String title, String imageUrl) {
        setPageTitle(title, imageUrl);
    }

    public void setBackButtonVisible(boolean visible) {
        headerController.setBackButtonVisible(visible);
    }

    public void setUpButtonVisible(boolean visible) {
        setBackButtonVisible(visible);
    }

    /** The header (title and back button) replaces the search bar while enabled. */
    public void setToolbarEnabled(boolean enabled) {
        if (enabled) {
            toolbarController.showNestedState();
        } else {
            menuController.setMenuVisible(false, null);
            toolbarController.showRootState();
        }
    }

    public void showToolbar() {
        headerController.show();
    }

    public void showHome() {
        headerController.setBackButtonVisible(true);
    }

    /**
     * The top bar that fits the screen on top: the header with its back button over a pushed
     * screen, the search bar at a tab's root.
     */
    public void refreshToolbar() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 || childScreenShown) {
            toolbarController.showNestedState();
        } else {
            toolbarController.showRootState();
        }
    }

    /** The default top bar and bottom tabs again, after the post form. */
    public void restoreToolbar() {
        toolbarController.showRootState();
        toolbarController.setSearchEnabled(true);
        showBottomNavigation();
    }

    public boolean isToolbarRestored() {
        return toolbarRestored;
    }

    public void setToolbarRestored(boolean toolbarRestored) {
        this.toolbarRestored = toolbarRestored;
    }

    /** Only the back button stays in the top bar. */
    public void hideToolbarActions() {
        searchToolbar.hideToolsButton();
        headerController.hideContextMenuButton();
        menuController.setMenuVisible(false, null);
    }

    /** The post form takes the whole screen: no bottom tabs. */
    public void enterPostScreen() {
        toolbarRestored = false;
        hideBottomNavigation();
    }

    public void exitPostScreen() {
        showBottomNavigation();
        toolbarController.setSearchEnabled(true);
    }

    /** Shows the server-driven screen a link names, over the current one (Back returns). */
    public void showScreen(String url) {
        pendingScreenUrl = url;
        ScreenTypeFragment screen = new ScreenTypeFragment();
        screen.setScreenUrl(url);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.tab_fragment, screen, "ScreenTypeFragment")
                .addToBackStack("ScreenType")
                .commitAllowingStateLoss();
        setChildScreenShown(true);
    }

    public void setChildScreenShown(boolean shown) {
        childScreenShown = shown;
        headerController.setShowingDetail(shown);
    }

    public void setLoading(boolean loading) {
        lazyLoadProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void showLoading(boolean loading) {
        setLoading(loading);
    }

    public void clearFilters() {
        SearchFilterHelper.resetDefaults();
    }
}
