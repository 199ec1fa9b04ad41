/*
 * Mirrors the app's settings, account details and push state from the default SharedPreferences
 * into public static fields, so other code can read them without a lookup. init must run first. It
 * sets the preferences handle, registers a listener that reloads every field and then notifies
 * registered clients, works out the user agent and version code, and reads the device id. Each set
 * method writes one key with a synchronous commit and then reloads all fields, so the static
 * fields already hold the new value when it returns. The key constants pair with the fields they
 * fill, but the login flags, alert_notifications, device_id and the version fields are not read
 * from any key here.
 */
package net.evlaro.android.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;

import net.evlaro.android.model.Category;
import net.evlaro.android.model.Forum;
import net.evlaro.android.model.Store;
import net.evlaro.android.model.User;

/**
 * Main Objective is to have Preference references for all the settings in the application and to also allow these codes to easily be shared across the app.
 */

public class SlickPreferences 
{
	private static final String TAG = SlickPreferences.class.getName();
	
	/**
	 * Clients told of every change. The list is cleared in init, so a client registered before
	 * init is dropped. A client added twice is called twice.
	 */
	private static ArrayList<SlickPreferenceListener> prefClients = new ArrayList<SlickPreferenceListener>();
	
	/**
	 * Null until init runs. Every set method dereferences it, so calling one before init throws a
	 * NullPointerException.
	 */
	private static SharedPreferences prefs;
	private static SharedPreferences.OnSharedPreferenceChangeListener changeListener;
	/**
	 * Holds false only until the first reload. After that it mirrors FRONTPAGE_CACHE_CLEAR, which
	 * also defaults to false.
	 */
	public static boolean frontpage_cache_clear = false;
	public static boolean frontpage_notifications_combine;

    /**
     * The callback carries no key or value, so a client reads whichever static fields it needs
     * after being called.
     */
    public static interface SlickPreferenceListener
    {
            void onPreferenceChange();
    }

