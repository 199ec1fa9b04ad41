/*
 * Shows one store's screen: it loads the store's offers from the API, splits them into three tabs
 * in a ViewPager with a sliding tab strip, and offers a popup menu to add a deal alert or a
 * frontpage preference for the store. The order of calls is fixed: onCreate builds the tab
 * metadata, onCreateView binds the views and starts loadStoreScreen, and a successful response
 * runs populateStoreTabs, which fills the tab lists, builds the pager adapter and creates the
 * popup. The menu actions call createDealAlert or saveFrontpagePreferences, whose callbacks set
 * the shared hasDealAlert or hasPreference flag and rebuild the menu. The host activity must be a
 * NavigationPage or a SearchActivity, and most methods branch on which one it is.
 */
package net.evlaro.android.browse;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evlaro.android.BaseFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.ApiResponse;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.DealAlert;
import net.evlaro.android.model.Store;
import net.evlaro.android.model.StoreScreen;
import net.evlaro.android.search.MenuController;
import net.evlaro.android.search.SearchActivity;
import net.evlaro.android.services.FrontpageHelper;
import net.evlaro.android.tab.SlidingTabLayout;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.AppSettings;
import net.evlaro.android.utility.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BrowseStoreDetailFragment extends BaseFragment {

    private static final String TAG = BrowseStoreDetailFragment.class.getName();
    /**
     * Bound by ButterKnife in onCreateView, so this and the other bound views are null until the
     * view exists.
     */
    @BindView(R.id.pager)
    ViewPager mViewPager;
    @BindView(R.id.sliding_tabs)
    SlidingTabLayout mSlidingTabLayout;
    /**
     * Empty-state layout, shown when a load fails; pulling it to refresh calls loadStoreScreen
     * again.
     */
    @BindView(R.id.no_data_refresh_layout)
    SwipeRefreshLayout noDataRefreshLayout;
    @BindView(R.id.no_data_layout_title)
    TextView noDataTitle;
    @BindView(R.id.no_data_layout_message)
    TextView noDataMessage;

    /**
     * Created only in populateStoreTabs, so it exists only after a successful load; the
     * preferences callback calls refresh on it.
     */
    private FrontpageHelper frontpageHelper;
    /**
     * Body of the last store response; it is null before the first response and after a response
     * with no body.
     */
    private StoreScreen storeScreen;
    /**
     * Together with hasPreference this decides which menu entries refreshPopupMenu offers; both
     * start false and the shown code only ever sets them to true.
     */
    boolean hasDealAlert = false;
    boolean hasPreference = false;

    /**
     * tabNames and tabColors are parallel resource arrays read at indexes 0 to 2; updateTabColors
     * also parses tabColors on every page change.
     */
    private String[] tabNames;
    private String[] tabColors;
    /**
     * Filled by initTabs with exactly three entries, and its size is the pager's page count.
     */
    private List<TabInfo> tabs = new ArrayList<>();
    /**
     * Kept in step with the selected page by the page change listener.
     */
    public int currentTab = 0;
    /**
     * Null until populateStoreTabs creates it, which is why refreshPopupMenu and handleBackPressed
     * check for null.
     */
    private ListPopupWindow popupWindow;
    /**
     * Labels of the entries now shown; onItemClick switches on this text, so each label must match
     * a case string exactly.
     */
    private String[] menuItems;
    String storeName = AppSettings.currentStore.getStoreName();
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * The store page of a store link (a store card of a server-driven screen): that store becomes
     * the current store, which the page loads. Shown on the host's back stack under
     * "BrowseStoreDetailFragment".
     */
    public static BrowseStoreDetailFragment newInstance(int storeId, String storeName, String storeLogoUrl) {
        JsonObject json = new JsonObject();
        json.addProperty("storeid", storeId);
        json.addProperty("store_name", storeName);
        json.addProperty("store_logo_url", storeLogoUrl);
        AppPreferences.setObject("evlaro_store", new Gson().fromJson(json, Store.class), Store.class);
        return new BrowseStoreDetailFragment();
    }

    //tab counts
    private int offerCount = 0;
    private int couponCount = 0;
    private int dealCount = 0;

    /**
     * Filled by populateStoreTabs and handed by reference to the coupon tab (1) and the deal tab
     * (2).
     */
    private List<StoreScreen.Offer> coupons = new ArrayList<>();
    private List<StoreScreen.Offer> deals = new ArrayList<>();

    /**
     * Immutable title and indicator color for one tab; getColor feeds the tab strip's colorizer.
     */
    static class TabInfo {

        private final int color;
        private final CharSequence title;
        private final int dividerColor;

        TabInfo(CharSequence title, int color, int dividerColor) {
            this.title = title;
            this.color = color;
            this.dividerColor = dividerColor;
        }

        int getColor() {

            return color;
        }

        CharSequence getTitle() {
            return this.title;
        }

    }

    /**
     * FragmentPagerAdapter keeps the fragments it creates in the given manager, so getItem runs
     * only for a position that has no fragment yet.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        private FragmentManager fragmentManager;

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentManager = fm;
        }

        @Override
        public int getCount() {
            // Always three after initTabs.
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).getTitle();
        }

        /**
         * Creates a BrowseStoreDetailTabFragment by reflection and gives it the data for its tab:
         * position 0 gets all offers plus best deals and additional content, 1 gets coupons and 2
         * gets deals. It reads storeScreen, so it works only once the adapter has been created by
         * populateStoreTabs after a successful load.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            try {
                String tabName = BrowseStoreDetailTabFragment.class.getName();
                fragment = (Fragment) Class.forName(tabName).newInstance();

                switch (position) {
                    case 0:
                        ((BrowseStoreDetailTabFragment)fragment).setOfferType(0);
                        ((BrowseStoreDetailTabFragment)fragment).setOffers(storeScreen.getOffers());
                        ((BrowseStoreDetailTabFragment)fragment).setBestDeals(storeScreen.getBestDeals());
                        ((BrowseStoreDetailTabFragment)fragment).setAdditionalContent(storeScreen.getAdditionalContent());
                        ((BrowseStoreDetailTabFragment)fragment).setStoreScreen(storeScreen);
                        break;
                    case 1:
                        ((BrowseStoreDetailTabFragment)fragment).setOfferType(1);
                        ((BrowseStoreDetailTabFragment)fragment).setOffers(coupons);
                        ((BrowseStoreDetailTabFragment)fragment).setStoreScreen(storeScreen);
                        break;
                    case 2:
                        ((BrowseStoreDetailTabFragment)fragment).setOfferType(2);
                        ((BrowseStoreDetailTabFragment)fragment).setOffers(deals);
                        ((BrowseStoreDetailTabFragment)fragment).setStoreScreen(storeScreen);
                        break;
                }
                ((BrowseStoreDetailTabFragment) fragment).setOfferType(position);

                //pass this fragment to the tab as its parent and host
                ((BrowseStoreDetailTabFragment) fragment).setParentFragment(BrowseStoreDetailFragment.this);
                ((BaseFragment) fragment).setHostFragment(BrowseStoreDetailFragment.this);


            } catch (Throwable t) {
                // Any failure in creating or setting up the fragment is sent to Crashlytics, and
                // the method then returns null.
                FirebaseCrashlytics.getInstance().recordException(t);
                return null;
            }

            return fragment;
        }
    }

    /**
     * Resolves the theme's row divider color, picks the normal or midnight color array from
     * AppSettings.midnightTheme, and builds the three TabInfo entries. Color.parseColor throws
     * IllegalArgumentException on a string it cannot parse, so every entry in both color arrays
     * must be a valid color string.
     */
    private void initTabs() {
        TypedValue typedValue = new TypedValue();
        getHostActivity().getTheme().resolveAttribute(R.attr.row_divider, typedValue, true);
        // With resolveRefs set to true, data holds the final value even when the attribute points
        // to another resource.
        int dividerColor = typedValue.data;
        tabNames = getResources().getStringArray(R.array.store_tab_names);
        if(!AppSettings.midnightTheme) {
            tabColors = getResources().getStringArray(R.array.store_tab_colors);
        } else {
            tabColors = getResources().getStringArray(R.array.store_midnight_tab_colors);
        }
        tabs.add(new TabInfo(tabNames[0], Color.parseColor(tabColors[0]), dividerColor));
        tabs.add(new TabInfo(tabNames[1], Color.parseColor(tabColors[1]), dividerColor));
        tabs.add(new TabInfo(tabNames[2], Color.parseColor(tabColors[2]), dividerColor));
    }

    /**
     * Sends the three id sets to the preferences endpoint with an empty params map. A "success"
     * status refreshes the frontpage helper, sets hasPreference and rebuilds the menu so "Add to
     * Preferences" goes away. Any other status shows the server's message, and an HTTP error or
     * network failure shows the generic error string. All UI work waits on isAttached, because the
     * callback can arrive after the fragment is detached.
     */
    private void saveFrontpagePreferences(final Set<Integer> likedIds, final Set<Integer> neutralIds, final Set<Integer> dislikedIds) {

        HashMap<String, String> params = new HashMap<String, String>();

        Call<ApiResponse> saveUserPrefsCall = EvlaroApplication.api.getApi().saveCategoryPreferences(params, likedIds, neutralIds, dislikedIds);

        saveUserPrefsCall.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                if(response.isSuccessful()) {
                    ApiResponse apiResponse = response.body();
                    // The constant goes first so that a null status counts as a non-success rather
                    // than throwing.
                    if("success".equals(apiResponse.getStatus())) {
                        frontpageHelper.refresh();
                        hasPreference = true;
                        if(isAttached()) {
                            refreshPopupMenu();
                            Toast.makeText(getHostActivity(), storeScreen.getStoreInfo().getStoreName() + " added to Frontpage Preferences", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if(isAttached()) {
                            Toast.makeText(getContext(), response.body().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if(isAttached()) {
                        Toast.makeText(getContext(), R.string.add_to_preferences_error_message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if(isAttached()) {
                    Toast.makeText(getContext(), R.string.add_to_preferences_error_message, Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    /**
     * Any host that is not a NavigationPage is cast to SearchActivity, so a third kind of host
     * would throw ClassCastException here.
     */
    private void setStoreActionBar(final String title, final String imageUrl) {

        if(getHostActivity() instanceof NavigationPage) {
            ((NavigationPage) getHostActivity()).setActionBarTitle(title, imageUrl);
        } else {
            ((SearchActivity) getHostActivity()).setActionBarTitle(title, imageUrl);
        }
    }
    /**
     * Rebuilds the popup's entries from the two flags. Both true hides the menu and sets no new
     * adapter; only hasDealAlert gives ["Add to Preferences"]; only hasPreference gives ["Add Deal
     * Alert"]; neither gives both entries. For example, after a deal alert succeeds on a store
     * with no preference, the menu shrinks from two entries to just "Add to Preferences".
     */
    private void refreshPopupMenu() {

        // Does nothing until populateStoreTabs has created the popup, or while the fragment is
        // detached.
        if (popupWindow != null && isAttached()) {
            MenuController menuController;
            if(getHostActivity() instanceof NavigationPage) {
                menuController = ((NavigationPage) getHostActivity()).getMenuController();
            } else {
                menuController = ((SearchActivity) getHostActivity()).getMenuController();
            }

            //hide menu if no options are available
            if(hasDealAlert && hasPreference) {
                menuController.setMenuVisible(false, this);
                return;
            } else {
                if (hasDealAlert) {
                    menuItems = new String[]{"Add to Preferences"};
                } else if (hasPreference) {
                    menuItems = new String[]{"Add Deal Alert"};
                } else {
                    menuItems = new String[]{"Add Deal Alert", "Add to Preferences"};
                }
            }
            // A new adapter over the new menuItems array, so the list and the click listener,
            // which indexes menuItems, see the same labels.
            MenuAdapter menuAdapter = new MenuAdapter(menuItems);
            popupWindow.setAdapter(menuAdapter);
            menuAdapter.notifyDataSetChanged();
            menuController.setMenuVisible(true, this);
        }
    }
    /**
     * Runs only while attached. It copies best deals into deals, then sorts the offers by type,
     * ignoring case: "coupon" goes to coupons, "deal" goes to deals, and any other type goes to
     * neither list. For example, offers of type coupon, Deal and other, plus two best deals, give
     * 1 coupon, 3 deals and an offerCount of 3. It then builds the pager, the colorizer, the page
     * listener and the popup menu.
     */
    private void populateStoreTabs() {
        BrowseStoreDetailFragment.TabPagerAdapter mPagerAdapter = null;
        if(isAttached()) {

            setStoreActionBar(storeScreen.getStoreInfo().getStoreName(), storeScreen.getStoreInfo().getStoreLogoUrl());
            coupons.clear();
            deals.clear();
            // Best deals are added first, so the deal tab lists them ahead of deal-type offers.
            for(int i = 0; i < storeScreen.getBestDeals().size(); i++) {
                deals.add(storeScreen.getBestDeals().get(i));
            }
            for(int i = 0; i < storeScreen.getOffers().size(); i++) {
                if(storeScreen.getOffers().get(i).getType().equalsIgnoreCase("coupon")) {
                    coupons.add(storeScreen.getOffers().get(i));
                } else if(storeScreen.getOffers().get(i).getType().equalsIgnoreCase("deal")) {
                    deals.add(storeScreen.getOffers().get(i));
                }
            }
            offerCount = storeScreen.getOffers().size();
            couponCount = coupons.size();
            dealCount = deals.size();

            // The child fragment manager makes this fragment the owner of the tab fragments.
            mPagerAdapter = new BrowseStoreDetailFragment.TabPagerAdapter(getChildFragmentManager());
            mViewPager.setAdapter(mPagerAdapter);
            // The custom tab layout must contain beginning_text, because updateTabColors looks up
            // that id in each tab.
            mSlidingTabLayout.setCustomTabView(R.layout.truncating_middle_text_view, R.id.beginning_text);
            mSlidingTabLayout.setViewPager(mViewPager);


            // The indicator under each tab takes that tab's color from tabs.
            mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
                @Override
                public int getIndicatorColor(int position) {
                    return tabs.get(position).getColor();
                }
            });

            // Keeps currentTab and the tab text colors in step with the page the user selects.
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    currentTab = position;
                    updateTabColors(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Colors tab 0 directly, because the listener fires only on later page changes.
            updateTabColors(0);

            // Alert tag ids are stored as string values, so the tag id is compared in its string
            // form; for example tagid 42 matches a stored "42". A tag id of 0 also counts as
            // already having an alert, which removes that menu option.
            Map<Integer, String> storeAlertsMap = AppUtils.getStoredMap(getContext(), "store_alerts_list");

            //preset button status
            if(storeScreen.getStoreInfo().getTagid() == 0 || storeAlertsMap.containsValue(String.valueOf(storeScreen.getStoreInfo().getTagid()))) {
                hasDealAlert = true;
            }

            // Same rule for the category id against the saved category preferences, where 0 also
            // removes the preference option.
            Map<Integer, String> categoriesMap = AppUtils.getCategoryPreferences(getContext());

            //preset button status
            if(storeScreen.getStoreInfo().getCategoryid() == 0 || categoriesMap.containsValue(String.valueOf(storeScreen.getStoreInfo().getCategoryid()))) {
                hasPreference = true;
            }

            // The helper and the popup are created only here, after a successful load.
            frontpageHelper = new FrontpageHelper(getHostActivity());
            popupWindow = new ListPopupWindow(getContext());
            popupWindow.setAnimationStyle(R.style.Animation);
            popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.menu_bg));
            // The popup width comes from an integer resource scaled to the device by
            // AppUtils.getScaledWidth.
            popupWindow.setWidth(AppUtils.getScaledWidth(getContext(), getResources().getInteger(R.integer.popup_width)));
            popupWindow.setDropDownGravity(Gravity.END);
            // If the host is neither NavigationPage nor SearchActivity, no anchor view is set.
            if(getHostActivity() instanceof NavigationPage) {
                popupWindow.setAnchorView(((NavigationPage) getHostActivity()).getMenuController().getAnchor());
            } else if(getHostActivity() instanceof SearchActivity) {
                popupWindow.setAnchorView(((SearchActivity) getHostActivity()).getMenuController().getAnchor());
            }
            refreshPopupMenu();
            popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Switches on the label and not on the position, because the same position can
                    // hold different actions depending on which flags are set.
                    switch(menuItems[position]) {
                        case "Add Deal Alert":

                            createDealAlert();

                            break;
                        case "Add to Preferences":

                            // Only the store's category id is sent, as a like; the neutral and
                            // dislike sets go out empty.
                            Set<Integer> likedIds = new HashSet<>();
                            Set<Integer> neutralIds = new HashSet<>();
                            Set<Integer> dislikedIds = new HashSet<>();

                            likedIds.add(storeScreen.getStoreInfo().getCategoryid());
                            saveFrontpagePreferences(likedIds, neutralIds, dislikedIds);
                            break;
                    }
                    // Closes right after starting either request; the request callbacks later
                    // rebuild the menu.
                    popupWindow.dismiss();
                }
            });
        }
    }

    /**
     * Creates an instant mobile deal alert titled with the store name, with the store's tag id as
     * the included tag. Does nothing until a store screen has loaded.
     */
    private void createDealAlert() {

        if(storeScreen != null) {

            Map<String, Object> params = new HashMap<>();
            params.put("keywords", "");
            params.put("forumid", "9");
            params.put("source", "Store Page Deal Alert Button");
            params.put("votelevel", 9999);
            params.put("ismobilenotification", true);
            params.put("isinstant", true);
            params.put("title", storeScreen.getStoreInfo().getStoreName());
            params.put("includetags", storeScreen.getStoreInfo().getTagid());

            final Context appContext = getContext().getApplicationContext();
            Call<DealAlert> dealAlertCreateCall = EvlaroApplication.api.getApi().dealAlertCreate(params);

            dealAlertCreateCall.enqueue(new Callback<DealAlert>() {
                @Override
                public void onResponse(Call<DealAlert> call, Response<DealAlert> response) {
                    if (response.isSuccessful()) {
                        BaseModel dealAlert = response.body();
                        if ("success".equals(dealAlert.getStatus())) {
                            //store the deal alert tag id in stored preferences
                            Map<Integer, String> storeAlertsMap = AppUtils.getStoredMap(appContext, "store_alerts_list");
                            // The new tag id is stored under a key equal to the map's current
                            // size; a map with 2 entries gets key 2.
                            int index = storeAlertsMap.size();
                            storeAlertsMap.put(index, String.valueOf(storeScreen.getStoreInfo().getTagid()));
                            AppUtils.saveStoredMap(appContext, storeAlertsMap, "store_alerts_list");
                            hasDealAlert = true;
                            if(isAttached()) {
                                refreshPopupMenu();
                                Toast.makeText(getHostActivity(), "Deal Alert added for " + storeScreen.getStoreInfo().getStoreName(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Only this exact error message starts the invalid-auth handling; any
                            // other failing status shows the server's message.
                            if ("error".equals(dealAlert.getStatus()) && "Invalid auth_token and apikey".equals(dealAlert.getMessage())) {
                                if(isAttached()) {
                                    AppUtils.handleInvalidAuth(getHostActivity());
                                }
                            } else {
                                if(isAttached()) {
                                    Toast.makeText(getContext(), dealAlert.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else {
                        if (isAttached()) {
                            Toast.makeText(getContext(), R.string.deal_alert_create_error_message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<DealAlert> call, Throwable t) {
                    if (isAttached()) {
                        Toast.makeText(getContext(), R.string.deal_alert_create_error_message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Turns the host's toolbar or search bar and back navigation back on, then reapplies the store
     * title and menu if a store has loaded, and finally calls the base class.
     */
    @Override
    public void restoreNavigation() {

        if(getHostActivity() instanceof NavigationPage) {
            ((NavigationPage) getHostActivity()).setToolbarEnabled(true);
            ((NavigationPage) getHostActivity()).showHome();
        } else {
            ((SearchActivity) getHostActivity()).setSearchBarVisible(true);
            ((SearchActivity) getHostActivity()).setBackEnabled(true);
        }
        if(storeScreen != null) {
            setStoreActionBar(storeScreen.getStoreInfo().getStoreName(), storeScreen.getStoreInfo().getStoreLogoUrl());
            refreshPopupMenu();
        }
        super.restoreNavigation();
    }

    /**
     * Requests the screen for AppSettings.currentStore's id; it is called from onCreateView and
     * from the pull-to-refresh listener. Only a successful HTTP response with status "success"
     * hides the empty state and builds the tabs. An invalid-auth error starts the invalid-auth
     * handling; any other outcome shows the empty state, titled with the current store's name and
     * no logo.
     */
    public void loadStoreScreen() {

        Map<String, String> params = new HashMap<>();
        params.put("storeid", String.valueOf(AppSettings.currentStore.getStoreid()));

        Call<StoreScreen> browseStoreDetailCall = null;
        browseStoreDetailCall = EvlaroApplication.api.getApi().getStoreScreen(params);

        browseStoreDetailCall.enqueue(new Callback<StoreScreen>() {
            @Override
            public void onResponse(Call<StoreScreen> call, Response<StoreScreen> response) {
                // The refresh spinner is stopped first on every path.
                noDataRefreshLayout.setRefreshing(false);
                // Assigned before the status check, so a failed response also replaces
                // storeScreen, and later null checks see the latest result.
                storeScreen = response.body();
                if(storeScreen != null && "error".equals(storeScreen.getStatus()) && "Invalid auth_token and apikey".equals(storeScreen.getMessage())) {
                    AppUtils.handleInvalidAuth(getContext());
                    return;
                }
                if(response.isSuccessful() && storeScreen != null && "success".equals(storeScreen.getStatus())) {
                    noDataRefreshLayout.setVisibility(View.GONE);
                    populateStoreTabs();

                } else {
                    noDataRefreshLayout.setVisibility(View.VISIBLE);
                    setStoreActionBar(AppSettings.currentStore.getStoreName(), null);
                }
            }

            @Override
            public void onFailure(Call<StoreScreen> call, Throwable t) {
                noDataRefreshLayout.setRefreshing(false);
                noDataRefreshLayout.setVisibility(View.VISIBLE);
                setStoreActionBar(AppSettings.currentStore.getStoreName(), null);
            }
        });
    }

    /**
     * Walks every tab in the strip and sets the tab font on each. The selected tab gets its own
     * parsed color and the others get MedGray; for example, tabIndex 1 colors only tab 1, with
     * tabColors[1].
     */
    public void updateTabColors(int tabIndex) {
        for (int i = 0; i < mSlidingTabLayout.getTabStrip().getChildCount(); i++) {
            TextView tabText = mSlidingTabLayout.getTabStrip().getChildAt(i).findViewById(R.id.beginning_text);
            tabText.setTypeface(EvlaroApplication.Typefaces.tabFont);
            if (i == tabIndex) {
                tabText.setTextColor(Color.parseColor(tabColors[tabIndex]));
            } else {
                tabText.setTextColor(getHostActivity().getResources().getColor(R.color.MedGray));
            }
        }
    }

    /**
     * Any exception from show is swallowed, including the one thrown when this is called before
     * populateStoreTabs has created the popup.
     */
    public void showPopupMenu() {

        if(isAttached()) {
            try {
                popupWindow.show();
            } catch (Exception e) {
                //fail silently to prevent crash
            }
        }
    }

    /**
     * The first back press only closes an open popup. Otherwise it turns off the host's toolbar or
     * back button and pops the host's back stack.
     */
    @Override
    public void handleBackPressed() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            if(getHostActivity() instanceof NavigationPage) {
                ((NavigationPage) getHostActivity()).setToolbarEnabled(false);
            } else {
                ((SearchActivity) getHostActivity()).setBackEnabled(false);
            }
            getHostActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Tab metadata must exist before the pager adapter and the colorizer read tabs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTabs();

    }

    /**
     * Adapter for the popup's fixed label array, with one text row per label.
     */
    private class MenuAdapter extends BaseAdapter {

        private String[] items;

        public MenuAdapter(String[] theItems) {
            items = theItems;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            // Rows are reused through convertView, and the ViewHolder stored in the row's tag
            // saves new findViewById calls.
            View v=convertView;
            BrowseStoreDetailFragment.MenuAdapter.ViewHolder holder = null;

            if(convertView == null) {
                holder = new BrowseStoreDetailFragment.MenuAdapter.ViewHolder();
                LayoutInflater inflater = getLayoutInflater();
                v = inflater.inflate(R.layout.listview_row, null);

                holder.rowLayout = (LinearLayout) v.findViewById(R.id.menu_item_linear_layout);
                holder.nameText = (TextView) v.findViewById(R.id.menu_name);
                // The row and text backgrounds follow the midnight theme setting at the time the
                // row is inflated.
                if(!AppSettings.midnightTheme) {
                    holder.rowLayout.setBackground(ContextCompat.getDrawable(getHostActivity(), R.drawable.search_menu_item));
                    holder.nameText.setBackground(ContextCompat.getDrawable(getHostActivity(), R.drawable.search_menu_item));
                } else {
                    holder.rowLayout.setBackground(ContextCompat.getDrawable(getHostActivity(), R.drawable.search_menu_item_midnight));
                    holder.nameText.setBackground(ContextCompat.getDrawable(getHostActivity(), R.drawable.search_menu_item_midnight));
                }
                v.setTag(holder);
            } else {
                holder = (BrowseStoreDetailFragment.MenuAdapter.ViewHolder) v.getTag();
            }
            // Guards against a row layout that has no menu_name view.
            if (holder.nameText != null) {
                holder.nameText.setText(items[position]);
                holder.nameText.setTypeface(EvlaroApplication.Typefaces.menuFont);
            }
            return v;
        }

        private class ViewHolder
        {
            LinearLayout rowLayout;
            TextView nameText;
        }
    }

    /**
     * Inflates and binds the layout, wires pull-to-refresh to loadStoreScreen, starts the first
     * load and registers a back-stack listener. The load starts again every time the view is
     * created.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.browse_store_detail_fragment, container, false);

        ButterKnife.bind(this, v);

        noDataRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadStoreScreen();
            }
        });

        noDataTitle.setTypeface(EvlaroApplication.Typefaces.titleFont);
        noDataMessage.setTypeface(EvlaroApplication.Typefaces.messageFont);
        loadStoreScreen();

        // When the top back-stack entry is named "BrowseStoreDetailFragment", navigation is
        // restored. Any exception is swallowed, such as an empty stack giving index -1, or an
        // entry with no name.
        backStackListener =
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        // restore navigation when this fragment is back on top of the stack
                        try {
                            if(getParentFragmentManager() != null) {
                                FragmentManager.BackStackEntry backStackEntry = getParentFragmentManager().getBackStackEntryAt(getParentFragmentManager().getBackStackEntryCount() - 1);
                                if (backStackEntry.getName().equals("BrowseStoreDetailFragment")) {
                                    restoreNavigation();
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                };
        getParentFragmentManager().addOnBackStackChangedListener(backStackListener);

        return v;
    }

    @Override
    public void onDestroyView() {
        getParentFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroyView();
    }

    /**
     * Rebinds the tab strip to the pager and recolors the page that is now selected.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(mSlidingTabLayout != null) {
            mSlidingTabLayout.setViewPager(mViewPager);
            updateTabColors(mViewPager.getCurrentItem());
        }
    }

}
