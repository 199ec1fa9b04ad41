/*
 * Shows the user's private messages as a paged list in a profile tab, loading pages through a
 * Retrofit call and falling back to a copy cached by the hosting NavigationPage. loadMessages
 * posts one request with lastPmId as the paging cursor. Its callback appends the page to the
 * adapter, advances the cursor, caches the first page and updates unread counts. Scrolling near
 * the end of the list loads more, guarded by isLoading, while swipe-to-refresh and onResume reset
 * the cursor and the attempt counter and reload from the top. On failure, restoreMessages shows
 * the cache, schedules a retry or shows the empty view.
 */
package net.evlaro.android.profile.messages;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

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
import net.evlaro.android.model.Message;
import net.evlaro.android.model.Messages;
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

public class MessagesFragment extends DealOutclickFragment implements AdapterView.OnItemClickListener {

    private static final String logTag = MessagesFragment.class.getName();

    // ui
    @BindView(R.id.messages_tab_fragment)
    RelativeLayout messagesTabFragment;
    @BindView(R.id.messages_list)
    ListView messagesListView;

    @BindView(R.id.new_compose)
    ImageView newComposeButton;

    /**
     * Loading footer that loadMoreMessages adds before a page request and hideFooter removes when
     * a response or failure arrives.
     */
    private View infiniteScrollFooter;

    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    private ProfileFragment profileFragment;
    /**
     * The two visible-item fields track scroll direction for collapsing the profile header.
     * requestAttempts counts loadMessages calls since the last reset and sets the retry limit in
     * restoreMessages.
     */
    private int previousFirstVisibleItem = 0, firstVisibleItem = 0, requestAttempts = 0;

    // count, paging
    public static int lastPageMessageCount = 0;
    /**
     * Sent as the limit query parameter for every page request.
     */
    private static int pageSize = 25;
    /**
     * Paging cursor: the pmid of the last message received, with 0 meaning the first page. The
     * request captures it to decide whether a response gets cached.
     */
    private long lastPmId = 0L;
    /**
     * True while a page request is in flight. It is also set true when the server reports no
     * further pages, which keeps the scroll listener from paging until a later response clears it.
     */
    private boolean isLoading = false;
    /**
     * Public and static, like lastPageMessageCount, so it holds the isMore flag of whichever
     * response this class handled last, across instances.
     */
    public static boolean hasMoreMessages = false;

    // data
    private MessagesAdapter adapter;
    /**
     * Base context of the hosting activity, used only for dp-to-pixel conversions of the
     * empty-view margins.
     */
    private Context context;

    // no data view
    private RelativeLayout noDataLayout, noDataParentLayout;
    private ImageView noDataIcon;
    private RelativeLayout.LayoutParams noDataLayoutParams;
    /**
     * Created in onCreateView; loadMessages posts through it, so every loadMessages path here runs
     * after this assignment.
     */
    private Handler handler;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate layout file
        rootView = inflater.inflate(R.layout.messages_tab_fragment, container, false);

        // bind views
        ButterKnife.bind(this, rootView);

        // set listener
        messagesListView.setOnItemClickListener(this);

