/*
 * Shows the user's saved favorites (deals, coupons and threads) in a paged list inside the parent
 * profile fragment, and keeps the latest response cached on the NavigationPage activity under the
 * key "Favorites". When the view is created, a cached copy less than 15 minutes old is shown;
 * otherwise the first page is requested. Scrolling near the end fetches the next page using the
 * lastItemId cursor, and pull-to-refresh clears the cache and the adapter and starts again from
 * the first page. The adapter's coupon, deal and thread listeners send a removal request, and a
 * successful removal reloads the list with a new adapter. An empty result shows a themed no-data
 * view whose icon and margins follow the screen orientation.
 */
package net.evlaro.android.profile.savedfavorites;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.heapanalytics.android.internal.HeapInternal;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.deals.DealClickListener;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.Coupon;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Favorites;
import net.evlaro.android.model.Thread;
import net.evlaro.android.more.callbacks.CouponListener;
import net.evlaro.android.more.callbacks.DealListener;
import net.evlaro.android.more.callbacks.PlainCallback;
import net.evlaro.android.more.callbacks.ThreadListener;
import net.evlaro.android.profile.ProfileFragment;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SavedFavoritesFragment extends DealOutclickFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = SavedFavoritesFragment.class.getName();
    private View rootView;

    /**
     * First visible row seen in the previous and the current onScroll call; a larger current value
     * means the list moved down.
     */
    private int previousScrollPosition = 0;
    private int currentScrollPosition = 0;
    /**
     * Counts favoriteList requests since the view was created or last refreshed.
     * showCachedFavorites uses it to decide between retrying and falling back to stale cache or
     * the empty view.
     */
    private int requestCount = 0;
    private Context context;
    /**
     * Parent fragment, set in onCreateView. The scroll listener and onConfigurationChanged call
     * into it, so it must be set before either one runs.
     */
    private ProfileFragment profileFragment;

    @BindView(R.id.favorites_list)
    ListView favoritesList;
    private FavoritesAdapter adapter;
    /**
     * Paging cursor sent with every favoriteList request, where 0 asks for the first page. It is
     * set from each non-empty response and from cached data, and reset to 0 by refresh, onResume
     * and a successful removal.
     */
    private int lastItemId;
    /**
     * Server flag from the last non-empty page. Scroll paging only starts while it is true.
     */
    private boolean hasMoreItems = false;
    private RelativeLayout noDataLayout;
    private ImageView noDataIcon;
    private RelativeLayout noDataParentLayout;
    /**
     * Created once in onCreateView and reused whenever the no-data view's margins are
     * recalculated.
     */
    private RelativeLayout.LayoutParams layoutParams;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set when the scroll listener starts a page load and cleared when a non-null response
     * arrives, so repeated onScroll calls do not fire overlapping page requests.
     */
    private boolean loadingMore = false;

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Only reacts while the parent's selectedPosition is 3; scrolls at any other position
            // are ignored entirely, including the header and paging logic.
            if (profileFragment.selectedPosition == 3) {
                // if we are at the top of the list, meaning the header should be visible
                if (firstVisibleItem == 0) {
                    profileFragment.expandInfoLayout();
                }

                // The header collapses only on a downward move past row 2. For example, going from
                // row 2 to row 3 collapses it, but going from row 1 to row 2 does not.
                currentScrollPosition = firstVisibleItem;

                if (currentScrollPosition > previousScrollPosition) {
                    if (currentScrollPosition > 2) {
                        // scroll down
                        profileFragment.collapseInfoLayout();
                    }
                }

                // check to see if we need to detect if a new page of items should be loaded
                if (hasMoreItems && visibleItemCount > 1 && firstVisibleItem + visibleItemCount >= totalItemCount - 15 && !loadingMore) {
                    // Prefetches when the last visible row is within 15 rows of the end. For
                    // example, with totalItemCount 40, firstVisibleItem 20 and 6 visible rows, 26
                    // >= 25, so the next page is appended using lastItemId.
                    loadingMore = true;
                    loadFavorites(false);
                }

                // Saved only inside the position-3 branch, so comparisons resume from the last
                // position seen while that tab was active.
                previousScrollPosition = currentScrollPosition;
            }
        }
    };

    public SavedFavoritesFragment() {
        // Required empty public constructor
    }

    /**
     * Depends on rootView, context and layoutParams from onCreateView, and does nothing without an
     * activity. The looked-up views are kept in fields so onConfigurationChanged can lay them out
     * again.
     */
    private void showNoDataView() {
        if (getActivity() != null) {
            noDataLayout = (RelativeLayout) rootView.findViewById(R.id.no_data_layout);
            TextView title = (TextView)noDataLayout.findViewById(R.id.no_data_title);
            TextView message = (TextView)noDataLayout.findViewById(R.id.no_data_message);

            noDataIcon = (ImageView)noDataLayout.findViewById(R.id.no_data_icon);

            noDataParentLayout = (RelativeLayout)noDataLayout.findViewById(R.id.no_data_parent_layout);

            // The grey background is applied only when the midnight theme is off; otherwise the
            // layout keeps its own background.
            if (!AppPreferences.midnightTheme) {
                noDataLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_ee));
            }

            noDataLayout.setVisibility(View.VISIBLE);

            // In landscape the icon is hidden and the top margin is 15dp; in portrait the top
            // margin is 85dp and the icon is shown. onConfigurationChanged repeats these exact
            // values, so the two places must stay in step.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                noDataIcon.setVisibility(View.GONE);
                layoutParams.setMargins(EvlaroUtils.dpToPx(context, 20),
                        EvlaroUtils.dpToPx(context, 15), EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 0));
            }
            else {
                layoutParams.setMargins(EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 85),
                        EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 0));
                noDataIcon.setVisibility(View.VISIBLE);
            }

            // The params are reassigned after setMargins so the new margins take effect on the
            // parent layout.
            noDataParentLayout.setLayoutParams(layoutParams);

            title.setText(getResources().getString(R.string.save_favorite_deals));
            message.setText(getResources().getString(R.string.no_favorites));

            Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_register_favorites);
            noDataIcon.setImageDrawable(icon);

            title.setTypeface(EvlaroApplication.Fonts.openSansRegular);
            message.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // noDataLayout is only non-null after showNoDataView has run, so a rotation before any
        // empty result skips this block. Afterwards it re-expands the parent header and reapplies
        // the orientation-specific margins and icon visibility.
        if (noDataLayout != null) {
            profileFragment.expandInfoLayout();
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

                noDataIcon.setVisibility(View.GONE);
                layoutParams.setMargins(EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 15),
                        EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 0));
            } else {
                layoutParams.setMargins(EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 85),
                        EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 0));
                noDataIcon.setVisibility(View.VISIBLE);
            }

            noDataParentLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onBackPressed() {
        // pop off this fragment
        androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        // Same back-stack pop as the toolbar home button in onOptionsItemSelected.
        fm.popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.favorites_fragment, container, false);

        // Fills favoritesList through the generated binding; every later use of the list depends
        // on this running first.
        ButterKnife.bind(this, rootView);

        setHasOptionsMenu(true);

        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.favorites_list_refresh_list);

        // Starts with an empty Favorites model. Coupon, deal and thread selections route to the
        // removal methods, and a deal click opens the deal detail screen on the activity. The same
        // listener set is rebuilt whenever the adapter is replaced.
        adapter = new FavoritesAdapter(getActivity(), new Favorites(), new PlainCallback() {
        }, new CouponListener() {
            @Override
            public void onCouponSelected(Coupon coupon) {
                removeCoupon(coupon);
            }
        }, new DealListener() {
            @Override
            public void onDealSelected(Deal deal) {
                removeLocalDeal(deal);
            }
        }, new ThreadListener() {
            @Override
            public void onThreadSelected(Thread thread) {
                removeThread(thread);
            }
        }, new DealClickListener() {
            @Override
            public void onDealClick(Deal deal, boolean jumpToLastPost, int clickLocation) {
                NavigationPage activity = (NavigationPage) getActivity();
                if (activity != null) {
                    activity.setJumpToLastPost(jumpToLastPost);
                    activity.showDealDetailFragment(deal, null, -1);
                }

            }
        });
        favoritesList.setOnItemClickListener(SavedFavoritesFragment.this);
        favoritesList.setAdapter(adapter);
        // The parent is cast to ProfileFragment, so this fragment must be hosted as that
        // fragment's child.
        profileFragment = (ProfileFragment)getParentFragment();

        favoritesList.setOnScrollListener(scrollListener);
        // Restarts the retry count for this view so earlier failures do not shorten the fallback
        // sequence.
        requestCount = 0;
        // The activity's base context, used only for dp-to-px conversions in the no-data layout.
        context = getActivity().getBaseContext();

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // if we have the deals in our cache, fire off the adapter with the list
        // also check to see if the cache is older than 15 minutes, if it is fire off a fresh request
        NavigationPage activity = (NavigationPage)getActivity();
        if (activity != null) {
            // A cache hit goes through showCachedFavorites, which still checks the 15-minute age
            // and may request fresh data anyway.
            if (activity.isInCache("Favorites")) {
                showCachedFavorites();
            } else {
                this.loadFavorites(false);
            }
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh resets the paging state and drops the cache so the response is treated
                // as page one. The adapter is cleared first so old rows disappear at once.
                requestCount = 0;
                lastItemId = 0;
                // activity is the local captured from onCreateView, not a fresh getActivity()
                // lookup.
                if (activity != null) {
                    activity.removeFromCache("Favorites");
                }
                adapter.clear();
                loadFavorites(false);

                // The empty view is hidden during the reload; showNoDataView shows it again if the
                // result is still empty.
                if (noDataLayout != null) {
                    noDataLayout.setVisibility(View.GONE);
                }
            }
        });

        EvlaroApplication.tracker.setScreenName("Screen View");

        EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Screen View", getClass().getName());

        // send tracker event for analytics
        EvlaroApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());

        return rootView;
    }

    @Override
    public void onResume() {
        // Runs only when a page or a cached list has set lastItemId to a non-zero value. In that
        // case the list is discarded and reloaded from the first page, so a cached list shown in
        // onCreateView is also replaced on the first resume.
        if (lastItemId != 0) {
            lastItemId = 0;
            adapter.clear();
            loadFavorites(false);
        }

        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HeapInternal.captureClick(view);
        if (adapter != null) {
            // Rows are cast to BaseModel and dispatched by their runtime type; rows of any other
            // type are ignored.
            BaseModel item = (BaseModel)adapter.getItem(position);
            if (item instanceof Deal) {
                Deal deal = (Deal)item;
                // open the deal view
                NavigationPage activity = (NavigationPage)getActivity();
                // currentPage is set before navigating so the analytics tracker attributes the
                // deal view to the favorites screen.
                AnalyticsTracker.currentPage = "favorites";
                if (activity != null) {
                    activity.showDealDetailFragment(deal, null, -1);
                }
            }
            else if (item instanceof Coupon) {
                Coupon coupon = (Coupon)item;

                // mark the coupon as activated or not
                if (coupon.isActivated()) {
                    coupon.setActivated(false);
                }
                else {
                    coupon.setActivated(true);
                }

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Always returns true, so every menu item, not just home, is reported as handled.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            //The Activity's back arrow.
            case android.R.id.home:
                // pop off this fragment
                androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.popBackStack();
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Sends a removal request for this coupon's id with the type "coupon"; the list reloads only
     * if the server reports success.
     */
    public void removeCoupon(Coupon coupon) {
        // remove the favorite and then reload the favorites list
        removeFavorite(coupon.getId(), "coupon");
    }

    /**
     * Removes the deal by its id with the type "localdeal".
     */
    public void removeLocalDeal(Deal deal) {
        // remove the favorite and then reload the favorites list
        removeFavorite(deal.getId(), "localdeal");
    }

    /**
     * Uses getThreadId rather than getId, with the type "thread".
     */
    public void removeThread(Thread thread) {
        // remove the favorite and then reload the favorites list
        removeFavorite(thread.getThreadId(), "thread");
    }

    private void removeFavorite(int id, String objectType) {
        // The "favorite" field is always sent as 0 by this removal, whatever the item type.
        int favorite = 0;

        // Authenticates with the stored authKey plus a timestamp token, the platform string and
        // the version code, like the list request.
        ServiceHelper.getService().favorites(id, objectType, favorite, AppPreferences.authKey, ServiceHelper.getServiceUrl(),
                EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), new Callback<BaseModel>() {
                    @Override
                    public void success(BaseModel model, Response response) {
                        handleResponse(model, response);
                    }

                    public void handleResponse(BaseModel model, Response response) {
                        // only accept requests if this fragment is currently showing...
                        if (!isAdded() || model == null) {
                            return;
                        }

                        // On success the cursor and hasMoreItems are reset, and
                        // loadFavorites(true) builds a new adapter from the first page instead of
                        // appending to the old rows.
                        if ("success".equals(model.getStatus())) {
                            // refresh the favorites list and reset the adapter
                            lastItemId = 0;
                            hasMoreItems = false;
                            loadFavorites(true);
                        } else if ("error".equals(model.getStatus()) && "Invalid auth_token and apikey".equals(model.getMessage())) {
                            // An expired or invalid login is recognised only by this exact status
                            // and message pair, which triggers the shared auth-error handling.
                            if (getActivity() != null) {
                                EvlaroUtils.showAuthError(getActivity());
                            }
                            // show a generic error about removing the favorite
                        } else {
                            // Any other status, including a different error message, shows the
                            // generic removal-failed dialog.
                            EvlaroUtils.createOkDialog(getActivity(), getResources().getString(R.string.favorites),
                                    getResources().getString(R.string.unable_remove_favorite)).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The dialog reads resources, so it is shown only while the fragment is
                        // attached.
                        if (isAdded()) {
                            EvlaroUtils.createOkDialog(getActivity(), getResources().getString(R.string.favorites),
                                    getResources().getString(R.string.unable_remove_favorite)).show();
                        }
                    }
                });
    }

    /**
     * Show any cached deals from the previous loading of this list.
     */
    private void showCachedFavorites() {
        if (getActivity() == null) {
            this.showNoDataView();
            return;
        }
        // check to see if we are currently caching a recent version of this deals list
        NavigationPage activity = (NavigationPage)getActivity();
        // Cases are tried in order. A cache under 15 minutes old is shown. Stale cache is shown
        // only after more than 3 requests. Otherwise, up to 3 requests a fresh load is fired. With
        // no cache at all, the empty view is shown. For example, if every request fails, the count
        // goes 1, 2, 3, 4 and the fourth failure ends the retries.
        Favorites favs = (Favorites) activity.getCachedObject("Favorites", Favorites.class);
        if (favs != null &&
                EvlaroUtils.isWithinMinutes(activity.getCachedTimestamp("Favorites"), 15)) {
            // reset the adapter
            this.adapter = new FavoritesAdapter(getActivity(), favs, new PlainCallback() {
            }, new CouponListener() {
                @Override
                public void onCouponSelected(Coupon coupon) {
                    removeCoupon(coupon);
                }
            }, new DealListener() {
                @Override
                public void onDealSelected(Deal deal) {
                    removeLocalDeal(deal);
                }
            }, new ThreadListener() {
                @Override
                public void onThreadSelected(Thread thread) {
                    removeThread(thread);
                }
            }, new DealClickListener() {
                @Override
                public void onDealClick(Deal deal, boolean jumpToLastPost, int clickLocation) {
                    NavigationPage activity = (NavigationPage)getActivity();
                    activity.setJumpToLastPost(jumpToLastPost);
                    activity.showDealDetailFragment(deal, null, -1);

                }
            });

            // reset the adapter
            adapter.clear();
            favoritesList.setAdapter(adapter);

            adapter.addFavorites(favs);
            adapter.notifyDataSetChanged();

            // Restores the paging cursor from the cached model so the next page request continues
            // after the cached items.
            lastItemId = favs.getLastItemId();
        }
        else if (favs != null && requestCount > 3) {
            // reset the adapter
            this.adapter = new FavoritesAdapter(getActivity(), favs, new PlainCallback() {
            }, new CouponListener() {
                @Override
                public void onCouponSelected(Coupon coupon) {
                    removeCoupon(coupon);
                }
            }, new DealListener() {
                @Override
                public void onDealSelected(Deal deal) {
                    removeLocalDeal(deal);
                }
            }, new ThreadListener() {
                @Override
                public void onThreadSelected(Thread thread) {
                    removeThread(thread);
                }
            }, new DealClickListener() {
                @Override
                public void onDealClick(Deal deal, boolean jumpToLastPost, int clickLocation) {
                    NavigationPage activity = (NavigationPage)getActivity();
                    activity.setJumpToLastPost(jumpToLastPost);
                    activity.showDealDetailFragment(deal, null, -1);

                }
            });

            // reset the adapter
            adapter.clear();
            favoritesList.setAdapter(adapter);

            adapter.addFavorites(favs);
            adapter.notifyDataSetChanged();

            // Same restore as the fresh-cache branch, reached only once retries are exhausted.
            lastItemId = favs.getLastItemId();
        }
        else if (requestCount <= 3) {
            // fire off a request for fresh data
            this.loadFavorites(false);
        }
        else if (favs == null) {
            // show an error view
            showNoDataView();
        }
    }

    /**
     * @param replaceAdapter Indicate whether the adapter for this favorite list
     *                       should be changed completely or if it should just have
     *                       more items added
     */
    private void loadFavorites(final boolean replaceAdapter) {
        // Incremented before the call, so a failure handler that falls back to showCachedFavorites
        // sees this request in the count.
        requestCount++;

        // lastItemId chooses the page; 0 asks for the first one.
        ServiceHelper.getService().favoriteList(lastItemId, AppPreferences.authKey, ServiceHelper.getServiceUrl(),
                EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), new Callback<Favorites>() {

                    @Override
                    public void success(Favorites model, Response response) {
                        this.handleResponse(model, response);
                    }

                    public void handleResponse(Favorites model, Response response) {
                        // only accept requests if this fragment is currently showing...
                        if (!isAdded() || model == null) {
                            // Returning here leaves loadingMore and the refresh spinner unchanged.
                            return;
                        }

                        // Clears the paging guard and stops the pull-to-refresh spinner for every
                        // status that follows.
                        loadingMore = false;;
                        refreshLayout.setRefreshing(false);

                        NavigationPage activity = (NavigationPage) getActivity();

                        if ("success".equals(model.getStatus())) {
                            // A successful reply with no items means the user has no favorites,
                            // not that the end of paging was reached.
                            if (!model.isEmpty()) {
                                // Both the cursor and the more-items flag come from the newest
                                // page, so the scroll listener pages from here.
                                lastItemId = model.getLastItemId();
                                hasMoreItems = model.isHasMoreItems();

                                // check to see if the adapter should be replaced or have additional items added
                                if (replaceAdapter) {
                                    // Used after a removal: the ListView then shows only this
                                    // first page, with the old rows dropped along with the
                                    // previous adapter.
                                    adapter = new FavoritesAdapter(getActivity(), model, new PlainCallback() {
                                    }, new CouponListener() {
                                        @Override
                                        public void onCouponSelected(Coupon coupon) {
                                            removeCoupon(coupon);
                                        }
                                    }, new DealListener() {
                                        @Override
                                        public void onDealSelected(Deal deal) {
                                            removeLocalDeal(deal);
                                        }
                                    }, new ThreadListener() {
                                        @Override
                                        public void onThreadSelected(Thread thread) {
                                            removeThread(thread);
                                        }
                                    }, new DealClickListener() {
                                        @Override
                                        public void onDealClick(Deal deal, boolean jumpToLastPost, int clickLocation) {
                                            NavigationPage activity = (NavigationPage) getActivity();
                                            if (activity != null) {
                                                activity.setJumpToLastPost(jumpToLastPost);
                                                activity.showDealDetailFragment(deal, null, -1);
                                            }
                                        }
                                    });
                                    // reset the adapter
                                    favoritesList.setAdapter(adapter);
                                } else {
                                    // Normal paging appends to the existing rows.
                                    adapter.addFavorites(model);
                                    adapter.notifyDataSetChanged();
                                }

                                if (activity != null) {
                                    // Caches the page just received under "Favorites";
                                    // showCachedFavorites reads this same key.
                                    activity.addToCache("Favorites", model, Favorites.class);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                refreshLayout.setRefreshing(false);
                                // there are no favorites yet, so show the appropriate message
                                if (activity != null) {
                                    // The cache is dropped so the next view creation requests
                                    // fresh data instead of showing old favorites.
                                    activity.removeFromCache("Favorites");
                                }
                                showNoDataView();
                            }
                        } else if ("error".equals(model.getStatus()) && "Invalid auth_token and apikey".equals(model.getMessage())) {
                            // Same invalid-login check as in removeFavorite; the cache is left
                            // alone.
                            refreshLayout.setRefreshing(false);
                            if (getActivity() != null) {
                                EvlaroUtils.showAuthError(getActivity());
                            }
                        } else {
                            refreshLayout.setRefreshing(false);
                            // Any other status falls back to cache or a retry, as decided by
                            // requestCount, while no rows are shown.
                            if (adapter.isEmpty()) {
                                showCachedFavorites();
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isAdded()) {
                            loadingMore = false;
                            refreshLayout.setRefreshing(false);
                            // A network or conversion failure takes the same fallback path, but
                            // only while the fragment is attached and no rows are already shown.
                            if (adapter.isEmpty()) {
                                showCachedFavorites();
                            }
                        }
                    }
                });
    }
}
