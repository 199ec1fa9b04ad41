/*
 * Shows one forum thread as pages of comments in a WebView, with voting, replying and saving the
 * thread to favorite or reminder lists. refreshData queues a ThreadRequest, and its listener
 * refreshes ThreadLoader. ThreadLoader reads the stored thread row, updates the vote bar, flags,
 * title and share info, and then refreshes PostLoader. PostLoader turns the current page's post
 * rows into HTML and loads that HTML into the WebView. threadId, currentCommentPage and
 * maxCommentPage are the state that the requests, both loaders and the WebView link handler share.
 * The WebView must first finish loading the empty container set in onActivityCreated, because that
 * first onPageFinished triggers the initial loader refresh.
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;

import io.segment.android.models.Props;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evlaro.android.analytics.MixPanelHelper;
import net.evlaro.android.data.SlickDeal;
import net.evlaro.android.data.SlickPost;
import net.evlaro.android.data.SlickThread;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.task.StarRequest;
import net.evlaro.android.task.ThreadRequest;
import net.evlaro.android.task.VoteRequest;
import net.evlaro.android.util.SlickLoader;
import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.util.SlickURL;
import net.evlaro.android.util.SlickUtils;

/**
 * Acts as the click listener for the vote, reply, save and page-bar views, and as a Volley error
 * listener that ends the refresh the same way loadingFailed does.
 */
public class ThreadViewFragment extends SlickFragment implements View.OnClickListener, Response.ErrorListener {
	private static final String TAG = "ThreadViewFragment";
	private static final boolean OUTPUT_HTML = false;
	/**
	 * Both loaders are created in onAttach, so every lifecycle method after attach can use them.
	 */
	private PostLoader postLoader;
	private ThreadLoader threadLoader;
	/**
	 * threadId is 0 when the screen opens from a post link; postId is then used to ask for the
	 * thread, and threadId is filled in from the result.
	 */
	private long threadId, postId;
	private String dealImage, dealLink;
	private String commentHtml;
	private String threadTitle = "Thread";
	/**
	 * Set from the reply task's msg.arg2 after a successful post, and reset to 0 by refreshData,
	 * goToPage, showThread and the page script's commentJumped call.
	 */
	private int jumpNewComment = 0;
	private boolean replyState = false;
	/**
	 * The 1-based page shown now; goToPage only accepts pages from 1 to maxCommentPage.
	 */
	private long currentCommentPage = 1;
	/**
	 * votePostId comes from the thread row's postid column; replyPostId is the post being
	 * answered, or 0 when replying to the thread itself.
	 */
	private int maxCommentPage = 1, votePostId, replyPostId;
	/**
	 * When the launch intent carries both a list id and a list type, star requests address that
	 * list entry, and the cursor no longer overwrites the favorite and reminder flags.
	 */
	private int favoriteReminderId = 0;
	private String favoriteReminderType = null;
	// To reduce number of times the page is refreshed
	private long loadingPage = 0;
	/**
	 * Filled from the thread row in ThreadLoader and used for analytics, the outclick tracking and
	 * getThreadTypeId.
	 */
	private boolean isThreadVoted, isFrontpageDeal, isLocalDeal, isPopularDeal, isDealAlert, isFireDeal;
	private int forumId;
	private int categoryId;
	// Views
	private EditText replyText;
	private Checkable favoriteBox, reminderBox;
	private WebView threadView;
	private String replyToUsername;
	private Button replyButton;
	private TextView voteScore;
	/**
	 * Stays false until the first onPageFinished, which belongs to the empty container page.
	 */
	private boolean containerLoaded = false;
	private boolean reminder = false;
	private boolean favorite = false;
	/**
	 * Snapshot of the list flags taken before each star request, so that starResults can roll the
	 * flags back if the request fails.
	 */
	private boolean lastReminder = false, lastFavorite = false;
	/**
	 * Makes the thread-details analytics event fire once per fragment instance, even though
	 * ThreadLoader finishes loading many times.
	 */
	private boolean sentEvent = false;
	/**
	 * Throttles outclick tracking; a background thread clears this flag two seconds after it is
	 * set.
	 */
	private boolean sentOutClickEvent = false;

