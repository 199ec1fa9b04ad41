/*
 * Keeps app settings and session state in static fields that mirror the default SharedPreferences.
 * Startup calls initialize or loadPreferences once. That binds the store, registers a change
 * listener, reads the package version into userAgent and versionCode, and then copies every stored
 * key into the fields through readPreferences. Each typed setter writes one key and re-runs
 * readPreferences, so the fields track storage after every write, and the change listener also
 * re-reads before notifying registered PreferenceChangeListener objects. The setters and the
 * synchronized uuid and timestamp accessors all dereference sharedPreferences, so loadPreferences
 * must run before any of them.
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
import java.util.List;

import net.evlaro.android.model.Category;
import net.evlaro.android.model.Forum;
import net.evlaro.android.model.Store;
import net.evlaro.android.model.User;

/**
 * All members are static, so one copy is shared across the process. Any field that readPreferences
 * assigns is overwritten on each re-read, so assigning it directly lasts only until the next write
 * or change.
 */
public class AppPreferences {
    public static boolean listImages;
    public static boolean showExpired;
    public static boolean frontpageNotifications;
    public static boolean alertNotifications;
    public static boolean forumNotifications;
    public static boolean frontpageNotificationsCombine;
    public static boolean midnightTheme;
    public static boolean collapsibleNav;
    public static boolean inAppBrowser;
    public static boolean personalizedFrontpage;
    public static boolean frontpageToolTip;
    public static boolean toolTipBannerDismissed;
    public static boolean firstDealAlertLaunch;
    /**
     * Holds one of the mode values below. readPreferences falls back to modeDefault, which is 1,
     * when the key is absent.
     */
    public static int fireDeals;

    // API Registration
    public static Long lastApiRegisterRequest;
    public static boolean lastApiRegisterSuccess;

    // Account
    public static String accountUsername;
    public static String accountTitle;
    public static int accountPostCount;
    public static int accountReputation;

    @Deprecated
    public static String apiKey;
    public static boolean searchUseCache;
    public static int versionCode;
    public static String versionName;
    /**
     * Bound in loadPreferences. Every setter writes through it, and the uuid and timestamp
     * accessors also lock on this same object.
     */
    private static SharedPreferences sharedPreferences;
    /**
     * Kept in a static field so a strong reference exists, because SharedPreferences holds
     * registered change listeners only weakly.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener changeListener;
    /**
     * Loaded with a default of 100 when the key is absent.
     */
    private static int pushNoteId;
    private static String attributionUuid;
    private static String reportingSessionUuid;
    private static long inactivityTimeStamp;
    public static String accountAvatarUrl;
    public static int accountAvatarHeight;
    public static int accountAvatarWidth;
    /**
     * Null when no location is stored, or when the stored latitude is the -1.0 marker.
     */
    public static LatLng userLocation;
    public static boolean accountChangePassword;
    public static String analyticsAuthState;
    public static String analyticsAuthMethod;
    public static String kochavaNetwork;
    public static String kochavaSite;
    public static String kochavaDate;
    public static String kochavaCreativeId;
    public static String kochavaAttrType;
    public static String appsflyerCampaignData;
    public static String campaignData;
    public static Forum forum;
    public static int forumListPosition;
    public static boolean forumUseCache;
    public static Category category;
    public static int categoryListPosition;
    public static boolean categoryUseCache;
    public static String sortOrder;
    public static String searchSortOrder;
    public static int searchSortOrderIndex;
    public static Store store;
    public static int searchListPosition;
    public static int searchPageNumber;
    public static String searchString;
    public static String deviceId;
    public static User user;
    public static String authKey;
    public static String fallbackUuid;
    public static int frontpageCount;
    public static String pushId;
    public static boolean tokenSentToServer;
    public static boolean pushRegistered;
    public static int pushRegisteredVersionCode;
    public static boolean firstTimeUser;
    public static boolean socialLogin;
    public static String routeToScreen;
    public static String routeIntent;
    public static String frontpageLastRequest;
    public static String featuredLastRequest;
    public static String popularLastRequest;
    private static final String logTag = AppPreferences.class.getName();
    /**
     * Emptied on each loadPreferences call. Entries whose callback throws are removed during
     * notification.
     */
    private static List<PreferenceChangeListener> preferenceListeners = new ArrayList<>();
    public static boolean frontpageCacheClear = false;
    /**
     * Filled by readPreferences from numbered keys, holding at most four ids.
     */
    public static List<String> pushRecentFrontpageIds = new ArrayList<>();
    public static boolean registrationComplete = false;
    /**
     * -1 means no id, which matches the defaults readPreferences uses for these keys.
     */
    public static int pushDealId = -1;
    public static int pushThreadId = -1;
    public static int pushPostId = -1;
    /**
     * Same values as the MODE_NONE and MODE_DEFAULT constants below for 0 and 1.
     */
    public static int modeNone = 0;
    public static int modeLimit = 3;
    public static int modeSecondary = 2;
    public static int modeDefault = 1;
    public static boolean firstLaunchMenu = true;
    public static boolean onboarding = false;
    public static int firstVisit = 1;
    public static boolean rateThisApp = true;
    public static int rateThisAppCount = 0;
    /**
     * Replaced in loadPreferences by a string built from the package version. If the package
     * lookup throws, this default stays.
     */
    public static String userAgent = "DealsApp.android/1.0";

