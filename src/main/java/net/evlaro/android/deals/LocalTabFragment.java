/*
 * Shows local deals in a swipe-to-refresh list, taken from the shared cache when it is fresh and
 * otherwise fetched from the deals service, by stored user location when there is one.
 * onCreateView binds the views, starts a GoogleApiClient for location, chooses between the cache
 * and a load, and installs the refresh handler; onDestroyView disconnects that client. loadDeals
 * and loadDealsAt clear dataLoaded, and their callbacks fill the adapter, update the cache and its
 * timestamp, stop the refresh spinner and set dataLoaded again. onScroll relies on dataLoaded and
 * on the scrolling flag from onScrollStateChanged to collapse or restore the parent's tab bar.
 */
package net.evlaro.android.deals;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.heapanalytics.android.internal.HeapInternal;

import java.util.Iterator;

import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Deals;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LocalTabFragment extends DealOutclickFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = LocalTabFragment.class.getName();
    @BindView(R.id.deals_list)
    ListView dealsList;
    private GoogleApiClient googleApiClient;
    /**
     * False while a request is in flight; onScroll ignores events until a load callback sets it
     * back to true.
     */
    private boolean dataLoaded = false;
    /**
     * High starting value, so if the first compared position lies below it the tab bar is restored
     * rather than collapsed.
     */
    private int lastScrollPosition = 99999;
    /**
     * Set only by a touch scroll and cleared in onCreateView and onResume, so list movement before
     * the user drags it never moves the tab bar.
     */
    private boolean scrolling = false;
    private SwipeRefreshLayout refreshLayout;
    private DealListAdapter2 dealsAdapter;
    /**
     * Static, so the network-failure count in loadDealsAt is shared by every instance of this
     * fragment and persists across calls.
     */
    private static int retryCount = 0;

    public LocalTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        Crashlytics.log(Log.DEBUG, TAG, "LocalTabFragment.onCreateView reached");
        View localTabFragmentView = inflater.inflate(R.layout.local_tab_fragment, container, false);

        // Any failure during setup, including a ClassCastException when the host is not a
        // NavigationPage, is logged to Crashlytics and the inflated view is still returned,
        // possibly only partly wired.
        try {
            Crashlytics.log(Log.DEBUG, TAG, "local_tab_fragment inflated");
            Crashlytics.log(Log.DEBUG, TAG, "ButterKnife.bind()");
            ButterKnife.bind(this, localTabFragmentView);
            // The host activity must be a NavigationPage; it selects the deals tab here and judges
            // cache freshness below.
            NavigationPage navPage = (NavigationPage) this.getActivity();
            navPage.selectDealsTab();
            if (this.getActivity().getActionBar() != null) {
                this.getActivity().getActionBar().setLogo(R.drawable.actionbar_space_between_icon_and_title);
                this.getActivity().getActionBar().setDisplayShowTitleEnabled(false);
                this.getActivity().getActionBar().setHomeButtonEnabled(false);
                // The options menu is requested only when the activity has an action bar, so
                // without one the map action is not offered.
                this.setHasOptionsMenu(true);
            }

            Crashlytics.log(Log.DEBUG, TAG, "new GoogleApiClient.Builder)...");
            this.googleApiClient = (new GoogleApiClient.Builder(this.getActivity())).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
            // Connected here and disconnected in onDestroyView; the refresh handler reads the last
            // location only while the client is connected.
            this.googleApiClient.connect();
            this.scrolling = false;
            Crashlytics.log(Log.DEBUG, TAG, "localResultsListAdapter = new LocalResultsListAdapter()...");
            // Cached deals are reused when isCacheFresh accepts localDealsTTL, the time of the
            // last successful load; then no request is sent and dataLoaded is set at once so
            // scrolling works immediately.
            if (localDeals != null && navPage.isCacheFresh(localDealsTTL)) {
                this.dealsAdapter = new DealListAdapter2(this.getActivity(), localDeals);
                dealsList.setAdapter(this.dealsAdapter);
                dealsList.setOnItemClickListener(this);
                dealsList.setOnScrollListener(this);
                this.dataLoaded = true;
            } else {
                // An empty adapter is installed before the request so the callbacks can append
                // results to it; the first load is not silent, so a progress dialog is shown.
                this.dealsAdapter = new DealListAdapter2(this.getActivity(), new Deals());
                if (AppPreferences.userLocation != null) {
                    this.loadDealsAt(AppPreferences.userLocation, false);
                } else {
                    this.loadDeals(false);
                }

                dealsList.setAdapter(this.dealsAdapter);
                dealsList.setOnItemClickListener(this);
                dealsList.setOnScrollListener(this);
            }

            this.refreshLayout = (SwipeRefreshLayout) localTabFragmentView.findViewById(R.id.local_tab_refresh_list);
            Crashlytics.log(Log.DEBUG, TAG, "mSwipeRefreshLayout.setOnRefreshListener()...");
            this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh drops the cached list and installs a new empty adapter, so
                    // the reload replaces the old results instead of appending; both loads run
                    // silently because the swipe spinner already shows progress.
                    dealsAdapter = new DealListAdapter2(LocalTabFragment.this.getActivity(), new Deals());
                    localDeals = null;
                    dealsList.setAdapter(dealsAdapter);
                    Location lastKnownLocation;
                    // The last location is read only with fine location permission and a connected
                    // client.
                    if (googleApiClient.isConnected() && ActivityCompat.checkSelfPermission(LocalTabFragment.this.getActivity(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                        lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                        if (lastKnownLocation != null) {
                            // A found location is stored and used for the request; when none is
                            // available, both coordinates are stored as -1.0 and the request
                            // without a location is used.
                            AppPreferences.setDouble("evlaro_account_user_latitude", lastKnownLocation.getLatitude());
                            AppPreferences.setDouble("evlaro_account_user_longitude", lastKnownLocation.getLongitude());
                            LatLng userLocation = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                            LocalTabFragment.this.loadDealsAt(userLocation, true);
                        } else {
                            AppPreferences.setDouble("evlaro_account_user_latitude", -1.0D);
                            AppPreferences.setDouble("evlaro_account_user_longitude", -1.0D);
                            LocalTabFragment.this.loadDeals(true);
                        }
                    } else {
                        AppPreferences.setDouble("evlaro_account_user_latitude", -1.0D);
                        AppPreferences.setDouble("evlaro_account_user_longitude", -1.0D);
                        LocalTabFragment.this.loadDeals(true);
                    }

                }
            });
            Crashlytics.log(Log.DEBUG, TAG, "googleTracker.setScreenName()...");
            // The screen view is reported to both Google Analytics and Firebase Analytics under
            // the same name.
            EvlaroApplication.tracker.setScreenName("Local Deals");
            EvlaroApplication.firebaseAnalytics.setCurrentScreen(this.getActivity(), "Local Deals", getClass().getName());
            EvlaroApplication.tracker.send((new HitBuilders.ScreenViewBuilder()).build());
        } catch (Throwable throwable) {
            Crashlytics.logException(throwable);
        }

        return localTabFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Cleared so list movement after returning does not move the tab bar until the user drags
        // the list again.
        this.scrolling = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.googleApiClient != null) {
            // Null when onCreateView failed before the client was built.
            this.googleApiClient.disconnect();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        DealsFragment dealsFragment = ((NavigationPage) this.getActivity()).getDealsFragment();
        // Acts only while the parent pager shows page index 3 and no load is pending.
        if (dealsFragment.mViewPager != null && this.dataLoaded && dealsFragment.mViewPager.getCurrentItem() == 3) {
            // scrollPos is the index just past the last visible row: first visible 4 with 6
            // visible gives 10; a previous value of 8 collapses the tab bar, while 12 would
            // restore it.
            int scrollPos = firstVisibleItem + visibleItemCount;
            // Collapse the tab bar when scrolling down, restore it when scrolling up
            if (this.scrolling) {
                if (scrollPos > this.lastScrollPosition) {
                    dealsFragment.collapseTabBar();
                } else if (scrollPos < this.lastScrollPosition) {
                    dealsFragment.restoreTabBar();
                }
            }

            this.lastScrollPosition = scrollPos;
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fling and idle states leave the flag unchanged, so it stays true after the first drag
        // until onResume or onCreateView clears it.
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            this.scrolling = true;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so the menu holds only the local-deals items, such as the map action.
        menu.clear();
        inflater.inflate(R.menu.menu_local_deals, menu);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        HeapInternal.captureClick(view);
        Log.d(TAG, "onItemClick");
        Deal deal = (Deal) this.dealsAdapter.getItem(pos);
        // Marked local before the details open, because deals delivered through loadDealsAt are
        // not marked when they arrive.
        deal.setLocalDeal(true);
        ((NavigationPage) this.getActivity()).getDealsFragment().instantiateDealDetailFragment(deal, false, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rtn;
        // Without a stored location the map is not opened and the location-services dialog is
        // shown instead.
        if (item.getItemId() == R.id.action_map) {
            Log.d(TAG, "Map Pressed");
            // With no adapter, the tap is still consumed but does nothing.
            if (this.dealsAdapter != null) {
                if (AppPreferences.userLocation != null) {
                    ((NavigationPage) this.getActivity()).getDealsFragment().instantiateLocalMapFragment(AppPreferences.userLocation, this.dealsAdapter.getDeals());
                } else {
                    EvlaroUtils.createOkDialog(this.getActivity(), this.getResources().getString(R.string.access_denied), this.getResources().getString(R.string.location_services)).show();
                }
            }
            rtn = true;
        } else {
            rtn = super.onOptionsItemSelected(item);
        }

        return rtn;
    }

    /**
     * silent skips the progress dialog; it is true for pull-to-refresh, where the swipe spinner
     * shows progress instead.
     */
    private void loadDeals(boolean silent) {
        this.dataLoaded = false;
        if (!silent) {
            this.showLoadingProgressDialog(this.getResources().getString(R.string.retrieving_deals));
        }

        ServiceHelper.getService().localDeals(ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), new Callback<Deals>() {
            @Override
            public void success(Deals deals, Response response) {
                this.handleDeals(deals, response);
            }

            public void handleDeals(Deals deals, Response response) {
                // isAdded guards every UI access because the response can arrive after the
                // fragment is detached; a null body skips all handling.
                if (LocalTabFragment.this.isAdded() && deals != null) {
                    LocalTabFragment.this.dismissProgressDialog();
                    if (deals.getDeals() != null && deals.getDeals().size() > 0) {
                        Iterator<Deal> dealIterator = deals.getDeals().iterator();

                        while (dealIterator.hasNext()) {
                            Deal deal = dealIterator.next();
                            // Every returned deal is marked local before caching, so the cache and
                            // the activity's list carry the flag too.
                            deal.setLocalDeal(true);
                        }
                    }

                    // Cached under LocalDeals and stamped with the current time, which
                    // onCreateView later passes to isCacheFresh; the same deals are added to both
                    // the adapter and the activity.
                    LocalTabFragment.this.addDealsToCache("LocalDeals", deals, Deals.class);
                    localDealsTTL = System.currentTimeMillis();
                    dealsAdapter.addDeals(deals);
                    ((NavigationPage) LocalTabFragment.this.getActivity()).addDeals(deals);
                    dealsAdapter.notifyDataSetChanged();
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }

                    dataLoaded = true;
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (LocalTabFragment.this.isAdded()) {
                    LocalTabFragment.this.dismissProgressDialog();
                    EvlaroUtils.createOkDialog(LocalTabFragment.this.getActivity(), LocalTabFragment.this.getResources().getString(R.string.loading_error), LocalTabFragment.this.getResources().getString(R.string.retrieving_deals_error)).show();
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    // Set on failure too so that scroll handling resumes; here every error kind
                    // gets the same message and there is no retry.
                    dataLoaded = true;
                }
            }
        });
    }

    private void loadDealsAt(final LatLng location, final boolean silent) {
        this.dataLoaded = false;
        if (!silent) {
            this.showLoadingProgressDialog(this.getResources().getString(R.string.retrieving_deals));
        }

        // A raw Callback, so success receives an Object and casts it to Deals; any other body type
        // would throw ClassCastException there.
        ServiceHelper.getService().localDealsWithLocation(location.latitude, location.longitude, ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), new Callback() {
            @Override
            public void success(Object o, Response response) {
                this.handleDeals((Deals) o, response);
            }

            public void handleDeals(Deals deals, Response response) {
                if (LocalTabFragment.this.isAdded() && deals != null) {
                    LocalTabFragment.this.dismissProgressDialog();
                    LocalTabFragment.this.addDealsToCache("LocalDeals", deals, Deals.class);
                    localDealsTTL = System.currentTimeMillis();
                    dealsAdapter.addDeals(deals);
                    ((NavigationPage) LocalTabFragment.this.getActivity()).addDeals(deals);
                    dealsAdapter.notifyDataSetChanged();
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }

                    dataLoaded = true;
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (LocalTabFragment.this.isAdded()) {
                    LocalTabFragment.this.dismissProgressDialog();
                    if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
                        // Network errors retry with the same location and silent flag: from 0, the
                        // first and second failures retry, and the third, with the count at 3,
                        // shows the network-error dialog.
                        ++retryCount;
                        if (retryCount < 3) {
                            LocalTabFragment.this.loadDealsAt(location, silent);
                        } else {
                            EvlaroUtils.createOkDialog(LocalTabFragment.this.getActivity(), LocalTabFragment.this.getResources().getString(R.string.loading_error), LocalTabFragment.this.getResources().getString(R.string.retrieving_deals_network_error)).show();
                        }
                    } else if (retrofitError.getKind() == RetrofitError.Kind.UNEXPECTED) {
                        EvlaroUtils.createOkDialog(LocalTabFragment.this.getActivity(), LocalTabFragment.this.getResources().getString(R.string.loading_error), LocalTabFragment.this.getResources().getString(R.string.retrieving_deals_unexpected_error)).show();
                    } else {
                        EvlaroUtils.createOkDialog(LocalTabFragment.this.getActivity(), LocalTabFragment.this.getResources().getString(R.string.loading_error), LocalTabFragment.this.getResources().getString(R.string.retrieving_deals_error)).show();
                    }

                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    dataLoaded = true;
                }
            }
        });
    }

    /**
     * The connection callbacks do nothing; the location is read on demand in the refresh handler,
     * not when the client connects.
     */
    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }
}
