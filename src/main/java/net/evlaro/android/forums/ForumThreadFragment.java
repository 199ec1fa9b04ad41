/*
 * Shows one forum's threads in an infinitely scrolling list, loaded page by page from the threads
 * service and cached in the hosting NavigationPage under the key "ForumThread". retrieveThreads
 * sends lastThreadId as a cursor: null asks for the first page and replaces the adapter, while a
 * value appends the next page. The response decides whether a ForumThreadAdapter (deal forum) or a
 * ThreadAdapter is used, and isDealForum records which one row clicks must read from. Sort taps,
 * pull-to-refresh and near-bottom scrolling all go through retrieveThreads. A thread tap opens one
 * of two detail fragments, and local deal-update broadcasts patch either the cache or the live
 * adapter.
 */
package net.evlaro.android.forums;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.analytics.HitBuilders;
import com.heapanalytics.android.internal.HeapInternal;

import java.util.List;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.deals.DealDetailFragment;
import net.evlaro.android.deals.details.DealDetailViewModel;
import net.evlaro.android.deals.details.NewDealDetailFragment;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.NoData;
import net.evlaro.android.model.Thread;
import net.evlaro.android.model.Threads;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as its own list scroll listener to trigger paging and its own item click listener to open
 * threads.
 */
public class ForumThreadFragment extends DealOutclickFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private static final String TAG = ForumThreadFragment.class.getName();

    /**
     * Only one of the two adapters is filled for a given response; both stay null until data
     * arrives or the cache is restored.
     */
    private ThreadAdapter threadsAdapter;
    private ForumThreadAdapter dealThreadsAdapter;

    /**
     * Paging cursor: the id of the last thread received so far, or null when the next request
     * should fetch a fresh first page.
     */
    private Integer lastThreadId = null;
    @BindView(R.id.forums_list)
    ListView threadsList;

    @BindView(R.id.sort_slide_bar)
    RelativeLayout sortSlidingPanel;
    @BindView(R.id.sort_label_text)
    TextView sortLabelText;
    @BindView(R.id.sort_score_layout)
    RelativeLayout sortScoreLayout;
    @BindView(R.id.sort_newest_comments_label_text)
    TextView sortNewestCommentsLabelText;
    @BindView(R.id.sort_newest_threads_label_text)
    TextView sortNewestThreadsLabelText;
    @BindView(R.id.sort_score_label_text)
    TextView sortScoreLabelText;

    private SwipeRefreshLayout refreshLayout;

    private View loadingFooter;

    /**
     * Set when a next-page request starts, so onScroll does not fire duplicate requests; cleared
     * in both the success and failure callbacks.
     */
    private boolean loadingMore = false;
    /**
     * Copied from the response's isMore flag; once false, onScroll stops requesting pages.
     */
    private boolean hasMoreThreads = true;
    private boolean sortPanelOpen = false;
    /**
     * False once the server says this forum has no score, which makes sortScoreTap do nothing.
     */
    private boolean showScoreSort = true;
    /**
     * Starts true, so before any data arrives clicks and broadcasts go to dealThreadsAdapter.
     */
    private boolean isDealForum = true;

    ViewModelProvider.Factory viewModelFactory;

    @OnClick(R.id.sort_layout)
    public void sortTap(){
        // Toggles the sort panel; sortPanelOpen must stay in step with its visibility because both
        // tap handlers depend on it.
        if(sortPanelOpen){
            sortSlidingPanel.setVisibility(View.GONE);
            sortPanelOpen = false;
        } else {
            sortSlidingPanel.setVisibility(View.VISIBLE);
            sortPanelOpen = true;
        }
    }

    @OnClick(R.id.sort_slide_overlay)
    public void sortSlideOverlayTap(){
        // Tapping the dimmed overlay behind the open panel closes it through the same toggle.
        sortTap();
    }

    @OnClick(R.id.sort_newest_comments)
    public void sortCommentsTap(){
        // The label is recoloured first, then the sort key is stored in preferences and the list
        // reloads with didSort true, which resets the cursor to the first page.
        highlightCommentsSort();

        // sort by comments
        AppPreferences.setString("evlaro_sort_order", "lastpost");
        retrieveThreads(true);
    }

    @OnClick(R.id.sort_deal_score)
    public void sortScoreTap() {
        // Ignored when the forum has no score, so the score key is never stored for such a forum
        // by this tap.
        if(showScoreSort){
            highlightScoreSort();

            // sort by score
            AppPreferences.setString("evlaro_sort_order", "voteavg");
            retrieveThreads(true);
        }
    }

    @OnClick(R.id.sort_newest_threads)
    public void sortThreadsTap(){
        highlightThreadsSort();

        // sort by threads
        AppPreferences.setString("evlaro_sort_order", "threadstarted");
        retrieveThreads(true);
    }

    @Override
    public void onBackPressed() {
        // Pops the detail fragment or whatever was last pushed onto the activity's back stack.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items contributed by other screens so only the forum menu (with its new-post
        // action) is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_forum, menu);
    }

    private void showNoThreads() {
        // The message is built by formatting the current forum title into the no-threads string;
        // tab 2 and "ForumsFragment" match the target used by the home button.
        NoData noData = new NoData(getResources().getString(R.string.forums_label), String.format(getResources().getString(R.string.no_forum_threads), AppPreferences.forum.getTitle()));
        noData.setTabIndicator(2);
        noData.setTabName("ForumsFragment");
        noData.setTabTitle("Forums");
        swapNoData(this, noData);
    }

    private View createLoadingFooter() {
        // The footer is kept in a field so loadNextPage adds it to the list only once and later
        // calls just change its visibility.
        loadingFooter = getActivity().getLayoutInflater().inflate(
                R.layout.infinite_scroll, null);

        return loadingFooter;
    }

    private void highlightCommentsSort() {
        // highlight newest comments
        if(AppPreferences.midnightTheme){
            sortNewestCommentsLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.White));
        } else {
            sortNewestCommentsLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_sd));
        }
        sortNewestThreadsLabelText.setTextColor(getResources().getColor(R.color.grey_77));
        sortScoreLabelText.setTextColor(getResources().getColor(R.color.grey_77));
    }

    private void highlightScoreSort() {
        if(AppPreferences.midnightTheme){
            sortScoreLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.White));
        } else {
            sortScoreLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_sd));
        }
        sortNewestCommentsLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_77));
        sortNewestThreadsLabelText.setTextColor(getResources().getColor(R.color.grey_77));
    }

    private void highlightThreadsSort() {
        if(AppPreferences.midnightTheme){
            sortNewestThreadsLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.White));
        } else {
            sortNewestThreadsLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_sd));
        }
        sortScoreLabelText.setTextColor(getResources().getColor(R.color.grey_77));
        sortNewestCommentsLabelText.setTextColor(getResources().getColor(R.color.grey_77));
    }

    private BroadcastReceiver dealUpdateReceiver;

    /**
     * A fresh receiver is built for each view. It reads a serialized Deal from the "DealUpdated"
     * extra and copies its favourite and vote flags to the thread with the same id.
     */
    private BroadcastReceiver createDealUpdateReceiver(){
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final Deal deal = (Deal) intent.getSerializableExtra("DealUpdated");
                if(deal != null){

                    NavigationPage navPage = (NavigationPage)getActivity();
                    // When cached thread data is in use, the cached Threads object is patched and
                    // stored again rather than the adapter being changed.
                    if(navPage != null && AppPreferences.forumUseCache && navPage.isInCache("ForumThread")){
                        // live cache still exists, update the matching thread in it

                        Threads threads = navPage.getCachedObject("ForumThread", Threads.class);
                        // Stops at the first thread whose id matches; if none match, the cache is
                        // left unchanged.
                        for(Thread thread : threads.getThreads()){
                            if(thread.getId() == deal.getId()){
                                thread.setFavorite(deal.isFavorite());
                                thread.setHasVotedDown(deal.isHasVotedDown());
                                thread.setHasVotedUp(deal.isHasVotedUp());
                                navPage.addToCache("ForumThread", threads, Threads.class);
                                break;
                            }
                        }
                    } else {
                        // there is no cache data, so update the adapter directly
                        if(isDealForum && dealThreadsAdapter != null){
                            dealThreadsAdapter.updateFromDeal(deal);
                            dealThreadsAdapter.notifyDataSetChanged();
                        } else if(threadsAdapter != null){
                            threadsAdapter.updateDeal(deal);
                            threadsAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.forum_thread_fragment, container, false);
        // Views must be bound before the sort panel and list fields below are used.
        ButterKnife.bind(this, view);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.forums_refresh_list);
        NavigationPage navigationPage = (NavigationPage) getActivity();
        navigationPage.selectForumsTab();
        // The title and back-arrow logo are set only when the activity has an action bar, and the
        // options menu is enabled only in that case.
        if(getActivity().getActionBar() != null){
            navigationPage.getActionBar().setTitle(AppPreferences.forum.getTitle());
            navigationPage.getActionBar().setLogo(R.drawable.actionbar_back_arrow_right_white);
            setHasOptionsMenu(true);
        }
        if(getActivity() instanceof NavigationPage){
            ((NavigationPage)getActivity()).dismissSearchPanel();
        }
        // dismiss sorting options
        sortSlidingPanel.setVisibility(View.GONE);
        // The panel is reset to closed on every view creation, so the toggle state matches what is
        // shown.
        sortPanelOpen = false;
        // clear out thread data
        lastThreadId = null;
        // A placeholder adapter over an empty Threads gives the list an adapter before data
        // arrives; the adapter fields are still null until a load or the cache restore assigns
        // them.
        threadsList.setAdapter(new ForumThreadAdapter(getActivity(), new Threads(), new ThreadClickListener() {
            @Override
            public void onThreadSelected(int position) {
                openThreadOnLastPost(position);
            }
        }));

        threadsList.setOnScrollListener(this);
        threadsList.setOnItemClickListener(this);
        // The cached list is used only when the preference flag allows it and the activity still
        // holds an entry; otherwise the first page is fetched.
        if(AppPreferences.forumUseCache && navigationPage.isInCache("ForumThread")){
            restoreCachedThreads();
        } else {
            retrieveThreads(false);
        }
        EvlaroApplication.tracker.setScreenName("Screen View");
        EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Screen View", getClass().getName());
        EvlaroApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        AnalyticsTracker.trackSectionPage(AppPreferences.forum.getTitle(), "Forums");

        // Pull-to-refresh clears the saved list position, turns off cache use and resets the
        // cursor, so the reload replaces the list with a new first page.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // -1 marks that no list position is saved.
                AppPreferences.setInt("evlaro_forum_list_position", -1);
                AppPreferences.setBoolean("evlaro_forum_use_cache", false);
                lastThreadId = null;
                retrieveThreads(false);
            }
        });

        // Example: with sortOrder "voteavg" on a forum whose isShowScore() is false, the second
        // test matches and "newest comments" is highlighted instead of score.
        if("threadstarted".equals(AppPreferences.sortOrder)){
            highlightThreadsSort();
        } else if("lastpost".equals(AppPreferences.sortOrder) || !AppPreferences.forum.isShowScore()){
            // must be default "lastpost" || showScore is false
            highlightCommentsSort();
        } else {
            // default to Score
            highlightScoreSort();
        }

        // Registered on every view creation; any receiver from an earlier view is unregistered first.
        if(dealUpdateReceiver != null) {
            // Unregistering the old receiver before registering a new one keeps repeated view
            // creation from delivering each broadcast twice.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dealUpdateReceiver);
        }
        dealUpdateReceiver = createDealUpdateReceiver();
        // Receives only local broadcasts with the action "net.evlaro.android".
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dealUpdateReceiver, new IntentFilter("net.evlaro.android"));
        return view;
    }

    @Override
    public void onResume() {
        // Runs after the view exists, so the activity's search panel can be reset and given its
        // new-post button.
        super.onResume();
        Log.d(TAG, "onResume");
        if(getActivity() instanceof NavigationPage){
            ((NavigationPage)getActivity()).resetSearchPanel();
            // the search bar's tools button starts a new thread in this forum (swapFragment(11))
            ((NavigationPage)getActivity()).getSearchPanel().showNewPostButton();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getActivity() instanceof NavigationPage){
            ((NavigationPage)getActivity()).hideSearchHistory();
        }
    }

    @Override
    public void onDestroy() {
        if(dealUpdateReceiver != null) {
            // The receiver outlives onDestroyView and is only unregistered here, when the fragment
            // itself is destroyed.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dealUpdateReceiver);
        }

        super.onDestroy();
    }

    /**
     * Instantiate the DealDetailFragment and open on the last post
     */
    private void openThreadOnLastPost(int position){
        // Called from the adapters' ThreadClickListener. It saves the position and the use-cache
        // flag in preferences, then opens the thread with jumpToLastPost true.
        Log.d(TAG, "openThreadOnLastPost: " + position);
        if (threadsList != null) {
            AppPreferences.setInt("evlaro_forum_list_position", position);
            AppPreferences.setBoolean("evlaro_forum_use_cache", true);
            // isDealForum decides which adapter holds the tapped row, so it must match the adapter
            // currently set on the list.
            Thread deal = isDealForum ? (Thread) dealThreadsAdapter.getItem(position) : (Thread)threadsAdapter.getItem(position);
            openThread(deal, true);
        }
    }

    /**
     * Resetting the cursor makes any later load in this fragment start again from the first page.
     */
    public void openThread(Thread deal, boolean jumpToLastPost) {
            Log.d(TAG, "instantiateDealDetailFragment , jumpToLastPost: " + jumpToLastPost);
            lastThreadId = null;

            try {
                // pick the detail fragment class by name
                boolean newDealDetailEnabled = ((NavigationPage)getActivity()).isNewDealDetailEnabled();
                // The detail fragment class is loaded by name and created reflectively; both
                // candidates are cast to DealOutclickFragment, so both must extend it.
                Class<?> dealDetailFragmentClass = Class.forName(newDealDetailEnabled
                                   ? "net.evlaro.android.deals.details.NewDealDetailFragment"
                                   : "net.evlaro.android.deals.DealDetailFragment");
                Fragment newFragment = (Fragment) dealDetailFragmentClass
                        .newInstance();

                ((DealOutclickFragment)newFragment).setParent(this);

                // The detail screens use threadId, so it is set from the thread's own id before
                // being passed on.
                deal.setThreadId(deal.getId());
                Log.d(TAG, "instantiateDealDetailFragment - deal.threadId: " + deal.getThreadId());

                if(newDealDetailEnabled) {
                    // The view model comes from the activity's scope, so the new detail fragment
                    // can get the same instance and read the deal from it instead of receiving it
                    // directly.
                    DealDetailViewModel viewModel =
                            ViewModelProviders.of(getActivity(), viewModelFactory)
                                    .get(DealDetailViewModel.class);
                    viewModel.initWithDeal(deal);

                    ((NewDealDetailFragment) newFragment).setJumpToLastPost(jumpToLastPost);
                    ((NavigationPage) getActivity()).getSearchPanel().setDealDetailFragment((NewDealDetailFragment)newFragment);
                } else {
                    ((DealDetailFragment) newFragment).setJumpToLastPost(jumpToLastPost);
                    ((DealDetailFragment) newFragment).setThread(deal);
                }
                // Only the older fragment gets the thread object directly; the newer one depends
                // on the view model set up above.
                AnalyticsTracker.currentPage = "Forums";
                FragmentTransaction fragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The detail replaces the tab container and goes on the back stack under
                // "DealDetailFragment", which onBackPressed pops to return here.
                fragTransaction.replace(R.id.tab_fragment, newFragment).addToBackStack("DealDetailFragment");
                // Allows the commit even if the activity has already saved its state, at the cost
                // of the transaction possibly being lost on restore.
                fragTransaction.commitAllowingStateLoss();

            } catch (ClassNotFoundException e) {
                Log.e(TAG, e.toString());
            } catch (IllegalAccessException e) {
                Log.e(TAG, e.toString());
            } catch (InstantiationException e) {
                Log.e(TAG, e.toString());
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
    }

    private void restoreCachedThreads() {
        // Does nothing when the fragment is detached, since both the cache and the adapters need
        // the activity.
        if (getActivity() != null) {
            NavigationPage navigationPage = (NavigationPage) getActivity();
            Threads cacheList = navigationPage.getCachedObject("ForumThread", Threads.class);

            // The cached list is used only when it is present and isWithinMinutes accepts its
            // timestamp with a window of 1440; otherwise a network load runs.
            if (cacheList != null && EvlaroUtils.isWithinMinutes(navigationPage.getCachedTimestamp("ForumThread"), 1440)){

                // The cached object's deal-forum flag chooses the adapter type and sets
                // isDealForum so clicks and broadcasts reach that adapter.
                if(cacheList.isDealForum()){
                    dealThreadsAdapter = new ForumThreadAdapter(getActivity(), cacheList, new ThreadClickListener() {
                        @Override
                        public void onThreadSelected(int position) {
                            openThreadOnLastPost(position);
                        }
                    });
                    threadsList.setAdapter(dealThreadsAdapter);
                    dealThreadsAdapter.notifyDataSetChanged();
                    isDealForum = true;
                } else {
                    threadsAdapter = new ThreadAdapter(getActivity(), cacheList, new ThreadClickListener() {
                        @Override
                        public void onThreadSelected(int position) {
                            openThreadOnLastPost(position);
                        }
                    });
                    threadsList.setAdapter(threadsAdapter);
                    threadsAdapter.notifyDataSetChanged();
                    isDealForum = false;
                }

                // The cursor resumes after the last cached thread, so the next scroll page
                // continues where the cache ends.
                updateLastThreadId(cacheList.getThreads());
                // apply sort state
                if(!cacheList.isShowScore()){
                    // Hides score sorting for forums without scores; showScoreSort itself is not
                    // changed here.
                    sortScoreLayout.setVisibility(View.GONE);
                }
            } else {
                // cache is too old, always refresh from server
                retrieveThreads(false);
            }
        }
    }

    private void retrieveThreads(boolean didSort) {
        Log.d(TAG, "retrieveThreads");
        // A sort always restarts from the first page, so the response replaces the list instead of
        // appending to it.
        if(didSort){
            showLoadingProgressDialog(getResources().getString(R.string.sorting));
            lastThreadId = null;
        } else if(lastThreadId == null && !refreshLayout.isRefreshing()){

            showLoadingProgressDialog(getResources().getString(R.string.retrieving_threads_for_forum));
        }

        String sort = AppPreferences.sortOrder;

        if(sort.equals("voteavg") && !AppPreferences.forum.isShowScore()){
            // score sorting isn't available for this forum, fall back to the default order
            sort = "lastpost";
        }

        // lastThreadId is sent as the paging cursor; null asks for the first page.
        ServiceHelper.getService().threads(AppPreferences.forum.getId(), lastThreadId, sort, AppPreferences.authKey, ServiceHelper.getApiKey(), EvlaroUtils.getTimestampToken(),
                "android", ServiceHelper.getAppVersion(), new Callback<Threads>() {
                    @Override
                    public void success(Threads model, Response response) {
                        onThreadsLoaded(model, response);
                    }

                    public void onThreadsLoaded(Threads model, Response response) {
                        // A response that arrives after the fragment was detached, or one with no
                        // body, only releases the paging lock and touches no views.
                        if (!isAdded() || model == null) {
                            loadingMore = false;
                            return;
                        }

                        if (loadingFooter != null) {
                            loadingFooter.setVisibility(View.GONE);
                        }

                        dismissProgressDialog();

                        // Clears every kind of loading indicator (footer, dialog, swipe spinner)
                        // whichever path started the request.
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }

                        loadingMore = false;

                        if ("success".equals(model.getStatus()) && model.getThreads() != null) {
                            if (model.getThreads().size() > 0) {
                                // A null cursor means this is a first page (initial load, sort or
                                // refresh), so a new adapter replaces whatever was shown.
                                if (lastThreadId == null) {
                                    if(model.isDealForum()){
                                        // deals
                                        dealThreadsAdapter = new ForumThreadAdapter(getActivity(), model, new ThreadClickListener() {
                                            @Override
                                            public void onThreadSelected(int position) {
                                                openThreadOnLastPost(position);
                                            }
                                        });
                                        threadsList.setAdapter(dealThreadsAdapter);
                                        dealThreadsAdapter.notifyDataSetChanged();
                                        isDealForum = true;

                                        // Score sorting is hidden as soon as the server reports no
                                        // score, and only restored to allowed by a later response
                                        // saying it has one.
                                        if(model.isShowScore()){
                                            showScoreSort = true;
                                        } else {
                                            showScoreSort = false;
                                            sortScoreLayout.setVisibility(View.GONE);
                                        }

                                        // user viewed this forum with new post indicator, jump to it
                                        if(AppPreferences.forum.getNewPostIdentifier() > 0){
                                            int newPostIdentifierIndex = -1;

                                            for(int i = 0; i < dealThreadsAdapter.getCount(); i++){
                                                Thread thread = (Thread)dealThreadsAdapter.getItem(i);
                                                if(thread.getId() == AppPreferences.forum.getNewPostIdentifier()){
                                                    newPostIdentifierIndex = i;
                                                    break;
                                                }
                                            }

                                            // the first position is never scrolled to
                                            if(newPostIdentifierIndex > 0){
                                                threadsList.smoothScrollToPosition(newPostIdentifierIndex);
                                            }
                                        }

                                    } else {
                                        // non-deal forum, set thread adapter and hide score sorting
                                        threadsAdapter = new ThreadAdapter(getActivity(), model, new ThreadClickListener() {
                                            @Override
                                            public void onThreadSelected(int position) {
                                                openThreadOnLastPost(position);
                                            }
                                        });
                                        threadsList.setAdapter(threadsAdapter);
                                        threadsAdapter.notifyDataSetChanged();
                                        isDealForum = false;
                                        showScoreSort = false;
                                        sortScoreLayout.setVisibility(View.GONE);
                                    }
                                } else {
                                    // append another sorted page
                                    if(model.isDealForum()){
                                        // An appended page can arrive before this adapter exists
                                        // (for example after a cache restore of the other type),
                                        // so one is built first and the page is then added to it.
                                        if(dealThreadsAdapter == null){
                                            dealThreadsAdapter = new ForumThreadAdapter(getActivity(), model, new ThreadClickListener() {
                                                @Override
                                                public void onThreadSelected(int position) {
                                                    openThreadOnLastPost(position);
                                                }
                                            });
                                            threadsList.setAdapter(dealThreadsAdapter);
                                        }

                                        // Example: if the cursor was 8 and this page holds ids 7,
                                        // 6 and 5, they are added after the existing rows and the
                                        // cursor later becomes 5.
                                        dealThreadsAdapter.addThreads(model);
                                        dealThreadsAdapter.notifyDataSetChanged();
                                        isDealForum = true;

                                        if(model.isShowScore()){
                                            showScoreSort = true;
                                        } else {
                                            showScoreSort = false;
                                            sortScoreLayout.setVisibility(View.GONE);
                                        }
                                    } else {
                                        if(threadsAdapter == null){
                                            threadsAdapter = new ThreadAdapter(getActivity(), model, new ThreadClickListener() {
                                                @Override
                                                public void onThreadSelected(int position) {
                                                    openThreadOnLastPost(position);
                                                }
                                            });

                                            threadsList.setAdapter(threadsAdapter);
                                        }

                                        threadsAdapter.addThreads(model);
                                        threadsAdapter.notifyDataSetChanged();
                                        isDealForum = false;

                                        showScoreSort = false;
                                        sortScoreLayout.setVisibility(View.GONE);
                                    }
                                }

                                // save to cache
                                if(getActivity() != null){
                                    NavigationPage navigationPage = (NavigationPage) getActivity();
                                    // The cursor is still the value from before this page, so a
                                    // non-null value means this page is appended to the cached
                                    // list and a null value means the cache is replaced with it.
                                    if(lastThreadId != null){
                                        // check cache for prior threads
                                        Threads cacheList = navigationPage.getCachedObject("ForumThread", Threads.class);
                                        if(cacheList != null){
                                            // The cached Threads object is changed in place and
                                            // then stored again, so the cache keeps every page
                                            // received so far.
                                            cacheList.getThreads().addAll(model.getThreads());
                                            navigationPage.addToCache("ForumThread", cacheList, Threads.class);
                                        } else {
                                            navigationPage.addToCache("ForumThread", model, Threads.class);
                                        }
                                    } else {
                                        // no threads exist yet, save first page
                                        navigationPage.addToCache("ForumThread", model, Threads.class);
                                    }
                                }

                                // The cursor moves only after the cache write above, which needs
                                // the earlier value to tell a first page from an appended one.
                                updateLastThreadId(model.getThreads());

                            } else if(lastThreadId == null){
                                // nothing to show, no threads at all
                                showNoThreads();
                            }

                            // After a sort, the two labels that do not match the stored sort order
                            // are greyed again; the chosen label was coloured by the tap handler.
                            if (didSort) {
                                // apply sort state
                                if ("lastpost".equals(AppPreferences.sortOrder)) {
                                    sortNewestThreadsLabelText.setTextColor(getResources().getColor(R.color.grey_77));
                                    sortScoreLabelText.setTextColor(getResources().getColor(R.color.grey_77));
                                } else if ("threadstarted".equals(AppPreferences.sortOrder)) {
                                    sortScoreLabelText.setTextColor(getResources().getColor(R.color.grey_77));
                                    sortNewestCommentsLabelText.setTextColor(getResources().getColor(R.color.grey_77));
                                } else {
                                    // must be scores
                                    sortNewestCommentsLabelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_77));
                                    sortNewestThreadsLabelText.setTextColor(getResources().getColor(R.color.grey_77));
                                }
                            }

                            // Any successful response closes the sort panel and keeps
                            // sortPanelOpen in step with it.
                            sortSlidingPanel.setVisibility(View.GONE);
                            sortPanelOpen = false;
                            loadingMore = false;

                            // hasMoreThreads is set only on a "success" response; error responses
                            // leave the previous value.
                            hasMoreThreads = model.isMore();

                            if (!hasMoreThreads) {
                                // Exceptions from removing the footer are swallowed so the rest of
                                // the response handling is not cut short.
                                try {
                                    threadsList.removeFooterView(loadingFooter);
                                } catch (Exception ignore) {
                                }
                            }
                        } else if ("error".equals(model.getStatus()) && "Invalid auth_token and apikey".equals(model.getMessage())) {
                            if (getActivity() != null) {
                                EvlaroUtils.showAuthError(getActivity());
                            }
                        } else {
                            // Generic Error Message
                            EvlaroUtils.createOkDialog(getActivity(),
                                    getResources().getString(R.string.error),
                                    getResources().getString(R.string.retrieving_threads_error))
                                    .show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Like success, it ignores results after the fragment is detached; in that
                        // case loadingMore stays set.
                        if (!isAdded()) {
                            return;
                        }

                        if (loadingFooter != null) {
                            loadingFooter.setVisibility(View.GONE);
                        }

                        dismissProgressDialog();

                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }

                        // A failed next page keeps the rows already shown and reports the error in
                        // a dialog, while a failed first load replaces the list with the
                        // no-threads screen.
                        if(loadingMore){
                            // Show generic friendly error message for loading more threads
                            EvlaroUtils.createOkDialog(getActivity(),
                                    getResources().getString(R.string.error),
                                    getResources().getString(R.string.retrieving_threads_error))
                                    .show();
                        } else {
                            showNoThreads();
                        }

                        // Releasing the lock lets a later scroll retry the next page.
                        loadingMore = false;
                    }
                });
    }

    /**
     * Stores the id of the last thread in the list; an empty or null list leaves the cursor
     * unchanged, so a later page reuses the old cursor.
     */
    private void updateLastThreadId(List<Thread> threadList) {
        if(threadList != null && threadList.size() > 0){
            lastThreadId = threadList.get(threadList.size()-1).getId();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home returns to the forums tab (index 2) rather than popping the back stack.
        if(item.getItemId() == android.R.id.home){
            ((NavigationPage)getActivity()).instantiateFragment(2, "ForumsFragment");
        } else if(item.getItemId() == R.id.action_new_post) {
            ((NavigationPage)getActivity()).swapFragment(11);
        }

        // Returns true for every item, so no menu item is passed on to other handlers.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reports the tapped view to the Heap analytics library before the thread is opened.
        HeapInternal.captureClick(view);
        if(threadsList != null){
            // Like openThreadOnLastPost, but the thread view is recorded first and the thread
            // opens at its start, not its last post.
            AppPreferences.setInt("evlaro_forum_list_position", position);
            AppPreferences.setBoolean("evlaro_forum_use_cache", true);
            Thread deal = isDealForum ? (Thread)dealThreadsAdapter.getItem(position) : (Thread)threadsAdapter.getItem(position);
            EvlaroUtils.recordThreadView(deal, getActivity());
            openThread(deal, false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the visible window reaches within two rows of the end; example: first 15,
        // visible 8, total 25 gives 23 >= 23, so the next page is requested.
        if(visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 2){
            // loadingMore must be set before loadNextPage so that scroll events arriving while the
            // request runs do not start another one.
            if(!loadingMore && hasMoreThreads) {
                loadingMore = true;
                loadNextPage();
            }
        }

    }

    private void loadNextPage() {
        // The footer is added as a non-selectable view only the first time; after that it is only
        // shown or hidden.
        if (loadingFooter == null) {
            threadsList.addFooterView(createLoadingFooter(), null, false);
        }

        loadingFooter.setVisibility(View.VISIBLE);
        // didSort false together with a non-null cursor makes the response append to the list
        // without a progress dialog.
        retrieveThreads(false);
    }

    /**
     * Implemented by this fragment's anonymous listeners so each adapter can report a tapped row's
     * position, which is then opened on its last post.
     */
    public interface ThreadClickListener {
        public void onThreadSelected(int position);
    }
}
