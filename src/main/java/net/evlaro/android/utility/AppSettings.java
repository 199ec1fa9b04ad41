package net.evlaro.android.utility;

import android.content.SharedPreferences;

import net.evlaro.android.model.Store;
import net.evlaro.android.model.User;

/**
 * Settings of the newer screens. Plain values live in AppConfig's file (AppConfig and AppSettings
 * write the same keys, e.g. last_reporting_report_success); objects and the account, theme and
 * store live in the default preferences that AppPreferences reads, so a user saved here is the
 * AppPreferences.user that the older screens read.
 */
public class AppSettings {
    // The user object: the key AppPreferences reads the account user from.
    public static final String KEY_USER = "evlaro_account_user";
    public static final String USER = KEY_USER;
    public static final String KEY_GUEST = "guest_mode";
    public static final String GUEST_MODE = KEY_GUEST;
    public static final String KEY_LOGIN_STATE = "login_state";
    public static final String LOGIN_STATE = KEY_LOGIN_STATE;
    public static final String LOGIN_STATE_LOGGED_IN = "logged_in";
    public static final String KEY_LOGIN_PROVIDER = "login_provider";
    public static final String AUTH_PROVIDER = KEY_LOGIN_PROVIDER;
    public static final String PROVIDER_FACEBOOK = "facebook";
    public static final String PROVIDER_GOOGLE = "google";
    public static final String AUTH_PROVIDER_EMAIL = "email";
    public static final String CHANGE_PASSWORD = "change_password";
    public static final String KEY_NEW_REGISTRATION = "new_registration";
    public static final String KEY_SHOW_REGISTRATION_WELCOME = "show_registration_welcome";
    public static final String KEY_SHOW_NEW_USER_TIPS = "show_new_user_tips";
    public static final String KEY_PASSWORD_UPDATE_REQUIRED = CHANGE_PASSWORD;
    public static final String KEY_ONBOARDING_COMPLETED = AppConfig.KEY_ONBOARDING_COMPLETE;
    public static final String KEY_ONBOARDING_AFTER_REGISTRATION = "onboarding_after_registration";
    public static final String SHOW_ONBOARDING = "show_onboarding";
    public static final String LOGIN_FLAG = AppConfig.KEY_LOGIN_REQUIRED;
    public static final String PAGING_KEY = "screen_paging";
    public static final String setupPendingKey = "setup_pending";
    public static final String previousVersionCodeKey = "previous_version_code";
    // Holds the time (ms) the notification prompt was last shown; NotificationHelper writes it.
    public static final String notificationPromptKey = "notification_prompt_time";

    public static String apiKey;
    public static String authToken;
    public static User currentUser;
    public static Store currentStore;
    public static int currentVersionCode;
    public static boolean forceAuthorization;
    public static boolean passwordUpdateRequired;
    public static boolean onboardingAfterRegistration;
    public static boolean explicitOnboardingEnabled;
    public static boolean spacedStickiesEnabled;
    public static boolean reactNativeEnabled;
    public static int stickyScreenId;
    public static int stickyScreenValue;

    // One theme setting (AppPreferences' evlaro_midnight_theme) under the names the screens use.
    public static boolean midnightMode;
    public static boolean midnightTheme;
    public static boolean isMidnightTheme;
    public static boolean nightMode;
    public static boolean darkMode;
    public static boolean darkModeEnabled;
    public static boolean isDarkMode;
    public static boolean isDarkTheme;

    static void load(SharedPreferences p) {
        apiKey = p.getString("evlaro_api_key", null);
        forceAuthorization = p.getBoolean("force_authorization", false);
        passwordUpdateRequired = p.getBoolean(KEY_PASSWORD_UPDATE_REQUIRED, false);
        onboardingAfterRegistration = p.getBoolean(KEY_ONBOARDING_AFTER_REGISTRATION, false);
        explicitOnboardingEnabled = p.getBoolean("explicit_onboarding_enabled", false);
        spacedStickiesEnabled = p.getBoolean("spaced_stickies_enabled", false);
        reactNativeEnabled = p.getBoolean("react_native_enabled", false);
        stickyScreenId = p.getInt("sticky_screen_id", 0);
        stickyScreenValue = p.getInt("sticky_screen_value", 0);
        sync();
    }

    /** Copies the values AppPreferences holds; it calls this after each of its reads. */
    static void sync() {
        authToken = AppPreferences.authKey;
        currentUser = AppPreferences.user;
        currentStore = AppPreferences.store;
        currentVersionCode = AppPreferences.versionCode;
        boolean dark = AppPreferences.midnightTheme;
        midnightMode = dark;
        midnightTheme = dark;
        isMidnightTheme = dark;
        nightMode = dark;
        darkMode = dark;
        darkModeEnabled = dark;
        isDarkMode = dark;
        isDarkTheme = dark;
        Globals.darkMode = dark;
        Globals.darkTheme = dark;
        Globals.authToken = AppPreferences.authKey;
        Globals.currentForum = AppPreferences.forum;
    }

    public static void putBoolean(String key, boolean value) { AppConfig.putValue(key, value); }
    public static void saveBoolean(String key, boolean value) { AppConfig.putValue(key, value); }
    public static void putString(String key, String value) { AppConfig.putValue(key, value); }
    public static void putInt(String key, int value) { AppConfig.putValue(key, value); }
    public static void putValue(String key, Object value) { AppConfig.putValue(key, value); }

    /** Objects go to the default preferences as JSON, where AppPreferences reads them. */
    public static void putObject(String key, Object value, Class valueClass) {
        AppPreferences.setObject(key, value, valueClass);
    }
}