	/**
	 * Copies the returned thread id and page, so a request made by post id gives later loader
	 * queries a real thread id; both success and error refresh the loaders so that stored rows are
	 * still shown.
	 */
	private SlickRequest.SlickResults<ThreadRequest.ThreadResult> threadListener = new SlickRequest.SlickResults<ThreadRequest.ThreadResult>() {
		@Override
		public void onResult(ThreadRequest.ThreadResult result, boolean cached) {
			threadId = result.threadId;
			currentCommentPage = result.page;
			// Holds only until ThreadLoader replaces it with the row's numpages column.
			maxCommentPage = (int) result.page;

			// Reset loadingPage to be back to 0 again
			if (loadingPage == result.page) {
				loadingPage = 0;
				// Scroll back to the top once the requested page has loaded
				threadView.scrollTo(0, 0);
			}

			refreshLoaders();
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			refreshLoaders();

		}
	};

	/**
	 * A successful vote reloads the thread row, so the thumb icons and the score redraw from the
	 * stored vote; vote errors are ignored.
	 */
	private SlickRequest.SlickResults<VoteRequest.VoteResult> voteListener = new SlickRequest.SlickResults<VoteRequest.VoteResult>() {

		@Override
		public void onResult(VoteRequest.VoteResult result, boolean cached) {
			refreshLoaders();
		}

		@Override
		public void onErrorResponse(VolleyError error) {

		}
	};

