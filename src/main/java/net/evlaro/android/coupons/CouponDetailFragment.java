/*
 * Shows the current store's coupons as pages of a ViewPager under a SlidingTabLayout, one page for
 * each coupon kind the store offers. onCreate runs initTabs, which reads flags on
 * AppPreferences.store and fills two parallel structures, the tab list and the array of page
 * fragment class names. onCreateView then builds the pager adapter and tab strip from them, so
 * both must be ready first. The adapter creates each page by reflection from its class name and
 * sets this fragment as its parent, and page selections are reported to AnalyticsTracker.
 */
package net.evlaro.android.coupons;

import android.content.res.Configuration;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.BaseFragment;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.model.Store;
import net.evlaro.android.model.StoreScreen;
import net.evlaro.android.tab.SlidingTabLayout;
import net.evlaro.android.utility.AppPreferences;

public class CouponDetailFragment extends DealOutclickFragment {
    private static final String TAG = CouponDetailFragment.class.getName();

    private SlidingTabLayout tabLayout;
    private String[] tabFragmentClasses;
    @BindView(R.id.coupons_tab_pager)
    ViewPager mViewPager;
    /**
     * Parallel to tabFragmentClasses: entry i gives the title and color of the page built from
     * class name i. The adapter's page count comes from this list.
     */
    private List<TabInfo> tabs = new ArrayList<>();
    public int currentPosition = 0;

    String storeName = AppPreferences.store.getStoreName();

    /** Track-event string of the screen that opened this one (the event hub's coupon overlay). */
    public String sourceUrl;

