/*
 * Builds the sliding navigation menu and sends taps to screens on the hosting activity. The menu
 * holds fixed entries plus pinned forums read from the forum content provider. generateMenu
 * assembles the items in an order that depends on login state and on location providers.
 * regenerateMenu refills the adapter on resume, on any preference change and whenever the forum
 * cursor reloads. menuClick is static and takes all its context as arguments, so it reads no
 * fragment fields. pinnedForums is shared between the loader callback and every rebuild, and the
 * G+ client and content observer are set up in onStart and released in onStop.
 */
package net.evlaro.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.analytics.MixPanelHelper;
import net.evlaro.android.data.SlickForum;
import net.evlaro.android.menu.ForumMenuItem;
import net.evlaro.android.menu.ImageMenuItem;
import net.evlaro.android.menu.SearchMenuItem;
import net.evlaro.android.menu.SlickMenuItem;
import net.evlaro.android.menu.UserMenuItem;
import net.evlaro.android.task.ForumRequest;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.util.SlickLoader;
import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.util.SlickUtils;

public class MenuFragment extends SlickFragment implements AdapterView.OnItemClickListener, SlickPreferences.SlickPreferenceListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	private SlickMenuAdapter menuAdapter;
	private ListView menuList;
	private AccessToken fbSession = null;
	private PlusClient gPlusClient;
	/**
	 * Pinned forum rows from the last cursor load; it starts empty, so the first menu has no forum
	 * rows until the loader returns.
	 */
	private ArrayList<ForumMenuItem> pinnedForums = new ArrayList<ForumMenuItem>();
	private ForumLoader forumLoader;
	/**
	 * Set once a ForumRequest is queued so an empty cursor does not trigger a fetch on every
	 * reload; nothing in this class resets it.
	 */
	private boolean forumsRequested = false;
	
	@Override
	protected int getLayoutId() {
		return R.layout.menu_list_fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built here but only connected in onStart; passing this as both callbacks routes
		// connection and failure events to the methods below.
		gPlusClient = new PlusClient.Builder(getActivity(), this, this)
				.setActions("http://schemas.google.com/AddActivity")
				.setScopes("https://www.googleapis.com/auth/plus.login", "https://www.googleapis.com/auth/userinfo.email")
				.build();

	    // Needs the fragment's taskHandler and activity, so it is created here and started from
	    // onStart.
	    forumLoader = new ForumLoader(taskHandler, getSlickActivity());
	}
		
	@Override
	public void onViewCreated(View fragView, Bundle savedInstanceState) {
		super.onViewCreated(fragView, savedInstanceState);
		menuList = (ListView) fragView.findViewById(R.id.menu_list);
		// The first build uses pinnedForums as it stands; onResume rebuilds the list again.
		menuAdapter = new SlickMenuAdapter(getActivity(), generateMenu(getActivity(), pinnedForums));
		menuList.setAdapter(menuAdapter);
		menuList.setOnItemClickListener(this);
	}
	
	@Override
	protected void refreshData() {}

	@Override
	protected int getMenuId() {
		return 0;
	}
	
	/**
	 * True only when a LocationManager exists and lists at least one provider; any exception is
	 * swallowed and treated as no location, so the Local entry is hidden instead of crashing the
	 * menu build.
	 */
	private static boolean hasLocation(Context context) {
        boolean hasLocation = false;
        try {
            LocationManager loc = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (loc != null && loc.getAllProviders().size() > 0) {
                hasLocation = true;
            }
        } catch (Exception e) {}
        return hasLocation;
    }
	
	/**
	 * Fixed order: logo, search, login (only when logged out), front page, local (only with a
	 * provider), popular, coupons, forums header, each pinned forum, categories, favorites,
	 * reminders, deal alerts, settings, then the user card when logged in. Example: logged out, no
	 * providers, two pinned forums gives 7 + 2 + 5 = 14 items. The type numbers set here are what
	 * menuClick and the adapter switch on.
	 */
	public static ArrayList<SlickMenuItem> generateMenu(Context cont, ArrayList<ForumMenuItem> forumList) {
		ArrayList<SlickMenuItem> menu = new ArrayList<SlickMenuItem>();
		menu.add(new ImageMenuItem(966, cont.getResources().getDrawable(R.drawable.evlaro_logo)));
		menu.add(new SearchMenuItem());
		if (!SlickPreferences.logged_in) {
			menu.add(new SlickMenuItem(cont.getString(R.string.slick_menu_login), R.drawable.loginicon, 954));
		}
		menu.add(new SlickMenuItem(cont.getString(R.string.slick_menu_frontpage), R.drawable.frontpageicon, 950));
		if (hasLocation(cont)) {
			menu.add(new SlickMenuItem(cont.getString(R.string.slick_menu_local), R.drawable.localicon, 951));
		}
		menu.add(new SlickMenuItem(cont.getString(R.string.slick_menu_popular), R.drawable.popularicon, 952));
		menu.add(new SlickMenuItem(cont.getString(R.string.slick_menu_coupons), R.drawable.menu_coupons, 972));
		menu.add(new SlickMenuItem(cont.getString(R.string.slick_menu_forums), R.drawable.forumsicon, 953));
		// A null list is treated like an empty one.
		if (forumList != null) {
			for (ForumMenuItem item : forumList) {
				menu.add(item);
			}
		}
		menu.add(new SlickMenuItem(cont.getString(R.string.slick_menu_categories), R.drawable.categoriesicon, 967));
		menu.add(new SlickMenuItem(cont.getString(R.string.slick_menu_favorites), R.drawable.favoritesicon, 968));
		menu.add(new SlickMenuItem(cont.getString(R.string.slick_menu_reminders), R.drawable.alerticon, 969));
		menu.add(new SlickMenuItem(cont.getString(R.string.slick_menu_dealalerts), R.drawable.remindersicon, 960));
		menu.add(new SlickMenuItem(cont.getString(R.string.slick_menu_settings), R.drawable.settingsicon, 962));
		if (SlickPreferences.logged_in) {
			menu.add(new UserMenuItem(SlickPreferences.account_username, SlickPreferences.account_title, 
					SlickPreferences.account_postcount, SlickPreferences.account_reputation, 
					SlickPreferences.account_avatar_url, SlickPreferences.account_avatar_height, SlickPreferences.account_avatar_width));
		}
		return menu;
	}

	/**
	 * Rebuilds the whole list rather than patching it, so login state, location and pinned forums
	 * are all read again; menuAdapter must already exist, which onViewCreated ensures.
	 */
	private void regenerateMenu(ArrayList<ForumMenuItem> forumList) {
		menuAdapter.clear();
		for (SlickMenuItem item : generateMenu(getActivity(), forumList)) {
			menuAdapter.add(item);
		}
		// Makes the ListView fetch every row again, since the item type at a given position may
		// have changed.
		menuAdapter.notifyDataSetInvalidated();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
		SlickMenuItem selected = menuAdapter.getItem(position);
		// Passes the fragment's current Facebook token and G+ client so logout can end whichever
		// session is live.
		menuClick(getSlickBaseActivity(), selected, getSlickApplication(), getActivity(), fbSession, gPlusClient, taskHandler);
	}
	
	/**
	 * Does nothing for disabled items. Entries that need an account (favorites, reminders, deal
	 * alerts) show a login alert instead when logged out. Types matched by no case reach default,
	 * which opens a forum only when the item is a ForumMenuItem, using its forum id.
	 */
	public static void menuClick(final SlickBaseActivity act, SlickMenuItem selected, Application applicationContext, 
			final Activity activityContext, final AccessToken fbSession, final PlusClient gpClient, Handler handle) {
		int type = selected.getType();
		if (selected.isEnabled()) {
			switch (type) {
				case 954:
					MixPanelHelper.trackViewMenuTab("Login", "N/A");
					act.showLogin();
					break;
				case 950:
					MixPanelHelper.trackViewMenuTab("Frontpage Deals", "N/A");
					act.showDealsCategory(type);
					break;
				case 951:
					MixPanelHelper.trackViewMenuTab("Local Deals", "N/A");
					act.showDealsCategory(type);
					break;
				case 952:
					MixPanelHelper.trackViewMenuTab("Popular Deals", "N/A");
					act.showDealsCategory(type);
					break;
				case 953:
					act.showForums();
					break;
				case 955:
					// Nothing is changed until the user confirms; all logout work runs in the
					// positive button's callback.
					new AlertDialog.Builder(activityContext)
					.setTitle("Logout?")
					.setMessage("Are you sure you want to logout?")
					.setPositiveButton("Logout", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// At most one provider session is closed: the Facebook token wins if
							// it is live, otherwise G+ is tried.
							if (fbSession != null && !fbSession.isExpired()) {
								Log.d("SlickFragment", "Logging out FB session.");
								LoginManager.getInstance().logOut();
							} else if (gpClient != null && gpClient.isConnected()) {
								closeGPSession(gpClient);
							} else {
								Log.d("SlickFragment", "No FB or G+ session to log out.");
							}
							// The auth key is read as an argument here before removeAuthKey clears
							// it, so these two lines must keep this order.
							act.startTask(808, 0, 0, SlickPreferences.account_authkey, null);
							SlickPreferences.removeAuthKey();
							// From MainActivity the user goes to LoginActivity; from any other
							// activity MainActivity is brought back with CLEAR_TOP; the current
							// activity finishes in both cases.
							if (activityContext instanceof MainActivity) {
								activityContext.startActivity(new Intent(activityContext, LoginActivity.class));
							} else {
								activityContext.startActivity(new Intent(activityContext, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
							}
							activityContext.finish();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
					break;
				case 967:
					act.showCategories();
					break;
				case 968:
					MixPanelHelper.trackViewMenuTab("Favorites", "N/A");
					if (SlickPreferences.logged_in) {
						act.showList(1);
					} else {
						SlickUtils.displayLoginAlert(activityContext);
					}
					break;
				case 969:
					MixPanelHelper.trackViewMenuTab("Reminders", "N/A");
					if (SlickPreferences.logged_in) {
						act.showList(2);
					} else {
						SlickUtils.displayLoginAlert(activityContext);
					}
					break;
				case 970:
					MixPanelHelper.trackViewMenuTab("Black Friday", "N/A");
					// Starts another installed app by explicit component, in a new task that
					// clears any existing task for it.
					SlickUtils.launchExternalApp(
					activityContext,
					new Intent(Intent.ACTION_MAIN)
							.setComponent(ComponentName
									.unflattenFromString("net.evlaro.blackfriday/net.evlaro.blackfriday.MainActivity"))
							.addCategory(Intent.CATEGORY_LAUNCHER)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
					break;
				case 960:
					MixPanelHelper.trackViewMenuTab("Deal Alerts", "N/A");
					if (SlickPreferences.logged_in) {
						act.showDealAlerts();
					} else {
						SlickUtils.displayLoginAlert(activityContext);
					}
					break;
				case 962:
					MixPanelHelper.trackViewMenuTab("Settings", "N/A");
					act.showSettings();
					break;
                case 972:
                    activityContext.startActivity(
                            new Intent(activityContext, CouponListActivity.class));
                    break;
				case 971:
					MixPanelHelper.trackViewMenuTab("Search", "N/A");
					activityContext.startActivity(
							new Intent(activityContext, SearchActivity.class).putExtra("search", true).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
					break;
				case 956:
					MixPanelHelper.trackViewMenuTab("Forums", "Hot Deals");
					act.showForum(9);
					break;
				case 957:
					MixPanelHelper.trackViewMenuTab("Forums", "Freebies");
					act.showForum(4);
					break;
				case 958:
					MixPanelHelper.trackViewMenuTab("Forums", "Deal Talk");
					act.showForum(30);
					break;
				default:
					if (selected instanceof ForumMenuItem) {
						ForumMenuItem forum = (ForumMenuItem) selected;
						act.showForum(forum.getForumId());
					}
					break;
			}
			// Logout keeps the menu open while its confirmation dialog is shown
			if (!(selected.getType() == 955)) {
				((SlickActivity) activityContext).getSlidingMenu().showContent();
			}
		}
	}
	
	/**
	 * Connects G+, loads pinned forums, then watches the forum URI and its descendants so provider
	 * changes notify forumLoader; onStop undoes all three.
	 */
	@Override
	public void onStart() {
		super.onStart();
		gPlusClient.connect();
		forumLoader.refresh();
		getSlickActivity().getContentResolver().registerContentObserver(SlickForum.CONTENT_URI, true, forumLoader);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding here picks up login or location changes made while another screen was in
		// front.
		regenerateMenu(pinnedForums);
		// The preference listener is registered only while resumed and removed in onPause.
		SlickPreferences.registerClientListener(this);
		// The SDK restores a cached token by itself; no login UI is shown here.
		fbSession = AccessToken.getCurrentAccessToken();
		if (fbSession != null) {
			Log.d("SlickFragment", "Recovered FB session.");
		} else {
			Log.d("SlickFragment", "No active FB session!");
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		SlickPreferences.unregisterClientListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Reverses onStart: the observer is removed, G+ disconnects and the loader stops.
		getSlickActivity().getContentResolver().unregisterContentObserver(forumLoader);
		gPlusClient.disconnect();
		forumLoader.stop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPreferenceChange() {
		// Any preference change rebuilds the menu, for example swapping the login entry for the
		// user card after login.
		regenerateMenu(pinnedForums);		
	}
	
	@Override
	public void onConnected(Bundle data) {
		Log.i("SlickFragment", "LOGGED IN G+: " + gPlusClient.getAccountName());
	}

	@Override
	public void onDisconnected() {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
	}
	
	/**
	 * Clears the default account, then disconnects; does neither when the client is null or not
	 * connected.
	 */
	private static void closeGPSession(PlusClient client) {
		if (client != null && client.isConnected()) {
			client.clearDefaultAccount();
			client.disconnect();
			Log.i("SlickFragment", "G+ Signed out.");
		}	
	}
	
	@Override
	protected void loadingFailed(int type, String errorMessage, int errorCode) {
		
	}

	@Override
	protected void loadingSuccess(int type, Message msg) {
		
	}

	@Override
	public String getTitle() {
		return null;
	}

	/**
	 * Each SlickMenuItem builds its own row; the adapter only supplies a shared AQuery and
	 * inflater and reports per-item view types, so recycled rows are reused only among items of
	 * the same view type.
	 */
	private class SlickMenuAdapter extends ArrayAdapter<SlickMenuItem> {
		private LayoutInflater inflater;
		private AQuery aq;
		
		public SlickMenuAdapter(Context context, List<SlickMenuItem> menu) {
			super(context, R.layout.menu_item, R.id.menu_item_text, menu);
			// AQuery is given the application context rather than the activity.
			aq = new AQuery(getActivity().getApplicationContext());
			inflater = LayoutInflater.from(getActivity());
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = getItem(position).getView(convertView, parent, aq, inflater);
			setFont(v, -1, true);
			return v;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Disabled rows ignore clicks; menuClick checks the same per-item flag again.
			return getItem(position).isEnabled();
		}
		
		@Override
		public long getItemId(int position) {
			// The item id is the type number, so the id passed to onItemClick equals the item's
			// type.
			return getItem(position).getType();
		}
		
		@Override
		public int getItemViewType(int position) {
			int type;
			// Maps types to four row layouts: 955 and 961 share 1, 966 (the logo) is 2, 971 is 3,
			// everything else 0. Any value returned must stay below getViewTypeCount.
			switch (getItem(position).getType()) {
				case 955:
					type = 1;
					break;
				case 961:
					type = 1;
					break;
				case 966:
					type = 2;
					break;
				case 971:
					type = 3;
					break;
				default:
					type = 0;
					break;
			}
			return type;
		}
		
		@Override
		public int getViewTypeCount() {
			return 4;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.e("SlickFragment", "onConfigurationChanged");
		// Resets the search bar height to the action bar height dimension for the new
		// configuration; does nothing when the layout has no search bar container.
		View searchBarContainer = getView().findViewById(R.id.search_bar_container);
		if (searchBarContainer != null) {
			RelativeLayout.LayoutParams newSize = new RelativeLayout.LayoutParams(searchBarContainer.getLayoutParams());
			newSize.height = getResources().getDimensionPixelOffset(R.dimen.abs__action_bar_default_height);
			searchBarContainer.setLayoutParams(newSize);
		}
	}
	
	/**
	 * Cursor loader over pinned forums that also serves as the content observer registered in
	 * onStart and as the result callback for ForumRequest.
	 */
	private class ForumLoader extends SlickLoader implements SlickRequest.SlickResults<Void> {
		public ForumLoader(Handler handler, SlickActivity activity) {
		    super(handler, activity, 908);
		 }
		
		@Override
		public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
			// Selects rows with slick_forum_ispinned above zero, ordered by slick_forum_index, so
			// the menu follows that column's order.
			return new CursorLoader(MenuFragment.this.getActivity(), SlickForum.CONTENT_URI, 
					SlickForum.PROJECTION_FORUM, "slick_forum_ispinned>0", null, "slick_forum_index");
		}
		
		@Override
		public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
			super.onLoadFinished(cursorLoader, cursor);
			// An empty or null cursor clears pinnedForums, so rows that are no longer pinned are
			// removed.
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
				Log.e("SlickFragment", "Found pinned forums: " + cursor.getCount());
				// Clearing before the refill makes the list mirror the cursor exactly, with no
				// duplicates left from earlier loads.
				pinnedForums.clear();
				do {
					// The same _id value is passed for both numeric arguments of ForumMenuItem.
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					pinnedForums.add(new ForumMenuItem(cursor.getString(cursor.getColumnIndex("slick_forum_title")), 
							R.drawable.foldericon, id, id));
				} while (cursor.moveToNext());
				regenerateMenu(pinnedForums);
			} else {		
				if (!pinnedForums.isEmpty()) {
					pinnedForums.clear();
					regenerateMenu(pinnedForums);
				}
				// No pinned forums cached yet: fetch the forum list once
				if (MenuFragment.this.getActivity() != null && !forumsRequested && SlickPreferences.logged_in) {
					// The request answers through onResult, which reloads the cursor.
					queueRequest(new ForumRequest(MenuFragment.this.getActivity(), this));
					forumsRequested = true;
				}
			}
		}

		@Override
		public void onResult(Void responses, boolean cached) {
			// Reloads only while the fragment is resumed; a result arriving later is dropped here,
			// and onStart's refresh reloads the cursor anyway.
			if (MenuFragment.this.isResumed()) {
				refresh();
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {}
	}

}
