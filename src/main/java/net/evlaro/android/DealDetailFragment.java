/*
 * Shows one deal in a WebView together with its wiki text and a page of comments, and lets a
 * signed-in user vote, star the deal into lists and post replies. The deal id, thread id and
 * comment page come from the launching intent or from saved state. refreshData then queues a
 * thread request, or a deal request when no thread id is known yet. Three cursor loaders run in a
 * chain (thread, then posts, then wiki), and the last one calls updateDealViews, which rebuilds
 * the whole page HTML from the cached deal, wiki and comment fragments and reloads the WebView.
 * Every link tapped inside the page is caught by the WebViewClient and turned into a paging,
 * reply, star or navigation action.
 */
package net.evlaro.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;

import io.segment.android.models.Props;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evlaro.android.analytics.MixPanelHelper;
import net.evlaro.android.data.SlickCategory;
import net.evlaro.android.data.SlickDeal;
import net.evlaro.android.data.SlickList;
import net.evlaro.android.data.SlickPost;
import net.evlaro.android.data.SlickThread;
import net.evlaro.android.data.SlickWiki;
import net.evlaro.android.task.DealRequest;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.task.StarRequest;
import net.evlaro.android.task.ThreadRequest;
import net.evlaro.android.task.VoteRequest;
import net.evlaro.android.util.SlickLoader;
import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.util.SlickURL;
import net.evlaro.android.util.SlickUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment behind the deal detail screen. It is its own click listener for the vote, reply,
 * list-selector and page-bar controls. The fields below are shared state written by request
 * callbacks, by the three loaders and by WebView callbacks.
 */
public class DealDetailFragment extends SlickFragment implements View.OnClickListener {

    private static final String TAG = "DealDetailFragment";

    /**
     * Plain-text title decoded from the deal's HTML title in updateDealViews; it is passed as the
     * title when the outgoing link is opened in the in-app webview.
     */
    private String dealTitle;

    private WebView dealDetailWebview;
    private ThreadLoader threadLoader;
    private PostLoader postLoader;
    private WikiLoader wikiLoader;

    /**
     * Cached HTML fragments: dealHtml comes from updateDealViews, wikiHtml from WikiLoader and
     * commentHtml from PostLoader. Each keeps its last value when a later load finds no rows. All
     * three are combined into the full page and are also handed to page scripts through
     * SlickJavascriptInterface.
     */
    private String dealHtml, wikiHtml, commentHtml;

    private EditText replyText;
    private Button replyButton;
    /**
     * True while the reply editor is shown. It switches the title and the cancel menu item, and it
     * stops updateDealViews from changing the vote bar.
     */
    private boolean replyState = false;
    /**
     * Post being replied to: parsed from a slickreply link, or 0 when the reply button starts the
     * reply. It is sent with the reply text.
     */
    private int replyPostId;
    private String replyToUsername;

    private Checkable favoriteBox;
    private Checkable reminderBox;
    private TextView voteScore;

    /**
     * Deal data. It comes from the intent extra, or is an empty object for URL launches or
     * unparsable extras, and is later replaced by the first entry of a deal request. Star actions
     * write isfavorite and hasreminder into it directly.
     */
    private JSONObject dealJson;
    private long dealId;
    /**
     * Discussion thread id. A value below 1 means it is not known yet: refreshData then fetches
     * the deal instead, and updateDealViews fills the id in from the deal JSON.
     */
    private long threadId;
    /**
     * Score shown in the score box. It is set from the intent JSON, then overwritten by vote
     * results and by each valid thread cursor load.
     */
    private int score;
    /**
     * Current user's vote read from the thread cursor. A positive value selects the thumbs-up
     * image, a negative value the thumbs-down image, and zero neither.
     */
    private int vote;
    /**
     * Post id that vote requests target, read from the deal's postid field in updateDealViews.
     */
    private int votePostId;
    private int numReplies = 0;
    private String imgUrl = null, dealUrl;
    /**
     * Category code that picks the analytics names, favorite type and id, and header images. 950
     * is what FRONTPAGE URLs map to, and it is the default when neither the intent nor the URL
     * type sets another value.
     */
    private int categoryId = 950;

    /**
     * One-based comment page being shown. It is saved and restored through instance state, and
     * goToPage keeps it within 1..maxCommentPage.
     */
    private long currentCommentPage = 1;
    /**
     * Page count read from the thread cursor. It stays 1 until the first thread load, so forward
     * paging does nothing before then.
     */
    private int maxCommentPage = 1;
    /**
     * Time in milliseconds when the last thread request or task finished or failed.
     */
    private long lastLoadTime = 0;

    /**
     * favorite and reminder mirror the deal's star state. The last pair holds the values from
     * before a star change, so a failed star request can roll both back.
     */
    private boolean reminder = false, favorite = false;
    private boolean lastReminder = false, lastFavorite = false;
    /**
     * hotDeal comes from the deal's isfiredeal flag and also feeds the HTML builder. isDealAlert
     * comes from the launching URL and is used only for analytics.
     */
    private boolean hotDeal = false, isDealAlert = false;
    /**
     * Set on the first vote tap when no vote is stored yet, so prepareVote fires once. After that,
     * ThreadLoader calls trackVote on each load that finds a non-zero stored vote.
     */
    private boolean voted = false; // whether we've voted or not....

    /**
     * Element id to scroll to after the next page finish, taken from the reply task's response; 0
     * means none. goToPage and refreshData clear it.
     */
    private int jumpNewComment = 0;

