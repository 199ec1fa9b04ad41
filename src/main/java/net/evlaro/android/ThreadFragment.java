/*
 * Shows a paged list of discussion threads for a forum, a category or a search query. The rows
 * come from a local content provider, and network requests fill that provider. parseIntent and the
 * saved state pick the mode. refreshData queues the matching request, and its listeners restart
 * the cursor loaders, which reread every stored page up to currentPage. Scrolling near the end
 * raises currentPage and triggers another refresh. The fields currentPage, lastPostId,
 * recentPageChange and loadingQuery hold the paging and in-flight search state that these
 * callbacks share. The loaders are built in onViewCreated, so every lifecycle step after it can
 * use them.
 */
package net.evlaro.android;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.VolleyError;
import com.androidquery.AQuery;

import io.segment.android.models.Props;

import net.evlaro.android.analytics.MixPanelHelper;
import net.evlaro.android.data.SlickCategory;
import net.evlaro.android.data.SlickForum;
import net.evlaro.android.data.SlickThread;
import net.evlaro.android.task.CategoryDealRequest;
import net.evlaro.android.task.CategoryDealRequest.CategoryDealResult;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.task.SlickRequest.SlickResults;
import net.evlaro.android.task.StarRequest;
import net.evlaro.android.task.StarRequest.StarResult;
import net.evlaro.android.task.ThreadListRequest;
import net.evlaro.android.task.ThreadListRequest.ThreadListResult;
import net.evlaro.android.util.SlickCursorAdapter;
import net.evlaro.android.util.SlickLoader;
import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.util.SlickURL;
import net.evlaro.android.util.SlickUtils;
import net.evlaro.android.widget.CheckTextView;

/**
 * Serves as the row factory for the cursor adapter, the scroll listener for paging, and the
 * listener for the search bar's text and keyboard actions. startRefresh, queueRequest and
 * taskHandler are inherited from SlickFragment.
 */
public class ThreadFragment extends SlickFragment implements SlickCursorAdapter.SlickAdapterCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {
	private static final String TAG = "ThreadFragment";

	/**
	 * These are null until onViewCreated, so onStart, newSearch and the listeners depend on the
	 * view having been created first.
	 */
	private ThreadLoader threadLoader;
	private CategoryLoader categoryLoader;
	private ForumLoader forumLoader;
	private ListView threadList;
	private EditText searchBar;

	// SlickAdapter
	private SlickCursorAdapter threadAdapter;
	/**
	 * Built on the application context and passed to SlickThread.updateView for every bound row.
	 */
	private AQuery listAQ;

	// thread list ID
	private int forumId;

	/**
	 * Title used until the forum or category loader reads a real name from the provider.
	 */
	private String forumTitle = "Threads";
	/**
	 * A value above zero selects category mode over forum mode in refreshData, onStart, onStop and
	 * the loaders.
	 */
	private int categoryId = 0;

	// infinite scrolling vars
	private int currentPage = 1;
	/**
	 * onScroll requests a page only while this is zero or less; category results set it back to 0.
	 */
	private int loadingPage = 0;
	/**
	 * Sent with category and forum requests and updated from each result; it is reset to 0
	 * whenever paging restarts at page 1.
	 */
	private long lastPostId = 0;// to resume threads from
	/**
	 * Stays at 1 until a forum or category row supplies its page count, so no extra page is
	 * requested before then.
	 */
	private int maxPage = 1;
	/**
	 * Query whose request is in flight; refreshData will not queue the same query again (ignoring
	 * case), and onSuccess skips base handling while it is set.
	 */
	private String query = null;
	private String loadingQuery = null;
	private boolean searchMode = false;
	/**
	 * Set when a page is requested and cleared two seconds after a result, so one scroll gesture
	 * cannot request several pages.
	 */
	private boolean recentPageChange = false;
	/**
	 * Item total at the moment of the last page request; it is written to the log when the thread
	 * cursor loads.
	 */
	private int prevTotal = 0;
	/**
	 * Either "lastpost" or "threadstarted"; it picks the ORDER BY column in ThreadLoader and is
	 * sent with requests.
	 */
	private String currentSort = "lastpost";

	/**
	 * Non-null while the favorite popup is showing, which blocks a second popup.
	 */
	private PopupWindow listPopup = null;