	/**
	 * Refreshes only while resumed; on error, restores the flags saved by starThread and redraws
	 * the menu icon.
	 */
	private SlickRequest.SlickResults<StarRequest.StarResult> starResults = new SlickRequest.SlickResults<StarRequest.StarResult>() {
		@Override
		public void onResult(StarRequest.StarResult result, boolean cached) {
			if (isResumed()) {
				refreshLoaders();
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			reminder = lastReminder;
			favorite = lastFavorite;
			invalidateOptionsMenu();
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both loaders share taskHandler and the hosting activity, which must be a SlickActivity
		// or this cast fails.
		threadLoader = new ThreadLoader(taskHandler, (SlickActivity) activity);
		postLoader = new PostLoader(taskHandler, (SlickActivity) activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The launch intent sets the ids first; saved state is read afterwards, so after
		// recreation it overrides the thread id and page.
		super.onCreate(savedInstanceState);
		Intent launchIntent = getActivity().getIntent();
		if (launchIntent != null) {
			// Deep links with the evlaro or http scheme are parsed by SlickURL; any other
			// intent is read through its extras instead.
			if ("evlaro".equalsIgnoreCase(launchIntent.getScheme())
					|| "http".equalsIgnoreCase(launchIntent.getScheme())) {
				SlickURL target = new SlickURL(launchIntent);
				if (target.getType() == SlickURL.TYPE.THREAD) {
					threadId = target.getId();
					MixPanelHelper.openedFromPushNotification = true;
					isDealAlert = target.isDealAlertNotification();
					Log.v(TAG, "thread-url-id: " + threadId);
				} else if (target.getType() == SlickURL.TYPE.POST) {
					postId = target.getId();
					threadId = 0;
					Log.v(TAG, "post-url-id: " + postId);
				}
			} else {
				if (launchIntent.hasExtra("slick_thread_postid")) {
					postId = launchIntent.getLongExtra("slick_thread_postid", 0);
					threadId = 0;
					Log.v(TAG, "post-url-id: " + postId);
				} else {
					threadId = launchIntent.getLongExtra("_id", 0);
					// The page is read as an int extra here but saved and restored as a long in
					// the instance state.
					currentCommentPage = launchIntent.getIntExtra("slick_thread_page", 1);
					Log.v(TAG, "thread-url-id: " + threadId);
				}
			}
			// The list extras apply to every launch path, deep link or extras.
			favoriteReminderId = launchIntent.getIntExtra("favorite_id", 0);
			favoriteReminderType = launchIntent.getStringExtra("favorite_type");
			favorite = launchIntent.getBooleanExtra("current_favorite", false);
			reminder = launchIntent.getBooleanExtra("current_reminder", false);
		}
		if (savedInstanceState != null) {
			threadId = savedInstanceState.getLong("_id", threadId);
			currentCommentPage = savedInstanceState.getLong("slick_thread_page", currentCommentPage);
		}
		// Tracks the screen view with threadId, which is still 0 when the screen was opened from a
		// post.
		MixPanelHelper.trackViewScreen("threads", new Props("id", threadId));
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		threadView = (WebView) v.findViewById(R.id.threadview_webview);
		threadView.setWebChromeClient(chromeClient);
		threadView.setWebViewClient(webClient);
		// JavaScript stays on so that the page script can call getCommentHtml and commentJumped
		// through the interface registered under the name "slick".
		threadView.getSettings().setJavaScriptEnabled(true);
		threadView.getSettings().setUserAgentString(SlickPreferences.app_useragent);
		threadView.addJavascriptInterface(new SlickJavascriptInterface(),
				SlickJavascriptInterface.JAVASCRIPT_INTERFACE_NAME);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			threadView.getSettings().setEnableSmoothTransition(true);
		}

		v.findViewById(R.id.vote_up).setOnClickListener(this);
		v.findViewById(R.id.vote_down).setOnClickListener(this);
		v.findViewById(R.id.vote_reply).setOnClickListener(this);
		v.findViewById(R.id.list_selector_save).setOnClickListener(this);
		voteScore = (TextView) v.findViewById(R.id.vote_score);

		favoriteBox = (Checkable) v.findViewById(R.id.list_favorite_check);
		reminderBox = (Checkable) v.findViewById(R.id.list_reminder_check);

		// The same reply_post view is both a click target and the Button that the text watcher
		// enables or disables.
		v.findViewById(R.id.reply_post).setOnClickListener(this);
		replyButton = (Button) v.findViewById(R.id.reply_post);
		replyText = (EditText) v.findViewById(R.id.reply_text);
		// Keyboard changes wait 200 ms; on focus loss, the keyboard is hidden only when the field
		// is no longer visible, which is the state cancelReply leaves it in.
		replyText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					taskHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (getActivity() != null) {
								InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
										Context.INPUT_METHOD_SERVICE);
								if (imm != null && replyText != null) {
									imm.showSoftInput(replyText, InputMethodManager.SHOW_IMPLICIT);
								}
							}
						}
					}, 200);
				} else {
					taskHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (getActivity() != null && replyText.getVisibility() != View.VISIBLE) {
								InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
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
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@SuppressLint("NewApi")
			@Override
			public void afterTextChanged(Editable s) {
				// Posting is possible only with non-empty text; the dimming to 0.6 alpha applies
				// only above Honeycomb, because the check is a strict greater-than.
				replyButton.setEnabled(replyText.length() > 0);
				if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
					if (replyText.length() > 0) {
						replyButton.setAlpha(1.0f);
					} else {
						replyButton.setAlpha(0.6f);
					}
				}
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loads only the empty container; the comments arrive later through PostLoader, after
		// onPageFinished has triggered the first loader refresh.
		threadView.loadDataWithBaseURL("http://evlaro.net/", SlickDeal.generateHtmlContainer(), "text/html",
				"utf-8", null);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Shows whatever is stored before any network refresh, then resets the list checkboxes to
		// the user's defaults and hides the list panel.
		refreshLoaders();
		updateListSelector();
	}

	@Override
	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();
		startRefreshIfStale();
		// WebView.pauseTimers and resumeTimers act on every WebView in the process, so each pause
		// here is matched by a resume in onResume.
		threadView.onResume();
		threadView.resumeTimers();
	}

	@Override
	@SuppressLint("NewApi")
	public void onPause() {
		super.onPause();
		threadView.pauseTimers();
		threadView.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stopping both loaders keeps cursor results from arriving while the fragment is not
		// visible.
		stopLoaders();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys match those read back in onCreate.
		outState.putLong("_id", threadId);
		outState.putLong("slick_thread_page", currentCommentPage);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the WebView from its parent before destroying it; any exception, such as a null
		// parent, is caught and printed so the view teardown still finishes.
		try {
			ViewGroup vg = (ViewGroup) threadView.getParent();
			vg.removeView(threadView);
			threadView.destroy();
			threadView = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void loadingFailed(int taskType, String errorMessage, int errorCode) {
		// Failure still refreshes the loaders, so previously stored rows stay on screen and the
		// progress bar completes at 100.
		onRefreshComplete();
		refreshLoaders();
		updateProgress(100);
	}

	@Override
	protected void loadingSuccess(int taskType, Message msg) {
		onRefreshComplete();
		refreshLoaders();
		updateProgress(100);

		// 815 is the task type that sendReply starts; after a successful post the reply UI closes
		// and the last page loads.
		if (taskType == 815) {
			cancelReply();
			// Jump to the last page to see the newest reply
			goToPage(maxCommentPage);
			// Also remember a new comment
			jumpNewComment = msg.arg2;
		}
	}

	@Override
	protected int getMenuId() {
		return R.menu.activity_thread;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.thread_view_fragment;
	}

	@Override
	protected void refreshData() {
		// Asks by post id when only a post is known, by thread and page when a thread id exists,
		// and otherwise just ends the refresh indicator.
		if (postId > 0 && threadId < 1) {
			queueRequest(new ThreadRequest(getActivity(), postId, threadListener));
		} else if (threadId > 0) {
			queueRequest(new ThreadRequest(getActivity(), threadId, currentCommentPage, MixPanelHelper.openedFromPushNotification, threadListener));
		} else {
			onRefreshComplete();
		}
		jumpNewComment = 0;
	}

	@Override
	public String getTitle() {
		// For example, replying to "bob" gives "Reply To bob", a reply to the thread with no
		// username gives "Reply", and outside reply mode the stored thread title is shown.
		return replyState ? ((!TextUtils.isEmpty(replyToUsername)) ? "Reply To " + replyToUsername : "Reply")
				: threadTitle;
	}

	public class SlickJavascriptInterface {
		static final String JAVASCRIPT_INTERFACE_NAME = "slick";

		@SuppressWarnings("unused")
		@JavascriptInterface
		public String getCommentHtml() {
			// Returns an empty string before PostLoader has built any HTML.
			return commentHtml == null ? "" : commentHtml;
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void commentJumped() {
			jumpNewComment = 0;
		}
	}

	@Override
	public void onClick(View v) {
		// Most actions require a login and show the login alert otherwise; the page-bar and
		// vote_goto cases do not check login.
		switch (v.getId()) {

		case R.id.reply_post:
			if (SlickPreferences.logged_in) {
				// Posting needs a confirmation; only the Post button calls sendReply.
				new AlertDialog.Builder(getSlickActivity())
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.d(TAG, "Cancelled post.");
							}
						}).setPositiveButton("Post", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								sendReply();
							}
						}).setTitle("Confirm Post").show();
			} else
				SlickUtils.displayLoginAlert(getActivity());
			break;

		case R.id.vote_up:
			if (SlickPreferences.logged_in) {
				logEvent("VoteForumThread", "ThreadID", Long.toString(threadId), true);
				// Analytics for the vote are prepared only once per voted state; ThreadLoader
				// completes them with trackVote when the reloaded row shows a non-zero vote while
				// this flag is set.
				if (!isThreadVoted) {
					MixPanelHelper.prepareVote("Up Vote", isFireDeal, forumId, isFrontpageDeal, threadId + "");
					isThreadVoted = true;
				}
				// Votes go to votePostId from the thread row; true means an up vote and false a
				// down vote.
				queueRequest(new VoteRequest(getActivity(), votePostId, true, voteListener));
			} else
				SlickUtils.displayLoginAlert(getActivity());
			break;

		case R.id.vote_down:
			if (SlickPreferences.logged_in) {
				logEvent("VoteForumThread", "ThreadID", Long.toString(threadId), true);
				if (!isThreadVoted) {
					MixPanelHelper.prepareVote("Down Vote", isFireDeal, forumId, isFrontpageDeal, threadId + "");
					isThreadVoted = true;
				}
				queueRequest(new VoteRequest(getActivity(), votePostId, false, voteListener));
			} else
				SlickUtils.displayLoginAlert(getActivity());
			break;

		case R.id.vote_reply:
			if (SlickPreferences.logged_in) {
				startReply(0, null);
			} else
				SlickUtils.displayLoginAlert(getActivity());
			break;

		case R.id.list_selector_save:
			if (SlickPreferences.logged_in) {
				// Sends the current checkbox states, then hides the list panel.
				starThread(favoriteBox.isChecked(), reminderBox.isChecked());
				aq.find(R.id.list_selection).gone();
			} else
				SlickUtils.displayLoginAlert(getActivity());
			break;

		case R.id.pagebar_first:
			goToPage(1);
			break;

		case R.id.pagebar_prev:
			// The range check in goToPage turns previous on page 1 and next on the last page into
			// no-ops.
			goToPage(currentCommentPage - 1);
			break;

		case R.id.pagebar_next:
			goToPage(currentCommentPage + 1);
			break;

		case R.id.pagebar_last:
			goToPage(maxCommentPage);
			break;

		case R.id.vote_goto:
			// dealLink comes from the thread row's outgoing link, so it is null until ThreadLoader
			// has loaded.
			getSlickActivity().showWebview(dealLink, threadTitle, dealLink);
			break;

		}
	}

	/**
	 * Saves the current flags for rollback, then stars either by thread id or by the list entry
	 * from the launch intent; threadId is narrowed to an int for the request.
	 */
	private void starThread(boolean favoriteChecked, boolean reminderChecked) {
		lastReminder = reminder;
		lastFavorite = favorite;
		if (TextUtils.isEmpty(favoriteReminderType) || favoriteReminderId == 0) {
			StarRequest starRequest = new StarRequest(getActivity(), 0, (int) threadId,
					favoriteChecked, reminderChecked,
					starResults);
			queueRequest(starRequest);
			// Local flags are set before the reply comes back so the menu icon updates at once;
			// a failed reply puts them back.
			reminder = reminderChecked;
			favorite = favoriteChecked;
		} else {
			queueRequest(new StarRequest(favoriteReminderType, favoriteReminderId, favoriteChecked, reminderChecked,
					starResults));
			reminder = reminderChecked;
			favorite = favoriteChecked;
		}

		// Maybe don't want to update until requests are refreshed though...
		invalidateOptionsMenu();
	}

	private void updateListSelector() {
		// Resets the panel to the preference defaults, so choices left unsaved are not kept.
		favoriteBox.setChecked(SlickPreferences.favorites_default);
		reminderBox.setChecked(SlickPreferences.reminder_default);
		aq.find(R.id.list_selection).gone();
	}

	/**
	 * For example, with maxCommentPage 5 and page 5 shown, next asks for 6 and nothing happens; a
	 * valid page sets loadingPage, shows cached rows at once, starts a network refresh and scrolls
	 * to the top.
	 */
	private void goToPage(long page) {
		jumpNewComment = 0;
		if (page <= maxCommentPage && page > 0) {
			loadingPage = page;
			currentCommentPage = page;
			refreshLoaders();
			startRefresh();
			FlurryAgent.onPageView();
			threadView.scrollTo(0, 0);
		}
	}

	/**
	 * Only ThreadLoader is refreshed here; PostLoader follows from ThreadLoader's onLoadFinished,
	 * after the thread row has updated maxCommentPage and the title.
	 */
	private void refreshLoaders() {
		if (getActivity() != null) {
			threadLoader.refresh();
		}
	}

	private void stopLoaders() {
		threadLoader.stop();
		postLoader.stop();
	}

	private WebViewClient webClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.d(TAG, "finished: " + url);
			// Only the container load triggers a refresh; without this flag, each full page load
			// would refresh the loaders, which would reload the page again in an endless loop.
			if (!containerLoaded) {
				containerLoaded = true;
				refreshLoaders();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.d(TAG, "starting: " + url);
		}

		// Always returns true, so the WebView never navigates by itself and every link is handled
		// here.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url == null) {
				Log.wtf(TAG, "threadid: " + threadId + " page: " + currentCommentPage + " URL NULL!");
			} else {
				Log.d(TAG, "urlRequest: " + url);
				// First and last are skipped when already on that page; previous and next rely on
				// the range check in goToPage.
				if (url.contains("slick-nav-")) {
					if (url.contains("slick-nav-first")) {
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
					// For example, "slickreply:123:bob" starts a reply to post 123 addressed to
					// "bob"; the local postId here hides the field of the same name.
					Matcher rm = Pattern.compile("slickreply:(\\d+):(.+)").matcher(url);
					if (rm.find()) {
						int postId = Integer.parseInt(rm.group(1));
						String user = rm.group(2);
						startReply(postId, user);
					}
				} else {
					// Thread links open inside the app, front-page and local-deal links open the
					// deal screens with 950 and 951, and anything else leaves for an external app.
					final SlickURL slickURL = new SlickURL(url);
					switch (slickURL.getType()) {
					case THREAD:
						getSlickActivity().showThread(slickURL.getId());
						break;
					case FRONTPAGE:
						getSlickActivity().showDeal(slickURL.getId(), null, 950);
						break;
					case LOCALDEAL:
						getSlickActivity().showDeal(slickURL.getId(), null, 951);
						break;
					default:
						logEvent("FollowedLink-ExternalBrowser", "Link_URL", url, true);
						// Only the first outclick within two seconds is tracked; the link itself
						// is opened every time.
						if (!sentOutClickEvent) {
							boolean pinned = false;
							MixPanelHelper.trackOutclick(isFireDeal, false, pinned, categoryId > 0, String.valueOf(threadId),
									categoryId > 0 ? categoryId : forumId);
							sentOutClickEvent = true;
							// Allow another outclick event after two seconds
							Thread cThread = new Thread(){
								@Override
								public void run() {
									try {
										sleep(2000);
										sentOutClickEvent = false;
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								
							};
							cThread.start();
						}
						SlickUtils.startUrlIntent(getActivity(), url);
						break;
					}
				}
			}
			return true;
		}
	};

	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Page console output is logged at error level; returning false leaves the WebView's
			// default console handling in place.
			Log.e(TAG, "webview-console: " + consoleMessage.lineNumber() + " - " + consoleMessage.message());
			return false;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			Log.d(TAG, "webkit progress: " + newProgress);
		}
	};

	/**
	 * Loader 904 reads the single stored row whose _id is threadId, sorted by slick_thread_index.
	 */
	private class ThreadLoader extends SlickLoader {
		public ThreadLoader(Handler handler, SlickActivity activity) {
			super(handler, activity, 904);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new CursorLoader(ThreadViewFragment.this.getActivity(), SlickThread.CONTENT_URI,
					SlickThread.PROJECTION_THREAD, "_id=?", SlickUtils.l2StrA(threadId), "slick_thread_index");
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			super.onLoadFinished(loader, cursor);
			if (isValidCursor(cursor)) {

				threadTitle = cursor.getString(cursor.getColumnIndex("slick_thread_title"));
				maxCommentPage = cursor.getInt(cursor.getColumnIndex("slick_thread_numpages"));

				votePostId = cursor.getInt(cursor.getColumnIndex("slick_thread_postid"));
				dealLink = cursor.getString(cursor.getColumnIndex("slick_thread_outgoinglink"));
				String timePosted = cursor.getString(cursor.getColumnIndex("slick_thread_timeposted"));
				int threadScore = cursor.getInt(cursor.getColumnIndex("slick_thread_score"));
				forumId = cursor.getInt(cursor.getColumnIndex("slick_thread_forumid"));
				categoryId = cursor.getInt(cursor.getColumnIndex("slick_thread_categoryid"));
				isFrontpageDeal = cursor.getInt(cursor.getColumnIndex("slick_thread_isfrontpage")) == 1;
				isLocalDeal = cursor.getInt(cursor.getColumnIndex("slick_thread_islocal")) == 1;
				isPopularDeal = cursor.getInt(cursor.getColumnIndex("slick_thread_ispopular")) == 1;
				isFireDeal = cursor.getInt(cursor.getColumnIndex("slick_thread_isfiredeal")) == 1;
				// Runs before isThreadVoted is reloaded from the row, so it sees the flag set by a
				// click in onClick.
				if (cursor.getInt(cursor.getColumnIndex("slick_thread_vote")) != 0 && isThreadVoted) {
					MixPanelHelper.trackVote();
				}
				isThreadVoted = cursor.getInt(cursor.getColumnIndex("slick_thread_vote")) != 0;
				Log.d(TAG, "ThreadViewFragment - cursor , forumId: " + forumId + " , categoryId: " + categoryId
						+ " , isFrontpageDeal: " + isFrontpageDeal + " , isLocalDeal: " + isLocalDeal
						+ " , isPopularDeal: " + isPopularDeal);
				dealImage = cursor.getString(cursor.getColumnIndex("slick_thread_image"));

				// Without a list entry from the launch intent, the stored row decides the list
				// flags; with one, the intent and starThread keep control.
				if (TextUtils.isEmpty(favoriteReminderType) || favoriteReminderId == 0) {
					reminder = cursor.getInt(cursor.getColumnIndex("slick_thread_hasreminder")) > 0;
					favorite = cursor.getInt(cursor.getColumnIndex("slick_thread_isfavorite")) > 0;
				}

				// Update share info
				String permaLink = cursor.getString(cursor.getColumnIndex("slick_thread_permalink"));
				if (permaLink != null && permaLink.length() > 0)
					updateShareInfo(threadTitle, permaLink, cursor.getInt(cursor.getColumnIndex("slick_thread_showshare")) > 0);
				else if (dealLink != null && dealLink.length() > 0)
					updateShareInfo(threadTitle, dealLink, cursor.getInt(cursor.getColumnIndex("slick_thread_showshare")) > 0);

				// Skipped while replying, so a reload does not show the vote bar that startReply
				// hid.
				if (!replyState) {
					boolean hideVoteArea = !SlickPreferences.logged_in;

					// The sign of the stored vote selects the icon: above 0 selects the up thumb,
					// below 0 selects the down thumb.
					if (cursor.getInt(cursor.getColumnIndex("slick_thread_vote")) > 0)
						aq.find(R.id.vote_up).image(R.drawable.thumbsupselect);
					else
						aq.find(R.id.vote_up).image(R.drawable.thumbsup);
					if (cursor.getInt(cursor.getColumnIndex("slick_thread_vote")) < 0)
						aq.find(R.id.vote_down).image(R.drawable.thumbsdownselect);
					else
						aq.find(R.id.vote_down).image(R.drawable.thumbsdown);

					if (cursor.getInt(cursor.getColumnIndex("slick_thread_showscore")) > 0) {
						aq.find(R.id.vote_scorecontainer).visible();
						hideVoteArea = false;
					} else {
						aq.find(R.id.vote_scorecontainer).invisible();
					}

					if (cursor.getInt(cursor.getColumnIndex("slick_thread_canvote")) > 0) {
						aq.find(R.id.vote_up).visible().enabled(true);
						aq.find(R.id.vote_down).visible().enabled(true);
						hideVoteArea = false;
					} else {
						aq.find(R.id.vote_up).invisible().enabled(false);
						aq.find(R.id.vote_down).invisible().enabled(false);
					}

					// The bar disappears only when the user is logged out and the row allows
					// neither showing the score nor voting.
					if (hideVoteArea) {
						aq.find(R.id.vote_bar).gone();
					} else
						aq.find(R.id.vote_bar).visible();
				}

				int score = cursor.getInt(cursor.getColumnIndex("slick_thread_score"));
				// For example, 7 shows "+7", 0 shows "0" and -2 shows "-2".
				voteScore.setText(Html.fromHtml((score > 0 ? "+" : "") + score));

				if (ThreadViewFragment.this.getSlickActivity() != null)
					ThreadViewFragment.this.getSlickActivity().invalidateOptionsMenu();

				updateTitle();
				// Posts load only after the thread row, so the page count, title and deal image
				// used to build the HTML are current.
				postLoader.refresh();
				if (!sentEvent) {
					// The session start is tracked only for screens opened from a push
					// notification, and only once per fragment because of sentEvent.
					if (MixPanelHelper.openedFromPushNotification) {
						MixPanelHelper.prepareSessionStart(String.valueOf(SlickPreferences.account_user_id),
								SlickPreferences.anon_uid, SlickPreferences.evlaro_api_key, "", "", "", "", 0.0);
						MixPanelHelper.trackSessionStart();
					}
					MixPanelHelper.trackViewThreadDetails(isDealAlert, timePosted, String.valueOf(threadId),
							threadTitle, getThreadTypeId(categoryId > 0 ? categoryId : forumId), isFireDeal,
							categoryId > 0, threadScore);
					sentEvent = true;
				}
			}
		}
	}

	/**
	 * Front page wins over local, and local over popular; for example, a deal that is both local
	 * and popular yields 951, and a deal with none of these flags yields the id passed in.
	 */
	private int getThreadTypeId(int forumOrCategoryId) {
		int threadType = forumOrCategoryId;
		if (isFrontpageDeal) {
			threadType = 950;
		} else if (isLocalDeal) {
			threadType = 951;
		} else if (isPopularDeal) {
			threadType = 952;
		}
		return threadType;
	}

	/**
	 * Loader 903 reads the post rows for threadId and currentCommentPage, sorted by
	 * slick_post_index.
	 */
	private class PostLoader extends SlickLoader {
		public PostLoader(Handler handler, SlickActivity activity) {
			super(handler, activity, 903);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new CursorLoader(ThreadViewFragment.this.getActivity(), SlickPost.CONTENT_URI, SlickPost.PROJECTION_POST,
					"slick_post_threadid=? AND slick_post_currentpage=?",
					SlickUtils.l2StrA(threadId, currentCommentPage), "slick_post_index");
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			super.onLoadFinished(loader, cursor);
			if (cursor != null && !cursor.isClosed()) {
				// An empty result leaves the WebView's current content; otherwise the HTML is kept
				// in commentHtml for the script and loaded as a full page.
				if (cursor.moveToFirst()) {
					commentHtml = SlickPost.getCommentListHtml(cursor, SlickPreferences.logged_in,
							(int) currentCommentPage, maxCommentPage, threadTitle, dealImage);
					threadView.loadDataWithBaseURL("http://evlaro.net/",
							SlickDeal.generateHtmlFull(commentHtml), "text/html", "utf-8", null);
				}
			}
		}
	}

	/**
	 * Switches to another thread on page 1; postId is cleared so refreshData asks by thread id,
	 * and the loaders are stopped so rows from the old thread are not drawn.
	 */
	public void showThread(long id) {
		if (replyState)
			cancelReply();
		jumpNewComment = 0;
		threadId = id;
		currentCommentPage = 1;
		maxCommentPage = 1;
		postId = 0;
		threadLoader.stop();
		postLoader.stop();
		startRefresh();
	}

	@Override
	public void onOpen() {
		// The base open handling is skipped when this fragment is hosted in a SearchActivity.
		if (!(getActivity() instanceof SearchActivity))
			super.onOpen();
	}

	@Override
	public void onPreferenceChange() {
		super.onPreferenceChange();
		// Does nothing when the fragment is detached, since the activity is needed to redraw the
		// menu.
		SlickActivity act = getSlickActivity();
		if (act != null) {
			act.invalidateOptionsMenu();
			threadLoader.refresh();
			updateListSelector();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {

		case R.id.menu_lists:
			if (SlickPreferences.logged_in) {
				// When the user always wants to be asked, or the thread is already on a list, the
				// panel is toggled; otherwise the thread is starred at once with the defaults.
				if (SlickPreferences.list_ask_always || reminder || favorite) {
					View container = aq.find(R.id.list_selection).getView();
					setFont(container, -1, true);
					if (container != null) {
						if (container.getVisibility() == View.VISIBLE) {
							container.setVisibility(View.GONE);
						} else {
							container.setVisibility(View.VISIBLE);
						}
					}
				} else {
					starThread(SlickPreferences.favorites_default, SlickPreferences.reminder_default);
				}
			} else
				SlickUtils.displayLoginAlert(getActivity());
			break;

		case R.id.menu_cancel:
			cancelReply();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem listItem = menu.findItem(R.id.menu_lists);
		if (listItem != null) {
			// The icon covers all four combinations of the reminder and favorite flags.
			if (reminder && favorite) {
				listItem.setIcon(R.drawable.favoritebarbuttonbothselected);
			} else if (reminder) {
				listItem.setIcon(R.drawable.favoritebarbuttonremindselected);
			} else if (favorite) {
				listItem.setIcon(R.drawable.favoritebarbuttonfavselected);
			} else {
				listItem.setIcon(R.drawable.favoritebarbuttonnoneselected);
			}

			listItem.setVisible(!replyState);
		}

		// showShareIcon comes from SlickFragment; sharing and lists are hidden while replying, and
		// cancel is shown only then.
		menu.findItem(R.id.menu_right).setVisible(!replyState && showShareIcon);
		menu.findItem(R.id.menu_cancel).setVisible(replyState);
	}

	/**
	 * replyToPostId 0 with a null username means a reply to the thread itself; requestFocus
	 * triggers the focus listener, which shows the keyboard after 200 ms.
	 */
	private void startReply(int replyToPostId, String username) {
		if (!SlickPreferences.logged_in) {
			SlickUtils.displayLoginAlert(getActivity());
		} else {
			replyState = true;
			replyToUsername = username;
			replyPostId = replyToPostId;
			aq.find(R.id.vote_bar).gone();
			aq.find(R.id.vote_scorecontainer).gone();
			aq.find(R.id.reply_post).visible();
			replyText.setVisibility(View.VISIBLE);
			if (replyToUsername != null && replyToUsername.length() > 0)
				replyText.setHint("Reply To " + replyToUsername + "...");
			else
				replyText.setHint("Reply...");
			replyText.setText("");
			replyText.requestFocus();
			invalidateOptionsMenu();
			updateTitle();
		}
	}

	/**
	 * The field is hidden before its focus is cleared, so the focus listener's delayed check finds
	 * it not visible and hides the keyboard.
	 */
	private void cancelReply() {
		replyState = false;
		invalidateOptionsMenu();
		updateTitle();
		aq.find(R.id.vote_bar).visible();
		aq.find(R.id.vote_scorecontainer).visible();
		aq.find(R.id.reply_post).gone();
		replyText.setVisibility(View.GONE);
		replyText.setText("");
		replyText.clearFocus();
	}

	/**
	 * Starts task 815 with the thread id, the target post and the text; loadingSuccess checks for
	 * this same task type to close the reply UI and jump to the last page.
	 */
	private void sendReply() {
		if (!SlickPreferences.logged_in) {
			cancelReply();
			SlickUtils.displayLoginAlert(getActivity());
		} else {
			String message = replyText.getText().toString();
			createDialog("Posting...", "Please Wait.");
			MixPanelHelper.trackComment(isFireDeal, forumId, isFrontpageDeal, threadId + "");
			getSlickActivity().startTask(this, 815, (int) threadId, replyPostId, message);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		onRefreshComplete();
		refreshLoaders();
		updateProgress(100);
	}
}
