/*
 * Loads popular deals page by page, using the last shown deal's id as the cursor, and appends them
 * to a PopularDealsAdapter shown in a ListView. Loading starts in onCreate, before any view
 * exists, so the callbacks check isAdded and the refresh layout for null. Scrolling near the end
 * asks for one next page at a time, the scroll direction collapses or restores the DealsFragment
 * tab bar, and pull-to-refresh resets the cursor, counters and adapter before starting from the
 * first page again.
 */
package net.evlaro.android.deals;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Deals;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The Popular tab of the deals pager: popular deals, one page at a time from populardeals, with
 * the next page asked for as the list nears its end and pull-to-refresh starting over.
 */
public class PopularTabFragment extends DealOutclickFragment implements AbsListView.OnScrollListener {
    private static final String TAG = PopularTabFragment.class.getName();

    private PopularDealsAdapter adapter;
    private ListView dealsList;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Id of the last deal shown; 0 asks for the first page.
     */
    private int lastDealId = 0;
    private boolean loadingMore = false;
    private boolean noMoreDeals = false;
    /**
     * Starts high so the first user scroll compares as moving up and restores, rather than
     * collapses, the tab bar.
     */
    private int lastScrollPosition = 99999;
    /**
     * True only after a touch scroll; reset when the view is made so scroll events from layout do
     * not move the tab bar.
     */
    private boolean userScrolling = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The analytics page counter restarts at 1 for each new fragment; onScroll raises it for
        // each page asked for.
        AnalyticsTracker.popularPageNum = 1;

        adapter = new PopularDealsAdapter(false, getActivity(), new Deals(), new DealClickListener() {
            @Override
            public void onDealClick(Deal deal, boolean jumpToLastPost, int position) {
                EvlaroUtils.markDealRead(getActivity(), deal);
                ((NavigationPage) getActivity()).getDealsFragment()
                        .instantiateDealDetailFragment(deal, jumpToLastPost, false);
            }
        });
        adapter.setAdMode(PopularDealsAdapter.MODE_POPULAR);
        loadDeals();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.popular_deals_tab_fragment, container, false);

        dealsList = (ListView) rootView.findViewById(R.id.popular_deals_list);
        dealsList.setAdapter(adapter);
        dealsList.setOnScrollListener(this);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.popular_deals_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // lastDealId 0 makes the next response count as a first page for the cache, and
            // clearing noMoreDeals lets paging run again after the list had ended.
            @Override
            public void onRefresh() {
                AnalyticsTracker.popularPageNum = 1;
                lastDealId = 0;
                noMoreDeals = false;
                adapter.clearDeals();
                adapter.resetAdSlots();
                loadDeals();
            }
        });

        userScrolling = false;
        return rootView;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        DealsFragment dealsFragment = ((NavigationPage) getActivity()).getDealsFragment();
        // Index just past the last visible row: first row 12 with 4 visible gives 16.
        int scrollPosition = firstVisibleItem + visibleItemCount;

        // Scrolling down collapses the tab bar and scrolling up brings it back.
        if (userScrolling && dealsFragment != null) {
            if (scrollPosition > lastScrollPosition) {
                dealsFragment.collapseTabBar();
            } else if (scrollPosition < lastScrollPosition) {
                dealsFragment.restoreTabBar();
            }
        }
        lastScrollPosition = scrollPosition;

        // With 20 items and scrollPosition 16, 16 >= 15 starts a load. Lists of 8 or fewer items
        // never page this way, and loadingMore keeps the repeated onScroll calls from sending a
        // second request while one is pending.
        if (visibleItemCount > 0 && totalItemCount > 8 && scrollPosition >= totalItemCount - 5
                && !loadingMore && !noMoreDeals) {
            loadingMore = true;
            AnalyticsTracker.popularPageNum++;
            loadDeals();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            userScrolling = true;
        }
    }

    private void loadDeals() {
        ServiceHelper.getService().popularDeals(ServiceHelper.getServiceUrl(), AppPreferences.authKey,
                EvlaroUtils.getTimestampToken(), lastDealId, "android", 0L, ServiceHelper.getVersionCode(),
                new Callback<Deals>() {
                    @Override
                    public void success(Deals deals, Response response) {
                        // Both are cleared before the isAdded check, so a response dropped after
                        // detaching does not leave paging blocked.
                        loadingMore = false;
                        stopRefreshing();
                        if (!isAdded() || deals == null) {
                            return;
                        }
                        if ("error".equals(deals.getStatus()) && "Invalid auth_token and apikey".equals(deals.getMessage())) {
                            EvlaroUtils.showAuthError(getContext());
                            return;
                        }
                        // A first page goes to the cache as the whole Deals object and stamps
                        // popularDealsTTL with the current time; later pages add only their list.
                        if (lastDealId == 0) {
                            addDealsToCache(POPULAR_DEALS, deals, Deals.class);
                            popularDealsTTL = System.currentTimeMillis();
                        } else {
                            addDealsCollectionToCache(POPULAR_DEALS, deals.getDeals());
                        }
                        List<Deal> page = deals.getDeals();
                        adapter.addDeals(deals);
                        adapter.notifyDataSetChanged();
                        // An empty or missing page ends paging until a refresh; otherwise the
                        // cursor moves to the id of the page's last deal.
                        noMoreDeals = page == null || page.isEmpty();
                        if (!noMoreDeals) {
                            lastDealId = page.get(page.size() - 1).getId();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Same reset as on success; the error dialog only appears while attached.
                        loadingMore = false;
                        stopRefreshing();
                        Log.d(TAG, "popular deals failed: " + error.getMessage());
                        if (isAdded()) {
                            EvlaroUtils.createOkDialog(getActivity(), getResources().getString(R.string.loading_error),
                                    getResources().getString(R.string.retrieving_deals_network_error)).show();
                        }
                    }
                });
    }

    private void stopRefreshing() {
        // Null when a response arrives before onCreateView has run.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }
}
