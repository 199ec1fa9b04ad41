/*
 * Hosts a two-page pager of preference lists, liked then disliked, under a sliding tab strip, with
 * a dismissible tooltip and a back icon. onCreate fills tabInfos, and onCreateView depends on it:
 * the adapter's page count, the tab titles and the indicator color all read that list. Each page
 * is a fragment created by reflection from a class name in a string-array resource. It is given
 * this fragment as its parent and the LIKE or DISLIKE value at the same index. The selected tab's
 * text color is reapplied on every page change and after configuration changes, and back
 * navigation pops the activity back stack and restores the front page.
 */
package net.evlaro.android.deals.preferences;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.heapanalytics.android.internal.HeapInternal;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.tab.SlidingTabLayout;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;

/**
 * Preference center with tabs for liked and disliked preferences
 *
 */
public class FpPreferenceCenterFragment extends DealOutclickFragment {

    /**
     * Object values handed to the tab pages; PreferencesFragment compares its value against LIKE,
     * and any other value makes it show dislikes.
     */
    public static String LIKE = "Like";
    public static String DISLIKE = "Dislike";

    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    /**
     * Indexed by pager position: position 0 passes LIKE and position 1 passes DISLIKE, matching
     * the order in which initTabs adds the tabs.
     */
    private String[] tabObjectValues = {LIKE, DISLIKE};
    /**
     * Fully qualified class names read from a string-array resource in initTabs; getItem indexes
     * it by position, so it needs at least as many entries as tabInfos.
     */
    private String[] tabFragmentClasses;
    /**
     * Filled once in onCreate; its size is the page count, and its entries supply the tab titles
     * and indicator colors.
     */
    private List<TabInfo> tabInfos = new ArrayList<TabInfo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so tabInfos is already populated when the adapter and the tab
        // colorizer first read it.
        initTabs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fp_preference_center_fragment, container, false);
        // Only when the activity has a framework action bar are its logo, home button and title
        // changed and the options menu enabled.
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setLogo(R.drawable.actionbar_space_between_icon_and_title);
            getActivity().getActionBar().setHomeButtonEnabled(false);
            getActivity().getActionBar().setDisplayShowTitleEnabled(false);
            setHasOptionsMenu(true);
        }

        // Opening the preference center clears any search state and hides the search panel on
        // navigation activities.
        if (getActivity() instanceof NavigationPage) {
            NavigationPage navigationPage = (NavigationPage) getActivity();
            navigationPage.resetSearchState();
            navigationPage.dismissSearchPanel();
        }

        viewPager = (ViewPager) view.findViewById(R.id.fp_preferences_tab_pager);
        // The child fragment manager ties the page fragments to this fragment rather than to the
        // activity.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        ImageView backIcon = (ImageView) view.findViewById(R.id.back_icon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeapInternal.captureClick(v);
                onBackPressed();
            }
        });

        final RelativeLayout infoLayout = (RelativeLayout) view.findViewById(R.id.preference_center_info_layout);
        final ImageView infoIcon = (ImageView) view.findViewById(R.id.info_icon);
        TextView info_text = (TextView) view.findViewById(R.id.preference_center_info_text);
        ImageView info_text_settings_icon = (ImageView) view.findViewById(R.id.preference_center_info_settings_icon);

        AnalyticsTracker.trackAppPage("Settings:FPPreferenceCenter");

        // The initial tooltip state is read from AppConfig.tooltipDismissed when the view is
        // created: if dismissed, only the info icon shows, otherwise the full info layout shows.
        if (AppConfig.tooltipDismissed) {
            infoLayout.setVisibility(View.GONE);
            infoIcon.setVisibility(View.VISIBLE);
        } else {
            infoIcon.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }

        final ImageView close = (ImageView) view.findViewById(R.id.close_info);

        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeapInternal.captureClick(v);
                // Tapping the info icon clears the stored dismissed flag and reopens the tooltip;
                // the close button below sets the flag and collapses the tooltip back to the icon.
                AppConfig.setFlag("is_preference_center_tooltip_dismissed", false);
                infoIcon.setVisibility(View.GONE);
                infoLayout.setVisibility(View.VISIBLE);

            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeapInternal.captureClick(v);
                AppConfig.setFlag("is_preference_center_tooltip_dismissed", true);
                infoLayout.setVisibility(View.GONE);
                infoIcon.setVisibility(View.VISIBLE);
            }
        });

        if (AppPreferences.midnightTheme) {
            infoLayout.setBackgroundResource(R.drawable.info_layout_round_corners_midnight);
            info_text.setTextColor(Color.WHITE);
            info_text_settings_icon.setImageResource(R.drawable.icn_dealsettings_midnight);
        }

        tabLayout = (SlidingTabLayout) view.findViewById(R.id.fp_preference_center_sliding_tabs);
        // The custom tab layout is set before the pager is attached so the tabs are built from it;
        // updateTabColors looks up R.id.preferences_tab_name inside each tab view.
        tabLayout.setCustomTabView(R.layout.fp_preferences_tab_layout, R.id.preferences_tab_name);
        tabLayout.setViewPager(viewPager);

        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Both TabInfo entries carry the same color, so the indicator color stays the same
                // on either tab.
                return tabInfos.get(position).getColor();
            }

        });

        // The pager starts on page 0, so the first tab is colored as selected before any
        // page-change callback fires.
        updateTabColors(0);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateTabColors(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (tabLayout != null) {
            // Attaching the pager again rebuilds the tabs after a configuration change. Tab text
            // colors are applied again for the current page.
            tabLayout.setViewPager(viewPager);
            updateTabColors(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Pops the top entry of the activity's support back stack, then, on a navigation activity,
        // shows the front page and the search toolbar again.
        getActivity().getSupportFragmentManager().popBackStack();
        if (getActivity() instanceof NavigationPage) {
            NavigationPage navigationPage = (NavigationPage) getActivity();
            navigationPage.showFrontPage();
            navigationPage.showSearchToolbar();
        }
    }

    /**
     * Colors the selected tab's title with the accent color (subnav_frontpage in midnight theme,
     * blue_sd otherwise) and every other tab's title MedGray. It walks the tab strip's children by
     * index, so child i must be the tab for page i and must contain a preferences_tab_name
     * TextView.
     */
    private void updateTabColors(int selectedPosition) {

        final int color;
        if (AppPreferences.midnightTheme) {
            color = R.color.subnav_frontpage;
        } else {
            color = R.color.blue_sd;
        }

        for (int i = 0; i < tabLayout.getTabStrip().getChildCount(); i++) {
            if (i == selectedPosition) {
                TextView textView = (TextView) tabLayout.getTabStrip().getChildAt(i).findViewById(R.id.preferences_tab_name);
                textView.setTextColor(ContextCompat.getColor(getContext(), color));
            } else {
                TextView textView = (TextView) tabLayout.getTabStrip().getChildAt(i).findViewById(R.id.preferences_tab_name);
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.MedGray));
            }
        }
    }

    /**
     * Configures the preference tabs
     */
    private void initTabs() {
        tabFragmentClasses = getResources().getStringArray(R.array.fp_preference_tab_fragments);

        TypedValue typedValue = new TypedValue();
        // Resolves the row_divider theme attribute, following references; data then holds the
        // resolved value, which is stored in each TabInfo as its divider color.
        getActivity().getTheme().resolveAttribute(R.attr.row_divider, typedValue, true);
        final int dividerColor = typedValue.data;

        // Midnight theme switches the indicator color from subnav_profile to subnav_frontpage; the
        // resource id is turned into a color value by getColor below.
        int tabColor = R.color.subnav_profile;
        if (AppPreferences.midnightTheme) {
            tabColor = R.color.subnav_frontpage;
        }

        // Order matters: the liked tab comes first and the disliked tab second, lining up with
        // tabObjectValues and with the fragment class array.
        tabInfos.add(new TabInfo(getString(R.string.pref_liked_tab), getResources().getColor(tabColor), dividerColor));
        tabInfos.add(new TabInfo(getString(R.string.pref_disliked_tab), getResources().getColor(tabColor), dividerColor));
    }

    /**
     * Supplies one page per TabInfo; getItem creates pages on demand, and the
     * FragmentStatePagerAdapter base saves and restores their state.
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter {

        private FragmentManager fragmentManager;

        /**
         * Creates the adapter for the preference tabs.
         *
         * @param fm the <code>FragmentManager</code> that will interact with this adapter
         */
        TabPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentManager = fm;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            try {
                // The class must have a public no-argument constructor and extend
                // DealOutclickFragment; any failure, including a bad name or a failed cast, is
                // logged to Crashlytics and null is returned.
                fragment = (Fragment) Class.forName(tabFragmentClasses[position]).newInstance();
                ((DealOutclickFragment) fragment).setParent(FpPreferenceCenterFragment.this );
                ((DealOutclickFragment) fragment).setObjectValue( tabObjectValues[position]);
            } catch (Throwable t) {
                Crashlytics.logException(t);
                fragment = null;
            }
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            return tabInfos.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabInfos.get(position).getTitle();
        }
    }

    /**
     * Holds the title and color data for one tab; only the title and the indicator color have
     * getters.
     */
    static class TabInfo {
        private final CharSequence title;
        private final int color;
        private final int dividerColor;

        TabInfo(CharSequence title, int indicatorColor, int dividerColor) {
            this.title = title;
            this.color = indicatorColor;
            this.dividerColor = dividerColor;
        }

        CharSequence getTitle() {
            return title;
        }

        int getColor() {
            return color;
        }


    }
}
