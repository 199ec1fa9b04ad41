/*
 * Shows a server-described screen as a paged RecyclerView list inside a fragment, together with a
 * header context menu, deal-alert and preference actions, and several error states. onCreateView
 * binds the views and builds the adapter and layout manager, then onViewCreated either shows pages
 * handed in through setScreenPages or fetches SCREEN_URL_BASE plus the URL given to setScreenUrl.
 * loadScreen sends an async request; its callback stores the first returned page in screenPages
 * and screenLayout, and showScreenContent appends that page's sections, records the next-page URL
 * and rebuilds the popup menu. The scroll listener asks for the next page near the end of the list
 * and posts sliding-tab events, with loading, nextPageUrl and hasMorePages shared so scrolling
 * does not start a second page request while one is pending. reloadScreen, the retry button and
 * swipe-to-refresh all clear the list and start again from the base or refresh URL.
 */
package net.evlaro.android.screen;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AndroidRuntimeException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.evlaro.android.Analytics;
import net.evlaro.android.BaseFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.SpecialEventsActivity;
import net.evlaro.android.events.SeeNewDealsEvent;
import net.evlaro.android.events.SlidingTabsEvent;
import net.evlaro.android.flutter.FlutterViewEngine;
import net.evlaro.android.model.ApiResponse;
import net.evlaro.android.model.ClickTarget;
import net.evlaro.android.model.Container;
import net.evlaro.android.model.ContextData;
import net.evlaro.android.model.ContextMenu;
import net.evlaro.android.model.DealAlert;
import net.evlaro.android.model.MenuItem;
import net.evlaro.android.model.ScreenLayout;
import net.evlaro.android.model.ScreenPages;
import net.evlaro.android.model.ScreenType;
import net.evlaro.android.model.Section;
import net.evlaro.android.model.Value;
import net.evlaro.android.search.SearchActivity;
import net.evlaro.android.services.EventBus;
import net.evlaro.android.storage.TrackerStorage;
import net.evlaro.android.storage.ValueStore;
import net.evlaro.android.tracking.keys.AppPageProvider;
import net.evlaro.android.tracking.keys.AppSessionProvider;
import net.evlaro.android.tracking.views.ViewNameProvider;
import net.evlaro.android.utility.ApiConfig;
import net.evlaro.android.utility.AppSettings;
import net.evlaro.android.utility.AppUtils;
import net.evlaro.android.utility.URLSpanNoUnderline;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds mutable list, paging and menu state that is read and written from scroll, click, animation
 * and Retrofit callbacks, all of which run on the Android main thread, so the fields are used
 * without extra locking apart from the paging check in the scroll listener.
 */
public class ScreenFragment extends BaseFragment {

    /**
     * Tag for the Log.d lines that report the response code and failure message of each screen
     * request.
     */
    private static String TAG = ScreenFragment.class.getName();
    /**
     * Container content types are compared against these two values in showContextMenu; any other
     * content type becomes a sort item.
     */
    public static String DEAL_ALERT_CONTENT_TYPE = "dealAlert";
    public static String PREFERENCE_CONTENT_TYPE = "preference";

    public static boolean forceRefresh = false;
    RecyclerView screenList;
    ScreenAdapter adapter;
    View rootView;
    PreCachingLayoutManager layoutManager;
    SwipeRefreshLayout swipeRefresh;
    LinearLayout noDataLayout;
    TextView noDataTitle;
    ScrollView noDataScrollView;
    TextView noDataDescription;
    TextView noDataDescription2;
    TextView retryButton;
    TextView openInBrowser;
    TextView screenTitle;
    LinearLayout screenTitleContainer;
    /**
     * Latest page model, either preset through setScreenPages before the view exists or replaced
     * by each successful loadScreen response.
     */
    ScreenPages screenPages;
    ImageView screenTitleInfoIcon;
    TextView screenInfoText;
    LinearLayout screenInfoLayout;
    LinearLayout screenInfoOverlay;
    /**
     * Screen part of screenPages; showScreenContent dereferences it without a null check, so it
     * has to be set before that method runs.
     */
    ScreenLayout screenLayout;
    /**
     * Set only by enableSeeNewDeals and never cleared here, so once on it stays on for this
     * fragment instance and lets onSeeNewDealsEvent play the animation.
     */
    private boolean seeNewDealsEnabled;

    private LinearLayout refreshLayout;
    private LinearLayout circleLayout;
    private TextView refreshText;

    /**
     * Created in onCreateView, so it is null before the view exists; dismissPopupIfShowing and
     * onBackPressed check for that.
     */
    private ListPopupWindow popupWindow;

    /**
     * Rows of the popup menu, rebuilt by every showContextMenu call; the item click listener
     * indexes this list directly by position, so it must match the adapter it was built with.
     */
    private ArrayList<MenuItem> menuItems;

    /**
     * Starts far above any real list position, so a comparison made before the first scroll update
     * reads as moving back up and posts showTabs true.
     */
    private int lastScrollPosition = 99999;
    /**
     * Becomes true on the first finger drag and is reset in onResume, so sliding-tab events are only
     * posted after the user has dragged the list.
     */
    private boolean userScrolling = false;

    /**
     * Counts successful screen responses; loadScreen turns it into the force-load flag and sticky
     * screens reset it on refresh.
     */
    private int pageLoadCount = 0;

    /**
     * Last end position (first visible plus child count) recorded by onScrolled;
     * restoreListPosition subtracts visibleItemCount from it to get back to the first visible row.
     */
    private int lastVisibleEnd = 0;
    /**
     * Defaults to 4 until the first scroll event reports the real child count of the layout
     * manager.
     */
    private int visibleItemCount = 4;
    /**
     * Read by the layout manager's canScrollVertically override, so setting it false freezes
     * vertical scrolling without detaching anything.
     */
    private boolean scrollingEnabled = true;

    private int previousFirstVisible = 0;
    /**
     * First visible adapter position from the most recent scroll event; restoreScrollPosition
     * scrolls back relative to it.
     */
    private int firstVisiblePosition = 0;

    ScreenTypeFragment screenTypeFragment;

    /**
     * True from the moment loadScreen starts until a response arrives; the scroll listener will
     * not request another page while it is set.
     */
    boolean loading = false;
    /**
     * Set when a page announced a next-page URL; the scroll listener clears it after showing the
     * end-of-list toast once.
     */
    boolean hasMorePages = false;
    /**
     * URL of the following page taken from the last response's pagination; loadNextPage consumes
     * it and clears it.
     */
    String nextPageUrl = null;
    String currentUrl;
    /**
     * Copy of the URL given to setScreenUrl; reloadScreen resets currentUrl back to it.
     */
    String baseUrl;

    /**
     * Wrapper created only when getActivity() is a NavigationPage, so it stays null for other hosts and
     * setupAdapter passes it as is.
     */
    private FlutterViewEngine flutterViewEngine;

    /**
     * currentUrl is appended as the value of the url query parameter, for example SCREEN_URL_BASE
     * + currentUrl in onViewCreated and the retry handler.
     */
    static String SCREEN_URL_BASE = ApiConfig.BASE_URL + "sdapi/screen-view/2/screen?url=";

    private ViewGroup container;