        // refresh layout
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.messages_refresh_list);

        // retrieve context
        this.context = getActivity().getBaseContext();

        // retrieve parent fragment
        this.profileFragment = (ProfileFragment) getParentFragment();

        // add on scroll (for detecting last item in list)
        messagesListView.setOnScrollListener(scrollListener);

        // load footer layout
        infiniteScrollFooter = inflater.inflate(R.layout.infinite_scroll, null);

        // Opens the composer with no message id, so ComposeMessageActivity takes its user branch.
        newComposeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HeapInternal.captureClick(view);
                Intent intent = ComposeMessageActivity.createIntent(getActivity());
                startActivity(intent);
            }
        });

        // no data views
        requestAttempts = 0;
        // Starting from cursor 0 makes the first request fetch the first page, which is the only
        // page eligible for caching.
        lastPmId = 0L;
        // Shared layout params; showNoDataView and onConfigurationChanged only change their
        // margins before applying them to the empty-view parent.
        noDataLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.handler = new Handler();

        // attempt to load messages list from memory
        NavigationPage navPage = (NavigationPage) getActivity();
        // A cached list is restored without a new network call unless it is stale. Otherwise a
        // fetch starts only when an auth key is present, leaving the adapter null if there is
        // none.
        if(navPage != null) {
            if(navPage.isInCache("Messages")) {
                restoreMessages();
            } else if(AppPreferences.authKey != null) {
                // load messages from server
                adapter = new MessagesAdapter(getActivity(), new ArrayList<Message>());
                loadMessages();
            }
        }

        // set on refresh listener
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh resets the cursor and the attempt counter and empties the adapter, so
                // appended pages start again from the first one.
                requestAttempts = 0;
                lastPmId = 0L;
                if(adapter != null) {
                    adapter.clear();
                }
                loadMessages();
                if(noDataLayout != null) {
                    noDataLayout.setVisibility(View.GONE);
                }
            }
        });

        // tracking
        EvlaroApplication.tracker.setScreenName("Screen View");
        // Both analytics clients record the same screen name on every view creation.
        EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Screen View", this.getClass().getName());
        EvlaroApplication.tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

        // return root view
        return rootView;

    }


    /**
     * onResume() refresh data
     */
    @Override
    public void onResume() {
        super.onResume();
        // Every resume discards the shown list and reloads from the first page, so the list
        // reflects changes made in activities opened from here.
        requestAttempts = 0;
        lastPmId = 0L;
        if(adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        loadMessages();
        if(noDataLayout != null) {
            noDataLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Shows no data view
     */
    private void showNoDataView() {
        // Resource lookups below need an attached activity; when detached, nothing is shown and
        // noDataLayout stays unset.
        if(getActivity() != null) {
            // get views
            noDataLayout = (RelativeLayout) rootView.findViewById(R.id.no_data_layout);
            TextView noDataTitle = (TextView) noDataLayout.findViewById(R.id.no_data_title);
            TextView noDataMessage = (TextView) noDataLayout.findViewById(R.id.no_data_message);
            noDataIcon = (ImageView) noDataLayout.findViewById(R.id.no_data_icon);
            noDataParentLayout = (RelativeLayout) noDataLayout.findViewById(R.id.no_data_parent_layout);

            // set background color unless midnight theme is on
            if(!AppPreferences.midnightTheme) noDataLayout.setBackgroundColor(getResources().getColor(R.color.grey_ee));

            // view setup
            noDataLayout.setVisibility(View.VISIBLE);
            noDataTitle.setText(getResources().getString(R.string.no_messages_title));
            noDataMessage.setText(getResources().getString(R.string.no_messages_message));

            noDataIcon.setVisibility(View.GONE);
            // Landscape uses a 15dp top margin and portrait 85dp; sides are 20dp and the bottom 0
            // in both.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                noDataLayoutParams.setMargins(EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 15),
                        EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 0));
            } else {
                noDataLayoutParams.setMargins(EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 85),
                        EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 0));
            }
            noDataParentLayout.setLayoutParams(noDataLayoutParams);

            // typefaces
            noDataTitle.setTypeface(EvlaroApplication.Fonts.openSansRegular);
            noDataMessage.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only once the empty view has been shown, since noDataLayout is set only in
        // showNoDataView. It expands the profile header and recomputes the same margins for the
        // new orientation.
        if(noDataLayout != null) {
            profileFragment.expandInfoLayout();
            if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                noDataLayoutParams.setMargins(EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 15),
                        EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 0));
            } else {
                noDataLayoutParams.setMargins(EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 85),
                        EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 0));
            }
            noDataParentLayout.setLayoutParams(noDataLayoutParams);
        }
    }


    /**
     * Loads messages from server, creates adapter and feeds data to list view
     */
    private void loadMessages() {
        // Counted on every call, including retries from restoreMessages and load-more. For
        // example, onCreateView and onResume both calling before the first post runs gives one
        // request, because the second call clears the pending post, but a count of 2.
        requestAttempts++;
        handler.removeCallbacksAndMessages(null); // remove any posts and execute once
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // create retrofit 2.0 service
                EvlaroApiServices restService = RetrofitFactory.createService(EvlaroApiServices.class);

                // map query parameters
                Map<String, String> queryParams = new HashMap<String, String>();
                queryParams.put("apikey", ServiceHelper.getApiKey());
                queryParams.put("auth_token", AppPreferences.authKey);
                queryParams.put("tstoken", EvlaroUtils.getTimestampToken());
                queryParams.put("appdevice", "android");
                queryParams.put("appversion", ServiceHelper.getVersionCode());
                queryParams.put("limit", pageSize + "");
                // Captured when the post runs, so the callback knows which page it answered even
                // though updateLastPmId moves lastPmId before the cache check.
                final long requestedPmId = lastPmId;
                queryParams.put("lastpmid", requestedPmId + "");

                // call service
                Call<Messages> call = restService.messages(queryParams);
                call.enqueue(new Callback<Messages>() {

                    @Override
                    public void onResponse(Call<Messages> call, Response<Messages> response) {
                        // refresh
                        if (refreshLayout != null && refreshLayout.isRefreshing()) {
                            // Stops the swipe spinner whether or not the response carries data.
                            refreshLayout.setRefreshing(false);
                        }
                        // Cleared first so a failed or erroneous response does not block paging.
                        // It is set again below from the server's isMore flag.
                        isLoading = false;

                        // handle success
                        if (response.isSuccessful() && response.body() != null) {
                            Messages messages = response.body();
                            // A success without a body goes to the cache restore below, so the
                            // body is set here.
                            if ("error".equals(messages.getStatus()) && "Invalid auth_token and apikey".equals(messages.getMessage())) {
                                // An auth error stops processing here, leaving the list, cursor
                                // and cache untouched.
                                EvlaroUtils.showAuthError(getActivity());
                            } else {

                                // These statics are written before the isAdded check, so they
                                // update even when the fragment is detached.
                                lastPageMessageCount = messages.getMessages().size();
                                hasMoreMessages = messages.isMore();

                                // process
                                if (messages != null && isAdded()) {
                                    // Removes the loading footer that loadMoreMessages may have
                                    // added.
                                    hideFooter();
                                    if (messages.getStatus().equals("success")) {
                                        // The adapter may not exist yet, for example when
                                        // onCreateView found no auth key, so it is created lazily
                                        // and attached to the list only once.
                                        if (adapter == null) {
                                            adapter = new MessagesAdapter(getActivity(), new ArrayList<Message>());
                                        }
                                        if (messagesListView.getAdapter() == null) {
                                            messagesListView.setAdapter(adapter);
                                        }

                                        // set data, notify adapter
                                        List<Message> messageslist = messages.getMessages();
                                        // Appends rather than replaces, so pages accumulate. Paths
                                        // that restart from page one clear the adapter first.
                                        adapter.addMessages(messageslist);
                                        adapter.notifyDataSetChanged();

                                        // Moves the cursor to this page's last pmid; an empty page
                                        // leaves the cursor unchanged.
                                        updateLastPmId(messageslist);

                                        if (AppPreferences.user != null) {
                                            // Persists the server's unread count into the stored
                                            // account user, so the value survives beyond this
                                            // screen.
                                            AppPreferences.user.setUnreadpmcount(messages.getUnreadPmCount());
                                            AppPreferences.setObject("evlaro_account_user", AppPreferences.user, User.class);
                                        }

                                        if (profileFragment != null)
                                            profileFragment.updateUnreadBadge();

                                        NavigationPage navPage = (NavigationPage) getActivity();
                                        // Stores the unread count where the navigation page's
                                        // badge update can read it.
                                        MessageStore.setUnreadPmCount(messages.getUnreadPmCount());
                                        navPage.updateUnreadBadge();

                                        // cache the first page; a restore pages on from its last message
                                        if (navPage != null) {
                                            // Keyed on requestedPmId, not lastPmId. A response to
                                            // cursor 0 is cached even though lastPmId has already
                                            // advanced, while later pages never overwrite the
                                            // cache.
                                            if (requestedPmId == 0L) {
                                                navPage.addToCache("Messages", messages, Messages.class);
                                            }
                                            navPage.updateUnreadBadge();
                                        }

                                        // When isMore is false, isLoading stays true, so the
                                        // scroll listener stops requesting pages.
                                        if (messages.isMore()) {
                                            isLoading = false;
                                        } else {
                                            isLoading = true;
                                        }

                                        // empty state
                                        if (messages.getMessages().size() == 0 && adapter.isEmpty()) {
                                            // show no messages UI
                                            showNoDataView();
                                        }

                                    } else if ("error".equals(messages.getStatus()) && "Invalid auth_token and apikey".equals(messages.getMessage())) {
                                        // Same auth handling as above, reached when the status
                                        // check order places it here.
                                        if (getActivity() != null) {
                                            EvlaroUtils.showAuthError(getActivity());
                                        }
                                    } else {
                                        // try to restore data from memory
                                        restoreMessages();
                                    }
                                }
                            }

                            // handle unsuccessful
                        } else {
                            // try to restore data from memory
                            restoreMessages();
                        }
                    }

                    /**
                     * on service failure
                     */
                    @Override
                    public void onFailure(Call<Messages> call, Throwable t) {
                        // A detached fragment ignores the failure, with no retry and no cache
                        // restore. Otherwise restoreMessages may schedule another attempt.
                        if(isAdded()) {
                            t.printStackTrace();
                            hideFooter();
                            if(refreshLayout != null && refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                            isLoading = false;
                            // try to restore data from memory
                            restoreMessages();
                        }
                    }
                });
            }
        }, 0);
    }


    /**
     * The cursor becomes the pmid of the list's last element. A null or empty list keeps the
     * previous cursor, so an empty page does not reset paging.
     */
    private void updateLastPmId(List<Message> messages) {
        if (messages != null && messages.size() > 0) {
            this.lastPmId = messages.get(messages.size() - 1).getPmid();
        }
    }


    private void loadMoreMessages() {
        try {
            // Any exception from adding the footer is only logged, and the page load still
            // proceeds.
            messagesListView.addFooterView(infiniteScrollFooter, null, false);
        } catch (Exception e) {
            Log.e(logTag, "loadMoreMessages exception: " + e, e);
        }
        loadMessages();
    }


    /**
     * Hide footer
     */
    private void hideFooter() {
        try {
            // Called after every response and failure whether or not a footer was added;
            // exceptions are only logged.
            messagesListView.removeFooterView(infiniteScrollFooter);
        } catch (Exception e) {
            Log.e(logTag, "hideFooter exception: " + e, e);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HeapInternal.captureClick(view);
        if (adapter != null) {
            // retrieve message
            Message message = (Message) adapter.getItem(position);
            NavigationPage navPage = (NavigationPage) getActivity();
            AnalyticsTracker.currentPage = "messages";
            // view message
            if (navPage != null) {
                message.setFromUser(message.getFromUser());
                // The full message goes into MessageStore before the launch, and the viewer
                // activity receives only its pmid.
                MessageStore store = MessageStore.getInstance(getActivity());
                store.add(message);

                startActivity(ViewMessageActivity.createIntent(getActivity(), message.getPmid()));
            }
        }
    }


    /**
     * Attempt to restore messages from memory
     */
    private void restoreMessages() {
        // null-safe fragment
        if (getActivity() != null) {
            NavigationPage navPage = (NavigationPage) getActivity();
            Messages messages = (Messages) navPage.getCachedObject("Messages", Messages.class);
            // The cache counts as fresh when it has at least one message and was stored within 15
            // minutes. It is then shown at once, with the cursor set to its last message.
            if (messages != null && messages.getMessages().size() > 0 && EvlaroUtils.isWithinMinutes(navPage.getCachedTimestamp("Messages"), 15)) {
                updateLastPmId(messages.getMessages());

                // set adapter, notify
                adapter = new MessagesAdapter(getActivity(), messages.getMessages());
                adapter.notifyDataSetChanged();
                messagesListView.setAdapter(adapter);

            } else if (messages != null && requestAttempts > 3) { // load old data after three attempts to load data from server
                // After more than three attempts, any cached copy is used regardless of age, even
                // an empty one.
                updateLastPmId(messages.getMessages());

                // set adapter, notify
                adapter = new MessagesAdapter(getActivity(), messages.getMessages());
                adapter.notifyDataSetChanged();
                messagesListView.setAdapter(adapter);

            } else {
                // For example, a first failure leaves requestAttempts at 1, so this calls
                // loadMessages and raises it to 2. Once the fourth call fails (count 4), retries
                // stop, and the empty view appears only if nothing was cached.
                if (requestAttempts <= 3) { // make three attempts to load data from server
                    loadMessages();
                } else {
                    // no data
                    if (messages == null) {
                        showNoDataView();
                    }
                }
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Pops the hosting activity's fragment back stack.
        getActivity().getSupportFragmentManager().popBackStack();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        NavigationPage navPage = (NavigationPage) getActivity();
        if (navPage != null) {
            // Menu items come from the hosting navigation page.
            navPage.onCreateOptionsMenu(menu);
        }

    }


    private android.widget.AbsListView.OnScrollListener scrollListener = new android.widget.AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
        }


        @Override
        public void onScroll(android.widget.AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // selectedPosition 1 is treated as this tab being selected. The header expands at the
            // top and collapses only when scrolling down past item 2: moving from 2 to 3
            // collapses, moving from 3 to 2 does not.
            if (profileFragment.selectedPosition == 1) {
                if (firstVisibleItem == 0) {
                    profileFragment.expandInfoLayout();
                }
                MessagesFragment.this.firstVisibleItem = firstVisibleItem;
                if (firstVisibleItem > previousFirstVisibleItem) {
                    if (firstVisibleItem > 2) {
                        profileFragment.collapseInfoLayout();
                    }
                }
                previousFirstVisibleItem = firstVisibleItem;
            }

            // infinite scroll
            if (visibleItemCount > 0 && (firstVisibleItem + visibleItemCount) >= (totalItemCount - 5) && !isLoading) {
                // Set before the request so later scroll callbacks do not start duplicate loads.
                isLoading = true;
                loadMoreMessages();
            }
        }
    };
}
