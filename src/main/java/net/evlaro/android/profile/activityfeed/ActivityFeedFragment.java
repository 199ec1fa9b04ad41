/*
 * Shows the current account's activity feed inside a profile tab, loading it from a cache or from
 * the API, and shows a no-data panel when there is nothing to list. onCreateView picks the first
 * source: a cached "ActivityStream" entry goes through loadCachedFeed, otherwise fetchFeed
 * requests pageSize records via Retrofit. Failed calls, non-success statuses and null bodies fall
 * back to loadCachedFeed, which shows the cache, calls fetchFeed again or shows the no-data panel.
 * retryCount is the shared state that bounds this loop, and a pull-to-refresh resets it. Tapping a
 * row opens its thread, and scrolling collapses or expands the parent ProfileFragment's info
 * header.
 */
package net.evlaro.android.profile.activityfeed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.Activity;
import net.evlaro.android.model.ActivityFeed;
import net.evlaro.android.model.User;
import net.evlaro.android.profile.ProfileFragment;
import net.evlaro.android.services.RetrofitFactory;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.services.EvlaroApiServices;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityFeedFragment extends DealOutclickFragment implements AdapterView.OnItemClickListener {
    /**
     * Sent as numrecords on every fetch.
     */
    private static int pageSize = 25;
    private static final String TAG = ActivityFeedFragment.class.getName();
    /**
     * Filled by ButterKnife.bind in onCreateView together with activityListView; both are null
     * before that call and after the binding's unbind.
     */
    @BindView(R.id.activity_tab_fragment)
    RelativeLayout activityTabFragment;
    @BindView(R.id.activity_list)
    ListView activityListView;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ActivityFeedAdapter adapter;
    /**
     * Created on the thread running onCreateView and used to queue the fetch runnable; fetchFeed
     * clears it first, so back-to-back fetches leave only one queued.
     */
    private Handler handler;
    private Context context;

    private RelativeLayout noDataLayout;
    private RelativeLayout noDataParentLayout;
    /**
     * A single params object is shared by showNoDataView and onConfigurationChanged, so the
     * rotation handler updates the margins the panel already uses.
     */
    private RelativeLayout.LayoutParams noDataLayoutParams;
    private ImageView noDataIcon;

    private View rootView;
    /**
     * Together with firstVisibleItem, this tracks the scroll direction between onScroll calls.
     */
    private int lastFirstVisibleItem = 0;
    private int firstVisibleItem = 0;
    /**
     * Counts fetch attempts since the view was created or last refreshed; fetchFeed increments it
     * and loadCachedFeed compares it with 3 to decide whether to retry.
     */
    private int retryCount = 0;
    private ProfileFragment profileFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_tab_fragment, container, false);

        ButterKnife.bind(this, rootView);
        activityListView.setOnItemClickListener(this);
        swipeRefreshLayout = rootView.findViewById(R.id.activity_stream_refresh_list);
        handler = new Handler();
        // The activity's base context, used for dp-to-px conversion in the no-data margins.
        context = getActivity().getBaseContext();
        retryCount = 0;

        // noDataLayoutParams is only created further down. The synchronous path through
        // loadCachedFeed here cannot reach showNoDataView, because retryCount is 0 and the
        // activity is present, and fetches run later through the handler.
        NavigationPage navigationPage = (NavigationPage) getActivity();
        if (navigationPage != null) {
            if (navigationPage.isInCache("ActivityStream")) {
                loadCachedFeed();
            } else {
                fetchFeed();
            }
        }
        // The scroll listener and onConfigurationChanged call into this parent, so it must be a
        // ProfileFragment.
        profileFragment = (ProfileFragment) getParentFragment();

        activityListView.setOnScrollListener(scrollListener);
        noDataLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A pull-to-refresh restores the full retry budget and hides any no-data panel before the
        // new fetch runs.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                retryCount = 0;
                fetchFeed();
                if (noDataLayout != null)
                    noDataLayout.setVisibility(View.GONE);
            }
        });
        // Reports a screen view to both the analytics tracker and Firebase each time the view is
        // created.
        EvlaroApplication.tracker.setScreenName("Screen View");
        EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Screen View", getClass().getName());
        EvlaroApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        return rootView;
    }

    /**
     * Fills in and shows the no-data panel, with a 15dp top margin in landscape and 85dp in
     * portrait and 20dp side margins. It does nothing once the fragment has no activity, since
     * colours and resources need it.
     */
    private void showNoDataView() {
        if (getActivity() != null) {
            noDataLayout = rootView.findViewById(R.id.no_data_layout);
            TextView noDataTitle = noDataLayout.findViewById(R.id.no_data_title);
            TextView noDataMessage = noDataLayout.findViewById(R.id.no_data_message);
            noDataIcon = noDataLayout.findViewById(R.id.no_data_icon);
            noDataParentLayout = noDataLayout.findViewById(R.id.no_data_parent_layout);

            // Only the light theme gets a background colour here; in the midnight theme the
            // layout's own background stays.
            if (!AppPreferences.midnightTheme)
                noDataLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_ee));

            noDataLayout.setVisibility(View.VISIBLE);
            noDataTitle.setText(getResources().getString(R.string.no_activities_title));
            noDataMessage.setText(getResources().getString(R.string.no_activities_message));
            noDataIcon.setVisibility(View.GONE);

            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                noDataLayoutParams.setMargins(EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 15), EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 0));
            } else {
                noDataLayoutParams.setMargins(EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 85), EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 0));
            }
            noDataParentLayout.setLayoutParams(noDataLayoutParams);
            noDataTitle.setTypeface(EvlaroApplication.Fonts.openSansRegular);
            noDataMessage.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        // noDataLayout is set only after showNoDataView has run, so margins are adjusted and the
        // header is expanded only if the panel has been shown.
        if (noDataLayout != null) {
            profileFragment.expandInfoLayout();

            int orientation = newConfiguration.orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                noDataLayoutParams.setMargins(EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 15), EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 0));

            } else {
                noDataLayoutParams.setMargins(EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 85), EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 0));
            }
            noDataParentLayout.setLayoutParams(noDataLayoutParams);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Records the click with Heap, marks the analytics page as activities and then opens the
        // tapped activity's thread.
        HeapInternal.captureClick(view);

        if (adapter != null) {
            Activity activity = (Activity) adapter.getItem(position);
            NavigationPage navigationPage = (NavigationPage) getActivity();
            AnalyticsTracker.currentPage = "activities";
            if (navigationPage != null) {
                navigationPage.showThreadDetail(activity.getThreadid(), null, true);
            }
        }
    }

    /**
     * Decides what to show after a cache hit or a failed fetch. A feed cached within the last 15
     * minutes is shown at once. An older one is shown only after more than 3 attempts, and while
     * retryCount is 3 or less another fetch is made instead. With the network down and no cache:
     * the first fetch makes retryCount 1, and each failure lands here and fetches again (2, 3, 4).
     * After the fourth failure retryCount is 4, so a stale cache is shown, or the no-data panel
     * when none exists.
     */
    private void loadCachedFeed() {
        ActivityFeed feed;
        if (getActivity() != null) {
            NavigationPage navigationPage = (NavigationPage) getActivity();
            feed = (ActivityFeed) navigationPage.getCachedObject("ActivityStream", ActivityFeed.class);
            // Show the cached feed while it is fresh, or once repeated fetches have failed
            if (feed != null && EvlaroUtils.isWithinMinutes(navigationPage.getCachedTimestamp("ActivityStream"), 15)) {
                adapter = new ActivityFeedAdapter(getActivity(), toActivityList(feed), AppPreferences.accountUsername);
                activityListView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else if (feed != null && retryCount > 3) {
                adapter = new ActivityFeedAdapter(getActivity(), toActivityList(feed), AppPreferences.accountUsername);
                activityListView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else if (retryCount <= 3) {
                fetchFeed();
            } else {
                // At this point retries exceed 3 and no cached feed exists.
                if (feed == null)
                    showNoDataView();
            }
        } else {
            showNoDataView();
        }
    }

    /**
     * Gives the adapter a new ArrayList that holds the same Activity objects as the cached feed.
     */
    private List<Activity> toActivityList(ActivityFeed feed) {
        List<Activity> list = new ArrayList<>();
        for (Activity activity : feed.getActivities()) {
            list.add(activity);
        }
        return list;
    }

    /**
     * Counts an attempt, drops any fetch still waiting on the handler, and posts a new one with no
     * delay, so it runs on a later pass of the message loop rather than inside the caller. The
     * request is then enqueued asynchronously, and every outcome except success or an auth error
     * leads back to loadCachedFeed.
     */
    private void fetchFeed() {
        retryCount++;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EvlaroApiServices apiServices = RetrofitFactory.createService(EvlaroApiServices.class);
                Map<String, String> parameters = new HashMap<>();
                parameters.put("apikey", ServiceHelper.getServiceUrl());
                parameters.put("auth_token", AppPreferences.authKey);
                parameters.put("tstoken", EvlaroUtils.getTimestampToken());
                parameters.put("appdevice", "android");
                parameters.put("appversion", ServiceHelper.getVersionCode());
                parameters.put("numrecords", Integer.toString(pageSize));

                Call<ActivityFeed> callService = apiServices.actvityFeed(parameters);
                callService.enqueue(new Callback<ActivityFeed>() {
                    @Override
                    public void onResponse(Call<ActivityFeed> call, Response<ActivityFeed> response) {
                        // The refresh spinner is cleared on every outcome before anything else is
                        // shown.
                        if (response.isSuccessful()) {
                            swipeRefreshLayout.setRefreshing(false);
                            ActivityFeed feed = response.body();
                            // An invalid-credentials response shows the auth error and stops here,
                            // with no retry and no cache fallback.
                            if (feed != null && "error".equals(feed.getStatus()) && "Invalid auth_token and apikey".equals(feed.getMessage())) {
                                EvlaroUtils.showAuthError(getActivity());
                            } else {
                                if (feed != null) {
                                    if (feed.getStatus().equals("success")) {
                                        // Without a stored user, a User built from the account
                                        // name still gives the adapter a name to match for "You".
                                        User user = AppPreferences.user;
                                        if (user == null) {
                                            user = new User();
                                            user.setName(AppPreferences.accountUsername);
                                        }
                                        // This path gives the adapter the response's own list,
                                        // while the cache path copies it.
                                        adapter = new ActivityFeedAdapter(getActivity(), feed.getActivities(), user.getName());
                                        activityListView.setAdapter(adapter);
                                        adapter.notifyDataSetChanged();
                                        // An empty feed shows the no-data panel; only non-empty
                                        // feeds are passed to addToCache.
                                        if (feed.getActivities().size() == 0) {
                                            showNoDataView();
                                        } else {
                                            NavigationPage navigationPage = (NavigationPage) getActivity();
                                            if (navigationPage != null) {
                                                navigationPage.addToCache("ActivityStream", feed, ActivityFeed.class);
                                            }
                                        }
                                    } else if ("error".equals(feed.getStatus()) && "Invalid auth_token and apikey".equals(feed.getMessage())) {
                                        swipeRefreshLayout.setRefreshing(false);
                                        if (getActivity() != null) {
                                            EvlaroUtils.showAuthError(getActivity());
                                        }
                                    } else {
                                        swipeRefreshLayout.setRefreshing(false);
                                        // Any other status counts as a failed attempt and goes
                                        // through the retry and cache logic.
                                        loadCachedFeed();
                                    }
                                } else {
                                    loadCachedFeed();
                                }
                            }
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                            loadCachedFeed();
                        }
                    }

                    @Override
                    public void onFailure(Call<ActivityFeed> call, Throwable t) {
                        swipeRefreshLayout.setRefreshing(false);
                        loadCachedFeed();
                    }
                });
            }
        }, 0);
    }

    @Override
    public void onBackPressed() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The hosting NavigationPage fills the menu after the default handling.
        super.onCreateOptionsMenu(menu, inflater);
        NavigationPage navigationPage = (NavigationPage) getActivity();
        if (navigationPage != null)
            navigationPage.onCreateOptionsMenu(menu);
    }

    /**
     * While profileFragment.selectedPosition is 2, reaching the top row expands the profile header
     * and scrolling down past the third row collapses it. For example, a move of the first visible
     * row from 2 to 3 collapses it (3 > 2 and 3 > 2), while a move from 1 to 2 does not, because 2
     * is not greater than 2.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (profileFragment.selectedPosition == 2) {
                if (firstVisibleItem == 0) {
                    profileFragment.expandInfoLayout();
                }
                ActivityFeedFragment.this.firstVisibleItem = firstVisibleItem;
                if (ActivityFeedFragment.this.firstVisibleItem > lastFirstVisibleItem && ActivityFeedFragment.this.firstVisibleItem > 2) {
                    profileFragment.collapseInfoLayout();
                }
                // Stored after the comparison, so the next callback measures direction against
                // this position.
                lastFirstVisibleItem = ActivityFeedFragment.this.firstVisibleItem;
            }
        }
    };
}