    /**
     * Drives three things on every scroll: closing an active widget that has scrolled off, posting
     * sliding-tab show or hide events, and starting the next page load near the end of the list.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Only a finger drag marks the scroll as user driven; scrolls started from code never
            // pass through the dragging state first, so they alone never post tab events.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                userScrolling = true;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)  {
            super.onScrolled(recyclerView, dx, dy);

            // Example: a first visible position of 10 with 4 children on screen gives
            // lastVisibleEnd 14, which is stored in both fields for later restore calls.
            visibleItemCount = layoutManager.getChildCount();
            int itemCount = layoutManager.getItemCount();

            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleEnd = firstVisibleItem + visibleItemCount;
            ScreenFragment.this.firstVisiblePosition = firstVisibleItem;
            ScreenFragment.this.lastVisibleEnd = lastVisibleEnd;

            previousFirstVisible = firstVisiblePosition;

            // Once the first visible row is past the active widget's list position, the widget is
            // reset a single time; getDidWidgetReset stops the reset from repeating on every later
            // scroll event.
            if (adapter.getActiveWidget() != null) {
                if (firstVisibleItem > adapter.getActiveWidget().getPositionInList() && !adapter.getActiveWidget().getDidWidgetReset()) {
                    adapter.getActiveWidget().restartCarousel();
                }
            }

            // The end position growing means the list moved down, so tabs are hidden with false;
            // the end shrinking posts true to show them; equal positions post nothing.
            if (userScrolling) {
                if (lastVisibleEnd > lastScrollPosition) {
                    EventBus.getInstance().post(produceHandleSlidingTabs(false));
                } else if (lastVisibleEnd < lastScrollPosition) {
                    EventBus.getInstance().post(produceHandleSlidingTabs(true));
                }
            }

            // Updated on every scroll, user driven or not, so the next comparison is always
            // against the latest end position.
            lastScrollPosition = lastVisibleEnd;

            // Locks on the anonymous listener object, so the loading check and the page request
            // start are done as one step with respect to this listener.
            synchronized (this) {
                // Close to the end of the list: load the next page if there is one
                if (!loading && visibleItemCount + firstVisibleItem >= (itemCount * 0.8)) {
                    if (!TextUtils.isEmpty(nextPageUrl)) {
                        loadNextPage();
                    } else if (hasMorePages) {
                        hasMorePages = false;
                        Toast.makeText(getContext(), R.string.end_of_deal_thread_message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        @Produce
        public SlidingTabsEvent produceHandleSlidingTabs(boolean showTabs) {
            return new SlidingTabsEvent(showTabs);
        }
    };

    /**
     * The button animation and the reload start together; the list is cleared by reloadScreen
     * while the button shrinks away.
     */
    private void onRefreshClick(View v) {
        animateRefreshHide();
        reloadScreen();
    }