    /**
     * The coupons of storeInfo's store, opened from a coupon offer of a store screen: the store
     * becomes the current store (as a linked store, one tab of all its coupons) and Back returns
     * to parentFragment.
     */
    public static CouponDetailFragment newInstance(StoreScreen.Offer offer, StoreScreen.StoreInfo storeInfo, BaseFragment parentFragment) {
        // Gson maps these keys onto Store fields by their JSON names, so each key must match one;
        // Gson ignores any key that matches nothing. Both logo keys receive the same URL.
        JsonObject json = new JsonObject();
        json.addProperty("storeid", storeInfo.getStoreid());
        json.addProperty("store_name", storeInfo.getStoreName());
        json.addProperty("store_logo_url", storeInfo.getStoreLogoUrl());
        json.addProperty("store_logo_marquee_url", storeInfo.getStoreLogoUrl());
        Store store = new Gson().fromJson(json, Store.class);
        // initTabs builds only the single online tab when AppPreferences.store reports deep
        // linking.
        store.setDeepLinking(true);
        AppPreferences.setObject("evlaro_store", store, Store.class);
        CouponDetailFragment fragment = new CouponDetailFragment();
        fragment.setParent(parentFragment);
        return fragment;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // tabLayout stays null until onCreateView has run. Otherwise the pager is attached to the
        // tab strip again after the configuration change.
        if (null != tabLayout) {
            tabLayout.setViewPager(mViewPager);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tabs are built here, before onCreateView needs them for the adapter and tab strip.
        // initTabs uses getActivity(), which is set by the time onCreate runs.
        initTabs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.coupons_detail_fragment, container, false);

        ButterKnife.bind(this, rootView);

        setHasOptionsMenu(true);
        // A NavigationPage host is told to select its coupons tab and, just below, to close its
        // search panel. Any other host skips both.
        if (getActivity() instanceof NavigationPage) {
            ((NavigationPage) getActivity()).selectCouponsTab();
        }

        setHasOptionsMenu(true);
        if (getActivity() instanceof NavigationPage) {
            ((NavigationPage) getActivity()).dismissSearchPanel();
        }

        mViewPager = (ViewPager) rootView.findViewById(R.id.coupons_tab_pager);
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(adapter);

        // Give the SlidingTabLayout the ViewPager
        tabLayout = (SlidingTabLayout) rootView.findViewById(R.id.coupons_sliding_tabs);
        tabLayout.setViewPager(mViewPager);
        // Each tab's indicator takes the color stored in its TabInfo.
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return tabs.get(position).getColor();
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // currentPosition outlives view recreation within this instance, and the
                // first-page report in onCreateView reads it.
                currentPosition = position;

                //track the selected tab
                if (AnalyticsTracker.eventCount != 2 && tabs != null) {
                    String store = AppPreferences.store.getStoreName();
                    AnalyticsTracker.trackSectionPage(store + ":" + ((tabs.get(position).title.toString().equalsIgnoreCase("Online")) ? "Online" : "InStore"), "Coupons");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        // With a single coupon tab, the tab strip is hidden and only the pager shows.
        if (tabFragmentClasses.length == 1) {
            tabLayout.setVisibility(View.GONE);
        }


        // onPageSelected does not fire for the page shown first, so page 0 is reported here under
        // the same eventCount rule.
        if (AnalyticsTracker.eventCount != 2 && currentPosition == 0 && tabs != null) {
            String store = AppPreferences.store.getStoreName();

            AnalyticsTracker.trackSectionPage(store + ":" + ((tabs.get(0).title.toString().equalsIgnoreCase("Online")) ? "Online" : "InStore"), "Coupons");
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up returns to the coupons list through the host activity, which must be a NavigationPage
        // or the cast throws. True is returned for every item, so no menu item is passed on to
        // other handlers.
        if (item.getItemId() == android.R.id.home) {
            ((NavigationPage) getActivity()).instantiateFragment(1, "CouponsFragment");
        }

        return true;
    }

    private void initTabs() {
        // Index 0 of this array is the online coupon page class and index 1 the in-store one, as
        // shown by the labels paired with them below.
        String[] tabFragmentClassesAll = getResources().getStringArray(R.array.coupon_tab_fragments);

        //initialize text divider color
        TypedValue tv = new TypedValue();
        // The divider color is resolved from the activity theme's row_divider attribute and stored
        // in each TabInfo.
        getActivity().getTheme().resolveAttribute(R.attr.row_divider, tv, true);
        int dividerColor = tv.data;

        // A deep-linked store gets only the online tab. Otherwise both tabs appear when the store
        // has both coupon kinds, one tab when it has only one kind, and the in-store tab when it
        // has neither.
        if (AppPreferences.store.isDeepLinking()) {
            tabFragmentClasses = new String[1];
            tabFragmentClasses[0] = tabFragmentClassesAll[0];
            tabs.add(new TabInfo(getString(R.string.online_label), ContextCompat.getColor(getActivity(), R.color.blue_sd), dividerColor));
        } else {
            if (AppPreferences.store.isHasOnlineCoupon() && AppPreferences.store.isHasInStoreCoupon()) {
                // The whole array is used here. With two TabInfo entries, the adapter asks only
                // for positions 0 and 1.
                tabFragmentClasses = getResources().getStringArray(R.array.coupon_tab_fragments);
                tabs.add(new TabInfo(getString(R.string.online_label), ContextCompat.getColor(getActivity(), R.color.blue_sd), dividerColor));
                tabs.add(new TabInfo(getString(R.string.in_store_label), ContextCompat.getColor(getActivity(), R.color.blue_sd), dividerColor));
            } else {
                tabFragmentClasses = new String[1];

                if (AppPreferences.store.isHasOnlineCoupon()) {
                    tabFragmentClasses[0] = tabFragmentClassesAll[0];
                    tabs.add(new TabInfo(getString(R.string.online_label), ContextCompat.getColor(getActivity(), R.color.blue_sd), dividerColor));
                } else {
                    tabFragmentClasses[0] = tabFragmentClassesAll[1];
                    tabs.add(new TabInfo(getString(R.string.in_store_label), ContextCompat.getColor(getActivity(), R.color.blue_sd), dividerColor));
                }

            }
        }
    }


    /**
     * Title, indicator color and divider color of one tab.
     */
    static class TabInfo {

        private final CharSequence title;
        private final int color;
        private final int dividerColor;

        TabInfo(CharSequence title, int color, int dividerColor) {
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
     * Creates tab pages on demand. FragmentStatePagerAdapter saves and drops pages that move out
     * of range, then calls getItem again to recreate them.
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter {


        private FragmentManager fragmentManager;


        TabPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
        }


        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, ("TabFragmentPagerAdapter.getItem , position: " + position));
            Fragment fragment = null;

            try {
                // The named class must be a Fragment with a public no-argument constructor. Any
                // failure, a missing class included, is logged to Crashlytics and null is
                // returned. If only the DealOutclickFragment cast fails, the fragment is still
                // returned, without a parent.
                String fragmentClassName = tabFragmentClasses[position];
                Log.d(TAG, ("TabFragmentPagerAdapter.getItem , tab name: " + tabFragmentClasses[position]));
                fragment = (Fragment) Class.forName(fragmentClassName).newInstance();
                ((DealOutclickFragment) fragment).setParent(CouponDetailFragment.this);
            } catch (Throwable e) {
                Crashlytics.logException(e);

            }

            return fragment;
        }


        @Override
        public int getCount() {
            // The page count follows tabs, not tabFragmentClasses.
            return tabs.size();
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).getTitle();
        }

    }

    @Override
    public void onBackPressed() {
        // Back pops the top entry of the activity's fragment back stack.
        getActivity().getSupportFragmentManager().popBackStack(); // Handle back nav here
    }
}
