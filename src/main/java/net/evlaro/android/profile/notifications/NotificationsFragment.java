/*
 * Shows notifications fetched with the stored auth key in a pull-to-refresh list inside a parent
 * ProfileFragment. onCreateView wires the list, scroll and refresh listeners and calls
 * loadNotifications when an auth key is present. That method posts one request through the
 * handler; on success it puts a new adapter on the list and stores the result in the activity's
 * cache. Failed or non-success responses go to showCachedNotifications, which shows cached data,
 * retries through loadNotifications, or shows the empty-state view; retryCount is shared between
 * the two and bounds the retries. Scrolling collapses or expands the parent's info header, and
 * tapping a row asks the activity to show thread detail for the notification's id.
 */
package net.evlaro.android.profile.notifications;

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
import net.evlaro.android.model.Notification;
import net.evlaro.android.model.Notifications;
import net.evlaro.android.profile.ProfileFragment;
import net.evlaro.android.services.RetrofitFactory;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.services.EvlaroApiServices;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers itself as the list's item click listener in onCreateView.
 */
public class NotificationsFragment extends DealOutclickFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = NotificationsFragment.class.getName();
    /**
     * Sent as the numrecords parameter of every request.
     */
    private static int PAGE_SIZE = 25;

    @BindView(R.id.notifications_list)
    ListView notificationsListView;

    @BindView(R.id.notifications_tab_fragment)
    RelativeLayout notificationsTabFragment;

    private NotificationsAdapter notificationsAdapter;
    private ProfileFragment profileFragment;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * This field and currentFirstVisibleItem track scroll direction between onScroll calls.
     */
    private int lastFirstVisibleItem = 0;
    private int currentFirstVisibleItem = 0;
    /**
     * Counts requests since the last reset; it is reset to 0 on view creation and on
     * pull-to-refresh, and compared with 3 in showCachedNotifications.
     */
    private int retryCount = 0;
    private Context context;
    /**
     * Created in onCreateView; loadNotifications posts to it, so it must exist before the first
     * load.
     */
    private Handler refreshHandler;
    /**
     * These stay null until showNoDataView first runs; onConfigurationChanged and the refresh
     * listener check noDataLayout for null before using them.
     */
    private RelativeLayout noDataLayout, noDataParentLayout;
    private RelativeLayout.LayoutParams noDataLayoutParams;
    private ImageView noDataIcon;
    private View rootView;

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Reacts only while the parent's selectedPosition is 0, so the header does not move
            // while another position is selected.
            if (profileFragment.selectedPosition == 0) {
                if (firstVisibleItem == 0) {
                    profileFragment.expandInfoLayout();
                }

                currentFirstVisibleItem = firstVisibleItem;
                // Collapses only when scrolling down past the third row: a move of the first item
                // from 2 to 3 collapses, but 3 to 2 or 1 to 2 does not.
                if (currentFirstVisibleItem > lastFirstVisibleItem && currentFirstVisibleItem > 2) {
                    profileFragment.collapseInfoLayout();
                }

                // Saved for the next callback, since direction is judged against the previous
                // first visible item.
                lastFirstVisibleItem = currentFirstVisibleItem;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.notifications_tab_fragment, container, false);
        ButterKnife.bind(this, rootView);

        notificationsListView.setOnItemClickListener(this);
        swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.notification_refresh_list);
        // Kept for the dp-to-pixel conversions of the empty-state margins.
        context = getActivity().getBaseContext();

        // The cast assumes this fragment is a child of ProfileFragment; the scroll listener and
        // onConfigurationChanged call into it.
        profileFragment = (ProfileFragment) getParentFragment();
        notificationsListView.setOnScrollListener(scrollListener);
        // A new view starts with a fresh retry budget.
        retryCount = 0;

        // One LayoutParams object is reused; each margin change alters it and then assigns it to
        // the parent layout again.
        noDataLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        refreshHandler = new Handler();

        // Without an auth key no request is made on creation, though pulling to refresh still
        // starts one.
        if(AppPreferences.authKey != null)
            loadNotifications();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A manual refresh restores the full retry budget and hides the empty-state view
                // while the request runs.
                retryCount = 0;
                loadNotifications();
                if(noDataLayout != null)
                    noDataLayout.setVisibility(View.GONE);
            }
        });

        // The screen name is set on the tracker before the screen view hit is built and sent, so
        // the hit carries that name.
        EvlaroApplication.tracker.setScreenName("Screen View");

        EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Screen View", getClass().getName());
        EvlaroApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());

        return rootView;
    }


    private void showNoDataView()
    {
        // This runs from network callbacks that can arrive after the fragment has left its
        // activity; with no activity getResources would throw, so it returns early.
        if(getActivity() == null)
        {
            return;
        }

        // Storing noDataLayout here is what enables the margin update in onConfigurationChanged
        // and the hide on refresh.
        noDataLayout = (RelativeLayout)rootView.findViewById(R.id.no_data_layout);
        TextView noDataTitle = (TextView)noDataLayout.findViewById(R.id.no_data_title);
        TextView noDataMessage = (TextView)noDataLayout.findViewById(R.id.no_data_message);
        noDataIcon = (ImageView)noDataLayout.findViewById(R.id.no_data_icon);
        noDataParentLayout = (RelativeLayout)noDataLayout.findViewById(R.id.no_data_parent_layout);

        // The light grey background is set only outside the midnight theme.
        if(!AppPreferences.midnightTheme)
        {
            noDataLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_ee));
        }

        noDataLayout.setVisibility(View.VISIBLE);
        noDataTitle.setText(getResources().getString(R.string.no_notifications_title));
        noDataMessage.setText(getResources().getString(R.string.no_notifications_message));
        noDataIcon.setVisibility(View.GONE);


        // Landscape uses a 15 dp top margin and portrait 85 dp, both with 20 dp sides and no
        // bottom margin; onConfigurationChanged applies the same values.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            noDataLayoutParams.setMargins(EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 15), EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 0));
        }
        else
        {
            noDataLayoutParams.setMargins(EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 85), EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 0));
        }

        noDataParentLayout.setLayoutParams(noDataLayoutParams);

        noDataTitle.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        noDataMessage.setTypeface(EvlaroApplication.Fonts.openSansRegular);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Acts only once showNoDataView has set up the empty-state layout, and then also
        // re-expands the parent's info header.
        if(noDataLayout != null)
        {
            profileFragment.expandInfoLayout();

            if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                noDataLayoutParams.setMargins(EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 15), EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 0));
            }
            else
            {
                noDataLayoutParams.setMargins(EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 85), EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 0));
            }

            // setLayoutParams is called again so the changed margins take effect.
            noDataParentLayout.setLayoutParams(noDataLayoutParams);
        }
    }


    private void loadNotifications()
    {
        // Each call counts as one attempt, including retries issued by showCachedNotifications.
        retryCount++;
        // Dropping pending callbacks cancels a request posted but not yet run, so quick repeated
        // calls produce one request.
        refreshHandler.removeCallbacksAndMessages(null);
        // Posted with zero delay to the handler made on the main thread in onCreateView, so the
        // request is built there after the current work finishes.
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EvlaroApiServices evlaroApiServices = net.evlaro.android.services.RetrofitFactory.createService(EvlaroApiServices.class);
                Map<String, String> parameters = new HashMap<>();
                // auth_token and tstoken are read when the runnable runs, not when the load was
                // scheduled.
                parameters.put("apikey", ServiceHelper.getApiKey());
                parameters.put("auth_token", AppPreferences.authKey);
                parameters.put("tstoken", EvlaroUtils.getTimestampToken());
                parameters.put("appdevice", "android");
                parameters.put("appversion", ServiceHelper.getVersionCode());
                parameters.put("numrecords", "" + PAGE_SIZE);
                parameters.put("subscribedthreadids", "");
                Call<net.evlaro.android.model.Notifications> call = evlaroApiServices.notifications(parameters);
                // enqueue runs the call in the background; on Android, Retrofit delivers these
                // callbacks on the main thread, so they can touch views directly.
                call.enqueue(new Callback<net.evlaro.android.model.Notifications>() {

                    @Override
                    public void onResponse(Call<net.evlaro.android.model.Notifications> call, Response<net.evlaro.android.model.Notifications> response) {

                        // Only a 2xx HTTP status reaches this branch; any other status goes to the
                        // cache path below.
                        if (response.isSuccessful()) {
                            swipeRefreshLayout.setRefreshing(false);
                            net.evlaro.android.model.Notifications notifications = response.body();

                            // An auth failure reported in the body shows the auth error and
                            // neither retries nor reads the cache.
                            if(notifications != null && "error".equals(notifications.getStatus()) && "Invalid auth_token and apikey".equals(notifications.getMessage()))
                            {
                                EvlaroUtils.showAuthError(getActivity());
                            }
                            else if(notifications != null)
                            {
                                // A null body only stops the spinner. Any status other than
                                // success is treated as a failure.
                                if(notifications.getStatus().equals("success"))
                                {
                                    // A new adapter is built for each response instead of updating
                                    // the old list.
                                    notificationsAdapter = new NotificationsAdapter(getActivity(), notifications.getNotifications());
                                    notificationsListView.setAdapter(notificationsAdapter);
                                    notificationsAdapter.notifyDataSetChanged();

                                    NavigationPage navigation = (NavigationPage) getActivity();
                                    if (navigation != null)
                                    {
                                        // The result is cached under "Notifications";
                                        // showCachedNotifications reads it back under the same key
                                        // along with its timestamp.
                                        navigation.addToCache("Notifications", notifications, net.evlaro.android.model.Notifications.class);
                                    }

                                    // An empty list still replaces the adapter, and then the
                                    // empty-state view is shown.
                                    if(notifications.getNotifications().size() == 0)
                                    {
                                        showNoDataView();
                                    }
                                }
                                else
                                {
                                    if("error".equals(notifications.getStatus()) && "Invalid auth_token and apikey".equals(notifications.getMessage()))
                                    {
                                        swipeRefreshLayout.setRefreshing(false);
                                        if(getActivity() != null)
                                        {
                                            EvlaroUtils.showAuthError(getActivity());
                                        }
                                    }
                                    else{
                                        swipeRefreshLayout.setRefreshing(false);
                                        // Error statuses other than the auth error go to the cache
                                        // and retry logic.
                                        showCachedNotifications();
                                    }
                                }
                            }
                        }
                        else
                        {
                            swipeRefreshLayout.setRefreshing(false);
                            // Non-2xx responses are handled like network failures.
                            showCachedNotifications();
                        }
                    }

                    @Override
                    public void onFailure(Call<net.evlaro.android.model.Notifications> call, Throwable t) {
                        // Network errors and responses that cannot be processed end here; the
                        // spinner stops before the fallback runs.
                        swipeRefreshLayout.setRefreshing(false);
                        showCachedNotifications();
                    }
                });
            }
        }, 0);
    }




    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Passes the click to the Heap analytics SDK before navigating.
        HeapInternal.captureClick(view);

        // No adapter exists until a load or cache fallback has filled the list, and until then a
        // click does nothing.
        if(notificationsAdapter != null)
        {
            Notification notification = (Notification)notificationsAdapter.getItem(position);
            NavigationPage navigation = (NavigationPage)getActivity();
            // The shared current page is set to notifications before the activity is asked to show
            // thread detail for the notification's id.
            AnalyticsTracker.currentPage = "notifications";
            if (navigation != null)
            {
                navigation.showThreadDetail(notification.getId(), null, true);
            }
        }
    }


    // Shows cached notifications when fresh or after more than three attempts, otherwise retries the request.
    private void showCachedNotifications()
    {
        // Trace with no fresh cache: the first load makes retryCount 1, and each failure reloads
        // while it is at most 3, so the fourth request runs with retryCount 4. If that fails too,
        // any stale cache is shown, otherwise the empty-state view. A cache entry younger than 15
        // minutes is shown at once on any failure.
        if(getActivity() != null)
        {
            NavigationPage navigation = (NavigationPage)getActivity();
            Object cachedObject = navigation.getCachedObject("Notifications", net.evlaro.android.model.Notifications.class);
            net.evlaro.android.model.Notifications cachedNotifications = null;

            if(cachedObject != null)
            {
                cachedNotifications = (net.evlaro.android.model.Notifications)cachedObject;
            }


            if(cachedNotifications != null && EvlaroUtils.isWithinMinutes(navigation.getCachedTimestamp("Notifications"), 15))
            {
                notificationsAdapter = new NotificationsAdapter(getActivity(), toNotificationList(cachedNotifications));
                notificationsListView.setAdapter(notificationsAdapter);
                notificationsAdapter.notifyDataSetChanged();
            }
            else if(cachedNotifications != null && retryCount > 3)
            {
                notificationsAdapter = new NotificationsAdapter(getActivity(), toNotificationList(cachedNotifications));
                notificationsListView.setAdapter(notificationsAdapter);
                notificationsAdapter.notifyDataSetChanged();
            }
            else if (retryCount <= 3) {
                loadNotifications();
            }
            else if (cachedNotifications == null) {
                showNoDataView();
            }
        }
    }


    /**
     * Copies the cached notifications into a new list so the adapter does not hold the cached
     * object's own list.
     */
    private List<Notification> toNotificationList(net.evlaro.android.model.Notifications cachedNotifications) {
        List<Notification> notificationsList = new ArrayList<Notification>();
        for(Notification notification:cachedNotifications.getNotifications())
        {
            notificationsList.add(notification);
        }

        return notificationsList;
    }


    @Override
    public void onBackPressed() {
        // Back pops the activity's fragment back stack.
        getActivity().getSupportFragmentManager().popBackStack();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        NavigationPage navigationPage = (NavigationPage)getActivity();

        if(navigationPage != null)
        {
            navigationPage.onCreateOptionsMenu(menu);
        }
    }
}