    /**
     * Set after the first page finish, so only the initial empty container starts the loader
     * chain. Later full-page reloads from updateDealViews do not restart it.
     */
    private boolean containerLoaded = false;
    /**
     * True while a thread or deal request is outstanding; jumpToPost does nothing while it is set.
     */
    private boolean loading = false;
    /**
     * Limits the thread-details analytics event to the first updateDealViews pass that has deal
     * data.
     */
    private boolean sentEvent = false;
    /**
     * Set for about two seconds after an outgoing link is tracked. Taps within that window still
     * open the link but send no further outclick event.
     */
    private boolean sentOutClickEvent = false;

    /**
     * Name of the deal's first category, or null. Analytics receives only whether it is null, and
     * a non-null name also sets the view origin category.
     */
    private String categoryName = null;

    /**
     * Posted after every page finish. It scrolls to the element whose id equals jumpNewComment;
     * otherwise, when past page 1, it scrolls to the comments block. For example, after a reply
     * response with arg2 of 42, the page scrolls to element 42.
     */
    private Runnable jumpToPost = new Runnable() {

        @Override
        public void run() {
            if (dealDetailWebview != null && !loading) {
                if (jumpNewComment > 0) {
                    dealDetailWebview.loadUrl("javascript:(function() { " +
                        "document.getElementById('" + jumpNewComment + "').scrollIntoView() })()");
                } else if (currentCommentPage > 1) {
                    dealDetailWebview.loadUrl("javascript:(function() { " +
                        "document.getElementById('comments').scrollIntoView() })()");
                }
            }
        }

    };

    /**
     * The loaders are built here, before onCreate, because each one needs the attaching activity
     * and the shared taskHandler. The cast requires the host activity to be a SlickActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        threadLoader = new ThreadLoader(taskHandler, (SlickActivity) activity);
        postLoader = new PostLoader(taskHandler, (SlickActivity) activity);
        wikiLoader = new WikiLoader(taskHandler, (SlickActivity) activity);
    }

    /**
     * Works out which deal to show. A URL launch carries only an id, so threadId is -1 and
     * dealJson is empty. An in-app launch carries the full deal JSON plus page and category
     * extras. Saved state then overrides the id, thread and page, so a recreated fragment returns
     * to the page it left.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // do intent creation....
        final Intent intent = getActivity().getIntent();
        if (intent != null) {
            // URL launch (custom or http scheme). Every such launch sets the
            // openedFromPushNotification analytics flag and records whether the link was a
            // deal-alert notification.
            if ("evlaro".equalsIgnoreCase(intent.getScheme())
                || "http".equalsIgnoreCase(intent.getScheme())) { // evlaro schemes
                final SlickURL slickBareUrl = new SlickURL(intent);
                dealId = slickBareUrl.getId();
                threadId = -1;
                MixPanelHelper.openedFromPushNotification = true;
                isDealAlert = slickBareUrl.isDealAlertNotification();
                dealJson = new JSONObject();
                Log.v(TAG, "deal-url-id: " + dealId);
                // LOCALDEAL maps to 951. Any other URL type keeps the default of 950.
                if (slickBareUrl.getType() == SlickURL.TYPE.FRONTPAGE) {
                    categoryId = 950;
                } else if (slickBareUrl.getType() == SlickURL.TYPE.LOCALDEAL) {
                    categoryId = 951;
                }
            } else { // normals intents, from app.
                dealId = intent.getLongExtra("deal_id", 0L);

                // Malformed JSON is logged and replaced by an empty object, so later opt reads
                // fall back to their defaults; for example, threadid becomes -1.
                try {
                    final String dealString = intent.getStringExtra("deal_json");
                    if (dealString != null) {
                        dealJson = new JSONObject(dealString);
                    } else {
                        dealJson = new JSONObject();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    dealJson = new JSONObject();
                }

                threadId = dealJson.optInt("threadid", -1);
                score = dealJson.optInt("score");
                currentCommentPage = intent.getIntExtra("deal_commentpage", 1);
                categoryId = intent.getIntExtra("category_id", 950);
            }
        }

        if (savedInstanceState != null) {
            dealId = savedInstanceState.getLong("deal_id", dealId);
            threadId = savedInstanceState.getLong("deal_threadid", threadId);
            currentCommentPage = savedInstanceState.getLong("deal_commentpage", currentCommentPage);
        }

        voted = false;

        // Example: categoryId 952 gives the screen type populardeals.
        String screenType = getAnalyticScreenType(categoryId);

        // analytics
        MixPanelHelper.trackViewScreen(screenType, new Props("id", dealId));

    }

    /**
     * Maps a category code to an analytics screen name: 950 gives frontpagedeals, 951 localdeals
     * and 952 populardeals. Any other value, such as 7, falls back to frontpagedeals.
     */
    public static String getAnalyticScreenType(int categoryId) {
        final String screenType;
        switch (categoryId) {
            case 950: {
                screenType = "frontpagedeals";
            }
            break;
            case 951: {
                screenType = "localdeals";
            }
            break;
            case 952: {
                screenType = "populardeals";
            }
            break;
            default: {
                screenType = "frontpagedeals";
            }
            break;
        }
        return screenType;
    }