    public static final int MODE_NONE = 0;
    public static final int MODE_DEFAULT = 1;

    /** Preference loading on startup (EvlaroApplication calls it under this name). */
    public static void initialize(Context context) {
        // Only delegates, so both entry points perform the same full load.
        loadPreferences(context);
    }

    /** Preference loading on startup */
    public static void loadPreferences(Context context) {
        // Clearing first means a repeated load starts with no listeners from an earlier one.
        preferenceListeners.clear();
        // Using the application context ties the store to the process rather than to the caller's
        // lifetime.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                // Fields are refreshed before any listener runs, so each listener reads the new
                // values.
                AppPreferences.readPreferences(preferences);
                // listeners that fail are dropped
                Iterator<PreferenceChangeListener> iterator = AppPreferences.preferenceListeners.iterator();
                while (iterator.hasNext()) {
                    PreferenceChangeListener preferenceListener = iterator.next();
                    try {
                        preferenceListener.onPreferenceChange();
                    } catch (Exception e) {
                        Log.e(AppPreferences.logTag, e.toString());
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while the list is being walked.
                        iterator.remove();
                    }
                }
            }
        };
        sharedPreferences.registerOnSharedPreferenceChangeListener(changeListener);
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            // With versionCode 42 this gives "DealsApp/42 " followed by whatever
            // AppUtils.getDeviceInfo returns.
            userAgent = "DealsApp/" + packageInfo.versionCode + " " + AppUtils.getDeviceInfo();
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (Exception e) {}
        // Fills every static field after the version lookup above, so the push check in
        // readPreferences compares against the current versionCode.
        readPreferences(sharedPreferences);
        // readPreferences never assigns deviceId, so it survives every re-read and is looked up
        // only while still null.
        if (deviceId == null) {
            deviceId = AppUtils.getDeviceId(context.getContentResolver());
        }
    }

    /**
     * Overwrites every mirrored field from the given store, using a default for each absent key.
     * Setters, the change listener and loadPreferences all call it. JSON keys are turned into
     * model objects through AppUtils.fromJson.
     */
    public static void readPreferences(SharedPreferences preferences) {
        user = (User) AppUtils.fromJson(preferences.getString("evlaro_account_user", null), User.class);
        authKey = preferences.getString("evlaro_account_authkey", null);
        apiKey = preferences.getString("evlaro_api_key", null);
        fallbackUuid = preferences.getString("fallback_uuid", null);
        frontpageLastRequest = preferences.getString("frontpage_deals_last_request", null);
        frontpageCacheClear = preferences.getBoolean("frontpage_cache_clear", false);
        featuredLastRequest = preferences.getString("featured_deals_last_request", null);
        popularLastRequest = preferences.getString("popular_deals_last_request", null);
        registrationComplete = preferences.getBoolean("registrationComplete", false);
        firstTimeUser = preferences.getBoolean("evlaro_first_time_user", false);
        socialLogin = preferences.getBoolean("social_login", false);
        tokenSentToServer = preferences.getBoolean("sentTokenToServer", false);
        pushId = preferences.getString("evlaro_push_id", null);
        pushRegisteredVersionCode = preferences.getInt("evlaro_push_registered_versioncode", 0);
        pushNoteId = preferences.getInt("evlaro_push_noteid", 100);
        // Registration counts only if the flag is set, a push id exists and it was registered
        // under this build. For example, registered at 41 and now running 42 yields false.
        pushRegistered = preferences.getBoolean("evlaro_push_registered", false) && !TextUtils.isEmpty(pushId) && pushRegisteredVersionCode == versionCode;
        // Cleared before refilling so repeated reads do not append duplicates.
        pushRecentFrontpageIds.clear();
        pushDealId = preferences.getInt("evlaro_push_notification_deal_id", -1);
        pushThreadId = preferences.getInt("evlaro_push_notification_thread_id", -1);
        pushPostId = preferences.getInt("evlaro_push_notification_post_id", -1);
        appsflyerCampaignData = preferences.getString("appsflyer_campaign_data", "");
        // campaignData mirrors the stored campaign string and is "" when nothing is stored.
        campaignData = appsflyerCampaignData;
        routeToScreen = preferences.getString("route_to_screen", null);
        routeIntent = preferences.getString("route_intent", null);
        // Ids live under keys evlaro_push_frontpagerecent0 to 3, and reading stops at the first
        // missing index. With keys 0 and 1 present and 2 missing, two ids load even if a stale key
        // 3 still exists.
        if (preferences.getString("evlaro_push_frontpagerecent0", null) != null) {
            boolean done = false;
            for (int index = 0; index < 4 && !done; index++) {
                if (preferences.getString("evlaro_push_frontpagerecent" + Integer.toString(index), null) != null) {
                    pushRecentFrontpageIds.add(preferences.getString("evlaro_push_frontpagerecent" + Integer.toString(index), null));
                } else {
                    done = true;
                }
            }
        }
        listImages = preferences.getBoolean("evlaro_list_images", true);
        showExpired = preferences.getBoolean("evlaro_show_expired", false);
        midnightTheme = preferences.getBoolean("evlaro_midnight_theme", false);
        collapsibleNav = preferences.getBoolean("evlaro_collapsible_nav", true);
        inAppBrowser = preferences.getBoolean("evlaro_inapp_browser", true);
        frontpageNotifications = preferences.getBoolean("evlaro_fp_notifications", true);
        frontpageCount = preferences.getInt("evlaro_push_frontpagecount", 0);
        alertNotifications = preferences.getBoolean("evlaro_alert_notifications", true);
        forumNotifications = preferences.getBoolean("evlaro_forum_notifications", true);
        frontpageNotificationsCombine = preferences.getBoolean("evlaro_fp_notifications_combine", true);
        personalizedFrontpage = preferences.getBoolean("personalized_frontpage", false);
        frontpageToolTip = preferences.getBoolean("should_show_frontpage_preference_tool_tip", false);
        toolTipBannerDismissed = preferences.getBoolean("tool_tip_banner_dismissed", false);
        fireDeals = preferences.getInt("evlaro_firedeals", modeDefault);
        firstLaunchMenu = preferences.getBoolean("evlaro_first_launch_menu", true);
        onboarding = preferences.getBoolean("onboarding", false);
        firstDealAlertLaunch = preferences.getBoolean("evlaro_first_deal_alert_launch", true);
        firstVisit = preferences.getInt("first_visit", 1);
        // Stored as a primitive long, so an absent key reads as 0 rather than null.
        lastApiRegisterRequest = preferences.getLong("last_api_register_request", 0L);
        lastApiRegisterSuccess = preferences.getBoolean("last_api_register_success", false);
        rateThisApp = preferences.getBoolean("rate_this_app", true);
        rateThisAppCount = preferences.getInt("rate_this_app_count", 0);
        accountUsername = preferences.getString("evlaro_account_username", null);
        accountTitle = preferences.getString("evlaro_account_title", null);
        accountPostCount = preferences.getInt("evlaro_account_postcount", 0);
        accountReputation = preferences.getInt("evlaro_account_reputation", 0);
        accountAvatarUrl = preferences.getString("evlaro_account_avatarurl", null);
        accountAvatarHeight = preferences.getInt("evlaro_account_avatarheight", 100);
        accountAvatarWidth = preferences.getInt("evlaro_account_avatarwidth", 100);
        accountChangePassword = preferences.getBoolean("evlaro_account_changepassword", false);
        analyticsAuthState = preferences.getString("analytics_auth_state", "anonymous");
        analyticsAuthMethod = preferences.getString("analytics_auth_method", "unknown");
        kochavaNetwork = preferences.getString("kochava_network", null);
        kochavaSite = preferences.getString("kochava_site", null);
        kochavaDate = preferences.getString("kochava_date", null);
        kochavaCreativeId = preferences.getString("kochava_creative_id", null);
        kochavaAttrType = preferences.getString("kochava_attr_type", "empty");
        // coordinates are stored as raw double bits
        long latitudeBits = preferences.getLong("evlaro_account_user_latitude", -1L);
        long longitudeBits = preferences.getLong("evlaro_account_user_longitude", -1L);
        // -1.0 is the stored "no location" value; a missing key reads as -1L.
        if (latitudeBits == -1L || Double.longBitsToDouble(latitudeBits) == -1.0D) {
            userLocation = null;
        } else {
            // Both values are decoded from raw bits because setDouble stores them with
            // doubleToRawLongBits.
            userLocation = new LatLng(Double.longBitsToDouble(latitudeBits), Double.longBitsToDouble(longitudeBits));
        }
        forum = (Forum) AppUtils.fromJson(preferences.getString("evlaro_forum", null), Forum.class);
        forumListPosition = preferences.getInt("evlaro_forum_list_position", -1);
        forumUseCache = preferences.getBoolean("evlaro_forum_use_cache", false);
        category = (Category) AppUtils.fromJson(preferences.getString("evlaro_category", null), Category.class);
        categoryListPosition = preferences.getInt("evlaro_category_list_position", -1);
        categoryUseCache = preferences.getBoolean("evlaro_category_use_cache", false);
        sortOrder = preferences.getString("evlaro_sort_order", "lastpost");
        searchSortOrder = preferences.getString("evlaro_search_sort_order", "relevance");
        searchSortOrderIndex = preferences.getInt("evlaro_search_sort_order_index", 1);
        store = (Store) AppUtils.fromJson(preferences.getString("evlaro_store", null), Store.class);
        searchString = preferences.getString("evlaro_search_string", null);
        searchListPosition = preferences.getInt("evlaro_search_list_position", -1);
        searchPageNumber = preferences.getInt("evlaro_search_page_number", 1);
        searchUseCache = preferences.getBoolean("evlaro_search_use_cache", false);
        reportingSessionUuid = preferences.getString("reporting_session_uuid", null);
        // Defaults to "0" rather than null when no attribution id has been saved.
        attributionUuid = preferences.getString("attribution_uuid", "0");
        inactivityTimeStamp = preferences.getLong("inactivity_time_stamp", 0L);
        // The account and theme names that AppConfig/AppSettings/Globals give these values.
        AppConfig.syncAccount();
        AppSettings.sync();
    }

    /**
     * Writes with commit, which saves synchronously, then re-reads all fields. A null key only
     * logs, and nothing is written.
     */
    public static void setString(String key, String value) {
        if (key != null) {
            sharedPreferences.edit().putString(key, value).commit();
            readPreferences(sharedPreferences);
        } else {
            Log.d(logTag, "***setString*** a null key was provided for value: [" + value + "]");
        }
    }

    public static void setBoolean(String key, boolean value) {
        if (key != null) {
            sharedPreferences.edit().putBoolean(key, value).commit();
            readPreferences(sharedPreferences);
        } else {
            Log.d(logTag, "***setBoolean*** a null key was provided for value: [" + value + "]");
        }
    }

    public static void setInt(String key, int value) {
        if (key != null) {
            sharedPreferences.edit().putInt(key, value).commit();
            readPreferences(sharedPreferences);
        } else {
            Log.d(logTag, "***setInt*** a null key was provided for value: [" + value + "]");
        }
    }

    public static void setDouble(String key, double value) {
        // Stores the raw bit pattern as a long so readPreferences can rebuild the exact double. No
        // null-key check is made here, unlike setString.
        sharedPreferences.edit().putLong(key, Double.doubleToRawLongBits(value)).commit();
        readPreferences(sharedPreferences);
    }

    public static void setLong(String key, Long value) {
        // The Long is unboxed by putLong, so a null value throws NullPointerException before
        // anything is written.
        sharedPreferences.edit().putLong(key, value).commit();
        readPreferences(sharedPreferences);
    }

    /**
     * A null value writes a null string, which SharedPreferences treats as removing the key.
     * Otherwise the object is serialised to JSON with the given class.
     */
    public static void setObject(String key, Object value, Class valueClass) {
        if (key != null) {
            if (value != null) {
                String json = AppUtils.toJson(value, valueClass);
                sharedPreferences.edit().putString(key, json).commit();
            } else {
                sharedPreferences.edit().putString(key, null).commit();
            }
            readPreferences(sharedPreferences);
        } else {
            Log.d(logTag, "***setObject*** a null key was provided for value: " + value + "] of class: [" + valueClass + "]");
        }
    }

    /**
     * A list of two writes startKey0 and startKey1 and clears startKey2, so a reader stopping at
     * the first missing index sees exactly two. A null list throws at size().
     */
    public static void setStringList(String startKey, List<String> list) {
        if (startKey != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            for (int index = 0; index < list.size(); index++) {
                editor.putString(startKey + Integer.toString(index), list.get(index));
            }
            // terminates the list for readers
            editor.putString(startKey + Integer.toString(list.size()), null);
            editor.commit();
            readPreferences(sharedPreferences);
        } else {
            Log.d(logTag, "***setStringList*** a null startKey was provided");
        }
    }

    public static void setAttributionUuid(String uuid) {
        // The uuid and timestamp setters and getters share one lock, so a getter never overlaps a
        // write and re-read in another thread.
        synchronized (sharedPreferences) {
            if (uuid != null) {
                Log.d(logTag, "setAttributionUuid: " + uuid);
                // apply updates the in-memory store at once and writes to disk later, so the
                // re-read on the next line already sees the new value.
                sharedPreferences.edit().putString("attribution_uuid", uuid).apply();
                readPreferences(sharedPreferences);
            } else {
                Log.d(logTag, "***setAttributionUuid*** a null key was provided for value: [" + uuid + "]");
            }
        }
    }

    public static String getAttributionUuid() {
        synchronized (sharedPreferences) {
            // Returns the field cached by the last readPreferences, which is "0" when nothing was
            // saved.
            return attributionUuid;
        }
    }

    public static void setReportingSessionUuid(String uuid) {
        synchronized (sharedPreferences) {
            if (uuid != null) {
                Log.d(logTag, "setReportingSessionUuid: " + uuid);
                sharedPreferences.edit().putString("reporting_session_uuid", uuid).apply();
                readPreferences(sharedPreferences);
            } else {
                Log.d(logTag, "***setReportingSessionUuid*** a null key was provided for value: [" + uuid + "]");
            }
        }
    }

    public static String getReportingSessionUuid() {
        synchronized (sharedPreferences) {
            return reportingSessionUuid;
        }
    }

    public static void setInactivityTimeStamp(Long timeStamp) {
        synchronized (sharedPreferences) {
            Log.d(logTag, "setInactivityTimeStamp: " + timeStamp);
            // A null timeStamp throws NullPointerException on unboxing, and the lock is released
            // as the exception leaves the block.
            sharedPreferences.edit().putLong("inactivity_time_stamp", timeStamp).apply();
            readPreferences(sharedPreferences);
        }
    }

    public static Long getInactivityTimeStamp() {
        synchronized (sharedPreferences) {
            // Auto-boxes the cached primitive, which is 0 when the key was never written.
            return inactivityTimeStamp;
        }
    }

    /**
     * Callback run after each external preference change, once the static fields have been
     * re-read. An implementation that throws is dropped from the list.
     */
    public interface PreferenceChangeListener {
        void onPreferenceChange();
    }
}