    /**
     * Toggles the info panel: a visible panel is hidden at once, a hidden one fades in over 300 ms
     * before being made visible.
     */
    private void toggleScreenInfo(View v) {
        if (screenInfoLayout.getVisibility() == View.VISIBLE) {
            screenInfoLayout.setVisibility(View.GONE);
        } else {
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(300);
            screenInfoLayout.startAnimation(fadeIn);
            screenInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Bound to the overlay around the info text, so a tap outside the text closes the panel.
     */
    private void hideScreenInfo(View v) {
        screenInfoLayout.setVisibility(View.GONE);
    }

    /**
     * Records a feed-page analytics event for the three feed types, then requests the stored
     * next-page URL; any exception while recording the event is swallowed.
     */
    private void loadNextPage() {
        try {
            switch (screenPages.getScreen().getTracking().getScreenType()) {
                case "Frontpage":
                    // The shared counter is incremented before reporting, so right after
                    // reloadScreen has set it to 1 the first extra page is reported as page 2.
                    Analytics.trackFeedPage("Frontpage", "unknown", ++Analytics.frontpagePageCount);
                    break;
                case "Popular":
                    Analytics.trackFeedPage("Popular", "unknown", ++Analytics.popularPageCount);
                    break;
                case "For You":
                   Analytics.trackFeedPage("For You", "unknown", ++Analytics.forYouPageCount);
                    break;
            }
        } catch (Exception e) {

        }

        loadScreen(nextPageUrl);
        // Cleared right after the async request is queued so further scroll events find no
        // URL; the response to this request sets the following one in showScreenContent.
        nextPageUrl = null;
    }

    /**
     * Opens app feedback through NavigationPage when getActivity() is one, and does nothing for any
     * other host; the feedback link in the no-content message calls it.
     */
    private void openAppFeedback() {
        if (getActivity() instanceof NavigationPage) {
            ((NavigationPage) getActivity()).openAppFeedback();
        }
    }

    /**
     * Starts the screen over: notifies the host fragment, empties adapter and layout, then loads
     * either the layout's refresh URL or the base screen URL.
     */
    private void reloadScreen() {
        screenTypeFragment.onFeedRefresh();

        // Sticky screens start paging over on refresh
        if (screenTypeFragment.getSticky()) {
            // Resetting the stored paging value together with pageLoadCount sends the next sticky
            // request with the force-load flag "1" again.
            AppSettings.putInt(AppSettings.PAGING_KEY, 0);
            pageLoadCount = 0;
        }

        adapter.reset();

        // Any URL change made after setScreenUrl is undone here, so the reload and later error
        // views use the original URL.
        currentUrl = baseUrl;
        adapter.getItems().clear();
        layoutManager.removeAllViews();
        adapter.notifyDataSetChanged();

        // The adapter already exists at this point, so setupAdapter only reattaches it to the list
        // rather than building a new one.
        setupAdapter();
        adapter.setPagingFinished(false);

        String url = SCREEN_URL_BASE + currentUrl;

        // A refresh URL from the last layout takes precedence over the base screen URL; the retry
        // button uses the same rule.
        if (screenLayout != null && screenLayout.getRefreshUrl() != null) {
            loadScreen(screenLayout.getRefreshUrl());
        } else {
            loadScreen(url);
        }

        // Page counters restart at 1 so loadNextPage, which increments before tracking, reports
        // the next page as page 2.
        if (screenPages != null && screenPages.getScreen() != null && screenPages.getScreen().getTracking() != null && screenPages.getScreen().getTracking().getScreenType() != null) {
            switch (screenPages.getScreen().getTracking().getScreenType()) {
                case "Frontpage":
                    Analytics.frontpagePageCount = 1;
                    break;
                case "Popular":
                    Analytics.popularPageCount = 1;
                    break;
                case "For You":
                    Analytics.forYouPageCount = 1;
                    break;
            }
        }
    }

    /**
     * Sends the chosen category ids through saveCategoryPreferences and reports the result with a
     * toast; params goes out as an empty map and the three sets carry the selection.
     */
    private void savePreference(MenuItem item, Set<Integer> likes, Set<Integer> neutral, Set<Integer> dislikes) {
        HashMap<String, String> params = new HashMap<>();

        Call<ApiResponse> apiCall = EvlaroApplication.apiClient.getApi().saveCategoryPreferences(params, likes, neutral, dislikes);
        apiCall.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful()) {
                    // Only a body status of "success" counts; any other status shows the server's
                    // own message, while an HTTP error or network failure shows the generic
                    // preferences error string.
                    if ("success".equals(response.body().getStatus())) {
                        Bundle params = new Bundle();
                        // The analytics event is sent only when the item carries an event name,
                        // with every context key and value copied as string params.
                        if (!TextUtils.isEmpty(item.getTracking().getEventName())) {
                            if (item.getTracking().getContextData() != null) {
                                for (ContextData c : item.getTracking().getContextData()) {
                                    params.putString(c.getKey(), c.getValue());
                                }
                            }

                            Analytics.trackEvent(item.getTracking().getEventName(), params);
                        }

                        // Toasts in this callback are shown only when isAdded() is true at the time the
                        // response arrives.
                        if (ScreenFragment.this.isAdded()) {
                            Toast.makeText(ScreenFragment.this.getActivity(), ((screenPages.getPageHeader() != null) ? screenPages.getPageHeader().getTitle() : screenLayout.getPageTitle()) + " added to Frontpage Preferences", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (ScreenFragment.this.isAdded()) {
                            Toast.makeText(ScreenFragment.this.getContext(), response.body().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (ScreenFragment.this.isAdded()) {
                        Toast.makeText(ScreenFragment.this.getContext(), R.string.add_to_preferences_error_message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (ScreenFragment.this.isAdded()) {
                    Toast.makeText(ScreenFragment.this.getContext(), R.string.add_to_preferences_error_message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds the ScreenAdapter only on the first call and attaches it to the list on every call,
     * so later calls just rebind the same adapter.
     */
    private void setupAdapter() {
        if (adapter == null) {
            io.flutter.embedding.engine.FlutterEngine flutterEngine = null;
            if (getActivity() instanceof NavigationPage) {
                flutterEngine = ((NavigationPage) getActivity()).getFlutterEngine();
            }

            // Two engines are passed: this fragment's FlutterViewEngine wrapper and the raw engine
            // object from NavigationPage; both are null when getActivity() is not a NavigationPage.
            adapter = new ScreenAdapter(getActivity(), flutterViewEngine, flutterEngine, AdapterSource.SCREEN, this, getLayoutInflater(), getActivity());
            // Screen type and content id come from the preset page tracking and fall back to
            // "APIUnprovided"; they are fixed when the adapter is built, so pages loaded later do
            // not change them.
            if (screenPages != null && screenPages.getScreen() != null && screenPages.getScreen().getTracking() != null && !TextUtils.isEmpty(screenPages.getScreen().getTracking().getScreenType())) {
                adapter.setScreenType(screenPages.getScreen().getTracking().getScreenType());
            } else {
                adapter.setScreenType("APIUnprovided");
            }

            if (screenPages != null && screenPages.getScreen() != null && screenPages.getScreen().getTracking() != null && !TextUtils.isEmpty(screenPages.getScreen().getTracking().getScreenContentId())) {
                adapter.setScreenContentId(screenPages.getScreen().getTracking().getScreenContentId());
            } else {
                adapter.setScreenContentId("APIUnprovided");
            }
        }

        screenList.setAdapter(adapter);
    }

    /**
     * Forwards the title and image to whichever host type getActivity() is; other hosts get nothing here.
     */
    private void updateNavigationTitle(String title, String imageUrl) {
        if (getActivity() instanceof NavigationPage) {
            ((NavigationPage) getActivity()).setPageTitle(title, imageUrl);
        } else if (getActivity() instanceof SearchActivity) {
            ((SearchActivity) getActivity()).setPageTitle(title, imageUrl);
        }
    }

    /**
     * Shows a dialog naming the keyword of the alert; its add button creates the alert, closes the
     * dialog and hides the keyboard if an AutoCompleteTextView has focus.
     */
    private void showDealAlertDialog(MenuItem item) {
        final Dialog builder = new Dialog(getActivity());

        LayoutInflater inflater = getLayoutInflater();

        View dealAlertView = inflater.inflate(R.layout.add_deal_alert_dialog, null);

        ConstraintLayout layout = dealAlertView.findViewById(R.id.add_deal_alert_layout);
        TextView addLabel = dealAlertView.findViewById(R.id.add_label);
        TextView keyword = dealAlertView.findViewById(R.id.keyword);
        Button addButton = dealAlertView.findViewById(R.id.add_deal_alert_button);

        // The layout's page title is set first and then overwritten by the page header title when
        // one exists, so the header title wins.
        if (screenLayout != null) {
            keyword.setText(screenLayout.getPageTitle());
        }

        if (screenPages != null) {
            if (screenPages.getPageHeader() != null) {
                if (screenPages.getPageHeader().getTitle() != null) {
                    keyword.setText(screenPages.getPageHeader().getTitle());
                }
            }
        }

        // Only the midnight theme swaps the dialog background; the default look comes from the
        // inflated layout.
        if (AppSettings.midnightMode) {
            layout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.user_info_popup_bg_midnight));
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDealAlert(item);
                builder.dismiss();

                View v = getActivity().getCurrentFocus();
                if (v instanceof AutoCompleteTextView) {
                    AppUtils.hideKeyboard(getActivity(), v);
                }
            }
        });

        // requestWindowFeature has to run before setContentView; the AndroidRuntimeException it
        // can throw is ignored and the dialog then keeps its default window title setting.
        try {
            builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (AndroidRuntimeException ignored) {}

        builder.setContentView(dealAlertView);
        builder.setCanceledOnTouchOutside(true);
        builder.setCancelable(true);

        // A transparent window background leaves only the inflated layout's own background visible
        // around the dialog content.
        builder.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        builder.show();
    }

    /**
     * Builds the alert request from the item's Value, sends it through dealAlertCreate, then
     * tracks the result, stores the new alert id and reports the outcome with a toast.
     */
    private void createDealAlert(MenuItem item) {
        Map<String, Object> data = new HashMap<>();

        Value value = item.getValue();

        // An existing criteria id is enough on its own; without one, keywords, vote level and
        // include tags are sent along with the fixed forumid value.
        if (value.getCriteriaId() != null) {
            data.put("criteriaId", value.getCriteriaId());
        } else {
            data.put("keywords", value.getKeywords());
            data.put("forumid", "9");
            data.put("votelevel", value.getVoteLevel());
            data.put("includetags", value.getIncludeTags());
        }

        // The source is sent in both cases.
        data.put("source", value.getSource());

        Call<DealAlert> apiCall = EvlaroApplication.apiClient.getApi().dealAlertCreate(data);
        apiCall.enqueue(new Callback<DealAlert>() {
            @Override
            public void onResponse(Call<DealAlert> call, Response<DealAlert> response) {
                if (response.isSuccessful()) {
                    final DealAlert dealAlert = response.body();
                    // A "success" status tracks analytics, appends the created alert id to the
                    // stored list and shows a confirmation toast.
                    if ("success".equals(dealAlert.getStatus())) {
                        Bundle params = new Bundle();
                        // Items without their own event name get a fixed "Create Deal Alert" event
                        // built from the keyword, the response vote level and forum data.
                        if (TextUtils.isEmpty(item.getTracking().getEventName())) {
                            params.putString("Keyword", value.getKeywords());
                            params.putString("Source", "top");
                            params.putInt("DealScore", dealAlert.getVoteLevel());
                            params.putString("UserCreated", "N");
                            AppUtils.addForumData(dealAlert.getForumId(), params);
                            Analytics.trackEvent("Create Deal Alert", params);
                        } else {
                            if (item.getTracking().getContextData() != null) {
                                for (ContextData c : item.getTracking().getContextData()) {
                                    // The VoteLevel key is matched ignoring case and stored as an
                                    // int under the key as written; a value that is empty or not a
                                    // number is left out of the params.
                                    if (c.getKey().equalsIgnoreCase("VoteLevel")) {
                                        if (!TextUtils.isEmpty(c.getValue())) {
                                            try {
                                                int voteLevel = Integer.parseInt(c.getValue());
                                                params.putInt(c.getKey(), voteLevel);
                                            } catch (NumberFormatException e) {

                                            }
                                        }
                                    } else {
                                        params.putString(c.getKey(), c.getValue());
                                    }
                                }
                            }

                            Analytics.trackEvent(item.getTracking().getEventName(), params);
                        }

                        // The current map size is used as the next key, so a map holding keys 0
                        // and 1 gets the new alert id under key 2.
                        Map<Integer, String> categoryAlerts = AppUtils.getIntStringMap(ScreenFragment.this.getActivity(), "category_alerts_list");
                        categoryAlerts.put(categoryAlerts.size(), String.valueOf(dealAlert.getCreatedAlertId()));
                        AppUtils.saveIntStringMap(ScreenFragment.this.getActivity(), categoryAlerts, "category_alerts_list");
                        if (ScreenFragment.this.isAdded()) {
                            Toast.makeText(ScreenFragment.this.getActivity().getApplicationContext(), "Deal Alert Added", Toast.LENGTH_SHORT).show();
                        }
                    } else if ("error".equals(dealAlert.getStatus()) && "Invalid auth_token and apikey".equals(dealAlert.getMessage())) {
                        if (ScreenFragment.this.isAdded()) {
                            AppUtils.handleInvalidAuth(ScreenFragment.this.getActivity());
                        }
                    } else {
                        if (ScreenFragment.this.isAdded()) {
                            Toast.makeText(ScreenFragment.this.getActivity(), dealAlert.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (ScreenFragment.this.isAdded()) {
                        Toast.makeText(ScreenFragment.this.getActivity(), R.string.deal_alert_create_error_message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<DealAlert> call, Throwable t) {
                if (ScreenFragment.this.isAdded()) {
                    Toast.makeText(ScreenFragment.this.getActivity(), R.string.deal_alert_create_error_message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Makes the list visible, records pagination, updates header, title and info icon, optionally
     * appends the layout's sections, and rebuilds the context menu from the current page.
     */
    private void showScreenContent(boolean showSections) {
        screenList.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
        noDataScrollView.setVisibility(View.GONE);

        // hasMorePages is only ever set true here, for a non-empty next URL; an empty URL leaves
        // the earlier flag as it was so the end-of-list toast can still fire.
        if (screenLayout.getPagination() != null) {
            nextPageUrl = screenLayout.getPagination().getApiUrl();

            if (!TextUtils.isEmpty(nextPageUrl)) {
                hasMorePages = true;
            }
        }

        // Page headers of type "search" do not ask the host fragment to show the page header.
        if (screenTypeFragment != null && screenPages != null && screenPages.getPageHeader() != null && !screenPages.getPageHeader().getType().equals("search")) {
            screenTypeFragment.showPageHeader();
        }

        // A non-empty silent push topic is passed to FirebaseMessaging on every call, including
        // calls for appended pages.
        if (screenPages != null && screenPages.getSilentPushTopic() != null && !TextUtils.isEmpty(screenPages.getSilentPushTopic())) {
            FirebaseMessaging.getInstance().subscribeToTopic(screenPages.getSilentPushTopic());
        }

        // The info text is filled only when there is a page title; with no title the whole title
        // row, info icon included, is hidden.
        if (!TextUtils.isEmpty(screenLayout.getPageTitle())) {
            screenTitle.setText(screenLayout.getPageTitle());

            if (screenLayout.getInfo() != null) {
                screenInfoText.setText(screenLayout.getInfo().getValue().getText());
            }

            screenTitleContainer.setVisibility(View.VISIBLE);
        } else {
            screenTitleContainer.setVisibility(View.GONE);
        }

        // The info icon is loaded at 20 dp square; with no info image it is hidden, and nothing
        // here shows it again for later pages.
        if (screenLayout.getInfo() != null && screenLayout.getInfo().getValue().getImageUrl() != null) {
            Picasso.with(getActivity()).load(screenLayout.getInfo().getValue().getImageUrl())
                    .resize(AppUtils.dpToPx(getActivity(), 20), AppUtils.dpToPx(getActivity(), 20))
                    .centerInside()
                    .into(screenTitleInfoIcon);
        } else {
            screenTitleInfoIcon.setVisibility(View.GONE);
        }

        // Callers pass false when the adapter already holds items, as in onViewCreated after
        // returning to this fragment, so sections are not added twice.
        if (showSections) {
            adapter.addSections(screenLayout.getSections(), screenList);

            adapter.notifyDataSetChanged();
        }

        // Build the context menu from the page header, or else from the screen layout
        if (screenPages.getPageHeader() != null && screenPages.getPageHeader().getContextMenu() != null) {
            showContextMenu(screenPages.getPageHeader().getContextMenu(), true);
        } else if (screenLayout != null && screenLayout.getContextMenu() != null) {
            showContextMenu(screenLayout.getContextMenu(), true);
        }
    }

    /**
     * Empties the list and loads the sort target's URL; paging state such as nextPageUrl is left
     * for the new response to replace.
     */
    private void applySortTarget(ClickTarget sortTarget) {
        adapter.getItems().clear();
        layoutManager.removeAllViews();
        adapter.notifyDataSetChanged();

        loadScreen(sortTarget.getUrl());
    }

    /**
     * Sends a "View" event with the page variant and context data, adding session and page keys
     * when the view name matches ViewNameProvider; the three feed types are left out.
     */
    private void trackScreenView(ScreenLayout screenLayout) {
        if (screenLayout != null) {
            try {
                JSONObject props = new JSONObject();
                props.put("PageVariant", screenLayout.getTracking().getScreenContentId());

                if (screenLayout.getTracking().getContextData() != null) {
                    JSONArray contextData = new JSONArray();
                    for (ContextData c : screenLayout.getTracking().getContextData()) {
                        JSONObject o = new JSONObject();
                        o.put(c.getKey(), c.getValue());
                        contextData.put(o);
                    }
                    props.put("ContextData", contextData);
                }

                // The event name built from the preset page's screen type must equal
                // ViewNameProvider's value before the stored session and page values are added.
                String viewNameTrack = "View " + screenPages.getScreen().getTracking().getScreenType();
                String screenTypeStr = screenPages.getScreen().getTracking().getScreenType();

                if (viewNameTrack.equals(new ViewNameProvider().getValue())) {
                    ValueStore storage = new TrackerStorage();

                    props.put(new AppSessionProvider().getValue(), storage.getValue(ScreenTypeFragment.primaryTracker.getKey()));
                    props.put(new AppPageProvider().getValue(), storage.getValue(ScreenTypeFragment.secondaryTracker.getKey()));
                }

                // For You, Frontpage and Popular are excluded from this event; those three feed
                // types are tracked per page by loadNextPage.
                if (!screenTypeStr.equals("For You") && !screenTypeStr.equals("Frontpage") && !screenTypeStr.equals("Popular")) {
                    Analytics.trackJsonEvent("View " + screenLayout.getTracking().getScreenType(), props);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports an error event only when the page's screen type is exactly "UnifiedDealFeed"; every
     * error branch of showErrorState calls this.
     */
    private void trackUnifiedFeedError() {
        if (screenPages != null && screenPages.getScreen() != null && screenPages.getScreen().getTracking() != null && !TextUtils.isEmpty(screenPages.getScreen().getTracking().getScreenType()) && "UnifiedDealFeed".equals(screenPages.getScreen().getTracking().getScreenType())) {
            Analytics.trackEvent("Error Unified Feed", new Bundle());
        }
    }

    /**
     * Reapplies the refresh button colors for the current theme; it does nothing when the layout
     * has no circle view.
     */
    public void updateRefreshButtonStyle() {
        if (circleLayout != null) {
            refreshLayout.setBackground(ContextCompat.getDrawable(getContext(), (AppSettings.midnightMode) ? R.drawable.rounded_corners_see_new_deals_midnight : R.drawable.rounded_corners_see_new_deals));
            // Both this ternary and the one above pick the same drawable for each theme, the
            // condition here is just written negated.
            circleLayout.setBackground(ContextCompat.getDrawable(getContext(), (!AppSettings.midnightMode) ? R.drawable.rounded_corners_see_new_deals : R.drawable.rounded_corners_see_new_deals_midnight));
            refreshText.setTextColor(ContextCompat.getColor(getContext(), (AppSettings.midnightMode) ? R.color.charcoal_900 : R.color.White));

            Drawable refreshDrawable = DrawableCompat.wrap(refreshText.getCompoundDrawables()[0]);
            DrawableCompat.setTint(refreshDrawable, ContextCompat.getColor(getContext(), (!AppSettings.midnightMode) ? R.color.White : R.color.charcoal_900));
            DrawableCompat.setTintMode(refreshDrawable, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Resets scroll tracking, hides the keyboard, registers this fragment with the host header
     * controller, updates the back button, toolbar and title, then refreshes adapter state.
     */
    @Override
    public void onResume() {
        userScrolling = false;

        View v = getActivity().getCurrentFocus();
        if (v instanceof AutoCompleteTextView) {
            AppUtils.hideKeyboard(getActivity(), v);
        }

        if (getActivity() instanceof NavigationPage) {
            ((NavigationPage) getActivity()).getHeaderController().setCurrentFragment(this);
            ((NavigationPage) getActivity()).getHeaderController().updateHeader();
        } else if (getActivity() instanceof SearchActivity) {
            ((SearchActivity) getActivity()).setToolbarVisible(true);
            ((SearchActivity) getActivity()).getHeaderController().setCurrentFragment(this);
            ((SearchActivity) getActivity()).getHeaderController().updateHeader();
        }

        // The context menu button is hidden when the page has no header menu; a menu that came
        // only from the screen layout is shown again later by showScreenContent.
        if (screenPages == null || screenPages.getPageHeader() == null || screenPages.getPageHeader().getContextMenu() == null) {
            if (getActivity() instanceof NavigationPage) {
                ((NavigationPage) getActivity()).getHeaderController().hideContextMenuButton();
            } else if (getActivity() instanceof SearchActivity) {
                ((SearchActivity) getActivity()).getHeaderController().hideContextMenuButton();
            }
        }

        // Back button, toolbar and title are applied only for non-search page headers; each host
        // type has its own way of showing them.
        if (this.screenPages != null && screenPages.getPageHeader() != null && !screenPages.getPageHeader().getType().equals("search")) {
            if (getActivity() instanceof NavigationPage) {
                NavigationPage navigationPage = (NavigationPage) getActivity();
                navigationPage.setBackButtonVisible(true);
                navigationPage.showToolbar();
            } else if (getActivity() instanceof SearchActivity) {
                SearchActivity searchActivity = (SearchActivity) getActivity();
                searchActivity.setToolbarVisible(true);
                searchActivity.setBackButtonVisible(true);
            } else if (getActivity() instanceof SpecialEventsActivity) {
                ((SpecialEventsActivity) getActivity()).updateHeader(true, screenPages.getPageHeader().getTitle(), screenPages.getPageHeader().getImageUrl());
            }

            updateNavigationTitle(screenPages.getPageHeader().getTitle(), screenPages.getPageHeader().getImageUrl());
        }

        // Adapter state is refreshed and rebound before super.onResume runs, so items changed elsewhere
        // are redrawn when this fragment comes back.
        if (adapter != null) {
            adapter.refreshState();
            adapter.notifyDataSetChanged();
            refreshAdapterItems();
        }

        super.onResume();
    }

    /**
     * Registers with the EventBus so onSeeNewDealsEvent receives events; onStop unregisters, and the
     * two must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getInstance().register(this);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(silentPushReceiver, new IntentFilter(SILENT_PUSH_ACTION));
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getInstance().unregister(this);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(silentPushReceiver);
    }

    /**
     * The silent push of the page's topic (silentPushTopic) says new deals are in: the push service
     * hands it on as a local broadcast, and the screen posts it as a SeeNewDealsEvent.
     */
    private static final String SILENT_PUSH_ACTION = "com.service.result";
    private final BroadcastReceiver silentPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EventBus.getInstance().post(new SeeNewDealsEvent());
        }
    };

    /**
     * Runs after onCreateView has built the adapter: preset pages are shown directly, otherwise
     * the screen is fetched from SCREEN_URL_BASE plus the URL from setScreenUrl.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (getScreenPages() != null) {
            screenLayout = getScreenPages().getScreen();

            // A non-empty adapter means the view was rebuilt around items it already holds, so its
            // sections are not appended again.
            if (adapter.getItemCount() > 0) {
                showScreenContent(false);
            } else {
                showScreenContent(true);
            }
        } else {
            String url = SCREEN_URL_BASE + currentUrl;
            loadScreen(url);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Takes effect on the next scroll attempt because the layout manager reads the flag in
     * canScrollVertically.
     */
    public void setScrollingEnabled(boolean enabled) {
        this.scrollingEnabled = enabled;
    }

    /**
     * Dismiss the context menu if it's showing.
     *
     * @return False if menu wasn't showing, true if menu was showing and was dismissed.
     */

    public boolean dismissPopupIfShowing() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Takes a back press inside this page: an open menu closes, else a screen stacked in this
     * page's own fragments is popped. False when there is nothing to go back from here.
     */
    public boolean popNavigationPage() {
        if (dismissPopupIfShowing()) {
            return true;
        }
        if (isAdded() && getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    /**
     * swipeRefresh exists only after onCreateView, so this must not be called earlier.
     */
    public void setRefreshEnabled(boolean enabled) {
        swipeRefresh.setEnabled(enabled);
    }

    public void enableSeeNewDeals() {
        seeNewDealsEnabled = true;
    }

    /**
     * Returns 0 before showContextMenu has built any menu.
     */
    public int getMenuItemCount() {
        if (menuItems != null) {
            return menuItems.size();
        }
        return 0;
    }

    public ScreenPages getScreenPages() {
        return screenPages;
    }

    /**
     * Adapter for the popup menu rows using the view holder pattern; divider rows show a header
     * font and the divider view, normal rows the item font.
     */
    private class MenuAdapter extends BaseAdapter {

        private ArrayList<MenuItem> items;

        public MenuAdapter(ArrayList<MenuItem> items) {
            this.items = items;
        }

        public int getCount() {
            return this.items.size();
        }

        public Object getItem(int position) {
            return this.items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row is inflated only when no view is offered for reuse; a reused row gets its
         * holder from the view tag and keeps the background chosen when it was inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuViewHolder holder = null;
            View v = convertView;

            if (v == null) {
                holder = new MenuViewHolder();

                LayoutInflater inflater = getLayoutInflater();
                v = inflater.inflate(R.layout.menu_item_row, null);

                holder.itemLayout = v.findViewById(R.id.menu_item_linear_layout);
                holder.nameView = v.findViewById(R.id.menu_name);
                holder.dividerView = v.findViewById(R.id.menu_divider);

                if (!AppSettings.midnightMode) {
                    holder.itemLayout.setBackground(ContextCompat.getDrawable(ScreenFragment.this.getActivity(), R.drawable.search_menu_item));
                    holder.nameView.setBackground(ContextCompat.getDrawable(ScreenFragment.this.getActivity(), R.drawable.search_menu_item));
                } else {
                    holder.itemLayout.setBackground(ContextCompat.getDrawable(ScreenFragment.this.getActivity(), R.drawable.search_menu_item_midnight));
                    holder.nameView.setBackground(ContextCompat.getDrawable(ScreenFragment.this.getActivity(), R.drawable.search_menu_item_midnight));
                }

                v.setTag(holder);
            } else {
                holder = (MenuViewHolder) v.getTag();
            }

            // Text, typeface and divider visibility are set on every call, because a reused row
            // may have shown a divider before.
            if (holder.nameView != null) {
                holder.nameView.setText(items.get(position).getTitle());

                if (items.get(position).isDivider()) {
                    holder.nameView.setTypeface(EvlaroApplication.Typefaces.menuHeaderFont);
                } else {
                    holder.nameView.setTypeface(EvlaroApplication.Typefaces.menuItemFont);
                }
            }

            if (holder.dividerView != null) {
                if (items.get(position).isDivider()) {
                    holder.dividerView.setVisibility(View.VISIBLE);
                } else {
                    holder.dividerView.setVisibility(View.GONE);
                }
            }

            return v;
        }

        private class MenuViewHolder {
            LinearLayout itemLayout;
            TextView nameView;
            View dividerView;
        }
    }

    /**
     * Marks loading, picks the sticky or normal API call, and on a response either shows the first
     * returned page or switches to an error state.
     */
    public void loadScreen(String url) {
        loading = true;

        HashMap<String, Object> params = new HashMap<>();
        // Example: the first two requests go out with "1"; after two successful responses
        // pageLoadCount is 2 and later requests send "0".
        String forceLoadPage = (pageLoadCount > 1) ? "0": "1";
        AppUtils.prepareScreenRequest(getActivity());

        // With no API object no request is sent at all.
        if (EvlaroApplication.apiClient.getApi() != null) {
            // Sticky screens send the stored sticky value, the force-load flag, a fixed "1" and a
            // string made by new Gson().toJson from AppUtils.stickyScreenState; other screens send only
            // the URL and params.
            Call<ScreenType> call = (screenTypeFragment.getSticky()) ? EvlaroApplication.apiClient.getApi().getStickyScreenType(url, params, String.valueOf(AppSettings.stickyScreenValue), forceLoadPage, "1", new Gson().toJson(AppUtils.stickyScreenState)) : EvlaroApplication.apiClient.getApi().getScreenType(url, params);
            call.enqueue(new Callback<ScreenType>() {
                @Override
                public void onResponse(Call<ScreenType> call, Response<ScreenType> response) {
                    Log.d(TAG, "onResponse code: " + response.code());
                    loading = false;

                    // Known error codes stop processing here; a 200 code returns false, and
                    // showScreenContent below makes the list visible again.
                    if (showErrorState(response.code())) { return; }

                    // Success alone is not enough: an empty or missing page list also ends in the
                    // 204 no-content view when nothing is listed yet.
                    if (response.isSuccessful() && response.body().getPages() != null && response.body().getPages().size() > 0) {
                        pageLoadCount++;

                        // On a sticky screen every response after the first resets the stored
                        // paging value to 0.
                        if (screenTypeFragment.getSticky() && pageLoadCount > 1) {
                            AppSettings.putInt(AppSettings.PAGING_KEY, 0);
                        }

                        // Only the first page of the response is used, and it replaces the earlier
                        // page model before tracking and display read it.
                        ScreenFragment.this.setScreenPages(response.body().getPages().get(0));
                        screenLayout = response.body().getPages().get(0).getScreen();

                        ScreenFragment.this.trackScreenView(screenLayout);
                        ScreenFragment.this.showScreenContent(true);

                        // The auth error check runs after the content has been shown, so a layout
                        // carrying this error still replaces the list before handleInvalidAuth is
                        // called.
                        if ("error".equals(screenLayout.getStatus()) && "Invalid auth_token and apikey".equals(screenLayout.getMessage())) {
                            AppUtils.handleInvalidAuth(getActivity());
                        }
                    } else if (adapter.getItemCount() == 0) {
                        // Show the no data state of the screen
                        ScreenFragment.this.showErrorState(204);
                    }
                }

                @Override
                public void onFailure(Call<ScreenType> call, Throwable t) {
                    // A network failure with nothing listed yet is shown as the 204 no-content
                    // view, with no separate message for the failure.
                    Log.d(TAG, "onFailure message: " + t.getLocalizedMessage());
                    loading = false;
                    if (adapter.getItemCount() == 0) {
                        ScreenFragment.this.showErrorState(204);
                    }
                }
            });

        }
    }

    /**
     * Hides the list and shows the no-data views, then fills them per status code; it returns true
     * only for 204, 408, 404 and 429.
     */
    public boolean showErrorState(int httpStatusCode) {
        screenList.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
        this.noDataScrollView.setVisibility(View.VISIBLE);
        swipeRefresh.setRefreshing(false);
        screenTitleContainer.setVisibility(View.GONE);

        // These view changes happen before the switch, so even an unknown code that returns false
        // has hidden the list and stopped the refresh spinner.
        switch (httpStatusCode) {
            case 204:
                trackUnifiedFeedError();

                noDataTitle.setText("Sorry, there's no content here.");
                noDataDescription.setText("The page you're looking for is missing or no longer available.");

                // The span ranges below are fixed character offsets into this literal, so changing
                // the sentence means recomputing each start and end pair.
                SpannableString spannable = new SpannableString("If you think this is an error, you can submit app feedback or email us at support@market.example.");
                // The first link span is attached even when isAdded() is false; its click calls
                // openAppFeedback as well as the base span's own onClick.
                spannable.setSpan(new URLSpanNoUnderline("#") {
                    @Override
                    public void onClick(View widget) {
                        super.onClick(widget);
                        openAppFeedback();
                    }
                }, 38, 58, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Color, bold and the second link span need resources, so they are added only when
                // isAdded() is true; otherwise the text shows with just the first link.
                if (isAdded()) {
                    spannable.setSpan(new ForegroundColorSpan(getResources().getColor((AppSettings.midnightMode) ? R.color.blueberry_200 : R.color.blueberry_500)), 38, 58, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), 38, 58, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    spannable.setSpan(new URLSpanNoUnderline("mailto:support@market.example"), 73, 96, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(getResources().getColor((AppSettings.midnightMode) ? R.color.blueberry_200 : R.color.blueberry_500)), 73, 96, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), 73, 96, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                noDataDescription2.setText(spannable);
                noDataDescription2.setMovementMethod(LinkMovementMethod.getInstance());
                noDataDescription2.setVisibility(View.VISIBLE);

                // Retry is offered for no content; the browser button appears only for a non-empty
                // URL that does not start with the custom scheme prefix checked here.
                retryButton.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(currentUrl) && !currentUrl.startsWith("marketapp://")) {
                    openInBrowser.setVisibility(View.VISIBLE);
                } else {
                    openInBrowser.setVisibility(View.GONE);
                }
                return true;
            // Timeout text offers two links; here all spans, the clickable ones included, are
            // added only when isAdded() is true.
            case 408:
                trackUnifiedFeedError();

                noDataTitle.setText("Server not responding.");
                noDataDescription.setText("Sorry, looks like our servers are taking too long to respond, please try again later.");
                SpannableString spannable2 = new SpannableString("You can also try visiting https://market.example in your browser, or checking our twitter page for status updates at https://twitter.com/markethelp.");
                if (isAdded()) {
                    spannable2.setSpan(new URLSpanNoUnderline("https://market.example"), 25, 48, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable2.setSpan(new StyleSpan(Typeface.BOLD), 25, 48, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable2.setSpan(new ForegroundColorSpan(getResources().getColor((AppSettings.midnightMode) ? R.color.blueberry_200 : R.color.blueberry_500)), 25, 48, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable2.setSpan(new URLSpanNoUnderline("https://twitter.com/markethelp"), 116, 148, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable2.setSpan(new StyleSpan(Typeface.BOLD), 116, 148, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable2.setSpan(new ForegroundColorSpan(getResources().getColor((AppSettings.midnightMode) ? R.color.blueberry_200 : R.color.blueberry_500)), 116, 148, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                noDataDescription2.setText(spannable2);
                noDataDescription2.setMovementMethod(LinkMovementMethod.getInstance());
                noDataDescription2.setVisibility(View.VISIBLE);

                retryButton.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(currentUrl) && !currentUrl.startsWith("marketapp://")) {
                    openInBrowser.setVisibility(View.VISIBLE);
                } else {
                    openInBrowser.setVisibility(View.GONE);
                }
                return true;
            // A missing page gets no retry and no browser button, unlike the other three codes.
            case 404:
                trackUnifiedFeedError();

                noDataTitle.setText("Sorry, we can't find that page!");
                noDataDescription.setText("The page you're looking for is missing or no longer available.");
                SpannableString spannable3 = new SpannableString("If you think this is an error, you can submit app feedback or email us at support@market.example.");
                spannable3.setSpan(new URLSpanNoUnderline("#") {
                    @Override
                    public void onClick(View widget) {
                        super.onClick(widget);
                        openAppFeedback();
                    }
                }, 38, 58, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (isAdded()) {
                    spannable3.setSpan(new ForegroundColorSpan(getResources().getColor((AppSettings.midnightMode) ? R.color.blueberry_200 : R.color.blueberry_500)), 38, 58, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable3.setSpan(new StyleSpan(Typeface.BOLD), 38, 58, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    spannable3.setSpan(new URLSpanNoUnderline("mailto:support@market.example"), 73, 96, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable3.setSpan(new ForegroundColorSpan(getResources().getColor((AppSettings.midnightMode) ? R.color.blueberry_200 : R.color.blueberry_500)), 73, 96, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable3.setSpan(new StyleSpan(Typeface.BOLD), 73, 96, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                noDataDescription2.setText(spannable3);
                noDataDescription2.setMovementMethod(LinkMovementMethod.getInstance());
                noDataDescription2.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
                openInBrowser.setVisibility(View.GONE);
                return true;
            // Rate limiting shows no second description, only retry and, for a suitable URL, the
            // browser button.
            case 429:
                trackUnifiedFeedError();

                noDataTitle.setText("Too many requests.");
                noDataDescription.setText("Your client has attempted too many requests in a short amount of time. Please wait 30 seconds before trying again.");
                noDataDescription2.setVisibility(View.GONE);

                retryButton.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(currentUrl) && !currentUrl.startsWith("marketapp://")) {
                    openInBrowser.setVisibility(View.VISIBLE);
                } else {
                    openInBrowser.setVisibility(View.GONE);
                }
                return true;
            // Any other code returns false, leaving the caller to handle the response itself.
            default:
                return false;
        }
    }

    /**
     * Rebinds the adapter and, after a one second delay, smooth-scrolls relative to the first
     * visible position recorded before.
     */
    @Override
    public void restoreScrollPosition() {
        super.restoreScrollPosition();

        final int position = firstVisiblePosition;
        screenList.setAdapter(adapter);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The target is the recorded first position plus the child count, for example 10 +
                // 4 = 14, so the scroll runs down until that row is in view.
                layoutManager.smoothScrollToPosition(screenList, null, position + visibleItemCount);
            }
        }, 1000);
    }

    /**
     * Rebuilds the popup from the menu sections and configures its size, adapter, click handling,
     * gravity, anchor and background; a null menu hides the menu button and keeps the old items.
     */
    public void showContextMenu(ContextMenu contextMenu, boolean showMenuButton) {
        if (contextMenu == null) {
            if (getActivity() instanceof NavigationPage) {
                ((NavigationPage) getActivity()).getHeaderController().hideContextMenuButton();
            } else if (getActivity() instanceof SearchActivity) {
                ((SearchActivity) getActivity()).getHeaderController().hideContextMenuButton();
            }

            return;
        }

        // showMenuButton has the host header show its menu button; the popup
        // itself is rebuilt either way.
        if (showMenuButton) {
            if (getActivity() instanceof NavigationPage) {
                ((NavigationPage) getActivity()).getHeaderController().showContextMenuButton();
            } else if (getActivity() instanceof SearchActivity) {
                ((SearchActivity) getActivity()).getHeaderController().showContextMenuButton();
            }
        }

        int numSections = contextMenu.getSections().size();

        for (Section s : contextMenu.getSections()) {
            int numContainers = s.getContainers().size();
        }

        // A fresh list replaces the old one, so the click listener below always indexes the rows
        // of this call.
        menuItems = new ArrayList<>();
        for (Section s : contextMenu.getSections()) {
            MenuItem section = new MenuItem();
            // A section header becomes a divider row; clicks on such rows are ignored.
            if (!TextUtils.isEmpty(s.getHeader())) {
                section.setDivider(true);
                section.setTitle(s.getHeader());
                menuItems.add(section);
            }


            for (final Container c : s.getContainers()) {

                MenuItem item = new MenuItem();
                // Deal alert and preference rows take their title from the value's label, while
                // sort rows use the value's title and also keep the click target.
                if (DEAL_ALERT_CONTENT_TYPE.equals(c.getContentType())) {
                    item.setType("deal_alert");
                    item.setDivider(false);
                    item.setTitle(c.getValue().getLabel());
                    item.setValue(c.getValue());
                    item.setTracking(c.getTracking());
                    menuItems.add(item);
                } else if (PREFERENCE_CONTENT_TYPE.equals(c.getContentType())) {
                    item.setType("preference");
                    item.setDivider(false);
                    item.setTitle(c.getValue().getLabel());
                    item.setValue(c.getValue());
                    item.setTracking(c.getTracking());
                    menuItems.add(item);
                } else {
                    // Every content type other than the two constants is treated as a sort option.
                    item.setType("sort");
                    item.setDivider(false);
                    item.setTitle(c.getValue().getTitle());
                    item.setValue(c.getValue());
                    item.setClickTarget(c.getClickTarget());
                    item.setTracking(c.getTracking());
                    menuItems.add(item);
                }
            }
        }

        int numMenuItems = menuItems.size();

        // Height wraps the rows; the width below comes from an integer resource read in dp and
        // converted to pixels, for example 200 dp on a 2x screen gives 400 px.
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        try {
            // If the width resource cannot be read, the exception is ignored and the popup keeps
            // its default width.
            Resources res = getResources();
            int width = res.getInteger(R.integer.popup_width);
            popupWindow.setWidth(AppUtils.dpToPx(getActivity(), width));
        } catch (Exception ex) {

        }

        MenuAdapter adapter = new MenuAdapter(menuItems);
        popupWindow.setAdapter(adapter);
        // Clicks dispatch on the row type: sort tracks and reloads with the target URL, deal_alert
        // opens the dialog, preference saves the category.
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final MenuItem item = menuItems.get(position);
                if (item.isDivider()) {
                    return;
                }

                switch (item.getType()) {
                    case "sort":
                        if (!TextUtils.isEmpty(item.getTracking().getEventName())) {
                            Bundle params = new Bundle();
                            if (item.getTracking().getContextData() != null) {
                                for (ContextData c : item.getTracking().getContextData()) {
                                    params.putString(c.getKey(), c.getValue());
                                }
                            }

                            Analytics.trackEvent(item.getTracking().getEventName(), params);
                        }

                        // The popup is dismissed before the list is cleared for the new sort.
                        popupWindow.dismiss();
                        applySortTarget(item.getClickTarget());
                        break;
                    case "deal_alert":
                        popupWindow.dismiss();
                        showDealAlertDialog(item);
                        break;
                    case "preference":
                        popupWindow.dismiss();
                        // A preference click sends only the item's category id in the first set;
                        // the other two sets go out empty.
                        Set<Integer> likes = new HashSet<>();
                        likes.add(item.getValue().getCatId());
                        savePreference(item, likes, new HashSet<Integer>(), new HashSet<Integer>());
                        break;
                }
            }
        });


        // Gravity END lines the popup up with the end side of its anchor.
        popupWindow.setDropDownGravity(Gravity.END);

        // The anchor comes from the host's header controller or, for SpecialEventsActivity, from
        // the activity itself; other hosts set no anchor.
        if (getActivity() instanceof NavigationPage) {
            popupWindow.setAnchorView(((NavigationPage) getActivity()).getHeaderController().getContextMenuAnchor());
        } else if (getActivity() instanceof SearchActivity) {
            popupWindow.setAnchorView(((SearchActivity) getActivity()).getHeaderController().getContextMenuAnchor());
        } else if (getActivity() instanceof SpecialEventsActivity) {
            popupWindow.setAnchorView(((SpecialEventsActivity) getActivity()).getAnchorView());
        }

        // A failure while setting the background is ignored and the popup keeps its default look.
        try {
            popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.menu_bg));
        } catch (Exception ex) {

        }
    }

    /**
     * Shows the popup built by showContextMenu; any exception thrown while showing it is
     * swallowed.
     */
    public void showPopupMenu() {
        try {
            popupWindow.setModal(true);
            popupWindow.show();
        } catch (Exception ex) {
        }
    }

    /**
     * A showing popup is only dismissed; otherwise the context menu button and back button are
     * hidden before the back stack call on getActivity().
     */
    @Override
    public void onBackPressed() {
        // The current screen name is cleared on every back press, including one that only
        // dismisses the popup.
        NavigationPage.currentScreenName = "";

        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            if (getActivity() instanceof NavigationPage) {
                ((NavigationPage) getActivity()).getHeaderController().hideContextMenuButton();
            } else if (getActivity() instanceof SearchActivity) {
                ((SearchActivity) getActivity()).getHeaderController().hideContextMenuButton();
            }

            if (getActivity() instanceof NavigationPage) {
                ((NavigationPage) getActivity()).setBackButtonVisible(false);
            } else if (getActivity() instanceof SearchActivity) {
                ((SearchActivity) getActivity()).setBackButtonVisible(false);
            }

            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Plays a two-step reveal: the circle slides down from -100 px and is swapped for the refresh
     * button, which then grows from 27 percent width to full and shows its text.
     */
    public void animateSeeNewDeals() {
        if (circleLayout == null) {
            return;
        }

        // Clearing old animations first keeps a repeated event from mixing with a reveal that is
        // already running.
        circleLayout.clearAnimation();
        refreshLayout.clearAnimation();

        ObjectAnimator slideInCircleAnimator = ObjectAnimator.ofFloat(circleLayout, "translationY", -100f, 0f);
        ObjectAnimator buttonAnimator = ObjectAnimator.ofFloat(refreshLayout, "ScaleX", 0.27f, 1.0f);

        slideInCircleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                ScreenFragment.this.circleLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // At the end of the slide the circle is hidden and the full refresh button takes
                // its place, ready for the width animation.
                ScreenFragment.this.circleLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        buttonAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ScreenFragment.this.refreshText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        AnimatorSet animateSetContainer = new AnimatorSet();
        // The width animation starts only after the slide ends, and both use 300 ms, so the reveal
        // takes about 600 ms.
        animateSetContainer.play(buttonAnimator).after(slideInCircleAnimator);
        animateSetContainer.setDuration(300);
        animateSetContainer.start();
    }

    /**
     * Slides the refresh button up by 150 px while shrinking its width to 27 percent, both over
     * 300 ms, then hides it.
     */
    private void animateRefreshHide() {
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator positionAnim = ObjectAnimator.ofFloat(refreshLayout, "translationY", 0f, -150f);
        ObjectAnimator refreshAnim = ObjectAnimator.ofFloat(refreshLayout, "ScaleX", 1.0f, 0.27f);

        positionAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                ScreenFragment.this.refreshText.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Once hidden, the button's translation and width are animated back to normal so
                // the next reveal starts from the regular position and size.
                ScreenFragment.this.refreshLayout.setVisibility(View.GONE);
                ScreenFragment.this.refreshLayout.clearAnimation();

                ObjectAnimator refreshReturnAnim = ObjectAnimator.ofFloat(refreshLayout, "ScaleX", 0.27f, 1.0f);
                ObjectAnimator positionReturnAnim = ObjectAnimator.ofFloat(refreshLayout, "translationY", -150f, 0f);

                refreshReturnAnim.start();
                positionReturnAnim.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        // with() runs the slide and the shrink at the same time, unlike the sequential reveal.
        animatorSet.play(refreshAnim).with(positionAnim);
        animatorSet.setDuration(300);
        animatorSet.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * A list not starting at its first fully visible row is reloaded and true is returned; at the
     * top it returns false and nothing happens.
     */
    public boolean reloadIfScrolled() {
        if (layoutManager.findFirstCompletelyVisibleItemPosition() != 0) {
            reloadScreen();
            return true;
        }
        return false;
    }

    /**
     * Picks the layout by whether pages were preset, binds all views and listeners, then creates
     * the adapter and layout manager that onViewCreated relies on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Preset pages use the screen_with_pages layout; a screen fetched by URL uses the plain
        // screen layout.
        if (getScreenPages() != null) {
            rootView = inflater.inflate(R.layout.screen_with_pages, container, false);
        } else {
            rootView = inflater.inflate(R.layout.screen, container, false);
        }

        this.container = container;
        screenList = rootView.findViewById(R.id.screen_list);
        swipeRefresh = rootView.findViewById(R.id.swipe_to_refresh);
        noDataLayout = rootView.findViewById(R.id.no_data_layout);
        noDataTitle = rootView.findViewById(R.id.no_data_title);
        noDataDescription = rootView.findViewById(R.id.no_data_description);
        noDataScrollView = rootView.findViewById(R.id.no_data_layout_scrollview);
        noDataDescription2 = rootView.findViewById(R.id.no_data_description2);
        retryButton = rootView.findViewById(R.id.retry_button);
        openInBrowser = rootView.findViewById(R.id.open_in_browser);
        screenTitle = rootView.findViewById(R.id.screen_title);
        screenTitleContainer = rootView.findViewById(R.id.screen_title_container);
        screenTitleInfoIcon = rootView.findViewById(R.id.screen_title_info_icon);
        screenInfoText = rootView.findViewById(R.id.screen_info_text);
        screenInfoLayout = rootView.findViewById(R.id.screen_info_layout);
        screenInfoOverlay = rootView.findViewById(R.id.screen_info_overlay);
        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        circleLayout = rootView.findViewById(R.id.circle_layout);
        refreshText = rootView.findViewById(R.id.refresh_text);

        // The refresh icon is tinted charcoal in midnight mode and white otherwise, matching
        // updateRefreshButtonStyle.
        Drawable refreshDrawable = DrawableCompat.wrap(refreshText.getCompoundDrawables()[0]);
        DrawableCompat.setTint(refreshDrawable, ContextCompat.getColor(getContext(), (AppSettings.midnightMode) ? R.color.charcoal_900 : R.color.White));
        DrawableCompat.setTintMode(refreshDrawable, PorterDuff.Mode.SRC_ATOP);
        refreshLayout.setElevation(50f);

        // The button, info icon and overlay click handlers go through the private methods above.
        refreshLayout.setOnClickListener(v -> onRefreshClick(v));
        screenTitleInfoIcon.setOnClickListener(v -> toggleScreenInfo(v));
        screenInfoOverlay.setOnClickListener(v -> hideScreenInfo(v));
        // Consume clicks on the text so they don't reach the overlay
        screenInfoText.setOnClickListener(v -> {});

        // The Flutter wrapper is created and attached only for NavigationPage hosts; for others
        // the field stays null.
        if (getActivity() instanceof NavigationPage) {

            flutterViewEngine = new FlutterViewEngine(((NavigationPage) getActivity()).getFlutterEngine());
            flutterViewEngine.attachActivity(getActivity());
        }

        screenTitle.setTypeface(EvlaroApplication.Typefaces.bodyFont);
        noDataTitle.setTypeface(EvlaroApplication.Typefaces.bodyFont);
        noDataDescription.setTypeface(EvlaroApplication.Typefaces.bodyFont);
        noDataDescription2.setTypeface(EvlaroApplication.Typefaces.bodyFont);
        retryButton.setTypeface(EvlaroApplication.Typefaces.buttonFont);
        openInBrowser.setTypeface(EvlaroApplication.Typefaces.buttonFont);
        screenInfoText.setTypeface(EvlaroApplication.Typefaces.bodyFont);

        // The popup must exist before onViewCreated, since showScreenContent can build the context
        // menu right after.
        popupWindow = new ListPopupWindow(getActivity());

        // Retry uses the same URL choice as reloadScreen and clears the list first.
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                adapter.getItems().clear();
                layoutManager.removeAllViews();
                adapter.notifyDataSetChanged();

                String url = SCREEN_URL_BASE + currentUrl;
                if (screenLayout != null && screenLayout.getRefreshUrl() != null) {
                    loadScreen(screenLayout.getRefreshUrl());
                } else {
                    loadScreen(url);
                }
            }
        });

        // Opens currentUrl in an outside app; the error states show this button only for a
        // non-empty URL without the custom scheme prefix.
        openInBrowser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(currentUrl));
                startActivity(i);
            }
        });

        //apply midnight style
        if (AppSettings.midnightMode) {
            screenInfoText.setTextColor(Color.WHITE);
            screenTitle.setTextColor(Color.WHITE);
            noDataTitle.setTextColor(Color.WHITE);
            noDataDescription.setTextColor(Color.WHITE);
            noDataDescription2.setTextColor(Color.WHITE);
            screenTitleContainer.setBackgroundColor(getResources().getColor(R.color.grey_44));
            screenInfoText.setBackgroundColor(getResources().getColor(R.color.grey_3b));
            noDataScrollView.setBackgroundColor(getResources().getColor(R.color.grey_22));
        }

        // Fixed size lets RecyclerView skip relayout of the list itself on adapter changes, and 24
        // off-screen rows are kept ready for reuse.
        screenList.setHasFixedSize(true);
        screenList.setItemViewCacheSize(24);

        // The adapter is created here, before the layout manager, because screenList must be set
        // but does not need a layout manager for setAdapter.
        setupAdapter();
        adapter.refreshState();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The extra layout space given is half the screen height, for example 1000 px on a 2000 px
        // tall display.
        layoutManager = new PreCachingLayoutManager(getActivity(), metrics.heightPixels / 2) {
            @Override
            public boolean canScrollVertically() {
                return scrollingEnabled;
            }
        };

        screenList.setLayoutManager(layoutManager);

        // Swipe-to-refresh runs the full reloadScreen, unlike the refresh button, which also plays
        // its hide animation.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadScreen();
            }
        });

        screenList.addOnScrollListener(scrollListener);

        // Whenever the top back stack entry is named "ScreenFragment" this fragment re-registers
        // with the host header; any exception, such as from an empty back stack, is ignored.
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                try {
                    if (getChildFragmentManager() != null && getChildFragmentManager().getBackStackEntryAt(getChildFragmentManager().getBackStackEntryCount() - 1).getName().equals("ScreenFragment")) {
                        if (getActivity() instanceof NavigationPage) {
                            ((NavigationPage) getActivity()).getHeaderController().setCurrentFragment(ScreenFragment.this);
                            ((NavigationPage) getActivity()).getHeaderController().updateHeader();
                        } else if (getActivity() instanceof SearchActivity) {
                            ((SearchActivity) getActivity()).getHeaderController().setCurrentFragment(ScreenFragment.this);
                            ((SearchActivity) getActivity()).getHeaderController().updateHeader();
                        }
                    }
                } catch (Exception e) { }
            }
        });

        // The adapter gets the page title only when pages were preset with a header title.
        if (getScreenPages() != null) {
            if (getScreenPages().getPageHeader() != null) {
                if (getScreenPages().getPageHeader().getTitle() != null) {
                    adapter.setPageTitle(getScreenPages().getPageHeader().getTitle());
                }
            }
        }

        return rootView;
    }

    /**
     * Refreshes and rebinds the adapter, then passes lastVisibleEnd minus visibleItemCount, which
     * matches the first visible row of the last scroll event, for example 14 - 4 = 10.
     */
    public void restoreListPosition() {
        if (adapter != null) {
            adapter.refreshState();

            screenList.setAdapter(adapter);
            // Before any scroll event the fields are 0 and 4, so the value passed is -4.
            screenList.scrollToPosition(lastVisibleEnd - visibleItemCount);
        }
    }

    /**
     * Does nothing before the adapter exists.
     */
    public void refreshAdapterItems() {
        if (adapter != null) {
            adapter.refreshItems();
        }
    }

    /**
     * Does nothing before onCreateView has bound the list.
     */
    public void scrollToTop() {
        if (screenList != null) {
            screenList.scrollToPosition(0);
        }
    }

    /**
     * Item views are rebound after a configuration change so rows can take on the new
     * configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (adapter != null) {
            adapter.notifyDataSetChanged();

            refreshAdapterItems();
        }
    }

    /**
     * The animation runs only when isAdded() is true and enableSeeNewDeals was called before.
     */
    @Subscribe
    public void onSeeNewDealsEvent(SeeNewDealsEvent event) {
        if (isAdded() && seeNewDealsEnabled) {
            animateSeeNewDeals();
        }
    }

    /**
     * Must be called before onCreateView for the preset-pages layout and for onViewCreated to skip
     * the network load.
     */
    public void setScreenPages(ScreenPages screenPages) {
        this.screenPages = screenPages;
    }

    /**
     * An invalid or missing color string falls back to the light default color, but only outside
     * midnight mode; in midnight mode the backgrounds stay as they were.
     */
    public void setScreenBackground(String color) {
        try {
            rootView.setBackgroundColor(Color.parseColor(color));
            noDataScrollView.setBackgroundColor(Color.parseColor(color));
        } catch (Exception ex) {
            if (!AppSettings.midnightMode) {
                // Fall back to the default light background
                rootView.setBackgroundColor(Color.parseColor("#F6F6F6"));
                noDataScrollView.setBackgroundColor(Color.parseColor("#F6F6F6"));
            }
        }
    }

    /**
     * Sets both URLs, so reloadScreen can later reset currentUrl to this value.
     */
    public void setScreenUrl(String url) {
        this.currentUrl = url;
        this.baseUrl = url;
    }
}
