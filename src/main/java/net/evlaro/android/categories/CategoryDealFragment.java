/*
 * Shows one category's deals as an infinitely scrolling list, with sorting, pull-to-refresh, a
 * deal-alert dialog and navigation to a deal detail screen. Pages come from the category sort
 * service into a DealListAdapter and are mirrored in the host NavigationPage's cache under the key
 * "CategoryDetail", so a later view creation can rebuild the list from the cache instead of the
 * network. The fields page, loading and hasMore are shared by onScroll, retrieveDeals,
 * loadCachedDeals, the refresh listener and sortDeals, and together they decide when the next page
 * is fetched. A local broadcast receiver keeps favorite and vote flags in step with changes made
 * on the detail screen.
 */
package net.evlaro.android.categories;

import android.app.Dialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.heapanalytics.android.internal.HeapInternal;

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
import net.evlaro.android.model.Deals;
import net.evlaro.android.model.NoData;
import net.evlaro.android.search.SearchActivity;
import net.evlaro.android.services.RetrofitFactory;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.services.EvlaroApiServices;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import retrofit2.Call;

/**
 * Hosted either by a NavigationPage or a SearchActivity; several methods check which one it is
 * before casting, and the chosen host decides the container used for deal detail.
 */
public class CategoryDealFragment extends DealOutclickFragment implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    private static final String LOG_TAG = CategoryDealFragment.class.getName();

    @BindView(R.id.category_deals_list)
    ListView dealsList;

    @BindView(R.id.sort_labels_text)
    TextView sortLabelText;

    @BindView(R.id.sort_comments_label_text)
    TextView sortNewestCommentsLabelText;

    @BindView(R.id.sort_threads_label_text)
    TextView sortNewestThreadsLabelText;

    @BindView(R.id.score_label_text)
    TextView sortScoreLabelText;

    @BindView(R.id.category_add_alert)
    ImageView categoryAddAlert;

    @BindView(R.id.category_sort_arrows)
    ImageView sortArrows;

    @BindView(R.id.sort_slide_top_level_layout)
    RelativeLayout sortSlidingPanel;

    @BindView(R.id.category_top_level_layout)
    RelativeLayout topLevelLayout;

    /**
     * Passed to ViewModelProviders when the new deal detail screen is opened.
     */
    ViewModelProvider.Factory viewModelFactory;

    /**
     * Replaced rather than cleared on refresh, on a successful sort and on a cache load, so any
     * reference to an older adapter stops reflecting the list.
     */
    private DealListAdapter dealsAdapter;
    /**
     * Loading row shown at the bottom of the list while a further page is fetched; it is added in
     * loadNextPage and removed in hideFooter.
     */
    private View footerView;
    private BroadcastReceiver dealUpdateReceiver;

    private SwipeRefreshLayout swipeRefresh;

    private Dialog addAlertDialog;

    /**
     * One-based number of the page last requested or loaded; reset to 1 by refresh and by sorting,
     * and raised by one in onScroll before each further fetch.
     */
    private int page = 1;
    /**
     * True while a request is running. It starts as true so that onScroll cannot ask for page 2
     * before the first page has arrived.
     */
    private boolean loading = true;
    /**
     * Taken from the server's isMore flag on each successful response; once false, onScroll stops
     * asking for more pages.
     */
    private boolean hasMore = true;
    private boolean sortPanelOpen = false;

    /**
     * The receiver reads a Deal from the "DealUpdated" extra and ignores intents without one. It
     * copies only the favorite, voted-down and voted-up flags, matching deals by id, and writes
     * the whole Deals object back to the cache after the first match.
     */
    private BroadcastReceiver createDealUpdateReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Deal dealUpdated = (Deal) intent.getSerializableExtra("DealUpdated");
                if (dealUpdated != null) {
                    NavigationPage activity = CategoryDealFragment.this.getActivity() instanceof NavigationPage
                            ? (NavigationPage) CategoryDealFragment.this.getActivity() : null;
                    // When the list is cached, the cached copy is updated instead of the adapter
                    if (activity != null && AppPreferences.categoryUseCache &&
                            activity.isInCache("CategoryDetail")) {
                        Deals categoryDeals = activity.getCachedObject("CategoryDetail",
                                Deals.class);
                        // The loop stops at the first deal with a matching id, so a repeated id
                        // further down the cached list keeps its old flags.
                        for (Deal deal : categoryDeals.getDeals()) {
                            if (deal.getId() == dealUpdated.getId()) {
                                deal.setFavorite(dealUpdated.isFavorite());
                                deal.setHasVotedDown(dealUpdated.isHasVotedDown());
                                deal.setHasVotedUp(dealUpdated.isHasVotedUp());
                                activity.addToCache("CategoryDetail", categoryDeals, Deals.class);
                                break;
                            }
                        }
                    } else if (dealsAdapter != null) {
                        dealsAdapter.updateDeal(dealUpdated);
                        dealsAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
    }

    /**
     * Guarded by isAdded because getResources needs the fragment to be attached; a response
     * arriving after detach shows nothing.
     */
    private void showNoDeals() {

        if (isAdded()) {
            // The category name fills the format placeholder of the no-deals string.
            String message = String.format(getResources().getString(R.string.no_category_deals), AppPreferences.category.getName());
            swapNoData(this, new NoData(getResources().getString(R.string.deals), message));
        }
    }

    /**
     * Each of the three highlight methods colors its own label white under the midnight theme or
     * blue otherwise, and sets the other two labels to grey, so exactly one label stands out.
     */
    private void highlightCommentsSort() {

        if (AppPreferences.midnightTheme) {
            this.sortNewestCommentsLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.White));
        } else {
            this.sortNewestCommentsLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_sd));
        }

        this.sortNewestThreadsLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_77));
        this.sortScoreLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_77));
    }

    private void highlightScoreSort() {

        this.sortNewestCommentsLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_77));
        this.sortNewestThreadsLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_77));

        if (AppPreferences.midnightTheme) {
            this.sortScoreLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.White));
        } else {
            this.sortScoreLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_sd));
        }
    }

    private void highlightThreadsSort() {

        if (AppPreferences.midnightTheme) {
            this.sortNewestThreadsLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.White));
        } else {
            this.sortNewestThreadsLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_sd));
        }

        this.sortNewestCommentsLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_77));
        this.sortScoreLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_77));
    }

    /**
     * Builds the detail fragment by class name, hands it the deal, and replaces the host's content
     * with it on the back stack. Any exception, from reflection, a cast or the transaction, is
     * sent to Crashlytics and swallowed, so a failure leaves the list on screen.
     */
    public void openDealDetail(Deal deal) {

        Log.d(LOG_TAG, "instantiateDealDetailFragment");
        try {
            // The host's setting (NavigationPage.isNewDealDetailEnabled reads the same value).
            boolean isNewDealDetail = AppConfig.newDealDetailEnabled;
            String className = isNewDealDetail ?
                    "net.evlaro.android.deals.details.NewDealDetailFragment" :
                    "net.evlaro.android.deals.DealDetailFragment";
            // Class.forName plus newInstance needs the named class to have a public no-argument
            // constructor.
            Fragment fragment = (Fragment) Class.forName(className).newInstance();
            Log.d(LOG_TAG, "instantiateDealDetailFragment - deal.threadId: " + deal.getThreadId());
            ((DealOutclickFragment) fragment).setParent(this);
            if (isNewDealDetail) {
                // Scoping the view model to the activity means any fragment of the same activity
                // that asks for DealDetailViewModel receives the instance that now holds this
                // deal.
                ViewModelProviders.of(getActivity(), viewModelFactory)
                        .get(DealDetailViewModel.class)
                        .setDeal(deal);
                ((NewDealDetailFragment) fragment).setHomeAsUpIndicator(true);
                if (getActivity() instanceof NavigationPage) {
                    ((NavigationPage)getActivity()).getSearchPanel().setDealDetailFragment((NewDealDetailFragment)fragment);
                }
            } else {
                ((DealDetailFragment) fragment).setDeal(deal);
                ((DealDetailFragment) fragment).setHomeAsUpIndicator(true);
            }
            AnalyticsTracker.currentPage = "Categories";
            // The container depends on the host: the tab container for NavigationPage, the search
            // container for SearchActivity. With any other host the transaction is committed with
            // no operations and nothing changes on screen.
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            if (getActivity() instanceof NavigationPage) {
                fragmentTransaction.replace(R.id.tab_fragment, fragment).addToBackStack("DealDetailFragment");
            }
            if (getActivity() instanceof SearchActivity ) {
                fragmentTransaction.replace(R.id.search_fragment, fragment).addToBackStack("DealDetailFragment");
            }

            fragmentTransaction.commit();

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * The footer is added as a non-selectable row, so tapping the loading indicator does not reach
     * onItemClick.
     */
    private void loadNextPage() {

        dealsList.addFooterView(footerView, null, false);
        retrieveDeals();
    }

    @Override
    public void onBackPressed() {

        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
        // Counterpart to the dismissSearchPanel call in onCreateView: the search panel is hidden
        // while the view is built and expanded again when the fragment resumes.
        if (getActivity() instanceof NavigationPage) {
            ((NavigationPage)getActivity()).expandSearchPanel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");

        View view = inflater.inflate(R.layout.category_deal_fragment, container, false);
        // Found by hand before ButterKnife.bind, because the refresh layout has no bound field.
        this.swipeRefresh = view.findViewById(R.id.category_deals_refresh_list);
        ButterKnife.bind(this, view);

        NavigationPage activity = (getActivity() instanceof NavigationPage) ? (NavigationPage) getActivity() : null;

        setHasOptionsMenu(true);

        if (getActivity() instanceof NavigationPage) {
            ((NavigationPage) getActivity()).dismissSearchPanel();
        }

        // ButterKnife.bind has already attached the click handler to the alert icon, so clearing
        // the listener here, after binding, is what makes the icon inert once an alert exists for
        // this category.
        if (isAlertAdded()) {
            categoryAddAlert.setOnClickListener(null);
            categoryAddAlert.setImageResource(AppPreferences.midnightTheme ? R.drawable.icn_addedalert_midnight : R.drawable.icn_addedalert);
        } else {
            categoryAddAlert.setImageResource(R.drawable.icn_addalert);
        }

        sortLabelText.setTypeface(EvlaroApplication.Fonts.robotoBold);
        sortLabelText.setText(AppPreferences.category.getName());
        sortSlidingPanel.setVisibility(View.GONE);
        sortPanelOpen = false;

        // Inflated with no parent, so it is only attached when loadNextPage adds it as a list
        // footer.
        footerView = getActivity().getLayoutInflater().inflate(R.layout.infinite_scroll, null);
        // The list starts empty; the branch below fills it either from the cache or from the first
        // network page.
        dealsAdapter = new DealListAdapter(getActivity(), new Deals());
        dealsList.setAdapter(dealsAdapter);
        dealsList.setOnScrollListener(this);
        dealsList.setOnItemClickListener(this);

        // The cache is used only when the preference allows it, the host is a NavigationPage, and
        // the host reports an entry under "CategoryDetail".
        if (AppPreferences.categoryUseCache && activity != null && activity.isInCache("CategoryDetail")) {
            loadCachedDeals();
        } else {
            retrieveDeals();
        }

        EvlaroApplication.tracker.setScreenName("Screen View");
        EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Screen View",
                this.getClass().getName());
        EvlaroApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());

        AnalyticsTracker.trackSectionPage(AppPreferences.category.getName(), "Categories");

        // Any stored sort order other than "threadstarted" or "lastpost", including none,
        // highlights the score label.
        if ("threadstarted".equals(AppPreferences.sortOrder)) {
            highlightThreadsSort();
        } else if ("lastpost".equals(AppPreferences.sortOrder)) {
            highlightCommentsSort();
        } else {
            highlightScoreSort();
        }

        // Unregistering the previous receiver before making a new one keeps a single registration
        // alive when the view is created again, such as after returning from deal detail.
        if (dealUpdateReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dealUpdateReceiver);
        }
        dealUpdateReceiver = createDealUpdateReceiver();
        // The receiver listens on the local broadcast action "net.evlaro.android". It is
        // registered on every view creation, replacing any earlier one, and the last one is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dealUpdateReceiver, new IntentFilter("net.evlaro.android"));

        // A pull-to-refresh restarts from page 1 with a new empty adapter and a fresh request; the
        // footer and progress dialog rules in retrieveDeals then apply as on first load.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                loading = true;
                dealsAdapter = new DealListAdapter(getActivity(), new Deals());
                dealsList.setAdapter(dealsAdapter);
                retrieveDeals();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {

        // Removes the receiver registered in onCreateView, so broadcasts stop reaching a destroyed
        // fragment.
        if (dealUpdateReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dealUpdateReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        HeapInternal.captureClick(view);

        // Returns early when no adapter has been created yet.
        if (dealsAdapter == null) {
            return;
        }

        // Saves the tapped position and switches on the category cache flag before leaving, so the
        // list can be rebuilt from the cache on return.
        AppPreferences.setInt("evlaro_category_list_position", position);
        AppPreferences.setBoolean("evlaro_category_use_cache", true);

        Deal deal = (Deal) dealsAdapter.getItem(position);
        // Marks the deal read before navigation, so the list can show it as read when the user
        // comes back.
        EvlaroUtils.markDealRead(this.getActivity(), deal);

        openDealDetail(deal);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Only the home item triggers an action, asking the NavigationPage host to swap fragments;
        // the method returns true for every item, consuming all of them.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                ((NavigationPage) getActivity()).swapFragment(12);
                break;
        }

        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    /**
     * Example: with 8 rows visible starting at row 15 and 25 rows in total, 15 + 8 = 23 reaches 25
     * - 2 = 23, so page goes from its current value to the next and a fetch starts. The loading
     * flag is set before the request, so further scroll events cannot start a second one.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Load the next page once the list is scrolled near its end
        if (visibleItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - 2) && !loading && hasMore) {
            loading = true;
            page++;
            loadNextPage();
        }
    }

    /**
     * Uses the cached list only if it was stored within the last 24 * 60 = 1440 minutes; an older
     * or missing entry falls back to a network fetch of the current page.
     */
    private void loadCachedDeals() {

        if (getActivity() == null) {
            return;
        }

        NavigationPage activity = (NavigationPage) getActivity();
        Deals deals = activity.getCachedObject("CategoryDetail", Deals.class);

        if (deals != null && EvlaroUtils.isWithinMinutes(activity.getCachedTimestamp("CategoryDetail"), 24 * 60)) {
            dealsAdapter = new DealListAdapter(getActivity(), deals);
            dealsList.setAdapter(dealsAdapter);
            dealsAdapter.notifyDataSetChanged();
            // Scrolls back to the position saved when a deal was last opened from this list.
            dealsList.smoothScrollToPosition(AppPreferences.categoryListPosition);
            // Paging goes on after the cached pages, which are as long as the first one.
            int pageSize = Math.max(deals.getSize(), 1);
            // Rounds the cached count up to whole pages: with getSize() returning 20 and 45 cached
            // deals, (45 + 19) / 20 = 3, so the next scroll asks for page 4. Math.max keeps the
            // divisor at least 1 when getSize() is 0.
            page = (deals.getDeals().size() + pageSize - 1) / pageSize;
            // Cleared here so onScroll may fetch further pages after a cache load; on the network
            // path it is cleared in the response handlers instead.
            loading = false;
        } else {
            retrieveDeals();
        }
    }

    /**
     * Called from both response paths whether or not a footer was added; any exception from
     * removal is logged and swallowed so response handling goes on.
     */
    private void hideFooter() {

        try {
            dealsList.removeFooterView(footerView);
        } catch (Exception e) {
            Log.e(LOG_TAG, "hideFooter exception: " + e, e);
        }
    }

    /**
     * Requests the page held in the page field with the stored sort order, and appends the results
     * to the current adapter. The blocking progress dialog appears only for page 1; later pages
     * show only the footer.
     */
    private void retrieveDeals() {
        Log.d(LOG_TAG, "retrieveDeals");

        if (page == 1) {
            showLoadingProgressDialog(getResources().getString(R.string.retrieving_deals_for_category));
        }

        ServiceHelper.getService().sortDealsForCategories(AppPreferences.category.getId(),
                page, AppPreferences.sortOrder, AppPreferences.authKey,
                ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(),
                "android", ServiceHelper.getVersionCode(),
                new Callback<Deals>() {

                    @Override
                    public void success(Deals deals, Response response) {
                        handleDeals(deals, response);
                    }

                    // On failure the refresh spinner, footer and dialog are all cleared and the
                    // no-deals view is shown, even when earlier pages are already listed; loading
                    // is reset so scrolling may try again.
                    @Override
                    public void failure(RetrofitError retrofitError) {
                        swipeRefresh.setRefreshing(false);
                        hideFooter();
                        dismissProgressDialog();
                        showNoDeals();
                        loading = false;
                    }

                    // Work happens only when the fragment is attached and a body came back;
                    // otherwise nothing is changed, including the loading flag.
                    public void handleDeals(Deals deals, Response response) {

                        if (isAdded() && deals != null) {
                            hideFooter();
                            swipeRefresh.setRefreshing(false);

                            if ("success".equals(deals.getStatus()) && deals.getDeals() != null &&
                                    deals.getDeals().size() > 0) {

                                // New deals are appended to the current adapter, so page order on
                                // screen follows the order in which responses arrive.
                                dealsAdapter.addDeals(deals);
                                dealsAdapter.notifyDataSetChanged();
                                dismissProgressDialog();
                                hasMore = deals.isMore();

                                if (getActivity() instanceof NavigationPage) {
                                    NavigationPage activity = (NavigationPage) getActivity();
                                    // Pages after the first are appended to the cached Deals
                                    // object, so the cache grows with the list; page 1 replaces
                                    // the cache outright. A later page with no cached entry starts
                                    // the cache from that page alone.
                                    if (page > 1) {
                                        Deals cachedDeals = activity.getCachedObject("CategoryDetail", Deals.class);

                                        if (cachedDeals != null) {
                                            cachedDeals.getDeals().addAll(deals.getDeals());
                                            activity.addToCache("CategoryDetail", cachedDeals, Deals.class);
                                        } else {
                                            activity.addToCache("CategoryDetail", deals, Deals.class);
                                        }
                                    } else {
                                        activity.addToCache("CategoryDetail", deals, Deals.class);
                                    }
                                }
                            } else if ("error".equals(deals.getStatus()) &&
                                    "Invalid auth_token and apikey".equals(deals.getMessage())) {
                                // A response with this exact error message is treated as an
                                // expired login and handed to the shared auth error handling.
                                dismissProgressDialog();
                                EvlaroUtils.showAuthError(getActivity());
                            } else if (page == 1) {
                                // this case is where there are no deals for the category, and page is 1 (initial attempt)
                                dismissProgressDialog();
                                // An empty or unsuccessful result after page 1 is silently
                                // ignored, leaving the pages already shown in place.
                                showNoDeals();
                            }

                            // Cleared for all outcomes inside the attached-and-non-null branch,
                            // including errors, so scrolling can ask again.
                            loading = false;
                        }
                    }
                });
    }

    /**
     * Toggles the sort panel and swaps the arrow icon between its idle and active images; the
     * overlay tap below reuses this toggle to close the panel.
     */
    @OnClick(R.id.sort_arrows_layout)
    public void sortTap() {

        if (sortPanelOpen) {
            sortArrows.setImageResource(R.drawable.icn_sort);
            sortSlidingPanel.setVisibility(View.GONE);
            sortPanelOpen = false;
        } else {
            sortArrows.setImageResource(AppPreferences.midnightTheme ? R.drawable.icn_sort_active_midnght : R.drawable.icn_sort_active);
            sortSlidingPanel.setVisibility(View.VISIBLE);
            sortPanelOpen = true;
        }
    }

    @OnClick(R.id.sort_slide_overlay)
    public void sortSlideOverlayTap() {
        sortTap();
    }

    /**
     * Each sort tap highlights its label first, stores the chosen order in preferences, then
     * reloads via sortDeals; the highlight is set before any response and sortDeals may grey it
     * again on failure.
     */
    @OnClick(R.id.sort_comments_tap_layout)
    public void sortCommentsTap() {

        highlightCommentsSort();

        AppPreferences.setString("evlaro_sort_order", "lastpost");
        sortDeals("lastpost");
    }

    @OnClick(R.id.score_tap_layout)
    public void sortScoreTap() {

        highlightScoreSort();

        AppPreferences.setString("evlaro_sort_order", "voteavg");
        sortDeals("voteavg");
    }

    @OnClick(R.id.sort_threads_tap_layout)
    public void sortThreadsTap() {

        highlightThreadsSort();

        AppPreferences.setString("evlaro_sort_order", "threadstarted");
        sortDeals("threadstarted");
    }

    /**
     * Builds the confirmation dialog for a category deal alert. Its width is the screen width less
     * 70dp: on a 1080-pixel screen at density 3 that is 1080 - 210 = 870 pixels.
     */
    @OnClick(R.id.category_add_alert)
    public void categoryAddAlert() {

        addAlertDialog = new Dialog(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.deal_alert_add_modal, null);

        addAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addAlertDialog.setContentView(view);
        addAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        int width = getActivity().getResources().getDisplayMetrics().widthPixels -
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
                        getActivity().getResources().getDisplayMetrics());
        addAlertDialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        SpannableStringBuilder builder;

        // Landscape keeps the text on one line with a space; portrait breaks the line before the
        // category name.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            builder = new SpannableStringBuilder("Add Deal Alert for " + "\"" + AppPreferences.category.getName() + "\"");
        } else {
            builder = new SpannableStringBuilder("Add Deal Alert for\n" + "\"" + AppPreferences.category.getName() + "\"");
        }

        // "Add Deal Alert for" is 18 characters, so index 19 is the character after the space or
        // line break, the opening quote; the bold span therefore covers the quoted category name.
        builder.setSpan(new StyleSpan(Typeface.BOLD), 19, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView dialogText = (TextView) view.findViewById(R.id.add_dialog_text);
        dialogText.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        dialogText.setText(builder);

        TextView button = (TextView) view.findViewById(R.id.add_alert_dialog_button);
        button.setTypeface(EvlaroApplication.Fonts.openSansBold);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                HeapInternal.captureClick(view);
                // The icon is switched to its added state and made inert before the request is
                // sent; the failure paths below undo this.
                categoryAddAlert.setOnClickListener(null);
                categoryAddAlert.setImageResource(AppPreferences.midnightTheme ? R.drawable.icn_addedalert_midnight : R.drawable.icn_addedalert);
                addAlertDialog.dismiss();

                EvlaroApiServices service = RetrofitFactory.createService(EvlaroApiServices.class);
                Map<String, Object> options = new HashMap<>();
                options.put("apikey", net.evlaro.android.services.ServiceHelper.getServiceUrl());
                options.put("tstoken", EvlaroUtils.getTimestampToken());
                options.put("appdevice", "android");
                options.put("appversion", net.evlaro.android.services.ServiceHelper.getVersionCode());
                options.put("keywords", "");
                options.put("forumid", "9");
                options.put("source", "category_page");
                options.put("votelevel", 9999);
                options.put("auth_token", AppPreferences.authKey);
                // The alert is tied to the category through its tag id; the abtest entry is only
                // sent when at least one test is active.
                options.put("includetags", String.valueOf(AppPreferences.category.getTagid()));

                String activeTests = AnalyticsTracker.getActiveTests();
                if (!activeTests.isEmpty()) {
                    options.put("abtest", activeTests);
                }

                // The application context is captured now so that the alert list can still be
                // saved if the response arrives after the fragment is detached.
                final Context appContext = getActivity().getApplicationContext();
                Call<DealAlert> dealAlertCreate = service.dealAlertCreate(options);
                dealAlertCreate.enqueue(new retrofit2.Callback<DealAlert>() {

                    @Override
                    public void onResponse(Call<DealAlert> call, retrofit2.Response<DealAlert> response) {
                        if (response.isSuccessful()) {
                            DealAlert dealAlert = response.body();
                            if ("success".equals(dealAlert.getStatus())) {
                                Map<Integer, String> slots = EvlaroUtils.loadCategoryAlerts(appContext);
                                // The new tag id is stored under the next integer key: with slots
                                // 0 and 1 already present, it goes into slot 2. isAlertAdded later
                                // finds it by value.
                                slots.put(slots.size(), String.valueOf(AppPreferences.category.getTagid()));
                                EvlaroUtils.saveCategoryAlerts(appContext, slots);
                            } else if ("error".equals(dealAlert.getStatus()) &&
                                    "Invalid auth_token and apikey".equals(dealAlert.getMessage())) {
                                // UI work in the callbacks is guarded by isAdded, since the
                                // response can arrive after the fragment has left its activity.
                                if (isAdded()) {
                                    EvlaroUtils.showAuthError(getActivity());
                                }
                            } else {
                                if (isAdded()) {
                                    // On any non-success status other than the auth error, the
                                    // icon returns to its add state and a new listener reopens
                                    // this dialog, so the user can try again; the server message
                                    // is shown as a toast.
                                    categoryAddAlert.setImageResource(R.drawable.icn_addalert);
                                    categoryAddAlert.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            HeapInternal.captureClick(view);
                                            categoryAddAlert();
                                        }
                                    });
                                    Toast.makeText(getContext(), dealAlert.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            // An unsuccessful HTTP response restores the icon and listener just
                            // like a non-success status, but shows a fixed error string.
                            if (isAdded()) {
                                categoryAddAlert.setImageResource(R.drawable.icn_addalert);
                                categoryAddAlert.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        HeapInternal.captureClick(view);
                                        categoryAddAlert();
                                    }
                                });
                                Toast.makeText(getContext(), R.string.deal_alert_create_error_message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<DealAlert> call, Throwable t) {
                        // A network failure restores the add icon and listener and shows the same
                        // fixed error string.
                        if (isAdded()) {
                            categoryAddAlert.setImageResource(R.drawable.icn_addalert);
                            categoryAddAlert.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    HeapInternal.captureClick(view);
                                    categoryAddAlert();
                                }
                            });
                            Toast.makeText(getContext(), R.string.deal_alert_create_error_message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        addAlertDialog.show();
    }

    /**
     * Fetches page 1 in the given order and replaces the whole adapter instead of appending, so
     * the list restarts at the top. The response also overwrites the "CategoryDetail" cache, and
     * the sort panel is closed on every attached outcome.
     */
    private void sortDeals(String sortPreference) {
        Log.d(LOG_TAG, "sortCategoryThreads");

        showLoadingProgressDialog(getResources().getString(R.string.sorting));
        // Resetting the page means later scroll fetches continue from page 2 of the new order.
        page = 1;

        ServiceHelper.getService().sortDealsForCategories(AppPreferences.category.getId(),
                page, sortPreference, AppPreferences.authKey,
                ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(),
                "android", ServiceHelper.getVersionCode(),
                new Callback<Deals>() {

                    @Override
                    public void success(Deals deals, Response response) {
                        handleDeals(deals, response);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // On failure the panel is closed and all three labels turn grey, so no
                        // sort looks selected.
                        dismissProgressDialog();

                        sortSlidingPanel.setVisibility(View.GONE);
                        sortPanelOpen = false;

                        if (isAdded()) {
                            sortNewestCommentsLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_77));
                            sortNewestThreadsLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_77));
                            sortScoreLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_77));
                        }
                    }

                    public void handleDeals(Deals deals, Response response) {

                        if (isAdded() && deals != null) {
                            // Unlike retrieveDeals, an empty result here does not show the
                            // no-deals view; the list that was on screen stays.
                            dismissProgressDialog();

                            if ("success".equals(deals.getStatus()) && deals.getDeals() != null &&
                                    deals.getDeals().size() > 0) {

                                if (getActivity() != null) {
                                    dealsAdapter = new DealListAdapter(getActivity(), deals);
                                    dealsList.setAdapter(dealsAdapter);
                                    dealsAdapter.notifyDataSetChanged();
                                    hasMore = deals.isMore();
                                    if (getActivity() instanceof NavigationPage) {
                                        ((NavigationPage) getActivity()).addToCache("CategoryDetail",
                                                deals, Deals.class);
                                    }
                                }

                            } else if ("error".equals(deals.getStatus()) &&
                                    "Invalid auth_token and apikey".equals(deals.getMessage())) {
                                if (getActivity() != null) {
                                    EvlaroUtils.showAuthError(getActivity());
                                }

                            }

                            sortSlidingPanel.setVisibility(View.GONE);
                            sortPanelOpen = false;

                            // The chosen label was already highlighted by the tap handler, so only
                            // the two other labels are set to grey here.
                            if (sortPreference == "threadstarted") {
                                sortNewestCommentsLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_77));
                                sortScoreLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_77));
                            } else if (sortPreference == "lastpost") {
                                sortNewestThreadsLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_77));
                                sortScoreLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_77));
                            } else {
                                sortNewestCommentsLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_77));
                                sortNewestThreadsLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_77));
                            }
                        }
                    }
                });
    }

    /**
     * Once the dialog has been created, its width and text are rebuilt for the new screen size and
     * orientation with the same rules as in categoryAddAlert, so the line break and bold span
     * match the new layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (addAlertDialog != null) {
            int width = getActivity().getResources().getDisplayMetrics().widthPixels -
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
                            getActivity().getResources().getDisplayMetrics());
            addAlertDialog.getWindow().setLayout(width,
                    WindowManager.LayoutParams.WRAP_CONTENT);

            SpannableStringBuilder builder;

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                builder = new SpannableStringBuilder("Add Deal Alert for " + "\"" + AppPreferences.category.getName() + "\"");
            } else {
                builder = new SpannableStringBuilder("Add Deal Alert for\n" + "\"" + AppPreferences.category.getName() + "\"");
            }

            builder.setSpan(new StyleSpan(Typeface.BOLD), 19, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) addAlertDialog.findViewById(R.id.add_dialog_text)).setText(builder);
        }
    }

    /**
     * An alert counts as added when any stored slot holds the current category's tag id as a
     * string; the slot keys themselves are not checked.
     */
    private boolean isAlertAdded() {
        Map<Integer, String> slots = EvlaroUtils.loadCategoryAlerts(getContext());
        boolean found = false;
        if (slots.containsValue(String.valueOf(AppPreferences.category.getTagid()))) {
            found = true;
        }
        return found;
    }
}