	/**
	 * Makes the loaders send their view events once per fragment, even though they may deliver
	 * several cursors.
	 */
	private boolean sentEvent = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The intent is parsed before the saved state, so restored values win over it.
		super.onCreate(savedInstanceState);
		Intent intent = getActivity().getIntent();
		parseIntent(intent);
		if (savedInstanceState != null) {
			forumId = savedInstanceState.getInt("forum_id", forumId);
			categoryId = savedInstanceState.getInt("category_id", 0);
			// onSaveInstanceState always writes this key, even for a null query, so after any save
			// a null saved query clears a query taken from the intent.
			if (savedInstanceState.containsKey("query"))
				query = savedInstanceState.getString("query");
		}
	}

	/**
	 * Handles a new search intent: it refills the search bar, updates the title, restarts both
	 * loaders and queues a fresh request.
	 */
	public void newSearch(Intent intent) {
		parseIntent(intent);
		if (query != null)
			this.showSearch(query);

		MixPanelHelper.trackViewScreen("search", new Props("term", query));
		updateTitle();
		threadLoader.refresh();
		forumLoader.refresh();
		startRefresh();
	}

	/**
	 * A null intent changes nothing. Otherwise a search action, a URL intent and plain extras each
	 * set the mode fields in their own way.
	 */
	private void parseIntent(Intent intent) {
		if (intent != null) {
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				query = intent.getStringExtra(SearchManager.QUERY);
				// refreshData checks query before forumId, so in search mode the query branch is
				// still chosen.
				forumId = 9999;
				Log.v(TAG, "Search query: " + query);
				logEvent("Search", "SearchQuery", query, true);
				searchMode = true;
			} else if ("evlaro".equalsIgnoreCase(intent.getScheme())) {
				SlickURL target = new SlickURL(intent);
				// Narrowing the long id to int keeps only its low 32 bits.
				forumId = (int) target.getId();
				Log.v(TAG, "forum-url-id: " + forumId);
			} else {
				categoryId = intent.getIntExtra("category_id", 0);
				forumId = intent.getIntExtra("forum_id", forumId);
				// A missing extra gives false, which overwrites any earlier search mode.
				searchMode = intent.getBooleanExtra("search", false);
			}
		}
	}

	@Override
	public void onViewCreated(View fragView, Bundle savedInstanceState) {
		super.onViewCreated(fragView, savedInstanceState);
		threadList = (ListView)fragView.findViewById(R.id.thread_listview);
		listAQ = new AQuery(getActivity().getApplicationContext());
		// The adapter starts with no cursor and is given to both the list and ThreadLoader, which
		// then supply its rows.
		threadAdapter = new SlickCursorAdapter(getActivity(), null, this);
		threadLoader = new ThreadLoader(taskHandler, getSlickActivity());
		forumLoader = new ForumLoader(taskHandler, getSlickActivity());
		categoryLoader = new CategoryLoader(taskHandler, getSlickActivity());
		threadList.setAdapter(threadAdapter);
		threadLoader.setAdapter(threadAdapter);

		threadList.setOnItemClickListener(this);
		threadList.setOnScrollListener(this);

		// search mode
		searchBar = (EditText)fragView.findViewById(R.id.search_bar);
		searchBar.addTextChangedListener(this);
		searchBar.setOnEditorActionListener(this);
		// The stored sort preference replaces the field's default before any request uses it.
		currentSort = SlickPreferences.threadSort;

		// The search bar is hidden outside search mode; in search mode the empty-result hint shows
		// until ThreadLoader finds rows.
		if (!searchMode) {
			aq.find(R.id.search_bar_container).gone();
		} else {
			aq.find(R.id.search_status_hint).visible();
		}
		fragView.findViewById(R.id.search_cancel_button).setOnClickListener(this);

		if (categoryId > 0)
			logEvent("ViewCategoryThreads", "CategoryID", Integer.toString(categoryId), true);
		else
			logEvent("ViewForumThreads", "ForumID", Integer.toString(forumId), true);
	}

	/**
	 * The first request is queued here, once the activity exists, because requests are built from
	 * getActivity().
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		startRefresh();
	}

	/**
	 * During a search, threadListener calls onRefreshComplete itself once the matching result
	 * arrives.
	 */
	@Override
	public void onSuccess(SlickRequest request) {
		// skipped while a search query is loading
		if (loadingQuery == null || loadingQuery.length() < 1) {
			super.onSuccess(request);
		}
	}

	/**
	 * On any result or error, both loaders restart so the list and the page count are reread from
	 * the provider.
	 */
	private SlickResults<ThreadListResult> threadListener = new SlickResults<ThreadListResult>() {

		@Override
		public void onResult(ThreadListResult result, boolean cached) {
			threadLoader.refresh();
			forumLoader.refresh();

			// Only the result for the current query ends the refresh. For example, if "tvs" is
			// typed and then "tvs4", the result for "tvs" does not match "tvs4", so loading
			// continues.
			if (result.query != null && result.query.equalsIgnoreCase(loadingQuery)) {
				onRefreshComplete();
				loadingQuery = null;
			}

			// Stored for the next page request.
			lastPostId = result.newLastPostTime;

			// allow further page changes after a short delay
			taskHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					recentPageChange = false;
				}
			}, 2000);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			threadLoader.refresh();
			forumLoader.refresh();
			recentPageChange = false;
			if (loadingQuery != null) {
				onRefreshComplete();
				loadingQuery = null;
			}
		}

	};

	private SlickResults<CategoryDealResult> categoryListener = new SlickResults<CategoryDealResult>() {

		@Override
		public void onResult(CategoryDealResult result, boolean cached) {
			// Clearing this lets onScroll request further pages.
			loadingPage = 0;
			lastPostId = result.lastPostId;
			threadLoader.refresh();
			forumLoader.refresh();
			Log.e(TAG, "Threadlist Loaded - lastPost: " + lastPostId + " - page: " + currentPage);
			// allow further page changes after a short delay
			taskHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					recentPageChange = false;
				}
			}, 2000);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			threadLoader.refresh();
			forumLoader.refresh();
			recentPageChange = false;
		}

	};

	// UPDATE TASKS
	@Override
	protected void refreshData() {
		if (query != null) {
			if (!query.equalsIgnoreCase(loadingQuery)) {
				loadingQuery = query;
				queueRequest(new ThreadListRequest(getActivity(), query, currentPage, threadListener));
			}
		} else if (categoryId > 0) {
			// Category requests carry the resume id, sort and page, so later pages continue from
			// the last result.
			queueRequest(new CategoryDealRequest(getActivity(), categoryId, lastPostId, currentSort, currentPage, categoryListener));
		} else if (forumId > 0) {
			queueRequest(new ThreadListRequest(getActivity(), lastPostId, currentSort, forumId, currentPage, threadListener));
		} else
			onRefreshComplete();
	}

	/**
	 * After a favorite or reminder change, the thread list restarts so the row flags update, but
	 * only while the fragment is resumed.
	 */
	private SlickResults<StarResult> starResults = new SlickResults<StarResult>() {
		@Override
		public void onResult(StarResult result, boolean cached) {
			if (isResumed())
				threadLoader.refresh();
		}

		@Override
		public void onErrorResponse(VolleyError error) {
		}

	};

	// LIFECYCLE
	@Override
	public void onStart() {
		// Starts the loader that matches the mode, which supplies the title and maxPage. onStop
		// stops that same loader.
		super.onStart();
		if (categoryId > 0)
			categoryLoader.refresh();
		else
			forumLoader.refresh();
		if (query != null) {
			// Setting the search bar text fires afterTextChanged, which refreshes when the query
			// is longer than two characters.
			showSearch(query);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The query is written even when it is null, so a restore always finds the key.
		outState.putInt("category_id", categoryId);
		outState.putInt("forum_id", forumId);
		outState.putString("query", query);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (categoryId > 0)
			categoryLoader.stop();
		else
			forumLoader.stop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The thread loader outlives onStop and runs until the fragment is destroyed.
		threadLoader.stop();
	}

	@Override
	protected void showSearch(String query) {
		super.showSearch(query);
		// searchBar is null before the view exists, so search mode is set only once the bar can
		// show the query.
		if (searchBar != null) {
			searchMode = true;
			searchBar.setText(query);
		}
	}

	@Override
	protected int getMenuId() {
		// Returns 0 in search mode in place of the thread list menu.
		return (searchMode) ? 0 : R.menu.activity_threadlist;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.thread_fragment;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem addItem = menu.findItem(R.id.menu_new_thread);
		if (addItem != null) {
			// Posting a new thread is offered only to logged-in users in forum mode, where
			// categoryId is below 1.
			addItem.setEnabled(SlickPreferences.logged_in && categoryId < 1);
			addItem.setVisible(SlickPreferences.logged_in && categoryId < 1);
		}

		MenuItem lastPost = menu.findItem(R.id.menu_sort_thread_lastpost);
		MenuItem newestThread = menu.findItem(R.id.menu_sort_thread_newest);

		if (newestThread != null && lastPost != null) {
			// The checkmark follows currentSort; an unknown sort value clears both icons.
			if ("lastpost".equalsIgnoreCase(currentSort)) {
				lastPost.setIcon(R.drawable.checkmark);
				newestThread.setIcon(null);
			} else if ("threadstarted".equalsIgnoreCase(currentSort)) {
				lastPost.setIcon(null);
				newestThread.setIcon(R.drawable.checkmark);
			} else {
				lastPost.setIcon(null);
				newestThread.setIcon(null);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_new_thread:
				getSlickActivity().showNewThread(forumId);
				return true;

			// Changing the sort saves the choice, restarts at page 1 with no resume id and
			// refreshes. Invalidating the menu then moves the checkmark through
			// onPrepareOptionsMenu.
			case R.id.menu_sort_thread_newest:
				currentSort = "threadstarted";
				SlickPreferences.setString("evlaro_thread_sort", "threadstarted");
				lastPostId = 0;
				currentPage = 1;
				startRefresh();
				getSlickActivity().supportInvalidateOptionsMenu();
				return true;

			case R.id.menu_sort_thread_lastpost:
				currentSort = "lastpost";
				SlickPreferences.setString("evlaro_thread_sort", "lastpost");
				lastPostId = 0;
				currentPage = 1;
				startRefresh();
				getSlickActivity().supportInvalidateOptionsMenu();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// UI
	@Override
	public String getTitle() {
		// The query comes first, then "Search" for a search with no query yet, then the forum or
		// category title.
		return (query != null) ? query : (searchMode ? "Search" : forumTitle);
	}

	@Override
	public View createView(Cursor cursor, ViewGroup parent) {
		// Inflates a new row and binds it the same way updateView does when a row is reused.
		View row = getInflater().inflate(R.layout.thread_item, parent, false);
		SlickThread.updateView(row, listAQ, cursor, this);
		setFont(row, -1, true);
		registerFavoriteButton(cursor, row);
		return row;
	}

	@Override
	public void updateView(Cursor cursor, View view) {
		SlickThread.updateView(view, listAQ, cursor, this);
		setFont(view, -1, true);
		registerFavoriteButton(cursor, view);
	}

	/**
	 * Reads the thread id and its flags at bind time; the click handler captures them, so a tap
	 * acts on the values as they were bound.
	 */
	private void registerFavoriteButton(Cursor dealCursor, View view) {
		final int id = dealCursor.getInt(dealCursor.getColumnIndex(BaseColumns._ID));
		final boolean isFavorite = (dealCursor.getInt(dealCursor.getColumnIndex("slick_thread_isfavorite")) > 0);
		final boolean hasReminder = (dealCursor.getInt(dealCursor.getColumnIndex("slick_thread_hasreminder")) > 0);

		view.findViewById(R.id.deal_item_list_selector).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A logged-out user gets the login alert. If the ask-always preference is set, or
				// the thread already has a favorite or reminder, the popup opens. Otherwise one
				// tap sends a StarRequest with the default flags, for example marking an unmarked
				// thread as a favorite when favorites_default is true.
				if (!SlickPreferences.logged_in)
					SlickUtils.displayLoginAlert(getActivity());
				else if (SlickPreferences.list_ask_always || isFavorite || hasReminder)
					ThreadFragment.this.showFavoritePopup(id, v, SlickPreferences.favorites_default, SlickPreferences.reminder_default, isFavorite, hasReminder);
				else
					queueRequest(new StarRequest(getActivity(), 0, id, SlickPreferences.favorites_default, SlickPreferences.reminder_default, starResults));
			}
		});
	}

	private void showFavoritePopup(final int id, final View view, final boolean bookmarkDefault, final boolean reminderDefault, final boolean itemFav, final boolean itemRem) {
		// Does nothing while a popup is already open; closing it sets listPopup back to null so
		// the next tap can open one.
		if (listPopup == null) {
			Log.e(TAG, "SHOW POPUP " + id);
			View popup = getInflater().inflate(R.layout.favorite_popup, (ViewGroup)getView(), false);
			setFont(popup, -1, true);
			final CheckTextView favorite = (CheckTextView)popup.findViewById(R.id.list_favorite_check);
			final CheckTextView reminder = (CheckTextView)popup.findViewById(R.id.list_reminder_check);

			// The checkboxes start from the thread's current flags, or from the default
			// preferences when it has neither flag.
			favorite.setChecked((itemFav || itemRem) ? itemFav : bookmarkDefault);
			reminder.setChecked((itemFav || itemRem) ? itemRem : reminderDefault);

			listPopup = new PopupWindow(popup, (int)getResources().getDimension(R.dimen.favorite_popup_width), (int)getResources().getDimension(R.dimen.favorite_popup_height));
			listPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.dropdown_background_selector));
			listPopup.setOutsideTouchable(true);

			listPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					listPopup = null;
				}
			});
			// Anchored below the tapped view and shifted left by the offset dimension.
			listPopup.showAsDropDown(view, -(int)getResources().getDimension(R.dimen.favorite_popup_offsetx), 0);

			popup.findViewById(R.id.list_selector_save).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Sends the flags as checked, then closes the popup.
					queueRequest(new StarRequest(getActivity(), 0, id, favorite.isChecked(), reminder.isChecked(), starResults));
					listPopup.dismiss();
					listPopup = null;
				}
			});
			listPopup.update();
		}
	}

	// LISTENER CALLBACKS
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG, "showThread: " + id);
		// The id passed in is the clicked row's id from the cursor adapter.
		if (getActivity() != null) {
            if (query != null) {
                logEvent("ClickSearch", "SearchQuery", query, "ThreadID", Long.toString(id), true);
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before the thread opens.
                imm.hideSoftInputFromWindow(searchBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            else {
                logEvent("ViewForumThread", "ThreadID", Long.toString(id), true);

                if(categoryId > 0) {
                    // In category mode, forumTitle holds the category name, which is recorded as
                    // the view origin.
                    MixPanelHelper.setViewOriginCategory(forumTitle);
                }
            }
            getSlickActivity().showThread(id);
        }
	}

	// infinite scrolling callbacks
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Requests the next page only when no page is loading, rows are visible, no page change is
	 * recent and more pages exist. For example, with first 17, visible 8 and total 27, 25 >= 25
	 * triggers page 2. ThreadLoader then reads pages 1 through 2.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (loadingPage <= 0 && visibleItemCount > 0 && !recentPageChange && currentPage < maxPage)
			if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 2)) {
				Log.e(TAG, "Start next page - current: " + currentPage);
				Log.e(TAG, "visibleItemCount: " + visibleItemCount + " - firstVisibleItem: " + firstVisibleItem + " - totalItemCount: " + totalItemCount);
				currentPage++;
				recentPageChange = true;
				prevTotal = totalItemCount;
				startRefresh();
			}
	}

	@Override
	public void onRefreshStarted(View view) {
		// Resets paging before the base class starts the refresh, so refreshData sees page 1.
		currentPage = 1;
		lastPostId = 0;
		super.onRefreshStarted(view);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.search_cancel_button:
				// Hides the keyboard before the activity finishes.
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				getSlickActivity().finish();
				break;
		}
	}

	/**
	 * Queries the thread rows for the current mode, covering every stored page up to currentPage.
	 */
	private class ThreadLoader extends SlickLoader {
		public ThreadLoader(Handler handler, SlickActivity activity) {
			super(handler, activity, 907);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			CursorLoader loader = null;
			// Search rows are keyed by the hash of the exact query text, so queries that differ
			// only in case have different keys.
			if (query != null)
				loader = new CursorLoader(ThreadFragment.this.getActivity(), SlickThread.CONTENT_URI, SlickThread.PROJECTION_THREAD, "slick_thread_queryid=? AND slick_thread_page<=?", SlickUtils
						.i2StrA(query.hashCode(), currentPage), "slick_thread_timelastreply DESC");
			else {
				String sort = "slick_thread_timelastreply";
				if ("threadstarted".equalsIgnoreCase(currentSort)) {
					sort = "slick_thread_timeposted";
				}
				// The sort preference picks the column; in forum mode, forum stickies and then
				// user stickies come before it.
				if (categoryId > 0)
					loader = new CursorLoader(ThreadFragment.this.getActivity(), SlickThread.CONTENT_URI, SlickThread.PROJECTION_THREAD, "slick_thread_categoryid=? AND slick_thread_page<=?", SlickUtils
							.i2StrA(categoryId, currentPage), sort + " DESC");
				else {
					loader = new CursorLoader(ThreadFragment.this.getActivity(), SlickThread.CONTENT_URI, SlickThread.PROJECTION_THREAD, "slick_thread_forumid=? AND slick_thread_page<=?", SlickUtils.i2StrA(
							forumId, currentPage), "slick_thread_isforumsticky DESC, slick_thread_isusersticky DESC, " + sort + " DESC");
				}
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			super.onLoadFinished(loader, cursor);
			if (cursor != null) {
				Log.d(TAG, "threadcount: " + cursor.getCount() + " pref: " + prevTotal);
				// The "no results" hint shows only in search mode when the cursor is empty.
				if (searchMode && cursor.getCount() < 1)
					aq.find(R.id.search_status_hint).visible();
				else
					aq.find(R.id.search_status_hint).gone();
			}
		}
	}

	/**
	 * Loads the single category row to get its title and page count.
	 */
	private class CategoryLoader extends SlickLoader {
		public CategoryLoader(Handler handler, SlickActivity activity) {
			super(handler, activity, 902);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new CursorLoader(ThreadFragment.this.getActivity(), SlickCategory.CONTENT_URI, SlickCategory.PROJECTION_CATEGORY, "_id=?", SlickUtils.i2StrA(categoryId), "slick_category_sortorder");
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			super.onLoadFinished(loader, cursor);
			if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
				forumTitle = cursor.getString(cursor.getColumnIndex("slick_category_name"));
				maxPage = cursor.getInt(cursor.getColumnIndex("slick_category_pagecount"));
				// The two category view events are sent once, on the first row loaded.
				if (!sentEvent) {
					MixPanelHelper.trackViewMenuTab("Categories", forumTitle);
					MixPanelHelper.trackViewCategoryDetails(categoryId, forumTitle);
					sentEvent = true;
				}
				updateTitle();
			}
		}
	}

	/**
	 * Loads the single forum row to get its title and page count.
	 */
	private class ForumLoader extends SlickLoader {
		public ForumLoader(Handler handler, SlickActivity activity) {
			super(handler, activity, 905);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new CursorLoader(ThreadFragment.this.getActivity(), SlickForum.CONTENT_URI, SlickForum.PROJECTION_FORUM, "_id=?", SlickUtils.i2StrA(forumId), null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			super.onLoadFinished(loader, cursor);
			if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
				forumTitle = cursor.getString(cursor.getColumnIndex("slick_forum_title"));
				maxPage = cursor.getInt(cursor.getColumnIndex("slick_forum_pagecount"));
				// The forum tab event is sent only once.
				if (!sentEvent) {
					MixPanelHelper.trackViewMenuTab("Forums", forumTitle);
					sentEvent = true;
				}
				updateTitle();
			}
		}
	}

	// SEARCH RECEIVER

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Only text of three or more characters becomes the query; shorter edits keep the previous
	 * query. For example, "tv" does nothing, while "tvs" sets the query and refreshes.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		if (s.length() > 2) {
			query = text;
			Log.e(TAG, "query: " + query);
			startRefresh();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// The search action and a hardware Enter key both refresh with the current query, hide the
		// keyboard and consume the event.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			startRefresh();
			InputMethodManager imm = (InputMethodManager)getSlickActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
			handled = true;
		} else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			startRefresh();
			InputMethodManager imm = (InputMethodManager)getSlickActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
			handled = true;
		}
		return handled;
	}

	public void showKeyboard() {
		// The keyboard opens only when the search bar is in use.
		if (searchMode) {
			searchBar.requestFocus();
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(searchBar, 0);
		}
	}

	@Override
	public void onOpen() {
		// The base open behavior is skipped in search mode.
		if (!searchMode)
			super.onOpen();
	}

	@Override
	public void onPreferenceChange() {
		super.onPreferenceChange();
		// Rereads the sort and rebuilds the menu without requesting new data.
		currentSort = SlickPreferences.threadSort;
		getSlickActivity().invalidateOptionsMenu();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.e(TAG, "onConfigurationChanged");
		View searchBarContainer = getView().findViewById(R.id.search_bar_container);
		if (searchBarContainer != null) {
			// Copies the current layout params and resets only the height to the action bar's
			// default height for the new configuration.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(searchBarContainer.getLayoutParams());
			layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.abs__action_bar_default_height);
			searchBarContainer.setLayoutParams(layoutParams);
		}
	}
}