    /**
     * Configures the WebView and wires the controls, then loads the empty HTML container; the
     * first page finish of that container starts the loader chain.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dealDetailWebview = (WebView) view.findViewById(R.id.deal_detail_webview);
        dealDetailWebview.setWebChromeClient(chromeClient);
        dealDetailWebview.setWebViewClient(webClient);
        // JavaScript must be enabled for the javascript: scroll URLs and for page scripts to reach
        // the bridge registered below under the name slick.
        dealDetailWebview.getSettings().setJavaScriptEnabled(true);
        dealDetailWebview.getSettings().setUserAgentString(SlickPreferences.app_useragent);
        dealDetailWebview.addJavascriptInterface(new SlickJavascriptInterface(), "slick");

        // setEnableSmoothTransition exists only from Honeycomb onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dealDetailWebview.getSettings().setEnableSmoothTransition(true);
        }

        view.findViewById(R.id.vote_up).setOnClickListener(this);
        view.findViewById(R.id.vote_down).setOnClickListener(this);
        view.findViewById(R.id.vote_reply).setOnClickListener(this);

        view.findViewById(R.id.list_selector_save).setOnClickListener(this);
        view.findViewById(R.id.list_selection).setOnClickListener(this);

        voteScore = (TextView) view.findViewById(R.id.vote_score);

        favoriteBox = (Checkable) view.findViewById(R.id.list_favorite_check);
        reminderBox = (Checkable) view.findViewById(R.id.list_reminder_check);

        view.findViewById(R.id.reply_post).setOnClickListener(this);
        replyButton = ((Button) view.findViewById(R.id.reply_post));
        replyText = ((EditText) view.findViewById(R.id.reply_text));
        // The keyboard is shown or hidden 200 ms after a focus change, posted on taskHandler.
        // Hiding is skipped while the reply field is still visible, so it takes effect after
        // cancelReply has made the field GONE and cleared its focus.
        replyText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    taskHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may be detached by the time the delayed task runs, so
                            // the activity is checked first.
                            if (getActivity() != null) {
                                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                if ((imm != null) && (replyText != null)) {
                                    imm.showSoftInput(replyText, InputMethodManager.SHOW_IMPLICIT);
                                }
                            }
                        }
                    }, 200);
                } else {
                    taskHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if ((getActivity() != null) && (replyText.getVisibility() != View.VISIBLE)) {
                                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(replyText.getWindowToken(), 0);
                                }
                            }
                        }
                    }, 200);
                }
            }
        });

        replyText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Post is enabled only when there is text. Above Honeycomb the button is also
                // dimmed to 60% opacity while the field is empty.
                replyButton.setEnabled(replyText.length() > 0);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                    if (replyText.length() > 0) {
                        replyButton.setAlpha(1.0f);
                    } else {
                        replyButton.setAlpha(.6f);
                    }
                }
            }

        });

        // The container is loaded with an http base URL, so relative resources in it resolve
        // against that site. Its onPageFinished triggers the first loader refresh.
        dealDetailWebview.loadDataWithBaseURL("http://evlaro.net/",
                SlickDeal.generateHtmlContainer(), "text/html", "utf-8", null);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Resets the list checkboxes to the default preferences and hides the overlay each time
        // the fragment starts.
        updateListSelector();
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        // pauseTimers and resumeTimers act on every WebView in the process, not just this one, so
        // they are paired symmetrically in onPause and onResume.
        startRefreshIfStale();

        dealDetailWebview.onResume();
        dealDetailWebview.resumeTimers();
    }

    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        super.onPause();
        dealDetailWebview.pauseTimers();
        dealDetailWebview.onPause();
    }

    /**
     * Saves the same three keys that onCreate reads back. The deal JSON is not saved, so a
     * recreated fragment takes it from the intent extra again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("deal_id", dealId);
        outState.putLong("deal_threadid", threadId);
        outState.putLong("deal_commentpage", currentCommentPage);
    }

    /**
     * Stops all three loaders. They run again when refreshLoaders refreshes the thread loader.
     */
    @Override
    public void onStop() {
        super.onStop();
        threadLoader.stop();
        postLoader.stop();
        wikiLoader.stop();
    }

    /**
     * Detaches and destroys the WebView, then nulls the field; callbacks that check
     * dealDetailWebview then skip their UI work. If the parent is null, removeView throws, and
     * that exception is caught and logged.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            final ViewGroup webViewContainer = (ViewGroup) dealDetailWebview.getParent();
            webViewContainer.removeView(dealDetailWebview);
            dealDetailWebview.destroy();
            dealDetailWebview = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Failure callback for tasks this fragment started. It clears loading, records the time,
     * forces progress to 100 and still refreshes the loaders, so the page is rebuilt from whatever
     * the database already holds.
     */
    @Override
    protected void loadingFailed(int taskType, String message, int errorCode) {
        if ((getActivity() != null) && (dealDetailWebview != null)) {
            loading = false;
            onRefreshComplete();
            lastLoadTime = System.currentTimeMillis();
            refreshLoaders();
            updateProgress(100);
        }
    }

    @Override
    protected void loadingSuccess(int taskType, Message response) {
        if ((getActivity() != null) && (dealDetailWebview != null)) {
            loading = false;
            onRefreshComplete();
            // Task 815 is the reply that sendReply starts. The editor is closed and the view jumps
            // to the last page; jumpNewComment is set from arg2 only afterwards, because goToPage
            // clears it.
            if (taskType == 815) {
                cancelReply();
                goToPage(maxCommentPage);
                jumpNewComment = response.arg2;
            }
        }
    }

    @Override
    protected int getMenuId() {
        return R.menu.activity_thread;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.slick_deal_detail_fragment;
    }

    @Override
    public String getTitle() {
        // Example: while replying with username bob the title is "Reply To bob"; with no username
        // it is "Reply"; outside reply mode it is "Details".
        return replyState
                ? (!TextUtils.isEmpty(replyToUsername)
                ? "Reply To " + replyToUsername
                : "Reply")
                : "Details";
    }

