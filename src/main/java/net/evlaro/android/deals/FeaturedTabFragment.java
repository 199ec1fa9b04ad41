package net.evlaro.android.deals;

import android.os.Bundle;
import android.os.Parcelable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.heapanalytics.android.internal.HeapInternal;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Deals;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import org.parceler.Parcels;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FeaturedTabFragment extends DealOutclickFragment implements AbsListView.OnScrollListener {
    private static final String TAG = FeaturedTabFragment.class.getName();
    /**
     * This is static, so the pagination cursor is shared by every instance. onCreate without saved
     * state and onRefresh reset it to 0, and 0 means the first page.
     */
    private static int lastDealId = 0;

    private DealListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private View footerView;
    private boolean loadingMore = false;
    private boolean noMoreDeals = false;
    private boolean loadComplete = false;
    /**
     * A large starting value means the first real scroll position reads as an upward move, so the
     * tab bar is never collapsed on first layout.
     */
    private int lastScrollPosition = 99999;
    private boolean userScrolling = false;
    private FrameLayout sponsoredOverlay;
    private LinearLayout sponsoredLayout;
    /**
     * -1 means not yet counted, 0 means just refreshed, and a positive value is the item total
     * already seen. onScroll relies on these three states.
     */
    private int knownItemCount = -1;

    @BindView(R.id.featured_deals_list)
    ListView dealsList;

    //////////////////////////////////////////////////////////////////////////////
    /**
     * onSaveInstanceState
     * Save this fragment's results to restore if view destroyed and created while
     * fragment still hosted by activity
     *
     */
    //////////////////////////////////////////////////////////////////////////////
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Wrap the adapter's deals so they can be restored in onCreate
        Parcelable parcelledDeals = Parcels.wrap(adapter.getDeals());
        outState.putParcelable(TAG, parcelledDeals);
    }
    //////////////////////////////////////////////////////////////////////////////
    /**
     * onCreate
     * Restore state of this fragment's results from previous instantiation
     *
     */
    //////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        AnalyticsTracker.featuredPageNum = 1;

        // On restore, the pagination cursor is recomputed from the saved items and no load is
        // started. A fresh create resets the cursor and loads page 1.
        if (savedInstanceState != null) {

            // Restore the previous value of the modifiable data field.
            ArrayList<Deal> itemList = Parcels.unwrap(savedInstanceState.getParcelable(TAG));
            Deals deals = new Deals(itemList);

            updatePaginationState(itemList);
            loadComplete = true;
            Log.d(TAG, "new FeaturedResultsListAdapter(X) - items.size: " + itemList.size());

            adapter = new DealListAdapter(
                    getActivity(),
                    deals,
                    new DealClickListener() {
                        @Override
                        public void onDealClick(Deal deal, boolean jumpToLastPost,
                                                int position) {
                            EvlaroUtils.markDealRead(getActivity(), deal);
                            ((NavigationPage) getActivity()).getDealsFragment()
                                    .instantiateDealDetailFragment(deal, jumpToLastPost,
                                            false);
                        }
                    }
            );

        } else {

            lastDealId = 0;

            // This "new" is required to create an empty Deals, not a null Deals!
            Log.d(TAG, "new FeaturedResultsListAdapter(0)");

            adapter = new DealListAdapter(
                    getActivity(),
                    new Deals(),
                    new DealClickListener() {
                        @Override
                        public void onDealClick(Deal deal, boolean jumpToLastPost,
                                                int position) {
                            EvlaroUtils.markDealRead(getActivity(), deal);
                            ((NavigationPage) getActivity()).getDealsFragment()
                                    .instantiateDealDetailFragment(deal, jumpToLastPost,
                                            false);
                        }
                    }
            );

            loadDeals();
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * onCreateView
     *
     * @param inflater LayoutInflator - xml layout file inflator
     * @param container ViewGroup - group containing parent views
     * @param savedInstanceState Bundle - saved state of view to restore
     * @return View - view object instantiated and returned for this fragment
     */
    //////////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        final View rootView =
                inflater.inflate(R.layout.featured_deals_tab_fragment, container, false);

        // Bind annotated views
        ButterKnife.bind(this, rootView);
        ((NavigationPage) getActivity()).selectDealsTab();

        // The header is inflated with no parent and added as a list header. Tapping it opens the
        // sponsored panel, which starts hidden.
        final View headerView = getActivity().getLayoutInflater().inflate(R.layout.sponsor_info_header, null);
        sponsoredOverlay = (FrameLayout) rootView.findViewById(R.id.sponsored_overlay);
        sponsoredLayout = (LinearLayout) rootView.findViewById(R.id.sponsored_layout);

        TextView sponsoredTV = (TextView) headerView.findViewById(R.id.sponsored_text);
        sponsoredTV.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

        TextView sponsoredText = (TextView)sponsoredLayout.findViewById(R.id.sponsored_text);
        sponsoredText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
        TextView sponsoredLegend = (TextView)sponsoredLayout.findViewById(R.id.sponsored_legend);
        sponsoredLegend.setTypeface(EvlaroApplication.Fonts.openSansRegular);

        // Load A/B variant (off state) for a banner message at the top of this view
        int announcementVariantOff = 0;
        String abKey = "FeaturedAnnouncementBar";
        boolean isVariantEnabled = EvlaroUtils.checkAnnouncementVariant(
                announcementVariantOff, abKey, headerView.getContext());

        // Add announcement bar if A/B test says to
        if (isVariantEnabled) {
            ViewGroup headerGroup = (ViewGroup)headerView;
            DealsFragment dealsFragment = (DealsFragment) getParentFragment();
            String category = "Deals:Featured:";
            headerGroup.addView(
                    EvlaroUtils.createAnnouncementBar(
                            headerView.getContext(), dealsFragment, category), 0);
        }

        sponsoredLayout.setVisibility(View.GONE);
        sponsoredOverlay.setVisibility(View.GONE);
        dealsList.addHeaderView(headerView);
        headerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HeapInternal.captureClick(v); // Heap Analytics

                sponsoredLayout.setVisibility(View.VISIBLE);
                sponsoredOverlay.setVisibility(View.VISIBLE);
            }
        });

        footerView = getActivity().getLayoutInflater()
                .inflate(R.layout.infinite_scroll, null);

        // Set the adapter for the ListView
        dealsList.setAdapter(adapter);

        refreshLayout =
                (SwipeRefreshLayout) rootView.findViewById(R.id.featured_deals_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // A pull-refresh resets paging and analytics state, then clears the list. It also sets
            // knownItemCount to 0 so onScroll logs this as a refresh rather than a new page.
            @Override
            public void onRefresh() {
                AnalyticsTracker.featuredPageNum = 1;
                knownItemCount = 0;
                lastDealId = 0;
                adapter.clear();
                dealsList.removeHeaderView(headerView);

                // Refresh an announcement bar if A/B test says to
                if (EvlaroUtils.checkAnnouncementVariant(
                        0, "FeaturedAnnouncementBar", headerView.getContext()) &&
                        dealsList.getHeaderViewsCount() == 0 &&
                        ((ViewGroup)headerView).getChildCount() == 1) {
                    ViewGroup headerGroup = (ViewGroup)headerView;
                    DealsFragment dealsFragment = (DealsFragment) getParentFragment();
                    String category = "Deals:Featured:";
                    headerGroup.addView(
                            EvlaroUtils.createAnnouncementBar(
                                    headerView.getContext(), dealsFragment, category), 0);
                }
                if (dealsList.getHeaderViewsCount() == 0) {
                    dealsList.addHeaderView(headerView);
                }
                // Clearing featuredDeals means the no-network path has no old deals to put back
                // into the cleared list.
                featuredDeals = null;
                loadDeals();
            }
        });

        // track page view
        EvlaroApplication.tracker.setScreenName("Featured Deals");

        // firebase Analytics track page view
        EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Featured Deals", getClass().getName());
        EvlaroApplication.tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());


        // This is reset so that scroll events from setting the adapter and from layout do not
        // count as user scrolls.
        userScrolling = false;
        dealsList.setOnScrollListener(this);

        return rootView;
    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * onResume - called when the activity becomes visible to the user
     *
     */
    //////////////////////////////////////////////////////////////////////////////
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        userScrolling = false;
    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * onScroll: handle the ListView Scroll events
     *
     * @param view AbsListView
     * @param firstVisibleItem int - index of item at top (partial or full) in view
     * @param visibleItemCount int - no. of items in view
     * @param totalItemCount int - total no. of items (to scroll through)
     */
    //////////////////////////////////////////////////////////////////////////////
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

        DealsFragment dealsFragment = ((NavigationPage) getActivity()).getDealsFragment();

        if (dealsFragment.mViewPager != null) {

            // only handle scrolling once loading completed and while this tab is the current page
            if (loadComplete && dealsFragment.mViewPager.getCurrentItem() == 0) {

                int scrollPosition = firstVisibleItem + visibleItemCount;

                // Init or refresh pagination count tracking
                if (view.getLastVisiblePosition() >= knownItemCount) { // on last page
                    if (knownItemCount > 0) { // more deals loaded
                        AnalyticsTracker.featuredPageNum++;
                        AnalyticsTracker.trackDealsPage("Featured",
                                "unknown", // unknown header or search term
                                AnalyticsTracker.featuredPageNum
                        );
                    } else if (knownItemCount == 0) { // pull-refresh
                        AnalyticsTracker.trackDealsPage("Featured",
                                "refresh", AnalyticsTracker.featuredPageNum
                        );
                    }
                    knownItemCount = totalItemCount;
                }

                // Handle collapsing and restoring the tab bar
                if (userScrolling) {
                    if (scrollPosition > lastScrollPosition) { // User scrolling down

                        dealsFragment.collapseTabBar();

                    } else if (scrollPosition < lastScrollPosition) { // User scrolling up

                        dealsFragment.restoreTabBar();
                    }
                }

                lastScrollPosition = scrollPosition;
            }

            // Handle end of list loading of more deals
            if (visibleItemCount > 0 && totalItemCount > 8 &&
                    (firstVisibleItem + visibleItemCount) >= totalItemCount - 5 &&
                    !loadingMore && !noMoreDeals) {
                loadingMore = true;
                loadMore();
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * onScrollStateChanged
     * Notifies the view that the scroll state has changed.
     *
     * @param view View whose scroll state is being reported
     * @param scrollState int The new scroll state.
     */
    //////////////////////////////////////////////////////////////////////////////
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            userScrolling = true;
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * loadDeals
     *
     *     Retrieves the featured deals from the Evlaro API and creates the
     *     deal list UI element
     */
    //////////////////////////////////////////////////////////////////////////////
    private void loadDeals() {

        // If network not ready, exit method

        if (!EvlaroUtils.checkNetworkAndWarn(getActivity())) {

            loadingMore = false;
            if (adapter != null) {
                hideFooter();
                if (featuredDeals != null && featuredDeals.getSize() > 0)
                {
                    adapter.addDeals(featuredDeals);
                    adapter.notifyDataSetChanged();
                }
            }

            stopRefreshing();
            loadComplete = true;

            return;
        }

        // If network ready, continue to load the deals
        {
            loadComplete = false;
            ServiceHelper.getService().featuredDeals(
                    ServiceHelper.getServiceUrl(),
                    AppPreferences.authKey,
                    EvlaroUtils.getTimestampToken(), 1,
                    lastDealId, "android", ServiceHelper.getVersionCode(),
                    new Callback() {
                        @Override
                        public void success(Object o, Response response) {
                            handleDeals((Deals)o, response);
                        }

                        public void handleDeals(Deals deals, Response response) {
                            if (isAdded() && deals != null) {
                                // An auth error removes the footer, stops the spinner and clears
                                // the loading flags. The list is not changed.
                                if ("error".equals(deals.getStatus()) && "Invalid auth_token and apikey".equals(deals.getMessage())) {
                                    hideFooter();
                                    stopRefreshing();
                                    EvlaroUtils.showAuthError(getContext());
                                    loadingMore = false;
                                    loadComplete = true;
                                }
                                else {
                                    // Remove the footer view from the deal list
                                    hideFooter();
                                    Log.i(TAG, "deals size = " + deals.getSize());
                                    loadingMore = false;
                                    // A lastDealId of 0 marks the first page. That page replaces
                                    // the cached object and stamps its time, while later pages are
                                    // appended to the cached collection under the same key.
                                    if (lastDealId == 0) {
                                        // Only save featured deal page 1 to cache
                                        addDealsToCache("FeautredDeals", deals, Deals.class);
                                        featuredDealsTTL = System.currentTimeMillis();
                                    } else {
                                        addDealsCollectionToCache("FeautredDeals", deals.getDeals());
                                    }
                                    adapter.addDeals(deals);
                                    adapter.notifyDataSetChanged();
                                    if (deals != null) {
                                        // Done after adding to the adapter. An empty page sets
                                        // noMoreDeals, which stops further loadMore calls.
                                        // Otherwise the cursor moves to the last deal's id.
                                        updatePaginationState(deals.getDeals());
                                    }
                                    stopRefreshing();
                                    loadComplete = true;
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Dialogs happen only while the fragment is attached and visible.
                            // The footer, loadingMore and loadComplete are reset in every case so
                            // scrolling is not stuck.
                            if (isAdded() && EvlaroUtils.isFragmentVisible(FeaturedTabFragment.this)) {
                                // NETWORK errors show the network dialog, every other kind shows
                                // the unexpected-error dialog. Both stop the spinner.
                                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                                    EvlaroUtils.createOkDialog(getActivity(),
                                            getResources().getString(R.string.loading_error),
                                            getResources().getString(R.string.retrieving_deals_network_error)
                                    ).show();
                                    stopRefreshing();

                                } else {
                                    EvlaroUtils.createOkDialog(getActivity(),
                                            getResources().getString(R.string.loading_error),
                                            getResources().getString(R.string.retrieving_deals_unexpected_error)
                                    ).show();

                                    stopRefreshing();
                                }
                            }
                            // Remove the footer view from the deal list
                            hideFooter();
                            loadingMore = false;
                            loadComplete = true;
                        }
                    }
            );
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * stopRefreshing
     *
     *      Stops swipe refresh spinner after a network or other result
     */
    //////////////////////////////////////////////////////////////////////////////
    private void stopRefreshing() {
        // The spinner is stopped only if the layout exists and the call reports it is still
        // refreshing. This is safe to call before onCreateView.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * sponsorOverlayTap() - Tap to hide sponsor panel overlay
     */
    //////////////////////////////////////////////////////////////////////////////
    @OnClick(R.id.sponsored_overlay)
    public void sponsorOverlayTap() {
        sponsoredLayout.setVisibility(View.GONE);
        sponsoredOverlay.setVisibility(View.GONE);
    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * sponsorLayoutTap() - Tap to hide sponsor panel overlay
     */
    //////////////////////////////////////////////////////////////////////////////
    @OnClick(R.id.sponsored_layout)
    public void sponsorLayoutTap() {
        sponsoredLayout.setVisibility(View.GONE);
        sponsoredOverlay.setVisibility(View.GONE);
    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * loadMore
     *
     *    If the last item in the list is visible, load more deals from the
     *    evlaro api
     */
    //////////////////////////////////////////////////////////////////////////////
    private void loadMore() {
        // The footer is added as a non-selectable item before the request. hideFooter removes it
        // again in every callback path.
        dealsList.addFooterView(footerView, null, false);
        loadDeals();
    }

    // Removes 'See More' footer progress bar, if visible
    private void hideFooter() {
        // removeFooterView may be called when no footer was added, for example on the first page.
        // Any exception here is logged rather than thrown.
        try {
            dealsList.removeFooterView(footerView);

        } catch (Exception e) {
            Log.e(TAG, "hideFooter exception: " + e, e);
        }
    }

    /**
     * Updates lastDealId with next deal's id and sets noMoreDeals true/false
     */
    private void updatePaginationState(List<Deal> deals) {
        if (deals != null) {
            // flag that no more deals to paginate to
            noMoreDeals = deals.size() == 0;

            // update lastDealId with id of last list item's id
            if (deals.size() > 0) {
                lastDealId = deals.get(deals.size() - 1).getId();
            }
        }
    }
}
