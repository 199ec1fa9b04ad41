/*
 * Builds a two-tab browse screen. initTabs fills the tab titles and indicator colors, then onCreateView
 * wires a ViewPager to a SlidingTabLayout, and the pager adapter creates each tab's fragment by
 * reflection from a string array of class names. The tabs list and tabClassNames are shared by the
 * adapter and the colorizer, so onCreate must run before onCreateView builds the pager. updateTabColors restyles
 * the tab titles whenever the selected index changes and after configuration changes.
 */
package net.evlaro.android.browse;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.BaseFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.search.SearchActivity;
import net.evlaro.android.tab.SlidingTabLayout;
import net.evlaro.android.utility.AppSettings;

public class BrowseFragment extends BaseFragment
{
    private ViewPager viewPager;
    /**
     * Indexed by pager position; its order must match tabClassNames, because the adapter reads
     * both with the same index.
     */
    private List<TabInfo> tabs = new ArrayList<>();
    /**
     * Each entry must name a class with a public no-argument constructor that extends
     * BaseFragment.
     */
    private String[] tabClassNames;
    private SlidingTabLayout _tabLayout;
    private FragmentManager.OnBackStackChangedListener backStackListener;

    @Override
    public void resetNavigationState()
    {
        NavigationPage.currentTag = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // initTabs appends without clearing, so each call on the same instance adds two more
        // entries.
        initTabs();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.browse_tab_fragment, container, false);
        getActivity().getActionBar();

        viewPager = (ViewPager) view.findViewById(R.id.browse_tab_pager);
        BrowsePagerAdapter pagerAdapter = new BrowsePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        final SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.browse_tab_sliding_tabs);
        _tabLayout = slidingTabLayout;

        slidingTabLayout.setCustomTabView(R.layout.browse_tabs_layout, R.id.browse_tab_name);
        slidingTabLayout.setViewPager(viewPager);

        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer()
        {
            @Override
            public int getIndicatorColor(int position)
            {
                // Reads tabs by strip position, so the strip must never hold more tabs than the
                // list.
                return tabs.get(position).getColor();
            }
        });

        //Highlight the title of the first tab.
        updateTabColors(0);

        // Only onPageSelected acts: it reapplies the title colors for the index it receives, and
        // the other two callbacks are empty.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                updateTabColors(position);
            }
        });

        // The listener outlives the view, as it must see BrowseStoreDetailFragment replace this
        // fragment; a new view replaces the previous one, and onDestroy removes the last.
        if (backStackListener != null)
        {
            getParentFragmentManager().removeOnBackStackChangedListener(backStackListener);
        }
        backStackListener = new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
                try
                {
                    // Sets the detail flag only when the top back-stack entry is named
                    // BrowseStoreDetailFragment. The two instanceof checks are independent, and
                    // any exception thrown by the check is swallowed, so the header is left
                    // unchanged.
                    if (getParentFragmentManager() != null && getParentFragmentManager().getBackStackEntryAt(getParentFragmentManager().getBackStackEntryCount() - 1).getName().equals("BrowseStoreDetailFragment"))
                    {
                        if (getActivity() instanceof NavigationPage)
                        {
                            ((NavigationPage) getActivity()).getHeader().setShowingDetail(true);
                        }
                        if (getActivity() instanceof SearchActivity)
                        {
                            ((SearchActivity) getActivity()).getHeader().setShowingDetail(true);
                        }
                    }
                } catch (Exception ex)
                {
                }

            }
        };
        getParentFragmentManager().addOnBackStackChangedListener(backStackListener);

        return view;
    }

    @Override
    public void onDestroy()
    {
        if (backStackListener != null)
        {
            getParentFragmentManager().removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;
        }
        super.onDestroy();
    }

    private void updateTabColors(int position)
    {
        // The selected color follows night mode: White when AppSettings.nightMode is on, grey_33
        // when it is off. Unselected tabs always get grey_99.
        final int color = AppSettings.nightMode ? R.color.White : R.color.grey_33;

        int childCount = _tabLayout.getTabStrip().getChildCount();

        // Every title is reset to the regular typeface, then colored. For example, with two tabs
        // and position 1, tab 0 gets grey_99 and tab 1 gets the selected color.
        for (int i = 0; i < childCount; i++)
        {
            ((TextView) _tabLayout.getTabStrip().getChildAt(i).findViewById(R.id.browse_tab_name)).setTypeface(EvlaroApplication.Typefaces.regular);

            if (i == position)
            {
                ((TextView) _tabLayout.getTabStrip().getChildAt(i).findViewById(R.id.browse_tab_name)).setTextColor(ContextCompat.getColor(getContext(), color));
            } else
            {
                ((TextView) _tabLayout.getTabStrip().getChildAt(i).findViewById(R.id.browse_tab_name)).setTextColor(ContextCompat.getColor(getContext(), R.color.grey_99));
            }
        }
    }

    @SuppressWarnings("Duplicates")
    private void initTabs()
    {
        tabClassNames = getResources().getStringArray(R.array.browse_tab_fragments);
        TypedValue typedValue = new TypedValue();
        // Resolves the row_divider theme attribute, and typedValue.data then holds the resolved
        // value passed to both tabs.
        getActivity().getTheme().resolveAttribute(R.attr.row_divider, typedValue, true);
        int dividerColor = typedValue.data;

        // Stores is first and categories second; this must line up with the order of
        // browse_tab_fragments.
        tabs.add(new TabInfo(getString(R.string.stores_tab), getResources().getColor(R.color.store_indicator), dividerColor));
        tabs.add(new TabInfo(getString(R.string.categories_tab), getResources().getColor(R.color.categories_indicator), dividerColor));
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // _tabLayout stays null until onCreateView has run. Rebinding the pager rebuilds the tab views, so
        // their colors must be reapplied for the current page.
        if (_tabLayout != null)
        {
            _tabLayout.setViewPager(viewPager);

            updateTabColors(viewPager.getCurrentItem());
        }
    }

    /**
     * Holds the values for one tab; its fields are final and set only in the constructor.
     */
    static class TabInfo
    {
        public TabInfo(CharSequence title, int indicatorColor, int dividerColor)
        {
            this.title = title;
            this.color = indicatorColor;
            this.dividerColor = dividerColor;
        }

        private final CharSequence title;
        private final int color;
        private final int dividerColor;

        int getColor()
        {
            return color;
        }

        CharSequence getTitle()
        {
            return title;
        }
    }

    class BrowsePagerAdapter extends FragmentStatePagerAdapter
    {
        private FragmentManager fragmentManager;

        BrowsePagerAdapter(final FragmentManager fm)
        {
            super(fm);

            this.fragmentManager = fm;
        }

        /**
         * Returns 2 after a single initTabs call.
         */
        @Override
        public int getCount()
        {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return tabs.get(position).getTitle();
        }

        @Override
        public int getItemPosition(Object object)
        {
            return super.getItemPosition(object);
        }

        /**
         * A new fragment is built for each requested position and given this BrowseFragment as its
         * host through the BaseFragment cast.
         */
        @Override
        public Fragment getItem(int position)
        {
            try
            {
                Fragment f = (Fragment) Class.forName(tabClassNames[position]).newInstance();
                ((BaseFragment) f).setHostFragment(BrowseFragment.this);

                return f;
            }
            catch (Throwable e)
            {
                // Any failure, from class lookup through the cast, is recorded to Crashlytics and
                // null is returned instead of a fragment.
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            return null;
        }
    }
}