    /**
     * Entry point of the loader chain. Only the thread loader is refreshed here: it refreshes the
     * post loader, which refreshes the wiki loader, which calls updateDealViews.
     */
    private void refreshLoaders() {
        if (getActivity() != null) {
            threadLoader.refresh();
        }
    }

    /**
     * Sends a thread request when a thread id is known, otherwise a deal request to learn it. Both
     * paths clear loading in their callbacks, and the thread path also restarts the loader chain.
     * jumpNewComment is cleared on every call.
     */
    @Override
    protected void refreshData() {
        if (getActivity() != null) {
            loading = true;
            if ((threadId > 0) && (dealJson != null)) {
                // Success and error do the same work here, so the loaders render whatever the
                // database holds once the request ends.
                queueRequest(new ThreadRequest(getActivity(), threadId, currentCommentPage, false,
                        new SlickRequest.SlickResults<ThreadRequest.ThreadResult>() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if ((getActivity() != null) && (dealDetailWebview != null)) {
                                    loading = false;
                                    lastLoadTime = System.currentTimeMillis();
                                    refreshLoaders();
                                }
                            }

                            @Override
                            public void onResult(ThreadRequest.ThreadResult result, boolean deliveredFromCache) {
                                loading = false;
                                lastLoadTime = System.currentTimeMillis();
                                refreshLoaders();
                            }
                        }));
            } else {
                refreshDeal();
            }
        }
        jumpNewComment = 0;
    }

    /**
     * Fetches the deal by id within its category and takes the first element of the deals array. A
     * missing or empty array throws, and that exception is logged; loading is cleared either way.
     * updateDealViews then fills in threadId and starts the thread refresh.
     */
    private void refreshDeal() {
        queueRequest(new DealRequest(getActivity(), categoryId, 0, (int) dealId,
                new SlickRequest.SlickResults<JSONObject>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if ((getActivity() != null) && (dealDetailWebview != null)) {
                            loading = false;
                            onRefreshComplete();
                        }
                    }

                    @Override
                    public void onResult(JSONObject result, boolean deliveredFromCache) {
                        try {
                            JSONArray array = result.optJSONArray("deals");
                            dealJson = array.getJSONObject(0);

                            updateDealViews();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        loading = false;
                    }
                }));
    }

    /**
     * Optimistic star update. It records the previous state, writes the new flags into dealJson
     * and the fields, rebuilds the menu, then sends the request; starResults restores the previous
     * values if the request fails. A JSONException skips the local update, but the request is
     * still sent.
     */
    private void starDeal(boolean dealFavorite, boolean dealReminder) {
        lastFavorite = favorite;
        lastReminder = reminder;
        try {
            dealJson.put("isfavorite", dealFavorite);
            dealJson.put("hasreminder", dealReminder);
            this.favorite = dealFavorite;
            this.reminder = dealReminder;
            getSlickActivity().invalidateOptionsMenu();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queueRequest(new StarRequest(getFavoriteType(), getFavoriteId(dealJson, (int) dealId),
                dealFavorite, dealReminder, starResults));
    }

    /**
     * Shared by starDeal and showStarDialog. Views are redrawn only while the fragment is resumed;
     * otherwise the next updateDealViews pass shows the new state.
     */
    public SlickRequest.SlickResults<StarRequest.StarResult> starResults = new SlickRequest.SlickResults<StarRequest.StarResult>() {

        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                dealJson.put("isfavorite", lastFavorite);
                dealJson.put("hasreminder", lastReminder);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            favorite = lastFavorite;
            reminder = lastReminder;
            if (isResumed()) {
                updateDealViews();
            }
        }

        @Override
        public void onResult(StarRequest.StarResult result, boolean deliveredFromCache) {
            if (isResumed()) {
                updateDealViews();
            }
        }
    };

    /**
     * Errors are ignored. On success the returned score is stored and the loader chain reruns; a
     * valid thread row then replaces score with the stored value.
     */
    private SlickRequest.SlickResults<VoteRequest.VoteResult> voteListener = new SlickRequest.SlickResults<VoteRequest.VoteResult>() {

        @Override
        public void onErrorResponse(VolleyError error) {
        }

        @Override
        public void onResult(VoteRequest.VoteResult result, boolean deliveredFromCache) {
            score = result.score;
            refreshLoaders();
        }

    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Posting goes through a confirmation dialog, and only its Post button calls
            // sendReply.
            case R.id.reply_post: {
                new AlertDialog.Builder(getSlickActivity()).setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "Cancelled post.");
                            }

                        }).setPositiveButton("Post", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // post request
                        sendReply();
                    }

                }).setTitle("Account Exists").setTitle("Confirm Post").show();
                break;
            }
            case R.id.vote_up: {
                // Vote analytics are prepared only for 950 and 952, and only on the first tap when
                // no vote is stored. The vote request itself is sent for any category and targets
                // votePostId. The same logic applies to the down-vote case below.
                if (SlickPreferences.logged_in) {
                    switch (categoryId) {
                        case 950: {
                            if (vote == 0 && !voted) {
                                MixPanelHelper.prepareVote("Up Vote", hotDeal, 950, true, String.valueOf(threadId));
                                voted = true;
                            }
                            logEvent("VoteFrontpageDeal", true);
                            break;
                        }
                        case 952: {
                            if (vote == 0 && !voted) {
                                MixPanelHelper.prepareVote("Up Vote", hotDeal, 952, false, String.valueOf(threadId));
                                voted = true;
                            }
                            logEvent("VotedPopularDeal", true);
                            break;
                        }
                    }
                    queueRequest(new VoteRequest(getActivity(), votePostId, true, voteListener));

                } else {
                    SlickUtils.displayLoginAlert(getActivity());
                }
                break;
            }
            case R.id.vote_down: {
                if (SlickPreferences.logged_in) {
                    switch (categoryId) {
                        case 950: {
                            if (vote == 0 && !voted) {
                                MixPanelHelper.prepareVote("Down Vote", hotDeal, 950, true, String.valueOf(threadId));
                                voted = true;
                            }
                            logEvent("VoteFrontpageDeal", true);
                            break;
                        }
                        case 952: {
                            if (vote == 0 && !voted) {
                                MixPanelHelper.prepareVote("Down Vote", hotDeal, 952, false, String.valueOf(threadId));
                                voted = true;
                            }
                            logEvent("VotedPopularDeal", true);
                            break;
                        }
                    }
                    queueRequest(new VoteRequest(getActivity(), votePostId, false, voteListener));
                } else {
                    SlickUtils.displayLoginAlert(getActivity());
                }
                break;
            }
            // The reply button starts a reply with post id 0 and no username, which gives the
            // plain "Reply" title and hint.
            case R.id.vote_reply: {
                if (SlickPreferences.logged_in) {
                    startReply(0, null);
                } else {
                    SlickUtils.displayLoginAlert(getActivity());
                }
                break;
            }
            // Tapping the list-selection overlay itself dismisses it without saving.
            case R.id.list_selection: {
                view.setVisibility(View.GONE);
                break;
            }
            // Save applies the checkbox state through starDeal, then hides the overlay.
            case R.id.list_selector_save: {
                starDeal(favoriteBox.isChecked(), reminderBox.isChecked());
                aq.find(R.id.list_selection).gone();
                break;
            }
            // Page-bar buttons. goToPage ignores out-of-range targets, such as page 0 from prev on
            // page 1.
            case R.id.pagebar_first: {
                goToPage(1);
                break;
            }
            case R.id.pagebar_prev: {
                goToPage(currentCommentPage - 1);
                break;
            }
            case R.id.pagebar_next: {
                goToPage(currentCommentPage + 1);
                break;
            }
            case R.id.pagebar_last: {
                goToPage(maxCommentPage);
                break;
            }
            case R.id.vote_goto: {
                // Opens the deal's outgoing link in the in-app webview, using the decoded title.
                getSlickActivity().showWebview(dealUrl, dealTitle, dealUrl);
                break;
            }
        }
    }

    /**
     * Accepts only pages from 1 to maxCommentPage. For example, with maxCommentPage 3 and page 3
     * shown, next asks for page 4 and nothing happens. A valid page starts a refresh, reruns the
     * loaders for the new page, counts a page view and scrolls to the comments block.
     */
    private void goToPage(long toPage) {
        jumpNewComment = 0;
        if ((toPage <= maxCommentPage) && (toPage > 0)) {
            currentCommentPage = toPage;
            startRefresh();
            refreshLoaders();
            FlurryAgent.onPageView();
            dealDetailWebview.loadUrl("javascript:(function() { " +
                "document.getElementById('comments').scrollIntoView() })()");
        }
    }

    @Override
    public void onPreferenceChange() {
        super.onPreferenceChange();

        // update action bar
        getSlickActivity().invalidateOptionsMenu();
        updateListSelector();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // While replying, only the cancel item shows. The share item needs both no active reply
        // and showShareIcon. The lists item, when present, is always disabled and hidden.
        menu.findItem(R.id.menu_cancel).setVisible(replyState);
        menu.findItem(R.id.menu_right).setVisible(!replyState && showShareIcon);

        MenuItem listsItem = menu.findItem(R.id.menu_lists);
        if (listsItem != null) {
            listsItem.setEnabled(false);
            listsItem.setVisible(false);
        }
    }

    /**
     * Id used for starring. Codes 950 and 951 use the deal id; any other code uses the JSON
     * threadid and falls back to the deal id. Example: code 952 with threadid 88 gives 88.
     */
    private int getFavoriteId(JSONObject json, int dealId) {
        int slickId = 0;
        switch (categoryId) {
            case 950: {
                slickId = dealId;
                break;
            }
            case 951: {
                slickId = dealId;
                break;
            }
            case 952: {
                slickId = json.optInt("threadid", dealId);
                break;
            }
            default: {
                slickId = json.optInt("threadid", dealId);
                break;
            }
        }
        return slickId;

    }

    /**
     * List type for starring: 950 uses TYPE_NAMES[1], 951 uses TYPE_NAMES[2], and any other code
     * uses TYPE_NAMES[0].
     */
    private String getFavoriteType() {
        String type = SlickList.TYPE_NAMES[0];
        switch (categoryId) {
            case 950: {
                type = SlickList.TYPE_NAMES[1];
                break;
            }
            case 951: {
                type = SlickList.TYPE_NAMES[2];
                break;
            }
            case 952: {
                type = SlickList.TYPE_NAMES[0];
                break;
            }
            default: {
                type = SlickList.TYPE_NAMES[0];
                break;
            }
        }
        return type;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Cancel leaves reply mode; the base class handles every other item.
            case R.id.menu_cancel: {
                handled = true;
                cancelReply();
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }

    /**
     * Drives the page lifecycle and intercepts every link tapped in the rendered deal.
     */
    private WebViewClient webClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG, "finished: " + url);
            // Only the first finish, which is the empty container, starts the loaders; every
            // finish, including full-page reloads, posts jumpToPost.
            if (!containerLoaded) {
                refreshLoaders();
                containerLoaded = true;
            }
            taskHandler.post(jumpToPost);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d(TAG, "starting: " + url);
        }

        // Always returns true, so the WebView never navigates by itself and every link is handled
        // here. The checks run in order: slick-nav- links first, then slickreply, and anything
        // else is classified by SlickURL.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null) {
                Log.wtf(TAG, "threadid: " + threadId + " page: " + currentCommentPage + " URL NULL!");
            } else {
                Log.d(TAG, "urlRequest: " + url);
                if (url.contains("slick-nav-")) {
                    // The remind link needs a signed-in user; otherwise the login alert appears.
                    if (url.contains("slick-nav-remind")) {
                        if (SlickPreferences.logged_in) {
                            showStarDialog();
                        } else {
                            SlickUtils.displayLoginAlert(getActivity());
                        }
                    } else if (url.contains("slick-nav-first")) {
                        // First and last skip the reload when that page is already shown; prev and
                        // next rely on goToPage's range check.
                        if (currentCommentPage != 1) {
                            goToPage(1);
                        }
                    } else if (url.contains("slick-nav-prev")) {
                        goToPage(currentCommentPage - 1);
                    } else if (url.contains("slick-nav-next")) {
                        goToPage(currentCommentPage + 1);
                    } else if (url.contains("slick-nav-last")) {
                        if (currentCommentPage != maxCommentPage) {
                            goToPage(maxCommentPage);
                        }
                    }
                } else if (url.startsWith("slickreply")) {
                    // Example: slickreply:123:alice gives post 123 and username alice. A link that
                    // does not match the pattern does nothing.
                    Pattern p = Pattern.compile("slickreply:(\\d+):(.+)");
                    Matcher m = p.matcher(url);
                    if (m.find()) {
                        int replyToPostId = Integer.parseInt(m.group(1));
                        String username = m.group(2);
                        startReply(replyToPostId, username);
                    }
                } else {
                    // Deal and thread links open inside the app with the matching category code;
                    // any other link is tracked and then handed to an external intent.
                    final SlickURL slickUrl = new SlickURL(url);
                    switch (slickUrl.getType()) {
                        case FRONTPAGE: {
                            getSlickActivity().showDeal(slickUrl.getId(), null, 950);
                            break;
                        }
                        case LOCALDEAL: {
                            getSlickActivity().showDeal(slickUrl.getId(), null, 951);
                            break;
                        }
                        case THREAD: {
                            getSlickActivity().showThread(slickUrl.getId());
                            break;
                        }
                        default: {
                            logEvent("FollowedLink-ExternalBrowser", "Link_URL", url, true);
                            if (!sentOutClickEvent) {
                                boolean isBuy = false;
                                // A link containing buybutton is reported to analytics as a buy
                                // click.
                                if (url.indexOf("buybutton") != -1) {
                                    isBuy = true;
                                }
                                MixPanelHelper.trackOutclick(hotDeal, isBuy, isDealAlert, categoryName != null, String.valueOf(threadId), categoryId);
                                sentOutClickEvent = true;
                                // allow the next outclick event to be tracked after a short delay
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(2000);
                                            sentOutClickEvent = false;
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }.start();
                            }
                            SlickUtils.startUrlIntent(DealDetailFragment.this.getActivity(), url);
                            break;
                        }
                    }
                }
            }
            return true;
        }
    };

    /**
     * When the user wants to choose every time, or the deal is already starred, the list overlay
     * is toggled so its checkboxes decide. Otherwise the default favorite and reminder preferences
     * are applied at once, with the same rollback through starResults as starDeal.
     */
    private void showStarDialog() {
        if (SlickPreferences.list_ask_always || reminder || favorite) {
            View listLayer = aq.find(R.id.list_selection).getView();

            setFont(listLayer, -1, true);

            if (listLayer != null) {
                if (listLayer.getVisibility() == View.VISIBLE) {
                    listLayer.setVisibility(View.GONE);
                } else {
                    listLayer.setVisibility(View.VISIBLE);
                }
            }
        } else {
            lastFavorite = favorite;
            lastReminder = reminder;
            try {
                dealJson.put("isfavorite", SlickPreferences.favorites_default);
                dealJson.put("hasreminder", SlickPreferences.reminder_default);
                this.favorite = SlickPreferences.favorites_default;
                this.reminder = SlickPreferences.reminder_default;
                getSlickActivity().invalidateOptionsMenu();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            queueRequest(new StarRequest(getFavoriteType(), getFavoriteId(dealJson, (int) dealId),
                    SlickPreferences.favorites_default, SlickPreferences.reminder_default, starResults));
        }
    }

    /**
     * Puts the checkboxes back to the default preferences and hides the overlay; called from
     * onStart and after preference changes.
     */
    private void updateListSelector() {
        favoriteBox.setChecked(SlickPreferences.favorites_default);
        reminderBox.setChecked(SlickPreferences.reminder_default);

        aq.find(R.id.list_selection).gone();
    }

    /**
     * Switches the bottom bar into reply mode. It hides the score and vote bar, shows the post
     * button and an empty reply field, and focuses the field, which shows the keyboard after the
     * delay set in onViewCreated. It also updates the title and menu for replyState.
     */
    private void startReply(int replyPostId, String username) {
        if (!SlickPreferences.logged_in) {
            SlickUtils.displayLoginAlert(getActivity());
        } else {
            Log.e(TAG, "reply selected! " + replyPostId + " " + username);
            this.replyToUsername = username;
            this.replyPostId = replyPostId;
            replyState = true;

            aq.find(R.id.vote_scorecontainer).gone();
            aq.find(R.id.vote_bar).gone();
            aq.find(R.id.reply_post).visible();

            replyText.setVisibility(View.VISIBLE);
            if (replyToUsername != null && replyToUsername.length() > 0) {
                replyText.setHint("Reply To " + replyToUsername + "...");
            } else {
                replyText.setHint("Reply...");
            }
            replyText.setText("");
            replyText.requestFocus();

            updateTitle();
            invalidateOptionsMenu();
        }
    }

    /**
     * Reverses startReply. Clearing focus after hiding the field lets the focus listener hide the
     * keyboard.
     */
    private void cancelReply() {
        replyState = false;

        updateTitle();
        invalidateOptionsMenu();

        aq.find(R.id.vote_bar).visible();
        aq.find(R.id.vote_scorecontainer).visible();
        aq.find(R.id.reply_post).gone();

        replyText.setVisibility(View.GONE);
        replyText.setText("");
        replyText.clearFocus();
    }

    /**
     * Login is checked again. When signed out, the editor closes and the login alert appears.
     * Otherwise the reply goes out as task 815 with the thread id and parent post id, a progress
     * dialog is shown, and loadingSuccess handles the result.
     */
    private void sendReply() {
        if (!SlickPreferences.logged_in) {
            cancelReply();
            SlickUtils.displayLoginAlert(getActivity());
        } else {
            String text = replyText.getText().toString();

            Log.e(TAG, "Post button pressed. " + text);
            MixPanelHelper.trackComment(hotDeal, categoryId, categoryId == 950, String.valueOf(threadId));
            getSlickActivity().startTask(this, 815, (int) threadId, replyPostId, text);
            createDialog("Posting...", "Please Wait.");
        }
    }

    /**
     * Name of the first category. A missing array, an empty array or a bad entry throws, and the
     * method then returns null.
     */
    private String getCategoryName() {
        try {
            return dealJson.optJSONArray("categories").getJSONObject(0).optString("name");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Rebuilds everything from dealJson and the cached fragments, then reloads the whole WebView
     * page. It runs after a deal request, at the end of each loader chain and after star results
     * while resumed.
     */
    private void updateDealViews() {
        if (dealJson != null) {
            // update threadid if it hasn't already
            if (threadId < 1) {
                threadId = dealJson.optInt("threadid", -1);
                if (threadId > 0) {
                    // also start refreshing if we havent already
                    startRefresh();
                }
            }
            categoryName = getCategoryName();
            if (categoryName != null) {
                MixPanelHelper.setViewOriginCategory(categoryName);
            }
            numReplies = dealJson.optInt("numreplies");
            reminder = dealJson.optBoolean("hasreminder");
            favorite = dealJson.optBoolean("isfavorite");
            dealTitle = Html.fromHtml(dealJson.optString("title", "Details")).toString();
            dealUrl = dealJson.optString("outgoinglink");
            updateShareInfo(dealTitle, dealJson.optString("permalink"), dealJson.optBoolean("showsharing", true));

            imgUrl = dealJson.optString("image");

            // Header images, at most three of the four slots, are counted by size. Example:
            // category 951 with isfrontpage true gives the frontpage and local images, so size is
            // 2.
            String[] headers = new String[4];
            int size = 0;

            // headers...
            if (dealJson.optBoolean("isfrontpage") || categoryId == 950) {
                headers[size++] = "file:///android_res/drawable/frontpage_left.png";
            }
            if (dealJson.optBoolean("islocal") || categoryId == 951) {
                headers[size++] = "file:///android_res/drawable/local_left.png";
            }
            if (dealJson.optBoolean("ispopular") || categoryId == 952) {
                headers[size++] = "file:///android_res/drawable/popular_left.png";
            }
            hotDeal = dealJson.optBoolean("isfiredeal");
            String title = dealJson.optString("title");
            String descriptionHtml = dealJson.optString("body");
            String postTime = SlickUtils.timeSince(dealJson.optString("timeposted"));
            String dealLabel = SlickCategory.parseDealTag(dealJson);
            dealHtml = SlickDeal.formatHtml(title,
                    dealJson.optString("price"), dealJson.optString("storename"), dealUrl,
                    descriptionHtml, postTime, dealLabel, imgUrl, headers,
                    dealJson.optString("customBuyNowText"), size, hotDeal, score,
                    dealJson.optInt("numreplies"), dealJson.optBoolean("isfreeshipping"),
                    !favorite && !reminder);

            // The vote bar is hidden only when the user is signed out and the deal has neither
            // showscore nor canvote. For example, signed out with canvote true keeps the bar
            // visible with active buttons.
            if (!replyState) {
                boolean hideVotebar = !SlickPreferences.logged_in;

                votePostId = dealJson.optInt("postid");
                if (vote > 0) {
                    aq.find(R.id.vote_up).image(R.drawable.thumbsupselect);
                } else {
                    aq.find(R.id.vote_up).image(R.drawable.thumbsup);
                }

                if (vote < 0) {
                    aq.find(R.id.vote_down).image(R.drawable.thumbsdownselect);
                } else {
                    aq.find(R.id.vote_down).image(R.drawable.thumbsdown);
                }

                if (dealJson.optBoolean("showscore")) {
                    aq.find(R.id.vote_scorecontainer).visible();
                    hideVotebar = false;
                } else {
                    aq.find(R.id.vote_scorecontainer).invisible();
                }

                // enable voting?
                if (dealJson.optBoolean("canvote")) {
                    aq.find(R.id.vote_up).visible().enabled(true);
                    aq.find(R.id.vote_down).visible().enabled(true);
                    hideVotebar = false;
                } else {
                    aq.find(R.id.vote_up).invisible().enabled(false);
                    aq.find(R.id.vote_down).invisible().enabled(false);
                }

                // finally... gone
                if (hideVotebar) {
                    aq.find(R.id.vote_bar).gone();
                } else {
                    aq.find(R.id.vote_bar).visible();
                }
            }

            // Positive scores get a plus sign: 5 shows "+5", 0 shows "0" and -3 shows "-3".
            voteScore.setText(Html.fromHtml((score > 0 ? "+" : "") + score));

            if (getSlickActivity() != null) {
                getSlickActivity().invalidateOptionsMenu();
            }

            // The final flag is true past page 1, the same condition jumpToPost uses to scroll to
            // the comments.
            dealDetailWebview.loadDataWithBaseURL("http://evlaro.net/",
                    SlickDeal.generateHtmlFull(dealHtml, wikiHtml, commentHtml, currentCommentPage > 1),
                    "text/html", "utf-8", null);

            if (!sentEvent) {
                MixPanelHelper.trackViewThreadDetails(isDealAlert, postTime, String.valueOf(threadId), dealTitle, categoryId, hotDeal,
                        categoryName != null, score);
                sentEvent = true;
            }
        }
    }

    /**
     * Bridge exposed to page scripts under the name slick; each getter returns an empty string
     * instead of null. Only methods marked JavascriptInterface are reachable from JavaScript on
     * newer Android versions.
     */
    public class SlickJavascriptInterface {

        @JavascriptInterface
        public String getDealHtml() {
            return dealHtml == null ? "" : dealHtml;
        }

        @JavascriptInterface
        public String getWikiHtml() {
            return wikiHtml == null ? "" : wikiHtml;
        }

        @JavascriptInterface
        public String getCommentHtml() {
            return commentHtml == null ? "" : commentHtml;
        }

    }

    /**
     * First link of the loader chain: loads the thread row whose id is threadId.
     */
    private class ThreadLoader extends SlickLoader {

        public ThreadLoader(Handler handler, SlickActivity activity) {
            super(handler, activity, 904);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(DealDetailFragment.this.getActivity(),
                    SlickThread.CONTENT_URI, SlickThread.PROJECTION_THREAD,
                    "_id=?", SlickUtils.l2StrA(threadId),
                    "slick_thread_index");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            super.onLoadFinished(loader, data);
            // maxCommentPage, vote and score are read from the row, and only then is the post
            // loader refreshed. An invalid cursor stops the chain, so the page is not rebuilt.
            if (isValidCursor(data)) {
                maxCommentPage = data.getInt(data.getColumnIndex("slick_thread_numpages"));
                vote = data.getInt(data.getColumnIndex("slick_thread_vote"));
                if (vote != 0 && voted) {
                    MixPanelHelper.trackVote();
                }
                score = data.getInt(data.getColumnIndex("slick_thread_score"));
                postLoader.refresh();
            }
        }
    }

    /**
     * Second link: loads the comments of this thread on currentCommentPage, in index order.
     */
    private class PostLoader extends SlickLoader {

        public PostLoader(Handler handler, SlickActivity activity) {
            super(handler, activity, 903);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Keeps posts whose index is above 1 and that are not wiki posts.
            return new CursorLoader(DealDetailFragment.this.getActivity(),
                    SlickPost.CONTENT_URI, SlickPost.PROJECTION_POST,
                    "slick_post_threadid=? AND "
                            + "slick_post_currentpage=? AND slick_post_index"
                            + ">1 AND slick_post_wikipost<1",
                    SlickUtils.l2StrA(threadId, currentCommentPage),
                    "slick_post_index");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            super.onLoadFinished(loader, data);

            // save comment html
            if ((data != null) && !data.isClosed()) {
                // An empty result keeps the previous commentHtml; the wiki loader runs in every
                // case.
                if (data.moveToFirst()) {
                    commentHtml = SlickPost.getDealCommentListHtml(data,
                            SlickPreferences.logged_in, (int) currentCommentPage,
                            maxCommentPage, numReplies);
                }
            }

            // update wiki
            wikiLoader.refresh();
        }

    }

    /**
     * Last link: formats the thread's first wiki row, then rebuilds the page.
     */
    private class WikiLoader extends SlickLoader {

        public WikiLoader(Handler handler, SlickActivity activity) {
            super(handler, activity, 906);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(DealDetailFragment.this.getActivity(),
                    SlickWiki.CONTENT_URI, SlickWiki.PROJECTION_WIKI,
                    "slick_wiki_threadid=?", SlickUtils.l2StrA(threadId),
                    null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if ((data != null) && !data.isClosed()) {
                if (data.moveToFirst()) {
                    String bodyHtml = data.getString(data
                            .getColumnIndex("slick_wiki_bodytext"));
                    String date = SlickUtils.recentDate(data.getString(data
                            .getColumnIndex("slick_wiki_timeposted")));
                    String username = data.getString(data
                            .getColumnIndex("slick_wiki_postusername"));
                    wikiHtml = SlickWiki.getFormatWikiHtml(bodyHtml, username, date);
                }
            }

            // Runs even when no wiki row exists, so the page is rebuilt at the end of every chain
            // that reaches this loader.
            updateDealViews();

        }

    }

    /**
     * Logs page console output and load progress.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            Log.e(TAG, "webview-console: " + message.lineNumber() + " - " + message.message());
            // Returning false leaves the default console handling in place.
            return false;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            Log.d(TAG, "webkit progress: " + newProgress);
        }
    };

}