    /**
     * The order matters: the handle and listener come first, then the version code, then the first
     * reload, which compares against that version code. Calling init again empties the client
     * list.
     */
    public static void init(Context context)
    {
	    prefClients.clear();
	    prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Every pref change, from this class or elsewhere, refreshes all cached fields and then
        // notifies registered clients. A client that throws is removed from the list, so
        // the loop continues and that client is not called again.
        // Held in a field: SharedPreferences keeps its listeners only weakly.
        prefs.registerOnSharedPreferenceChangeListener(changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences aPrefs, String prefName)
            {
                updateCachedPrefs(aPrefs);

                // Iterates over a copy, so removing a failing client inside the loop cannot throw
                // ConcurrentModificationException. A client that registers or unregisters during
                // its own callback also does not disturb this pass.
                Iterator<SlickPreferenceListener> itr = new ArrayList<SlickPreferenceListener>(prefClients).iterator();
                while (itr.hasNext())
                {
                    SlickPreferenceListener element = itr.next();
                    try
                    {
                        element.onPreferenceChange();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        prefClients.remove(element);
                    }
                }
            }
        });

        // Any failure here is swallowed. app_useragent then keeps its default string and
        // app_version_code stays 0. For example, versionCode 42 gives "Evlaro/42 " followed by the
        // SlickUtils default agent.
        try
        {
	        String app_pkg_name = context.getPackageName();
	        PackageInfo info;
			info = context.getPackageManager().getPackageInfo(app_pkg_name, 0);
			app_useragent = "Evlaro/"+info.versionCode + " " + SlickUtils.getDefaultUserAgent();
			app_version_code = info.versionCode;
        }
        catch (Exception e){}

        // Loads the cached fields once at startup, before any change event arrives. This runs
        // after app_version_code is set above, so push_server_registered is compared against the
        // current version code.
        updateCachedPrefs(prefs);

        // The device id comes from SlickUtils, not from a stored preference, so it is set only
        // here.
        device_id = SlickUtils.getUID(context.getContentResolver());
	}

    /**
     * No check for duplicates and no check that init has run. init clears this list.
     */
    public static void registerClientListener(SlickPreferenceListener client)
    {
            prefClients.add(client);
    }

    /**
     * Removes a single occurrence of the client. A client registered twice stays registered once.
     */
    public static void unregisterClientListener(SlickPreferenceListener client)
    {
            prefClients.remove(client);
    }

    /**
     * Rebuilds every preference-backed field from the given preferences, using the default shown
     * in each getter when a key is absent. The change listener calls it and so does each set
     * method, so it must stay cheap enough to run on every write.
     */
    public static void updateCachedPrefs(SharedPreferences aPrefs)
    {
    	String stringifiedUser;

        stringifiedUser = aPrefs.getString(ACCOUNT_USER, null);
    	account_user = (User) SlickUtils.convertStringToObject(stringifiedUser, User.class);
    	account_authkey = aPrefs.getString(ACCOUNT_AUTHKEY, null);
    	evlaro_api_key = aPrefs.getString(APIKEY, null);
    	fallback_uuid = aPrefs.getString(FALLBACK_UUID, null);
    	frontpage_deals_last_request = aPrefs.getString(FRONTPAGE_DEALS_LAST_REQUEST, null);
    	frontpage_cache_clear = aPrefs.getBoolean(FRONTPAGE_CACHE_CLEAR, false);
    	featured_deals_last_request = aPrefs.getString(FEATURED_DEALS_LAST_REQUEST, null);
    	popular_deals_last_request = aPrefs.getString(POPULAR_DEALS_LAST_REQUEST, null);
		registration_complete = aPrefs.getBoolean(REGISTRATION_COMPLETE, false);
		sent_token_to_server = aPrefs.getBoolean(SENT_TOKEN_TO_SERVER, false);
		push_id = aPrefs.getString(PUSH_REGISTRATION_ID, null);
		push_registered_version = aPrefs.getInt(PUSH_REGISTERED_VERSION, 0);
		push_notification_uid = aPrefs.getInt(PUSH_NOTIFICATION_ID,100);
		// True only when the stored flag is set, a push id is present, and the stored version
		// equals the running one. For example, with stored version 41 and app version 42 this
		// reads false until PUSH_REGISTERED_VERSION is rewritten as 42.
		push_server_registered = aPrefs.getBoolean(PUSH_REGISTERED, false) && !TextUtils.isEmpty(push_id) && push_registered_version == app_version_code;
		// The same list object is cleared and refilled in place. Repeated reloads therefore never
		// pile up entries, and anyone holding the reference sees the new contents.
		frontpage_recentlist.clear();
		push_notification_deal_id = aPrefs.getInt(PUSH_NOTIFICATION_DEAL_ID, -1);
		push_notification_thread_id = aPrefs.getInt(PUSH_NOTIFICATION_THREAD_ID, -1);
		push_notification_post_id = aPrefs.getInt(PUSH_NOTIFICATION_POST_ID, -1);
		// The recent list lives under numbered keys: the prefix plus "0", "1", "2" and "3".
		// Reading stops at the first missing key and after four keys at most. For example, keys 0
		// and 1 present with 2 absent yields two entries.
		if(aPrefs.getString(PUSH_FRONTPAGE_RECENT+"0", null) != null)
		{
			boolean done = false;
			for(int ix = 0; ix < 4 && !done; ++ix)
			{
				if(aPrefs.getString(PUSH_FRONTPAGE_RECENT+Integer.toString(ix), null) != null)
				{
					frontpage_recentlist.add(aPrefs.getString(PUSH_FRONTPAGE_RECENT+Integer.toString(ix), null));
				}
				else
				{
					done = true;
				}
			}
		}
    	display_list_images =  aPrefs.getBoolean(SETTING_LISTIMAGES,true);
    	show_expired_deals =  aPrefs.getBoolean(SETTING_SHOWEXPIRED, false);
    	midnight_theme = aPrefs.getBoolean(SETTING_MIDNIGHT_THEME, false);
		collapsible_nav = aPrefs.getBoolean(SETTING_COLLAPSIBLE_NAV, true);
    	frontpage_notifications = aPrefs.getBoolean(SETTING_FRONTPAGE_NOTIFICATIONS, true);
    	frontpage_notification_count = aPrefs.getInt(PUSH_FRONTPAGE_COUNT, 0);
		deal_alert_notifications = aPrefs.getBoolean(SETTING_DEAL_ALERT_NOTIFICATIONS, true);
		forum_notifications = aPrefs.getBoolean(SETTING_FORUM_NOTIFICATIONS, true);
		frontpage_notifications_combine = aPrefs.getBoolean(PUSH_FRONTPAGE_COMBINE, true);
    	// The stored value is one of the FIREDEALS mode ints below. When the key is absent it is
    	// FRONTPAGE_DEALS, which is 1.
    	firedeals =  aPrefs.getInt(SETTING_FIREDEALS, FRONTPAGE_DEALS);
        first_launch_onboarding_show = aPrefs.getBoolean(FIRST_APP_ONBOARDING_SHOW, true);
        onboarding = aPrefs.getBoolean(ONBOARDING, false);
        rate_this_app = aPrefs.getBoolean(RATE_THIS_APP, true);
        rate_this_app_count = aPrefs.getInt(RATE_THIS_APP_COUNT, 0);
		account_username = aPrefs.getString(ACCOUNT_USERNAME, null);
		account_title = aPrefs.getString(ACCOUNT_TITLE, null);
		account_postcount = aPrefs.getInt(ACCOUNT_POSTCOUNT, 0);
		account_reputation = aPrefs.getInt(ACCOUNT_REPUTATION, 0);
		account_authkey = aPrefs.getString(ACCOUNT_AUTHKEY, null);
		account_avatar_url = aPrefs.getString(ACCOUNT_AVATAR_URL, null);
		account_avatar_height = aPrefs.getInt(ACCOUNT_AVATAR_HEIGHT, 100);
		account_avatar_width = aPrefs.getInt(ACCOUNT_AVATAR_WIDTH, 100);

		// Coordinates are stored as raw double bits in a long by setDouble, so they are decoded
		// with longBitsToDouble. A missing key reads back as the long -1.
		long latitude = aPrefs.getLong(ACCOUNT_USER_LOCATION_LATITUDE, -1 );
		long longitude = aPrefs.getLong(ACCOUNT_USER_LOCATION_LONGITUDE, -1 );
		// A missing latitude key, or the -1.0 stored as "no location", leaves the location null.
		// The longitude is never checked.
		if( latitude == -1 || Double.longBitsToDouble(latitude) == -1.0D )
		{
			account_user_location = null;
		}
		else
		{
			account_user_location = new LatLng( Double.longBitsToDouble(latitude), Double.longBitsToDouble(longitude) );
		}

		String stringifiedForum = aPrefs.getString(FORUM, null);
		forum = (Forum) SlickUtils.convertStringToObject(stringifiedForum, Forum.class);
		forum_list_position = aPrefs.getInt(FORUM_LIST_POSITION, -1);
		forum_use_cache = aPrefs.getBoolean(FORUM_USE_CACHE, false);

		String stringifiedCategory = aPrefs.getString(CATEGORY, null);
		category = (Category) SlickUtils.convertStringToObject(stringifiedCategory, Category.class);
		category_list_position = aPrefs.getInt(CATEGORY_LIST_POSITION, -1);
		category_use_cache = aPrefs.getBoolean(CATEGORY_USE_CACHE, false);
		// Sorting falls back to "lastpost" when nothing has been stored.
		sort_order = aPrefs.getString(SORT_ORDER, "lastpost");

        String stringifiedStore = aPrefs.getString(STORE, null);
        store = (Store) SlickUtils.convertStringToObject(stringifiedStore, Store.class);

		search_string = aPrefs.getString(SEARCH_STRING, null);
		search_list_position = aPrefs.getInt(SEARCH_LIST_POSITION, -1);
		// Page numbering starts at 1, while the list positions above use -1 when nothing is
		// stored.
		search_page_number = aPrefs.getInt(SEARCH_PAGE_NUMBER, 1);
		search_use_cache = aPrefs.getBoolean(SEARCH_USE_CACHE, false);
    }

	/**
	 * Returns the current counter and stores the counter plus one. setInt reloads the cache, so
	 * the next call sees the increment. When the key is absent the ids run 100, 101 and so on. The
	 * lock is the class, which serializes callers of this method only.
	 */
	synchronized public static int generateNotificationId()
	{
		int noteid = push_notification_uid;
		setInt(PUSH_NOTIFICATION_ID, push_notification_uid + 1);
		return noteid;
	}

    /**
     * commit writes synchronously on the calling thread before the reload. Per the
     * SharedPreferences contract, a null value removes the key, so its field falls back to its
     * default. A null key is logged and nothing is written.
     */
    public static void setString(String key, String value) 
    {
            if(key != null)
            {
            	prefs.edit().putString(key, value).commit();
            	updateCachedPrefs(prefs);
            }
            else
            {
            	Log.d(TAG, "***setString*** a null key was provided for value: ["+value+"]");
            }
    }

    /**
     * Same flow as setString: commit, then reload everything, or log and skip when the key is
     * null.
     */
    public static void setBoolean(String key, boolean value) 
    {
            if(key != null)
            {
            	prefs.edit().putBoolean(key, value).commit();
            	updateCachedPrefs(prefs);
            }
            else
            {
            	Log.d(TAG, "***setBoolean*** a null key was provided for value: ["+value+"]");
            }
    }
    
    /**
     * Same flow as setString. generateNotificationId relies on the reload here to advance its
     * counter.
     */
    public static void setInt(String key, int value) 
    {
            if(key != null)
            {
            	prefs.edit().putInt(key, value).commit();
            	updateCachedPrefs(prefs);
            }
            else
            {
            	Log.d(TAG, "***setInt*** a null key was provided for value: ["+value+"]");
            }
    }

	/**
	 * Stores the raw long bits of the double. updateCachedPrefs decodes the location keys the same
	 * way. This method has no null-key check.
	 */
	public static void setDouble(String key, double value)
	{
		prefs.edit().putLong(key, Double.doubleToRawLongBits(value)).commit();
		updateCachedPrefs(prefs);
	}
    
    /**
     * Serializes the object through SlickUtils using the given class. A null object stores a null
     * string, which removes the key, so the matching field is rebuilt from a null string on
     * reload.
     */
    @SuppressWarnings("rawtypes")
	public static void setObject(String key, Object objectValue, Class clazz) 
    {
		if (key != null)
		{
			if (objectValue != null)
			{
				String stringifiedValue = SlickUtils.convertObjectToString(objectValue, clazz);
				prefs.edit().putString(key, stringifiedValue).commit();
			} else
			{
				prefs.edit().putString(key, null).commit();
			}
			updateCachedPrefs(prefs);
		} else
		{
			Log.d(TAG, "***setObject*** a null key was provided for value: " + objectValue + "] of class: [" + clazz + "]");
		}
	}

	/**
	 * Writes the values under startKey plus 0, 1 and so on, then removes the key just past the
	 * end, all in one commit. For example, three values set keys 0 to 2 and remove key 3, so the
	 * recent-list reader stops there. A null element also removes its key and ends the list early
	 * on the next read.
	 */
	public static void setStringList(String startKey, ArrayList<String> values)
	{
		if (startKey != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			for (int ix = 0; ix < values.size(); ++ix)
			{
				editor.putString(startKey + Integer.toString(ix), values.get(ix));
			}
			editor.putString(startKey + Integer.toString(values.size()), null);
			editor.commit();
			updateCachedPrefs(prefs);
		} else
		{
			Log.d(TAG, "***setStringList*** a null startKey was provided");
		}
	}

	/**
	 * After the reload, evlaro_api_key reads null.
	 */
	public static void removeApiKey(){
		setString(APIKEY, null);
	}

	/**
	 * Both flags are plain fields that are set only by other code. Reloading preferences never
	 * changes them.
	 */
	public static boolean isLoginRequired() {
		return login_required && !login_bypassed;
	}
	/*********************************************************
	 * Preference References
	 *********************************************************/

	public static String device_id;

    // Current App User-Agent String to Store
    public static String app_useragent = "net.evlaro.android/1.0";
    
    public static User account_user;

    public static final String ACCOUNT_USER = "evlaro_account_user";
    
    public static String account_authkey;
    
    public static final String ACCOUNT_AUTHKEY = "evlaro_account_authkey";

	public static String account_username;

	public static final String ACCOUNT_USERNAME = "evlaro_account_username";

	public static String account_title;

	public static final String ACCOUNT_TITLE = "evlaro_account_title";

	public static int account_postcount;

	public static final String ACCOUNT_POSTCOUNT = "evlaro_account_postcount";

	public static int account_reputation;

	public static final String ACCOUNT_REPUTATION = "evlaro_account_reputation";

	public static String account_avatar_url;

	public static final String ACCOUNT_AVATAR_URL = "evlaro_account_avatarurl";

	public static int account_avatar_height;

	public static final String ACCOUNT_AVATAR_HEIGHT = "evlaro_account_avatarheight";

	public static int account_avatar_width;

	public static final String ACCOUNT_AVATAR_WIDTH = "evlaro_account_avatarwidth";

	public static LatLng account_user_location; // can be null

	public static final String ACCOUNT_USER_LOCATION_LATITUDE = "evlaro_account_user_latitude";

	public static final String ACCOUNT_USER_LOCATION_LONGITUDE = "evlaro_account_user_longitude";

    public static String evlaro_api_key;
    
    public static final String APIKEY = "evlaro_api_key";
    
    public static String fallback_uuid;

    public static final String FALLBACK_UUID = "fallback_uuid";
    
    public static String frontpage_deals_last_request;
    
    public static final String FRONTPAGE_DEALS_LAST_REQUEST = "frontpage_deals_last_request";

	public static final String FRONTPAGE_CACHE_CLEAR = "frontpage_cache_clear";

    public static String featured_deals_last_request;
    
    public static final String FEATURED_DEALS_LAST_REQUEST = "featured_deals_last_request";
    
    public static String popular_deals_last_request;
    
    public static final String POPULAR_DEALS_LAST_REQUEST = "popular_deals_last_request";
    
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    
    public static boolean registration_complete = false;

	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
	
	public static boolean sent_token_to_server;
    
    public static final String PUSH_REGISTERED = "evlaro_push_registered";
    
    public static boolean push_server_registered;

	public static final String PUSH_REGISTERED_VERSION = "evlaro_push_registered_versioncode";
	
    /**
     * Compared against app_version_code when push_server_registered is computed.
     */
    public static int push_registered_version;
    
    public static final String PUSH_REGISTRATION_ID = "evlaro_push_id";
    
    public static String push_id;
    
    public static final String PUSH_NOTIFICATION_ID = "evlaro_push_noteid";

	public static final String PUSH_NOTIFICATION_DEAL_ID = "evlaro_push_notification_deal_id";

	public static final String PUSH_NOTIFICATION_THREAD_ID = "evlaro_push_notification_thread_id";

	public static final String PUSH_NOTIFICATION_POST_ID = "evlaro_push_notification_post_id";

    /**
     * Changed only through generateNotificationId and the reload. It starts at 100 when the key is
     * absent.
     */
    private static int push_notification_uid;
    
    public static final String PUSH_FRONTPAGE_RECENT = "evlaro_push_frontpagerecent";
    
    public static final String PUSH_FRONTPAGE_COMBINE = "evlaro_fp_notifications_combine";

	public static final String PUSH_FRONTPAGE_COUNT = "evlaro_push_frontpagecount";

	public static int frontpage_notification_count;

	/**
	 * -1 means no id is stored. Each reload resets it from PUSH_NOTIFICATION_DEAL_ID.
	 */
	public static int push_notification_deal_id = -1;

	public static int push_notification_thread_id = -1;

	public static int push_notification_post_id = -1;

	/**
	 * Holds at most four entries, loaded in key order from PUSH_FRONTPAGE_RECENT0 upward.
	 */
	public static ArrayList<String> frontpage_recentlist  = new ArrayList<String>();

	/**
	 * Stays 0 when the package lookup in init fails. A stored push version other than 0 then never
	 * matches it.
	 */
	public static int app_version_code;

	/**
	 * The mode values stored under SETTING_FIREDEALS, from 0 to 3.
	 */
	public static int NO_FIREDEALS = 0;

	public static int HOTTEST_FIREDEALS = 3;
	
	public static int FIREDEALS_ONLY = 2;
	
	public static int FRONTPAGE_DEALS = 1;
	
	public static final String SETTING_SHOWEXPIRED = "evlaro_show_expired";
	
	public static boolean show_expired_deals;

	public static final String SETTING_MIDNIGHT_THEME = "evlaro_midnight_theme";

	public static boolean midnight_theme;

	public static final String SETTING_COLLAPSIBLE_NAV = "evlaro_collapsible_nav";

	public static boolean collapsible_nav;

	public static final String FIRST_APP_ONBOARDING_SHOW = "evlaro_first_launch_menu";

	public static boolean first_launch_onboarding_show = true;

	public static final String ONBOARDING = "onboarding";

	public static boolean onboarding = false;

	public static final String RATE_THIS_APP = "rate_this_app";

	public static boolean rate_this_app = true;

	public static final String RATE_THIS_APP_COUNT = "rate_this_app_count";

	public static int rate_this_app_count = 0;

	public static final String SETTING_LISTIMAGES = "evlaro_list_images";
	
	public static boolean display_list_images;

	public static final String SETTING_FIREDEALS = "evlaro_firedeals";
	
	public static int firedeals;

    public static final String SETTING_FRONTPAGE_NOTIFICATIONS = "evlaro_fp_notifications";

    public static boolean frontpage_notifications;

	public static final String SETTING_DEAL_ALERT_NOTIFICATIONS = "evlaro_alert_notifications";

	public static boolean deal_alert_notifications;

	/**
	 * No key is read into this flag. Preference-driven alert state is in deal_alert_notifications.
	 */
	public static boolean alert_notifications;

	public static final String SETTING_FORUM_NOTIFICATIONS = "evlaro_forum_notifications";

	public static boolean forum_notifications;

	public static boolean login_bypassed;

	public static boolean login_required;

	/**
	 * Set only by other code and not loaded from preferences. isLoginRequired does not consult it.
	 */
	public static boolean login_required_new_users;

	/**
	 * Preferences for different sort categories
	 */
	public static final String FORUM = "evlaro_forum" ;

	/**
	 * Deserialized from the FORUM string on every reload, so each reload yields a new instance
	 * rather than the same object.
	 */
	public static Forum forum;

	public static final String FORUM_LIST_POSITION = "evlaro_forum_list_position" ;

	public static int forum_list_position;

	public static final String FORUM_USE_CACHE = "evlaro_forum_use_cache" ;

	public static boolean forum_use_cache;

	public static final String CATEGORY = "evlaro_category";

	/**
	 * Rebuilt from the CATEGORY string on every reload, in the same way as forum.
	 */
	public static Category category;

	public static final String CATEGORY_LIST_POSITION = "evlaro_category_list_position" ;

	public static int category_list_position;

	public static final String CATEGORY_USE_CACHE = "evlaro_category_use_cache" ;

	public static boolean category_use_cache;

	public static final String SORT_ORDER = "evlaro_sort_order" ;

	public static String sort_order;

	public static final String STORE = "evlaro_store";

	/**
	 * Rebuilt from the STORE string on each reload through SlickUtils.
	 */
	public static Store store;

	/**
	 * Preferences for different search categories
	 */

	public static final String SEARCH_STRING = "evlaro_search_string" ;

	public static String search_string;

	public static final String SEARCH_LIST_POSITION = "evlaro_search_list_position" ;

	public static int search_list_position;

	public static final String SEARCH_PAGE_NUMBER = "evlaro_search_page_number" ;

	public static int search_page_number;

	public static final String SEARCH_USE_CACHE = "evlaro_search_use_cache" ;

	/**
	 * Defaults to false when the key is absent, like the forum and category cache flags.
	 */
	public static boolean search_use_cache;
}
