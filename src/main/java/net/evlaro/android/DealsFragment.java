/*
 * Shows a paged list of deals for one of three tabs, keyed 950, 951 and 952, with MoPub native ads
 * mixed in and, on some tabs, a pinned header that tracks the first visible row. refreshData
 * queues a DealRequest for the current tab starting after oldestId; its result either replaces or
 * extends that tab's cached JSONArray and the adapter, then records the new oldestId and whether
 * more pages exist. onScroll asks for the next page near the list's end, guarded by
 * recentPageChange, and loadCategory switches tabs by reusing a cached array or refreshing.
 * Favorite and reminder taps go through FavoritePopup or straight to a StarRequest.
 */
package net.evlaro.android;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.VolleyError;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import net.evlaro.android.analytics.MixPanelHelper;
import net.evlaro.android.data.SlickCategory;
import net.evlaro.android.data.SlickDeal;
import net.evlaro.android.data.SlickList;
import net.evlaro.android.task.DealRequest;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.task.StarRequest;
import net.evlaro.android.util.SlickJsonAdapter;
import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.util.SlickURL;
import net.evlaro.android.util.SlickUtils;
import net.evlaro.android.widget.FavoritePopup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealsFragment extends SlickFragment implements SlickJsonAdapter.SlickJsonCallback, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, FavoritePopup.FavoriteCallback {
	protected static final String TAG = "DealsFragment";

	/**
	 * Time in milliseconds of the last page that carried deals; starting at 0 makes the first
	 * refreshIfStale always reload.
	 */
	private long lastUpdate = 0;
	/**
	 * Paging cursor: the id of the last deal shown, sent with the next DealRequest; 0 means load
	 * from the newest deal, and ads are only requested then.
	 */
	private int oldestId = 0;
	/**
	 * Set from the result's "more" field; onScroll only asks for another page while this is true.
	 */
	private boolean morePage = false;
	/**
	 * Blocks further paging from onScroll until 500 ms after a result arrives, or at once on an
	 * error.
	 */
	private boolean recentPageChange = false;
	private int prevTotal = 0;

	/**
	 * Wrapped by mAdAdapter, so list positions include ad slots and must be mapped back before
	 * indexing this adapter.
	 */
	private SlickJsonAdapter dealAdapter;
	private ListView listView;

	private View headerView;
	private TextView txtHeader;
	private String actualHeaderText;
	private FrameLayout frameLayoutHeader;

	/**
	 * Current tab; set in onCreate from the link, saved state or the "deal_type" extra, and later
	 * by loadCategory.
	 */
	private int categoryId = 950;
	/**
	 * Per-tab caches; null means the tab is not loaded, so the next result replaces the list
	 * instead of appending and loadCategory refreshes instead of restoring.
	 */
	private JSONArray frontDealsArray;
	private JSONArray localDealsArray;
	private JSONArray popularDealsArray;
	/**
	 * Seeded for the three tabs in onCreate so loadCategory can restore a tab's paging flag and
	 * cursor.
	 */
	private HashMap<Integer, Boolean> morePagesInCategories;
	private HashMap<Integer, Integer> oldestIdInCategories;

	private boolean areHeadersSticky;

	private MoPubAdAdapter mAdAdapter;
	private RequestParameters myRequestParameters;

	/**
	 * While false, a failed load is retried once by loadingFailed.
	 */
	boolean retried = false;

	public static void showExtraKeysAndValues(Bundle extras) {
		Set<String> keySet = extras.keySet();
		Iterator<String> iterator = keySet.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			String value = String.valueOf(extras.get(key));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// getIntent may return null, and the checks below guard for that, but a SlickURL is built
		// from it at the later step either way.
		Intent intent = getSlickActivity().getIntent();

		morePagesInCategories = new HashMap<Integer, Boolean>();
		morePagesInCategories.put(950, false);
		morePagesInCategories.put(952, false);
		morePagesInCategories.put(951, false);

		oldestIdInCategories = new HashMap<Integer, Integer>();
		oldestIdInCategories.put(950, 0);
		oldestIdInCategories.put(952, 0);
		oldestIdInCategories.put(951, 0);

		// Links with the evlaro or http scheme count as opened from a push and may pick the front
		// page or local tab; other intents count as from a push only when extra "fp" reads as
		// "true".
		if(intent!=null) {
			if("evlaro".equalsIgnoreCase(intent.getScheme()) || "http".equalsIgnoreCase(intent.getScheme())) {
				SlickURL url = new SlickURL(intent);
				MixPanelHelper.openedFromPushNotification = true;
				if (url.getType() == SlickURL.TYPE.FRONTPAGE) {
					categoryId = 950;
				} else if (url.getType() == SlickURL.TYPE.LOCALDEAL) {
					categoryId = 951;
				}
			}
			else{
				Bundle bundle = intent.getExtras();
				if(bundle!=null) {
					Object fromPush = bundle.get("fp");
					if (fromPush != null && Boolean.valueOf(String.valueOf(fromPush))) {
						MixPanelHelper.openedFromPushNotification = true;
					}
				}
			}

		}

		SlickURL url = new SlickURL(intent);
		// A link with a positive id opens that post, thread, deal or forum over this list, with
		// deals routed to their tab's number; without an id the link only chooses the tab.
		if(url.getId()>0) {
			switch (url.getType()) {
			case POST:
				getSlickActivity().showPost(url.getId());
				break;
			case THREAD:
				getSlickActivity().showThread(url.getId());
				break;
			case FRONTPAGE:
				getSlickActivity().showDeal(url.getId(), null, 950);
				break;
			case POPULARDEALS:
				getSlickActivity().showDeal(url.getId(), null, 952);
				break;
			case LOCALDEAL:
				getSlickActivity().showDeal(url.getId(), null, 951);
				break;
			case FORUM:
				getSlickActivity().showForum((int)url.getId());
				break;
			}
		}
		else {
			switch (url.getType()) {
			case FRONTPAGE:
				categoryId = 950;
				break;
			case LOCALDEAL:
				categoryId = 951;
				break;
			case POPULARDEALS:
				categoryId = 952;
				break;
			}
		}

		// Runs last, so saved state and then the "deal_type" extra override the link; for example
		// a local-deal link with extra deal_type 952 ends on 952.
		if (savedInstanceState != null && savedInstanceState.containsKey("deal_type")) {
			categoryId = savedInstanceState.getInt("deal_type", categoryId);
		} else if (intent != null && intent.hasExtra("deal_type")) {
			categoryId = intent.getIntExtra("deal_type", categoryId);
		}

		// Task type 826 is the request whose success may carry "appurl"/"appversion" and
		// trigger the update dialog in loadingSuccess.
		startTask(826, 0, 0);

		if(MixPanelHelper.openedFromPushNotification) {
			MixPanelHelper.trackViewMenuTab(getCategoryTabName(categoryId), "N/A");
		}
		MixPanelHelper.trackViewScreen(DealDetailFragment.getAnalyticScreenType(categoryId));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView)( view.findViewById( R.id.sticky_list) );
		frameLayoutHeader = (FrameLayout) view.findViewById(R.id.frame_layout_header);

		// The adapter must exist before setStickyHeaderByCategory so it receives the sticky flag.
		dealAdapter = new SlickJsonAdapter(getSlickActivity(), this);
		setStickyHeaderByCategory(categoryId);

		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_ad_list_item)
				.titleId(R.id.native_title)
				.iconImageId(R.id.native_icon_image)
				.textId(R.id.native_text)
				.build();

		final MoPubNativeAdRenderer adRenderer = new MoPubNativeAdRenderer(viewBinder);
		final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();
		// Ads are placed by server positioning; onScroll later maps list positions back with
		// getOriginalPosition.
		mAdAdapter = new MoPubAdAdapter(getSlickActivity(), dealAdapter, adPositioning);
		mAdAdapter.registerAdRenderer(adRenderer);
		listView.setAdapter(mAdAdapter);
		dealAdapter.rebuildHeaderCache();


	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads when the last load is over five minutes old, and always on the first resume.
		refreshIfStale();

		// clear any outstanding front page notifications
		SlickPreferences.setInt("evlaro_push_frontpagecount", 0);
		SlickPreferences.setStringList("evlaro_push_frontpagerecent", new ArrayList<String>());
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(22);

		MixPanelHelper.setViewOrigin(categoryId);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same key in onCreate, where it takes priority over the intent.
		outState.putInt("deal_type", categoryId);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		frontDealsArray = null;
		localDealsArray = null;
		popularDealsArray = null;
		morePagesInCategories = null;
		oldestIdInCategories = null;
	}

	@Override
	public View getView(View view, ViewGroup parent, JSONObject obj) {
		// Recycles the given row view when present, then binds the deal JSON and attaches the
		// favorite tap for this row.
		if(view == null) {
			view = getInflater().inflate(R.layout.deal_item, parent, false);
		}

		SlickDeal.updateItemViewJSON(view, obj, aq, SlickPreferences.display_list_images, this);
		setFont(view, -1, true);
		registerFavoriteButton(obj, view);
		return view;
	}

	/**
	 * Writes the new flags into the row's JSON before notifyDataSetChanged, so the redrawn row
	 * shows them at once; a JSONException is only printed and the StarRequest is still queued,
	 * named by SlickList.TYPE_NAMES at index type.
	 */
	private void registerFavoriteReminder(JSONObject obj, int nodeId, boolean setFavorite, boolean setReminder, int type) {
        Bundle data = new Bundle();
        data.putBoolean("add_favorite", setFavorite);
        data.putBoolean("add_reminder", setReminder);

        try {
			obj.put("isfavorite", setFavorite);
			obj.put("hasreminder", setReminder);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queueRequest(new StarRequest(SlickList.TYPE_NAMES[type], nodeId, setFavorite, setReminder, null));
		dealAdapter.notifyDataSetChanged();
	}

	private void registerFavoriteButton(final JSONObject obj, View view) {

		// Captured when the row is bound; once a change triggers notifyDataSetChanged, rebinding
		// captures the new flags.
		final int id = obj.optInt("id");
		final boolean fav = obj.optBoolean("isfavorite");
		final boolean rem = obj.optBoolean("hasreminder");



		view.findViewById(R.id.deal_item_list_selector).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {


				// Logged-out users get the login alert. The popup opens when the user always wants
				// to be asked or the row already has a flag, preselecting the row's flags, e.g.
				// fav false and rem true gives false and true; otherwise the defaults; without
				// asking, the defaults are applied directly.
				if (!SlickPreferences.logged_in) {
					SlickUtils.displayLoginAlert(getActivity());
				} else {
					if (SlickPreferences.list_ask_always || fav || rem) {
						FavoritePopup.showFavoritePopup(getInflater(), id, v, (fav || rem) ? fav : SlickPreferences.favorites_default, (fav || rem) ? rem : SlickPreferences.reminder_default, DealsFragment.this, obj);
					} else {
						registerFavoriteReminder(obj, getFavoriteId(obj, id), SlickPreferences.favorites_default, SlickPreferences.reminder_default, getFavoriteType());
					}
				}
			}
		});
	}

	/**
	 * Popular and unknown tabs star the deal's "threadid" when present, front page and local use
	 * the row id; a popular row with id 10 and threadid 77 yields 77.
	 */
	private int getFavoriteId(JSONObject rowData, int defaultId) {
		int id = defaultId;

		switch (categoryId) {
		case 950:
			id = defaultId;
			break;
		case 952:
			id = rowData.optInt("threadid", defaultId);
			break;
		case 951:
			id = defaultId;
			break;
		default:
			id = rowData.optInt("threadid", defaultId);
			break;
		}

		return id;
	}

	/**
	 * Index into SlickList.TYPE_NAMES: front page 1, local 2, popular and any other tab 0.
	 */
	private int getFavoriteType() {
		int type = 0;

		switch (categoryId) {
		case 950:
			type = 1;
			break;
		case 952:
			type = 0;
			break;
		case 951:
			type = 2;
			break;
		default:
			break;
		}

		return type;
	}

	/** Favorite Popup Callback. **/

	public void registerFavoriteReminder(int dealId, boolean setFavorite, boolean setReminder, Object data) {
		// data is the row JSON that registerFavoriteButton passed to showFavoritePopup.
		JSONObject obj = (JSONObject)data;
		registerFavoriteReminder(obj, getFavoriteId(obj, dealId), setFavorite, setReminder, getFavoriteType());
	}

	/** Scroll List Implementation. **/

	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Asks for the next page once the last visible row is within five of the end; with 40
		// rows, first visible 30 and 6 visible, 36 >= 35 fires. Counts include ad slots.
		if(visibleItemCount > 0 && !recentPageChange && morePage && firstVisibleItem + visibleItemCount >= totalItemCount-5) {
				recentPageChange = true;
				prevTotal = totalItemCount;
				startRefresh();
		}

		if(areHeadersSticky && visibleItemCount > 0) {
			// The first call inflates a header for the top row and adds it to the frame; later
			// calls only change its text, skip ad rows, and map the position back to the deal
			// adapter.
			if(headerView == null) {
				headerView = dealAdapter.getHeaderView(firstVisibleItem, null, frameLayoutHeader);
				txtHeader = (TextView)( headerView.findViewById(R.id.deal_item_header_text) );
				actualHeaderText = txtHeader.getText().toString();

				frameLayoutHeader.addView(headerView);
			} else if(!mAdAdapter.isAd(firstVisibleItem)) {
				int realPosition = mAdAdapter.getOriginalPosition(firstVisibleItem);
				String newHeaderText = dealAdapter.getHeaderString(realPosition);

				if (!actualHeaderText.equals(newHeaderText)) {
					actualHeaderText = newHeaderText;
					txtHeader.setText(actualHeaderText);
				}
			}
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		// Pull to refresh resets the cursor, paging flag and cache, so the result replaces the
		// list from the newest deal.
		oldestId = 0;
		oldestIdInCategories.put(categoryId, oldestId);

		morePage = false;
		morePagesInCategories.put(categoryId, morePage);

		dropCachedDeals();

		super.onRefreshStarted(view);
	}

	/** Drops the current tab's cached deals, so the next result replaces the list. */
	private void dropCachedDeals() {
		switch (categoryId) {
		case 950:
			frontDealsArray = null;
			break;
		case 952:
			popularDealsArray = null;
			break;
		case 951:
			localDealsArray = null;
			break;
		default:
			break;
		}
	}

	private void refreshIfStale() {
		// 300000 ms is five minutes. Unlike onRefreshStarted this leaves morePage as it was.
		if(getSlickActivity()!=null && lastUpdate+300000L < System.currentTimeMillis()){
			oldestId = 0;
			oldestIdInCategories.put(categoryId, oldestId);
			dropCachedDeals();
			startRefresh();
		}
	}

	private void requestMopubAds() {
		// refreshData calls this before it moves oldestId, so ads load only for a first-page
		// result; the front page uses its own ad unit, every other tab the second one.
		if (oldestId <= 0) { // request MoPub ads
			String adUnitId;
			if (categoryId == 950) {
				adUnitId = "YOUR_MOPUB_FRONTPAGE_AD_UNIT_ID";
			} else {
				adUnitId = "YOUR_MOPUB_DEALTABS_AD_UNIT_ID";
			}

			myRequestParameters = new RequestParameters.Builder().keywords("").build();
			mAdAdapter.loadAds(adUnitId, myRequestParameters);
		}
	}

	private void setStickyHeaderByCategory(int categoryId) {
		boolean headersSticky;
		// Front page and unknown tabs pin headers; local and popular do not.
		switch (categoryId) {
		case 950:
			headersSticky = true;
			break;
		case 951:
		case 952:
			headersSticky = false;
			break;
		default:
			headersSticky = true;
			break;
		}

		setAreHeadersSticky(headersSticky);
	}

	private void setAreHeadersSticky(boolean areHeadersSticky) {
		this.areHeadersSticky = areHeadersSticky;

		// Null checks let this run before the views and adapter exist.
		if (dealAdapter != null) {
			dealAdapter.setAreHeadersSticky(this.areHeadersSticky);
		}

		if (headerView != null) {
			int visibility = (areHeadersSticky) ? View.VISIBLE : View.GONE;
			headerView.setVisibility(visibility);
			frameLayoutHeader.setVisibility(visibility);
		}

		if (listView != null) {
			ViewGroup.MarginLayoutParams lvLayoutParams = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();

			int topMargin = 0;
			// Pushes the list down by the header height while headers are pinned, so the frame
			// does not cover the first row; otherwise the top margin is 0.
			if (areHeadersSticky) {
				int headerHeight = getResources().getDimensionPixelSize(R.dimen.deal_header_height);

				topMargin = headerHeight;
			}

			lvLayoutParams.setMargins(lvLayoutParams.leftMargin, topMargin, lvLayoutParams.rightMargin, lvLayoutParams.bottomMargin);
		}
	}

	@Override
	protected void refreshData() {
		// Re-applies the sticky state, then sends the current tab and cursor.
		setStickyHeaderByCategory(categoryId);

		final int requestCategory = categoryId;
		queueRequest(new DealRequest(getActivity(), categoryId, oldestId, 0, new SlickRequest.SlickResults<JSONObject>() {
			// A result for a tab that is no longer shown is dropped, so its deals are never filed
			// under another tab.
			public void onResult(JSONObject result, boolean cached) {
				if (requestCategory != categoryId) {
					return;
				}
				try {
					requestMopubAds();

					// A result without "deals" leaves caches, cursor and lastUpdate unchanged but
					// still releases paging below.
					JSONArray deals = result.optJSONArray("deals");
					if(deals != null) {
						switch (categoryId) {
						case 950:
							// The first page replaces the adapter's rows; later pages grow the
							// cached array in place and hand the adapter only the new deals.
							if(frontDealsArray == null) {
								frontDealsArray = deals;
								dealAdapter.setArray(frontDealsArray, true);
							} else {
								frontDealsArray = concatArray(frontDealsArray, deals);
								dealAdapter.appendArray(deals);
							}
							break;
						case 952:
							if(popularDealsArray == null) {
								popularDealsArray = deals;
								dealAdapter.setArray(popularDealsArray, false);
							} else {
								popularDealsArray = concatArray(popularDealsArray, deals);
								dealAdapter.appendArray(deals);
							}
							break;
						case 951:
							if(localDealsArray == null) {
								localDealsArray = deals;
								dealAdapter.setArray(localDealsArray, false);
							} else {
								localDealsArray = concatArray(localDealsArray, deals);
								dealAdapter.appendArray(deals);
							}
							break;
						}

						dealAdapter.rebuildHeaderCache();
						lastUpdate = System.currentTimeMillis();
						// An empty deals array makes index -1 throw here; the catch leaves
						// oldestId and morePage unchanged, though lastUpdate is already set.
						oldestId = deals.getJSONObject(deals.length()-1).getInt("id");
						oldestIdInCategories.put(categoryId, oldestId);
						// Any positive "more" means another page exists; a missing field counts as
						// none.
						morePage = (result.optInt("more", 0) > 0);
						morePagesInCategories.put(categoryId, morePage);
					}

					// Releases paging half a second after the result, so scroll callbacks in that
					// window cannot start another page.
					taskHandler.postDelayed(new Runnable() {
						public void run() {
							recentPageChange = false;
						}
					}, 500);

				} catch(Exception e) {
					e.printStackTrace();
				}

				invalidateOptionsMenu();
				getSlickActivity().dealsListHasBeenShown = true;
			}

			public void onErrorResponse(VolleyError error) {
				recentPageChange = false;
				invalidateOptionsMenu();
			}
		}));
	}

	public void loadCategory(int nodeId) {
		// Resets cursor and paging, then restores a cached tab and recomputes its cursor from the
		// last deal, or refreshes when nothing is cached.
		categoryId = nodeId;
		oldestId = 0;
		morePage = false;

		invalidateOptionsMenu();
		setStickyHeaderByCategory(categoryId);
		try {
			switch (categoryId) {
			case 950:
				if(frontDealsArray != null) {
					dealAdapter.setArray(frontDealsArray, true);
					dealAdapter.rebuildHeaderCache();
					oldestId = frontDealsArray.getJSONObject(frontDealsArray.length()-1).getInt("id");
					oldestIdInCategories.put(categoryId, oldestId);
				} else {
					startRefresh();
				}
				break;
			case 952:
				if(popularDealsArray != null) {
					dealAdapter.setArray(popularDealsArray, false);
					dealAdapter.rebuildHeaderCache();
					oldestId = popularDealsArray.getJSONObject(popularDealsArray.length()-1).getInt("id");
					oldestIdInCategories.put(categoryId, oldestId);
				} else {
					startRefresh();
				}
				break;
			case 951:
				if(localDealsArray != null) {
					dealAdapter.setArray(localDealsArray, false);
					dealAdapter.rebuildHeaderCache();
					oldestId = localDealsArray.getJSONObject(localDealsArray.length()-1).getInt("id");
					oldestIdInCategories.put(categoryId, oldestId);
				} else {
					startRefresh();
				}
				break;
			}


			recentPageChange = false;
			// For an id outside the three tabs no branch runs, the lookup yields null, and
			// unboxing it throws into the catch, leaving morePage false.
			morePage = morePagesInCategories.get(categoryId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		MixPanelHelper.trackViewScreen(DealDetailFragment.getAnalyticScreenType(categoryId));
	}

	/** Item Click Implementation. **/

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Logs a view event for the tab; the row id then fetches the deal JSON, which is passed on
		// as a string.
		switch (categoryId) {
		case 950:
			logEvent("ViewFrontpageDeal", "DealID", Long.toString(id), true);
			break;
		case 951:
			logEvent("ViewLocalDeal", "DealID", Long.toString(id), true);
			break;
		case 952:
			logEvent("ViewPopularDeal", "DealID", Long.toString(id), true);
			break;
		}

		SlickActivity activity = getSlickActivity();
		JSONObject obj = dealAdapter.getItemById((int)id);
		activity.showDeal(id, obj instanceof JSONObject ? JSONObjectInstrumentation.toString((JSONObject)obj) : obj.toString(), categoryId);
	}

	/** Async Task Handling. **/

	@Override
	protected void loadingFailed(int taskType, String errMsg, int errorCode) {
		if (getActivity() != null) {
			// The first failure reruns refreshData; retried is set only here, so each later
			// failure shows the toast and ends the refresh.
			if(!retried) {
				retried = retried ? false : true;
				refreshData();
			} else {
				Log.e(TAG, "Loading failed error: "+errMsg);
				Toast.makeText(getActivity(), "Please verify your network connection settings and try again later", Toast.LENGTH_LONG).show();
				onRefreshComplete();
			}
		}
	}

	@Override
	protected void loadingSuccess(int taskType, Message msg) {
		if(getActivity() != null) {
			// Task 826 shows the update dialog when "appurl" is present, with Ignore saving the
			// offered version; any other task ends the refresh indicator.
			if(taskType == 826) {
				final Bundle data = msg.getData();
				if(data.containsKey("appurl")) {
					final String url = data.getString("appurl");
					final String version = data.getString("appversion");

					new AlertDialog.Builder(getSlickActivity())
					.setNegativeButton("Later", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton("Update", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SlickUtils.startUrlIntent(getActivity(), url);
						}
					})
					.setNeutralButton("Ignore", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SlickPreferences.setString("evlaro_ignore_version", version);
						}
					})
					.setTitle("New Version Available")
					.setMessage("A new version of this app is available. Would you like to update it now?")
					.show();
				}
			} else {
				onRefreshComplete();
			}
		}
	}

	/**
	 * Options Menu and Action Items
	 * */

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		final MenuItem maps = menu.findItem(R.id.menu_maps);
		SlickUtils.MAP_TYPE map = SlickUtils.getMapType(getActivity());

		if( maps != null){
			// The map item shows only on the local tab when a map type is available, and is
			// enabled only when the list has rows; taps on its action view are routed to
			// onOptionsItemSelected.
			maps.setVisible(categoryId == 951 && map != SlickUtils.MAP_TYPE.NONE );
			maps.setEnabled((categoryId == 951 && map != SlickUtils.MAP_TYPE.NONE && dealAdapter.getCount() > 0));
			maps.getActionView().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onOptionsItemSelected(maps);
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		if (item.getItemId() == R.id.menu_maps) {
			// Passes the adapter's current rows to the map screen.
			getSlickActivity().showLocalMaps(dealAdapter.getItemList());
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/** Fragment Implementation **/

	protected int getMenuId() {
		return R.menu.activity_maps;
	}

	protected int getLayoutId() {
		return R.layout.deal_list_fragment;
	}

	@Override
	public String getTitle() {
		return SlickCategory.getSpecialCategoryName(categoryId, getActivity());
	}

	public int getCategory() {
		return categoryId;
	}

	private String getCategoryTabName(int categoryId) {
		// Tab names for analytics; 9 and 956 both map to "Hot Deals", and any unlisted id to
		// "Other".
		String tabName = "Other";

		switch (categoryId) {
		case 950:
			tabName = "Frontpage Deals";
			break;
		case 952:
			tabName = "Popular Deals";
			break;
		case 951:
			tabName = "Local Deals";
			break;
		case 9:
		case 956:
			tabName = "Hot Deals";
			break;
		case 972:
			tabName = "Coupons";
			break;
		}

		return tabName;
	}

	/**
	 * Appends arr2 into arr1 and returns arr1 itself, so the cached array grows in place.
	 */
	private JSONArray concatArray(JSONArray arr1, JSONArray arr2) throws JSONException {
		for(int n=0;n<arr2.length();n++) {
			arr1.put(arr2.get(n));
		}
		return arr1;
	}

}
