/*
 * Keeps the app's settings, account data and push state in the default SharedPreferences and
 * mirrors them into public static fields that the rest of the app reads directly. init must run
 * first. It binds the store and fills the cache. It also registers a change listener that refills
 * the cache and then calls each registered SlickPreferenceListener. Writes go through the typed
 * setters, which commit to the store and then refill the whole cache, so a field read right after
 * a setter returns already holds the new value. Several cached flags, such as logged_in,
 * push_enabled, push_server_registered and is_new_user, are derived from more than one stored key.
 */
package net.evlaro.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class SlickPreferences {
    
    // Preferences Keys
    // Configuration Settings
    public static final String APIKEY = "evlaro_api_key";
    public static final String TIME_LAST_FORUMUPDATE = "evlaro_last_forumupdate";
    
    public static final String LOGIN_REQUIRED = "evlaro_login_required";
    public static final String LOGIN_REQUIRED_NEW_USERS = "evlaro_login_required_new_users";
    public static final String LOGIN_BYPASSED = "evlaro_login_new_user_bypass";

    // Settings (changeable preferences)
    public static final String SETTING_LISTIMAGES = "evlaro_list_images";
    public static final String SETTING_SHOWEXPIRED = "evlaro_show_expired";  
    public static final String SETTING_FRONTPAGE_NOTIFICATIONS = "evlaro_fp_notifications";
    public static final String SETTING_ALERT_NOTIFICATIONS = "evlaro_alert_notifications";
    public static final String SETTING_THREAD_SORT = "evlaro_thread_sort";
    public static final String LIST_ASK_EVERYTIME = "evlaro_list_ask_always";
    public static final String FAVORITES_DEFAULT = "evlaro_favorites_default";
    public static final String REMINDER_DEFAULT = "evlaro_reminder_default";

    
    public static final String ANON_UUID = "evlaro_anon_uuid";
    /**
     * Like LAST_REGISTRATION_ATTEMPT, this key has no evlaro_ prefix. Key strings are the names
     * values are persisted under, so changing any of them leaves data saved under the old name
     * unread.
     */
    public static final String FALLBACK_UUID = "fallback_uuid";
    
    public static final String LAST_TRACKED_VERSIONCODE = "evlaro_last_tracked_version";
    
    public final static String NEWUSER_SETTINGS_SHOWN = "evlaro_newuser_settingsflag";

    
    public final static String FIRST_APP_LAUNCH_TUTORIAL = "evlaro_first_launch_tutorial";
    public final static String FIRST_APP_LAUNCH_MENUSHOWN = "evlaro_first_launch_menu";
    

    
    // Account Info
    public static final String ACCOUNT_USERNAME   = "evlaro_account_username";
    public static final String ACCOUNT_TITLE      = "evlaro_account_title";
    public static final String ACCOUNT_AUTHKEY    = "evlaro_account_authkey";
    public static final String ACCOUNT_EMAIL      = "evlaro_account_email";
    public static final String ACCOUNT_AVATAR_URL = "evlaro_account_avatarurl";
    public static final String ACCOUNT_AVATAR_WIDTH = "evlaro_account_avatarwidth";
    public static final String ACCOUNT_AVATAR_HEIGHT = "evlaro_account_avatarheight";
    
    public static final String ACCOUNT_POSTCOUNT = "evlaro_account_postcount";
    public static final String ACCOUNT_REPUTATION = "evlaro_account_reputation";
    
    
    // Alert Info
    public static final String ACCOUNT_NUMALERTS = "evlaro_account_numalerts";
    public static final String ACCOUNT_MAXALERTS = "evlaro_account_maxalerts";
    public static final String ACCOUNT_USER_ID   = "evlaro_account_user_id";

    
    
    // Push
    public static final String PUSH_REGISTRATION_ID       = "evlaro_push_id";
    public static final String PUSH_REGISTERED_VERSION    = "evlaro_push_registered_versioncode";
    public static final String PUSH_REGISTERED   = "evlaro_push_registered";
    public static final String PUSH_NOTIFICATION_ID       = "evlaro_push_noteid";
    public static final String PUSH_SUPPORTED = "evlaro_push_supported";
    public static final String PUSH_MESSAGE_LASTID = "evlaro_push_lastmessageid";
    public static final String LAST_REGISTRATION_ATTEMPT = "last_registration_attempt";
    public static final String PUSH_FRONTPAGE_COMBINE = "evlaro_fp_notifications_combine";
    
    /**
     * Used only as a prefix: setStringList stores entries under this key plus an index, such as
     * evlaro_push_frontpagerecent0 and evlaro_push_frontpagerecent1.
     */
    public static final String PUSH_FRONTPAGE_RECENT = "evlaro_push_frontpagerecent";
    public static final String PUSH_FRONTPAGE_COUNT = "evlaro_push_frontpagecount";
    
    // Other
    public static final String IGNORE_VERSION = "evlaro_ignore_version";

    
    // Settings (CACHED)
    private static SharedPreferences prefs;
    /**
     * Most of these static fields are overwritten from the store by updateCachedPrefs. Assigning
     * one directly lasts only until the next refresh, which any setter call or store change
     * triggers.
     */
    public static String evlaro_api_key;
    public static boolean frontpage_notifications;
    public static boolean frontpage_notifications_combine;
    public static boolean push_enabled;
    public static boolean push_supported;
    public static boolean display_list_images;
    public static boolean show_expired_deals;
    public static boolean alert_notifications;

    public static boolean first_launch_tutorial_shown;
    public static boolean first_launch_menu_shown;
    public static boolean is_new_user;
    
    public static boolean newuserSettingsViewed;
    public static String threadSort;

    public static int frontpage_notification_count;
    public static boolean favorites_default;
    public static boolean reminder_default;
    public static boolean list_ask_always;

    public static boolean application_opened_argument_sent = false;
    /**
     * Set by init from the package info and left at its earlier value, 0 on a first run, if that
     * lookup fails. push_server_registered compares the stored registration version against it.
     */
    public static int app_version_code;

    public static boolean login_required;
    public static boolean login_required_new_users;
    public static boolean login_bypassed;
    
    public static boolean api_registered;
    public static long last_registration_attempt;
    
    public static int last_tracked_appversion;
    
    public static String anon_uid;
    public static String fallback_uuid;
    /**
     * Filled once by init from SlickUtils.getUID, not from the preference store, so
     * updateCachedPrefs never changes it.
     */
    public static String device_id;
    public static String ignored_version;
    public static long last_forum_update;
    
 
    // Account Settings (CACHED)
    public static boolean logged_in;
    public static String account_username;
    public static String account_title;
    public static String account_authkey;
    public static String account_avatar_url;  
    public static int account_postcount;
    public static int account_reputation;
    public static int account_avatar_width;
    public static int account_avatar_height;
    public static int account_deal_alerts;
    public static int account_max_deal_alerts;
    public static int account_user_id;
    
    //Push Settings
    public static String push_id;
    public static int push_registered_version;
    public static boolean push_server_registered;
    public static long push_lastmessageid;
    /**
     * Next notification id as last read from the store, defaulting to 100. It is private, so ids
     * are handed out only through generateNotificationId.
     */
    private static int push_notification_uid;

    // Sent User Agent (this will be set based on app - see init)
    public static String app_useragent = "net.evlaro.android/1.0";

    
    // Tracking Information
    public static int activities_resumed = 0;
    public static int activities_paused = 0;
    public static boolean application_was_running_in_background = true;

    // push Notification Tracking
    public static ArrayList<String> frontpage_recentlist = new ArrayList<String>();
    
    
    // Listeners
    public interface SlickPreferenceListener {
        /**
         * Called after the cache has been refilled, so implementations can read the static fields
         * directly. An exception thrown here unregisters the listener.
         */
        public void onPreferenceChange();
    }
    
    /**
     * A plain ArrayList with no locking. init empties it, so clients registered before init are
     * dropped and must register again afterwards.
     */
    private static ArrayList<SlickPreferenceListener> prefClients = new ArrayList<SlickPreferenceListener>();
    // SharedPreferences holds its listeners weakly; this reference keeps init's listener alive.
    private static SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    
    /**
     * Must be called before any setter, since they all use prefs and only this method assigns it.
     * Calling it again clears the client list and registers a fresh store listener.
     */
    public static void init(Context context) {
        
    	// Clear previous listeners (prep for a complete refresh)
    	prefClients.clear();
    	
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        
        // SharedPreferences keeps change listeners only weakly, so prefsListener holds this one;
        // the setters below also refresh the cache themselves.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences aPrefs, String key) {
                // The cache is refreshed first and the clients are notified after, so each client
                // sees the new values when it is called.
                updateCachedPrefs(aPrefs);
                
                // Clients that fail are dropped from the list
                Iterator<SlickPreferenceListener> iter = prefClients.iterator();
                while (iter.hasNext()) {
                        try {
                                iter.next().onPreferenceChange();
                        } catch (Exception e) {
                                e.printStackTrace();
                                // Removing through the iterator keeps the loop valid; calling
                                // prefClients.remove here would make the next iter.next() throw
                                // ConcurrentModificationException.
                                iter.remove();
                        }
                }
            }
        });
        
        // The first cache fill runs before app_version_code is set, so push_server_registered
        // compares against 0 here; the cache is filled again once the version is known.
        updateCachedPrefs(prefs);
        
        try {
            String pkg = context.getPackageName();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(pkg, 0);
            // Example: versionCode 42 gives "Evlaro/42 " followed by the default agent string. If
            // the lookup throws, app_useragent and app_version_code keep their earlier values.
            app_useragent = "Evlaro/" + pInfo.versionCode + " " + SlickUtils.getDefaultUserAgent();
            app_version_code = pInfo.versionCode;
        } catch (Exception e) {
            // ignore
        }
        updateCachedPrefs(prefs);
        
        device_id = SlickUtils.getUID(context.getContentResolver()); 
    }
    

    /**
     * There is no duplicate check, so a client added twice is called twice per change.
     * unregisterClientListener removes one occurrence per call.
     */
    public static void registerClientListener(SlickPreferenceListener client) {
        prefClients.add(client);
    }

    public static void unregisterClientListener(SlickPreferenceListener client) {
        prefClients.remove(client);
    }

    
    public static void showPreferencesKeysAndValues(SharedPreferences aPrefs) {
        Map<String,?> keys = aPrefs.getAll();
        
        for(Map.Entry<String,?> entry : keys.entrySet()){
            String key = String.valueOf(entry.getKey());
            String val = String.valueOf(entry.getValue());
        }
    }
    
    /**
     * Rereads every key it knows on each call, whichever key changed. The default passed to each
     * getter is what a store without that key yields: notifications and login_required start true,
     * while show_expired_deals and login_bypassed start false.
     */
    public static void updateCachedPrefs(SharedPreferences aPrefs) {
        evlaro_api_key = aPrefs.getString(APIKEY, null);
        frontpage_notifications = aPrefs.getBoolean(SETTING_FRONTPAGE_NOTIFICATIONS, true);
        frontpage_notifications_combine = aPrefs.getBoolean(PUSH_FRONTPAGE_COMBINE, true);
        alert_notifications = aPrefs.getBoolean(SETTING_ALERT_NOTIFICATIONS, true);
        
        account_username = aPrefs.getString(ACCOUNT_USERNAME, null);
        account_title = aPrefs.getString(ACCOUNT_TITLE, null);
        account_postcount = aPrefs.getInt(ACCOUNT_POSTCOUNT, 0);
        account_reputation = aPrefs.getInt(ACCOUNT_REPUTATION, 0);
        
        account_authkey = aPrefs.getString(ACCOUNT_AUTHKEY, null);
        account_avatar_url = aPrefs.getString(ACCOUNT_AVATAR_URL, null);
        account_avatar_height = aPrefs.getInt(ACCOUNT_AVATAR_HEIGHT, 100);
        account_avatar_width = aPrefs.getInt(ACCOUNT_AVATAR_WIDTH, 100);
        
        // An empty string counts as logged out, as null does. removeAuthKey stores null, which
        // SharedPreferences treats as removing the key, so the next read gives null.
        logged_in = (account_authkey != null) && (account_authkey.length() > 0); 
        
        // Cache Push Settings
        push_enabled = logged_in && (frontpage_notifications || alert_notifications);

        push_id = aPrefs.getString(PUSH_REGISTRATION_ID, null);
        push_registered_version = aPrefs.getInt(PUSH_REGISTERED_VERSION, 0);
        // All three conditions must hold. For example, flag true and a non-empty id, but a stored
        // version of 41 while the app is 42, gives false, so an app upgrade makes push count as
        // unregistered.
        push_server_registered = ((aPrefs.getBoolean(PUSH_REGISTERED, false)) && (!TextUtils.isEmpty(push_id)) && (push_registered_version == app_version_code));
        push_notification_uid = aPrefs.getInt(PUSH_NOTIFICATION_ID, 100);
        push_supported = aPrefs.getBoolean(PUSH_SUPPORTED, true);
        push_lastmessageid = aPrefs.getLong(PUSH_MESSAGE_LASTID, 0);
        
        account_deal_alerts = aPrefs.getInt(ACCOUNT_NUMALERTS, 0);
        account_max_deal_alerts = aPrefs.getInt(ACCOUNT_MAXALERTS, 0);
        // LoginRequest stores the id as a string.
        try {
            // A missing key parses the "0" default. A non-numeric string, or one out of int range,
            // also ends as 0 through the catch.
            account_user_id = Integer.parseInt(aPrefs.getString(ACCOUNT_USER_ID, "0"));
        } catch (NumberFormatException e) {
            account_user_id = 0;
        }
        
        // Only null counts as unregistered here, unlike logged_in, so an empty stored key still
        // sets api_registered to true.
        api_registered = (evlaro_api_key != null);
        
        SlickPreferences.last_registration_attempt = aPrefs.getLong(LAST_REGISTRATION_ATTEMPT, 0);
        
        
        SlickPreferences.display_list_images = aPrefs.getBoolean(SETTING_LISTIMAGES, true);
        SlickPreferences.show_expired_deals = aPrefs.getBoolean(SETTING_SHOWEXPIRED, false);
        
        SlickPreferences.newuserSettingsViewed = aPrefs.getBoolean(NEWUSER_SETTINGS_SHOWN, false);
        SlickPreferences.threadSort = aPrefs.getString(SETTING_THREAD_SORT, "lastpost");

        SlickPreferences.frontpage_notification_count = aPrefs.getInt(PUSH_FRONTPAGE_COUNT, 0);
        
        SlickPreferences.favorites_default = aPrefs.getBoolean(FAVORITES_DEFAULT, true);
        SlickPreferences.reminder_default = aPrefs.getBoolean(REMINDER_DEFAULT, true);
        SlickPreferences.list_ask_always = aPrefs.getBoolean(LIST_ASK_EVERYTIME, true);

        
		// The list is rebuilt from scratch: it is cleared, then filled from consecutive indexed
		// keys starting at 0. It stops at the first missing index or after four entries. Example:
		// with keys 0, 1 and 3 present it holds two entries, since the missing index 2 ends the
		// scan.
		SlickPreferences.frontpage_recentlist.clear();
        if (aPrefs.getString(PUSH_FRONTPAGE_RECENT + "0", null) != null) {
        	boolean limit_reached = false;
        	for (int i=0; (i<4) && (!limit_reached); i++) {
        		if (aPrefs.getString(PUSH_FRONTPAGE_RECENT + Integer.toString(i), null) != null) {
        			SlickPreferences.frontpage_recentlist.add(aPrefs.getString(PUSH_FRONTPAGE_RECENT + Integer.toString(i), null));
        		} else {
        			limit_reached = true;
        		}
        	}
        }

        SlickPreferences.fallback_uuid = aPrefs.getString(FALLBACK_UUID, null);
        SlickPreferences.ignored_version = aPrefs.getString(IGNORE_VERSION, null);
        SlickPreferences.last_forum_update = aPrefs.getLong(TIME_LAST_FORUMUPDATE, 0); 
        
        // Defaults to true, so when this key is absent is_new_user follows logged_in alone. A
        // logged-out user gives true, and a logged-in one gives false.
        SlickPreferences.first_launch_menu_shown = aPrefs.getBoolean(FIRST_APP_LAUNCH_MENUSHOWN, true);
        SlickPreferences.first_launch_tutorial_shown = aPrefs.getBoolean(FIRST_APP_LAUNCH_TUTORIAL, false);
        SlickPreferences.is_new_user = !logged_in || !first_launch_menu_shown;
        
        SlickPreferences.login_required = aPrefs.getBoolean(LOGIN_REQUIRED, true);
        SlickPreferences.login_required_new_users = aPrefs.getBoolean(LOGIN_REQUIRED_NEW_USERS, true);
        SlickPreferences.login_bypassed = aPrefs.getBoolean(LOGIN_BYPASSED, false);
        
        SlickPreferences.last_tracked_appversion = aPrefs.getInt(LAST_TRACKED_VERSIONCODE, 0);
        SlickPreferences.anon_uid = aPrefs.getString(ANON_UUID, null);
    }
    
    
    /**
     * commit writes synchronously, and the refresh that follows makes the cache current before the
     * method returns. Passing null removes the key.
     */
    public static void setString(String key, String value) {
        prefs.edit().putString(key, value).commit();
        updateCachedPrefs(prefs);
    }
    
    public static void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
        updateCachedPrefs(prefs);
    } 
    
    /**
     * Used by generateNotificationId. Like every setter it needs init to have run, or prefs is
     * still null.
     */
    public static void setInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
        updateCachedPrefs(prefs);
    }
    
    public static void setLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
        updateCachedPrefs(prefs);
    }
    
    /**
     * Writes values under startKey0, startKey1 and so on, then clears the key one past the end.
     * Example: three values write indexes 0 to 2 and clear index 3. Keys beyond that left by an
     * older, longer list stay stored but are never read, because the scan stops at the gap. For
     * the front-page list, updateCachedPrefs reads at most four entries.
     */
    public static void setStringList(String startKey, ArrayList<String> values) {
    	SharedPreferences.Editor edit = prefs.edit();
    	for (int i=0; i<values.size(); i++) {
    		edit.putString(startKey + Integer.toString(i), values.get(i));
    	}
    	// putString with null removes the key, and that gap is what ends the list for the reader.
    	edit.putString(startKey + Integer.toString(values.size()), null);
        edit.commit();
        
        updateCachedPrefs(prefs);
    }
    
    /**
     * synchronized on the class, so two callers cannot get the same value. The setInt refresh
     * raises push_notification_uid for the next call. Starting from the default, calls return 100,
     * 101, 102. At Integer.MAX_VALUE the stored next value wraps to Integer.MIN_VALUE.
     */
    public synchronized static int generateNotificationId() {
        int noteid = push_notification_uid;
        setInt(PUSH_NOTIFICATION_ID, push_notification_uid + 1);
        return noteid;
    }
    
    public static void removeAuthKey() {
        // Storing null removes the key, so the refresh sets logged_in and push_enabled to false.
        setString(ACCOUNT_AUTHKEY, null);
    }
    
    public static void removeApiKey() {
        // After this, api_registered reads false until a new key is stored.
        setString(APIKEY, null);
    }
    
    public static boolean isLoginRequired() {
        // With the defaults, required true and bypassed false, this returns true.
        // login_required_new_users is not consulted here.
        return login_required && !login_bypassed;
    }
}
