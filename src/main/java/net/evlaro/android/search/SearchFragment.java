/*
 * Shows search results in a paged list inside the search activity and opens a deal detail screen
 * when a result is tapped. A request goes out through ApiEventService in retrieveSearchResults,
 * and its answer comes back as a bus event to onSearchEvent or onFailureEvent, which arrive only
 * between onStart and onStop while the fragment is registered. The appendResults and loadingMore
 * flags tie a scroll-triggered page load to its response, so later pages are appended and first
 * pages replace the list. Successful results are also written to the activity's cache under
 * "SearchResultsKey", which onCreateView and the deal-update receiver read when the cache
 * preference is on. A header button lets the user save the current query as a deal alert.
 */
package net.evlaro.android.search;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.heapanalytics.android.internal.HeapInternal;
import com.squareup.otto.Subscribe;
import com.taplytics.sdk.TaplyticsVar;
import com.taplytics.sdk.TaplyticsVarListener;

import java.util.HashMap;
import java.util.Map;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.deals.DealDetailFragment;
import net.evlaro.android.deals.details.DealDetailViewModel;
import net.evlaro.android.deals.details.NewDealDetailFragment;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.DealAlert;
import net.evlaro.android.model.NoData;
import net.evlaro.android.model.Search;
import net.evlaro.android.model.Thread;
import net.evlaro.android.services.ApiEventService;
import net.evlaro.android.services.BusProvider;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchFragment extends DealOutclickFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    /**
     * Implemented by the host activity; onAttach rejects any other context, so a totals receiver
     * is always present once attached.
     */
    public interface TotalResultsListener {
        void onTotalResultsChanged(int totalResults);
    }
    /**
     * Handed to the adapter so a row's last-post action reaches openThreadOnLastPost with that
     * row's adapter position.
     */
    public interface LastPostOpenListener {
        void onOpenLastPost(int position);
    }

    private final static String TAG = SearchFragment.class.getName();

    private TotalResultsListener totalResultsListener;


    ViewModelProvider.Factory viewModelFactory;

    @BindView(R.id.search_results_list)
    ListView searchResultsList;
    protected SearchResultsAdapter adapter;
    /**
     * Set when a page load starts and cleared by either response handler, so onScroll starts at
     * most one page request at a time.
     */
    private boolean loadingMore = false;
    /**
     * Taken from each successful response's isMore. It stays false until the first page arrives,
     * which keeps onScroll from paging before there is anything to page.
     */
    private boolean hasMoreResults = false;
    /**
     * Loading footer: added in loadMoreThreads and removed through hideFooter on every response,
     * success or failure.
     */
    private View footerView;

    private LinearLayout addAlertView;
    private LinearLayout addAlertButton;
    private TextView addAlertTextStart;
    private TextView addAlertTextMiddle;
    private TextView addAlertTextEnd;
    private ImageView addAlertIcon;
    /**
     * Remote flag with a default of false. When true, an empty first page goes to the discovery
     * screen instead of the plain no-results view, and the ranker title is not written into the
     * search box.
     */
    private TaplyticsVar<Boolean> searchDiscoveryVar;

    private BroadcastReceiver dataUpdateReceiver;
    /**
     * Tells the next search response whether to append. Only loadMoreThreads sets it, and
     * onSearchEvent consumes it.
     */
    private boolean appendResults = false;
    /**
     * Sent with each request and to analytics; it is set from outside through setVoiceSearch.
     */
    private boolean voiceSearch = false;

    public boolean isVoiceSearch() {
        return voiceSearch;
    }

    public void setVoiceSearch(boolean voiceSearch) {
        this.voiceSearch = voiceSearch;
    }

    /**
     * Holds the ranker slug while it still equals the typed search string, so later pages of the
     * same query keep the ranker flag.
     */
    private String rankerQuery = null;

    /**
     * Builds the receiver that keeps the favorite and vote state of listed results in step with a
     * Deal sent under "DealUpdated". With the cache in use, it patches the matching thread in the
     * cached Search and stores it back only when an id matched, so a restored list shows the
     * change. Otherwise it updates the live adapter.
     */
    private BroadcastReceiver createDataUpdateReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Deal deal = (Deal) intent.getSerializableExtra("DealUpdated");
                SearchActivity sa = (SearchActivity) getActivity();
                if (deal != null && sa != null) {
                    if (AppPreferences.searchUseCache && sa.existsInCache("SearchResultsKey")) {
                        Search cachedSearch = sa.retrieveCachedObject("SearchResultsKey", Search.class);
                        boolean found = false;
                        // Stops at the first thread whose id equals the deal's, so only one entry
                        // changes even if ids repeat.
                        for (final Thread thread : cachedSearch.getThreads()) {
                            if (thread.getId() == deal.getId()) {
                                thread.setFavorite(deal.isFavorite());
                                thread.setHasVotedDown(deal.isHasVotedDown());
                                thread.setHasVotedUp(deal.isHasVotedUp());
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            sa.addToCache("SearchResultsKey", cachedSearch, Search.class);
                        }
                    } else if (adapter != null) {
                        adapter.updateDeal(deal);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };
    }

    /**
     * Shows an empty results view when the user has no search results.
     * @param searchString Search string that returned no results.
     */
    private void showNoSearchResults(String searchString) {
        // The query is put into the resource string's format placeholder, and the filled message
        // becomes the body of the empty view.
        String noSearchResultsMessage = String.format(getResources().getString(R.string.no_search_results), searchString);
        NoData noDeals = new NoData(getResources().getString(R.string.search), noSearchResultsMessage, searchString);
        noDeals.setTabFragment(R.id.search_fragment);
        swapNoData(SearchFragment.this, noDeals);

        // Besides the empty view, this shows the toolbar and reports zero results to the activity,
        // so the total from an earlier search is not kept.
        SearchActivity sa = (SearchActivity) getActivity();
        sa.showSearchToolbar();
        sa.onTotalResultsChanged(0);
    }

    /**
     * Opens the detail screen for a result on top of the list. The activity's suggestions setting
     * picks the class: NewDealDetailFragment when true, DealDetailFragment otherwise, and both are
     * then handled as DealDetailFragment. Any exception along the way, including a failed
     * instantiation or cast, goes to Crashlytics and the tap does nothing.
     */
    public void openDealDetail(Thread thread, boolean openLastPost) {
        Log.d(TAG, "instantiateDealDetailFragment");

        try {
            boolean showSuggestions = ((SearchActivity) getActivity()).getShowSuggestions();
            final Class<?> detailClz = Class.forName(showSuggestions ?
                    "net.evlaro.android.deals.details.NewDealDetailFragment" :
                    "net.evlaro.android.deals.DealDetailFragment");

            if (getActivity().getActionBar() != null) {
                getActivity().getActionBar().show();
            }

            final DealOutclickFragment fragment = (DealOutclickFragment) detailClz.newInstance();
            fragment.setParent(this);
            // Copies the id into the thread-id field before the thread is handed to the detail
            // screen.
            thread.setThreadId(thread.getId());

            DealDetailFragment dealDetailFragment = (DealDetailFragment) fragment;

            // The newer screen reads its deal from a view model scoped to the activity. The deal
            // is set there before the fragment is shown, so the fragment gets the same instance
            // from the activity.
            if (showSuggestions) {
                ViewModelProviders.of(getActivity(), ((SearchActivity) getActivity()).viewModelFactory)
                        .get(DealDetailViewModel.class)
                        .setDeal(thread);

                dealDetailFragment = (NewDealDetailFragment) fragment;
            }

            dealDetailFragment.setJumpToLastPost(openLastPost);
            dealDetailFragment.setThread(thread);
            dealDetailFragment.setActionBarTitle(AppPreferences.searchString);
            dealDetailFragment.setHomeAsUpIndicator(true);

            // Links the search toolbar to the new detail screen; the older screen gets no such
            // link.
            if (dealDetailFragment instanceof NewDealDetailFragment && getActivity() instanceof SearchActivity) {
                ((SearchActivity) getActivity()).getSearchToolbar().setDealDetailFragment((NewDealDetailFragment) dealDetailFragment);
            }

            // Records for analytics that the open came from search and whether the query was
            // spoken or typed.
            AnalyticsTracker.currentPage = "search";
            if (isVoiceSearch()) {
                AnalyticsTracker.searchMethod = "Voice";
            } else {
                AnalyticsTracker.searchMethod = "Text";
            }

            FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                    .beginTransaction();
            // Adding rather than replacing keeps the results list and its scroll position under
            // the detail screen. The back-stack entry lets back return to the list.
            transaction.add(R.id.search_fragment, dealDetailFragment).addToBackStack("SearchFragment");
            transaction.commit();

        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Shows the loading footer and requests the next page, whose number is what
     * processSearchResponse last stored (the previous page plus one). appendResults is set after
     * the call, and the response, which comes later through onSearchEvent, reads it.
     */
    private void loadMoreThreads() {
        // Added as not selectable, so taps on the footer are not treated as result clicks.
        searchResultsList.addFooterView(footerView, null, false);
        Log.d(TAG, "loadMoreThreads: retrieveSearchResults()...");
        retrieveSearchResults();
        appendResults = true;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStack();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails at once with a ClassCastException when the host does not implement
        // TotalResultsListener, rather than later on the first result.
        if (!(context instanceof TotalResultsListener)) {
            throw new ClassCastException(context.toString()
                    + " must implement ");
        }
        totalResultsListener = (TotalResultsListener)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.search_fragment, container, false);

        ButterKnife.bind(this, v);

        final SearchActivity searchActivity = (SearchActivity) getActivity();


        // Inflated without a parent, so it can be added to and removed from the list as a footer
        // repeatedly.
        footerView = getActivity().getLayoutInflater().inflate(R.layout.infinite_scroll, null);

        // The update listener is empty; the value is read with get() each time a response is
        // handled.
        searchDiscoveryVar = new TaplyticsVar<>("enableSearchDiscovery", false, new TaplyticsVarListener() {
            @Override
            public void variableUpdated(Object o) {

            }
        });

        // Builds the deal alert header apart from the list. restoreCachedSearch and
        // processSearchResponse attach it only when the query is not already a saved alert.
        addAlertView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.search_add_alert_button, null);
        addAlertButton = (LinearLayout) addAlertView.findViewById(R.id.add_alert_button);
        addAlertIcon = (ImageView) addAlertView.findViewById(R.id.add_alert_button_image);
        addAlertTextStart = (TextView) addAlertView.findViewById(R.id.add_alert_button_text_beginning);
        addAlertTextMiddle = (TextView) addAlertView.findViewById(R.id.add_alert_button_text_middle);
        addAlertTextEnd = (TextView) addAlertView.findViewById(R.id.add_alert_button_text_end);
        addAlertTextStart.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        addAlertTextMiddle.setTypeface(EvlaroApplication.Fonts.openSansBold);
        addAlertTextEnd.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        // The query is shown in bold between the regular start and end text.
        addAlertTextMiddle.setText(AppPreferences.searchString);
        addAlertButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                HeapInternal.captureClick(v);
                // Disabled at once so repeated taps cannot send duplicate alert requests. It is
                // enabled again only after a failure or a reply that is neither success nor the
                // auth error.
                addAlertButton.setClickable(false);

                final String activeTests = AnalyticsTracker.getActiveTests();
                ServiceHelper.getService().dealAlertCreate(AppPreferences.searchString,
                        "search_results_page",
                        AppPreferences.authKey,
                        ServiceHelper.getServiceUrl(),
                        EvlaroUtils.getTimestampToken(),
                        "android",
                        ServiceHelper.getVersionCode(),
                        activeTests,
                        new Callback<DealAlert>() {
                            @Override
                            public void success(DealAlert dealAlert, Response response) {
                                handleDealAlertResponse(dealAlert, response);
                            }

                            public void handleDealAlertResponse(DealAlert dealAlert, Response response) {
                                // The reply can arrive after the fragment has left its activity,
                                // and then nothing is touched.
                                if (!isAdded() || dealAlert == null) {
                                    return;
                                }

                                if ("success".equals(dealAlert.getStatus())) {
                                    // The saved map uses its current size as the next key, so with
                                    // two stored alerts the new one goes under key 2. The query is
                                    // stored lowercased, matching the lowercase check that decides
                                    // whether the header is shown.
                                    Map<Integer, String> dealAlerts = EvlaroUtils.loadDealAlerts(getContext());
                                    if (dealAlerts == null) {
                                        dealAlerts = new HashMap<>();
                                    }
                                    dealAlerts.put(dealAlerts.size(), AppPreferences.searchString.toLowerCase());
                                    EvlaroUtils.saveDealAlerts(getContext(), dealAlerts);

                                    // Marks the stored alert list as needing a reload through the
                                    // "reload_deal_alerts" config flag.
                                    AppConfig.setBoolean("reload_deal_alerts", true);

                                    // Turns the button into a confirmation: the query text is
                                    // hidden, the background is swapped and the icon appears.
                                    addAlertTextMiddle.setVisibility(View.GONE);
                                    addAlertTextEnd.setVisibility(View.GONE);
                                    addAlertButton.setBackgroundResource(R.drawable.btn_added);
                                    addAlertTextStart.setText("Deal Alert Added");
                                    addAlertIcon.setVisibility(View.VISIBLE);
                                }
                                else if ("error".equals(dealAlert.getStatus())
                                        && "Invalid auth_token and apikey".equals(dealAlert.getMessage())) {
                                    if (getActivity() != null) {
                                        EvlaroUtils.showAuthError(getActivity());
                                    }
                                }
                                else if (isAdded()) {
                                    addAlertButton.setClickable(true);
                                    Toast.makeText(getContext(), dealAlert.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                if (isAdded()) {
                                    addAlertButton.setClickable(true);
                                    Toast.makeText(getContext(), R.string.deal_alert_create_error_message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });

        // The list and an empty adapter exist before any data arrives, so the first response can
        // always append or replace.
        setupListView();
        // With the cache preference on and an entry present, the earlier list is restored;
        // otherwise the first page is requested and will replace the empty adapter.
        if (AppPreferences.searchUseCache && searchActivity.existsInCache("SearchResultsKey")) {
            restoreCachedSearch();
        } else {
            Log.d(TAG, "onCreateView: retrieveSearchResults()...");
            retrieveSearchResults();
            appendResults = false;
        }

        EvlaroApplication.tracker.setScreenName("Screen View");
        EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Screen View", getClass().getName());
        EvlaroApplication.tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

        // Registered until onDestroy, so deal changes broadcast while a detail screen covers the
        // list still reach this fragment.
        dataUpdateReceiver = createDataUpdateReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataUpdateReceiver, new IntentFilter("net.evlaro.android"));

        return v;
    }

    private void setupListView() {
        searchResultsList.setOnScrollListener(this);
        // Starts with an empty Search; restoreCachedSearch may later replace this adapter.
        adapter = new SearchResultsAdapter(getActivity(), new Search(), new LastPostOpenListener() {
            @Override
            public void onOpenLastPost(int position) {
                openThreadOnLastPost(position);
            }
        });
        searchResultsList.setAdapter(adapter);
        searchResultsList.setOnItemClickListener(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters only what onCreateView registered; the field is null if no view was ever
        // created.
        if (dataUpdateReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataUpdateReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        HeapInternal.captureClick(view);
        // The position counts the header row too, so the item is read through the list, which
        // accounts for headers, rather than from the adapter directly.
        Thread thread = null;
        if (adapter != null) {
            thread = (Thread) searchResultsList.getItemAtPosition(position);
            EvlaroUtils.recordThreadView(thread, getActivity());
        }

        // When onboarding is required, the tap goes to onboarding or login with request 3 and the
        // position as text, and the search toolbar is hidden; no detail screen opens.
        if (AppConfig.onboardingRequired) {
            if (getActivity() instanceof SearchActivity) {
                ((SearchActivity) getActivity()).startOnboardingOrLogin(3, String.valueOf(position));
            }
            ((SearchActivity)getActivity()).getSearchToolbar().getToolbarView().setVisibility(View.GONE);
        } else if (adapter != null) {
            // Saving the position and turning on the cache means a recreated view restores the
            // cached list and scrolls back to this row.
            AppPreferences.setInt("evlaro_search_list_position", position);
            AppPreferences.setBoolean("evlaro_search_use_cache", true);
            if (getActivity() instanceof SearchActivity) {
                ((SearchActivity)getActivity()).resizeSearchToolbar();
            }
            openDealDetail(thread, false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Example: with 60 rows, first visible 40 and 6 visible, 46 >= 45, so a page loads. A load
     * also needs at least one visible row, no load in flight and hasMoreResults true. The row
     * count includes the header and footer.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Load the next page once the list is within 15 items of its end
        if (visibleItemCount > 0 && (firstVisibleItem + visibleItemCount >= (totalItemCount - 15)) && !loadingMore && hasMoreResults) {
            loadingMore = true;
            Log.i(TAG, "loading more deals...");
            loadMoreThreads();
        }
    }

    /**
     * Shows the results cached under "SearchResultsKey" when EvlaroUtils.isWithinMinutes accepts
     * their timestamp for 1440 minutes, a day. Missing or older data sends a fresh request whose
     * answer replaces the list.
     */
    private void restoreCachedSearch() {
        if (getActivity() != null) {
            SearchActivity sa = (SearchActivity) getActivity();
            // Retrieve the cached object and its timestamp and verify if the conditions are met
            // to restore the cached results
            Search cachedSearch = sa.retrieveCachedObject("SearchResultsKey", Search.class);
            long cachedTimestamp = sa.retrieveCachedTimestamp("SearchResultsKey");

            if (cachedSearch != null && EvlaroUtils.isWithinMinutes(cachedTimestamp, 1440)) {
                adapter = new SearchResultsAdapter(getActivity(), cachedSearch, new LastPostOpenListener() {
                    @Override
                    public void onOpenLastPost(int position) {
                        openThreadOnLastPost(position);
                    }
                });

                // At most one header is attached. It is added only when the query is non-empty and
                // its lowercase form is not among the saved alerts.
                if (searchResultsList.getHeaderViewsCount() < 1) {
                    Map<Integer, String> dealAlerts = EvlaroUtils.loadDealAlerts(getContext());
                    if (dealAlerts == null) {
                        dealAlerts = new HashMap<>();
                    }

                    if (!TextUtils.isEmpty(AppPreferences.searchString) && !dealAlerts.containsValue(AppPreferences.searchString.toLowerCase())) {
                        searchResultsList.addHeaderView(addAlertView, null, false);
                    }
                }


                searchResultsList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                // Returns to the row saved by onItemClick or openThreadOnLastPost.
                searchResultsList.smoothScrollToPosition(AppPreferences.searchListPosition);
            } else {
                retrieveSearchResults();
                appendResults = false;
            }
        }
    }


    /**
     * Called from the adapter's last-post action. The position is an adapter position, so the item
     * is read from the adapter, not the list.
     */
    protected void openThreadOnLastPost(int position) {
        Log.d(TAG, "openThreadOnLastPost: " + position);

        if (adapter != null) {
            AppPreferences.setInt("evlaro_search_list_position", position);
            AppPreferences.setBoolean("evlaro_search_use_cache", true);
            Thread thread = (Thread) adapter.getItem(position);
            if (getActivity() instanceof SearchActivity) {
                ((SearchActivity)getActivity()).resizeSearchToolbar();
            }
            openDealDetail(thread, true);
        }
    }

    /**
     * Sends a request for the current page, sort order and filters; the answer arrives later as a
     * bus event. A pending ranker flag is used only once: its slug becomes the query and the flag
     * is cleared. After that, the slug is sent again only while rankerQuery equals the stored
     * search string. Example: slug "a" with stored string "b" sends "a" as a ranker search, then
     * rankerQuery is cleared, so page 2 sends "b" without the ranker flag.
     */
    private void retrieveSearchResults() {
        String searchString = AppPreferences.searchString;
        boolean ranker = false;
        // A pending ranker query replaces the typed search string
        if (AppConfig.showRanker) {
            rankerQuery = AppConfig.rankerSlug;
            searchString = rankerQuery;
            AppConfig.setBoolean("show_ranker", false);
            ranker = true;
        }
        // Only the first page shows the progress dialog. It is tracked in analytics unless a
        // ranker flag was just used; later pages do neither.
        if (AppPreferences.searchPageNumber == 1) {
            showLoadingProgressDialog(getResources().getString(R.string.retrieving_search_results));
            if (!ranker) {
                AnalyticsTracker.trackSearch(AppPreferences.searchString, isVoiceSearch());
            }
        }

        if (rankerQuery != null && !rankerQuery.equals(AppPreferences.searchString)) {
            rankerQuery = null;
        } else if (rankerQuery != null && rankerQuery.equals(AppPreferences.searchString)) {
            searchString = rankerQuery;
            ranker = true;
        }

        ApiEventService apiService = new ApiEventService(getActivity());
        apiService.search(searchString,
                AppPreferences.searchSortOrder,
                SearchFilterHelper.getFilters(),
                AppPreferences.searchPageNumber,
                true, isVoiceSearch(), ranker);
    }

    @Subscribe
    public void onFailureEvent(ApiEventService.FailureEvent event) {
        Log.d(TAG, "onFailureEvent: " + event.message.toString());
        dismissProgressDialog();
        hideFooter();
        loadingMore = false;
        appendResults = false;
    }

    @Subscribe
    public void onSearchEvent(ApiEventService.SearchEvent event) {
        Log.d(TAG, "onSearchEvent: " + event.search.getStatus());
        // Snapshots the flag set when the request was made: page loads append, and first loads or
        // reloads replace. It is cleared once taken, so a later sort or filter replaces the list.
        boolean append = appendResults;
        appendResults = false;
        processSearchResponse(event.search, append);
    }

    /**
     * Applies a search answer. A success with at least one thread appends or replaces rows,
     * updates hasMoreResults and the total, writes the cache and stores the next page number.
     * Anything else shows the auth error or, on the first page only, the discovery screen or the
     * no-results view. Both paths then clear loadingMore and update the toolbar and alert header.
     */
    private void processSearchResponse(Search search, boolean append) {
        Log.d(TAG, "processSearchEventResponse: " + search.getStatus());
        hideFooter();
        dismissProgressDialog();
        // The ranker is hidden through whichever of the two activity types hosts the fragment.
        if (getActivity() instanceof NavigationPage) {
            ((NavigationPage)getActivity()).hideRanker();
        }
        if (getActivity() instanceof SearchActivity) {
            ((SearchActivity)getActivity()).hideRanker();
        }

        if ("success".equals(search.getStatus()) && search.getThreads() != null && search.getThreads().size() > 0) {
            if (append) {
                Log.d(TAG, "append");
                adapter.appendThreads(search);
            } else {
                Log.d(TAG, "reset search");
                adapter.replaceThreads(search);
                // A replaced list scrolls back to the top.
                searchResultsList.smoothScrollToPosition(0);
            }
            adapter.notifyDataSetChanged();

            hasMoreResults = search.isMore();

            Log.d(TAG, "total results: " + search.getTotalResults());
            totalResultsListener.onTotalResultsChanged(search.getTotalResults());

            // Cache search results for later
            SearchActivity sa = (SearchActivity) getActivity();
            if (sa != null) {
                // searchPageNumber still holds the page just requested. From page 2 on, the new
                // threads are added to the cached ones, so the cache matches the whole list
                // restoreCachedSearch will show.
                if (AppPreferences.searchPageNumber > 1) {
                    Search cachedSearch = sa.retrieveCachedObject("SearchResultsKey", Search.class);
                    if (cachedSearch != null) {
                        cachedSearch.getThreads().addAll(search.getThreads());
                        sa.addToCache("SearchResultsKey", cachedSearch, Search.class);
                    } else {
                        sa.addToCache("SearchResultsKey", search, Search.class);
                    }
                } else {
                    sa.addToCache("SearchResultsKey", search, Search.class);
                }
            }

            // The next request asks for the page after the one returned; for example, currentPage
            // 3 stores 4.
            AppPreferences.setInt("evlaro_search_page_number", search.getCurrentPage() + 1);
        } else {
            if ("error".equals(search.getStatus())
                    && "Invalid auth_token and apikey".equals(search.getMessage())) {
                if (getActivity() != null) {
                    EvlaroUtils.showAuthError(getActivity());
                }
            } else {
                // An empty or failed later page leaves the list unchanged. Only a first page is
                // replaced by the discovery screen or the no-results view.
                if (AppPreferences.searchPageNumber == 1) {
                    Log.d(TAG, "generateNoSearchResultsView...");

                    if (getActivity() instanceof SearchActivity
                            && searchDiscoveryVar.get()) {
                        SearchActivity sa = (SearchActivity) getActivity();
                        // The result of swapFragment is cast, so the class it loads under that
                        // name must be a SearchDiscoveryFragment.
                        SearchDiscoveryFragment searchDiscoveryFragment =
                                (SearchDiscoveryFragment) sa.swapFragment("net.evlaro.android.search.SearchDiscoveryFragment");
                        searchDiscoveryFragment.setShowDealAlert(true);
                        searchDiscoveryFragment.setQuery(AppPreferences.searchString);
                        sa.hideDimOverlay();
                        sa.showSearchToolbar();
                        sa.onTotalResultsChanged(0);
                    } else {
                        showNoSearchResults(AppPreferences.searchString);
                    }
                }
            }
        }
        loadingMore = false;
        Log.d(TAG, "end of processSearchEventResponse! ");
        SearchActivity sa = (SearchActivity) getActivity();
        sa.hideKeyboard();
        // special ranker UX
        if (search.getRankerInfo() != null && search.getRankerInfo().getTitle() != null) {
            if (!searchDiscoveryVar.get()) {
                sa.getSearchToolbar().getSearchView().setQuery(search.getRankerInfo().getTitle(), false);
            }
        } else {
            sa.showSearchToolbar();
            if (searchResultsList.getHeaderViewsCount() < 1) {
                Map<Integer, String> dealAlerts = EvlaroUtils.loadDealAlerts(getContext());
                if (dealAlerts == null) {
                    dealAlerts = new HashMap<>();
                }

                if (!TextUtils.isEmpty(AppPreferences.searchString) && !dealAlerts.containsValue(AppPreferences.searchString.toLowerCase())) {
                    searchResultsList.addHeaderView(addAlertView, null, false);
                }
            }
        }
    }

    /**
     * Removal is guarded, so an exception while removing the footer is only logged and response
     * handling carries on.
     */
    private void hideFooter() {
        try {
            searchResultsList.removeFooterView(footerView);
        } catch (Exception ex) {
            Log.e(TAG, "hideFooter exception: " + ex, ex);
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: ");
        super.onResume();

        final SearchActivity sa = (SearchActivity) getActivity();
        // Pages started with the "isRankerPage" extra leave the toolbar as it is; all others show
        // it.
        if (!sa.getIntent().getBooleanExtra("isRankerPage", false)) {
            sa.showSearchToolbar();
        }

        sa.hideKeyboard();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause: ");
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered only while started, so bus events posted after onStop are not delivered here
        // until onStart registers again.
        BusProvider.getBus().register(this);

        SearchActivity sa = (SearchActivity) getActivity();
        sa.hideKeyboard();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop: ");

        super.onStop();

        BusProvider.getBus().unregister(this);
    }
}
