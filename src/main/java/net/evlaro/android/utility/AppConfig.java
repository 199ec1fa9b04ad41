/*
 * Mirrors a private preferences file in static fields. initialize opens the file, and load copies
 * every key into the fields. load also rebuilds the host names through ApiConstants.load, passes
 * the same preferences to AppKeys and AppSettings, and then copies the account values from
 * AppPreferences. Every write goes through putValue, which commits and runs the whole load again.
 * initialize must run before load, store's callers or all, because each of them uses the stored
 * instance.
 */
package net.evlaro.android.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

/**
 * App configuration kept in its own preferences file ({@link #PREFS_NAME}), apart from the
 * default preferences that AppPreferences reads, so that a key moved from there into here (the
 * API key) survives the clearing of the old copy. Every writer commits and then rereads, so the
 * static fields mirror storage when the call returns. Several names read one stored key where the
 * app writes a key under one name and reads it under another.
 */
public class AppConfig {
    /**
     * Logging tag: the fully qualified class name.
     */
    private static final String logTag = AppConfig.class.getName();
    public static final String PREFS_NAME = "evlaro_config";

    public static final String CLIENT_ID = "evlaro-android";
    // The token of the new authorization: KEY_TOKEN and KEY_ACCESS_TOKEN are one setting.
    public static final String KEY_TOKEN = "access_token";
    /**
     * load reads this key into both accessToken and currentAccessToken.
     */
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_REFRESH_TOKEN = "refresh_token";
    public static final String KEY_TIME_REGISTERED = "time_registered";
    public static final String KEY_LOGIN_REQUIRED = "login_required";
    public static final String KEY_ONBOARDING_PAGE = "onboarding_page";
    public static final String KEY_ONBOARDING_COMPLETE = "onboarding_complete";
    public static final String launchCountKey = "launch_count";
    /**
     * Same key as KEY_ONBOARDING_COMPLETE, so writing either one sets onboardingComplete.
     */
    public static final String setupCompleteKey = KEY_ONBOARDING_COMPLETE;
    /**
     * Same key that load reads into deferredDeepLink.
     */
    public static final String deferredDeepLinkKey = "deferred_deep_link";

    /**
     * Null until initialize runs. putValue checks for null, but load, store and all do not.
     */
    private static SharedPreferences sharedPreferences;

    // API host setting (see ApiConstants): the API base ending in api/3/ and the site root.
    public static String baseUrl;
    /**
     * Defaults to the production site root when "main_site_url" was never written.
     */
    public static String mainSiteUrl;

    // Install and attribution
    public static String apiToken;
    /**
     * Alias of apiToken; both come from "evlaro_api_key".
     */
    public static String apiKey;
    public static String campaignId;
    public static String installSource;
    /**
     * campaignSource, inorganicSource, trafficSource and source all copy installSource.
     */
    public static String campaignSource;
    public static String inorganicSource;
    public static String trafficSource;
    public static String source;
    public static String deferredDeepLink;
    /**
     * Defaults to true, so a new install counts as fresh until the key is written.
     */
    public static boolean trackFreshInstall;
    public static boolean sevenDayTrackEnabled;
    public static long installTime;
    /**
     * Read from "install_track_success", so it is true once that key is stored as true.
     */
    public static boolean skipApiRegister;
    public static boolean skipReporting;
    public static boolean skipAdvertisingIdReport;
    /**
     * Stored as a long. Writing this key through setInt would make getLong throw
     * ClassCastException on the next load, so use putLong.
     */
    public static long launchCount;
    public static String lastInstallVersion;

    // Session and account
    public static String accessToken;
    /**
     * Alias of accessToken.
     */
    public static String currentAccessToken;
    public static String refreshToken;
    public static String timeRegistered;
    /**
     * authToken, userId and both login flags are set by syncAccount from AppPreferences, not from
     * this file.
     */
    public static String authToken;
    public static String userId;
    public static boolean loggedIn;
    public static boolean userLoggedIn;
    public static boolean loginRequired;
    public static boolean loginBypass;
    public static boolean openedForResult;

    // Kill switches and feature flags: each reads its stored value, default off unless named.
    public static boolean disableAnalytics;
    public static boolean redirectToBrowser;
    public static boolean pendingTaskEnabled;
    public static boolean useStagingConfig;
    public static boolean useAdobeStaging;
    public static boolean liteMode;
    public static boolean adsDisabled;
    public static boolean newDealDetailEnabled;
    /**
     * Alias of newDealDetailEnabled.
     */
    public static boolean useNewDealDetail;
    public static boolean sessionTimeoutEnabled;
    public static boolean inactivityTimeoutEnabled;
    public static boolean richNotificationsEnabled;
    public static boolean searchSuggestionsEnabled;
    public static boolean searchRequiresOnboarding;
    public static boolean topDealsEnabled;
    /**
     * Defaults to 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    public static long topDealsIntervalMillis;
    public static boolean includeAcd;
    public static boolean notificationPromptDisabled;
    public static boolean showBackToDeals;

    // GDPR / app open
    public static boolean needsEuCheck;
    /**
     * A stored true also sets the four login and registration blocks below to true.
     */
    public static boolean isEu;
    public static boolean loginBlocked;
    public static boolean authBlocked;
    public static boolean loginDisabled;
    public static boolean registrationDisabled;
    public static boolean showEuPrompt;
    public static boolean showRetryAppOpenPrompt;
    /**
     * Alias of showRetryAppOpenPrompt.
     */
    public static boolean retrievingAppOpen;

    // Onboarding
    public static boolean onboardingEnabled;
    /**
     * -1 when no variant is stored.
     */
    public static int onboardingVariant;
    public static int onboardingPage;
    public static boolean onboardingComplete;
    public static boolean onboardingPending;
    public static boolean onboardingRequired;
    public static boolean explicitOnboarding;
    public static int explicitOnboardingStep;
    public static boolean saveExplicitOnboarding;
    /**
     * Read through the key name that AppSettings defines, from this same file.
     */
    public static int previousVersionCode;

    // Screens
    public static boolean notificationSound;
    public static boolean notificationLight;
    public static boolean notificationVibration;
    /**
     * Alias of notificationVibration.
     */
    public static boolean notificationVibrate;
    public static boolean needsPushServerSync;
    public static boolean reloadDealAlerts;
    public static boolean showRanker;
    public static String rankerSlug;
    /**
     * Both alias fields follow their stored keys: pendingSearchQuery copies rankerSlug and
     * searchLandingSection copies rankerTitle.
     */
    public static String pendingSearchQuery;
    public static String rankerTitle;
    public static String searchLandingSection;
    public static boolean pendingAccountPrompt;
    public static boolean pendingLoginPrompt;
    public static String searchHistoryJson;
    public static String webViewToken;
    /**
     * A long; 0 means never fetched.
     */
    public static long webViewTokenLastFetchTime;
    public static boolean heroBannerDisabled;
    public static boolean categoriesBannerDisabled;
    public static String previousHeroBannerUrl;
    public static String previousCategoriesBannerUrl;
    public static boolean adscanCarouselHidden;
    public static boolean categoryBubbleClicked;
    public static int categoryBubbleClickVersion;
    public static boolean tooltipDismissed;
    public static int openInBrowserClickCount;
    /**
     * Defaults to "extra" when no key is stored.
     */
    public static String extraTargetingKey;
    public static String extraTargetingValue;

    public static void initialize(Context context) {
        // Stores the application context's preferences, so the instance keeps no reference to a
        // passed activity.
        sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        load();
    }

    /**
     * Returns null before initialize.
     */
    static SharedPreferences store() {
        return sharedPreferences;
    }

    /** Copies every stored key into the static fields, with the defaults given here. */
    static void load() {
        SharedPreferences p = sharedPreferences;
        baseUrl = p.getString("base_url", ApiConstants.PRODUCTION_API_URL);
        mainSiteUrl = p.getString("main_site_url", ApiConstants.PRODUCTION_SITE_URL);
        // Rebuilds every host from the stored setting. ApiConstants.load in turn calls
        // ApiConfig.load, which strips a trailing "api/3/" to get the host root.
        ApiConstants.load(baseUrl, mainSiteUrl);

        apiToken = p.getString("evlaro_api_key", null);
        apiKey = apiToken;
        campaignId = p.getString("campaign_id", null);
        installSource = p.getString("installation_source", null);
        campaignSource = installSource;
        inorganicSource = installSource;
        trafficSource = installSource;
        source = installSource;
        deferredDeepLink = p.getString("deferred_deep_link", null);
        // Missing key defaults to true.
        trackFreshInstall = p.getBoolean("fresh_install", true);
        sevenDayTrackEnabled = p.getBoolean("seven_day_track", false);
        installTime = p.getLong("first_launch_time", 0L);
        skipApiRegister = p.getBoolean("install_track_success", false);
        skipReporting = p.getBoolean("last_reporting_report_success", false);
        skipAdvertisingIdReport = p.getBoolean("skip_advertising_id_report", false);
        launchCount = p.getLong(launchCountKey, 0L);
        lastInstallVersion = p.getString("last_install_version", "");

        accessToken = p.getString(KEY_ACCESS_TOKEN, null);
        currentAccessToken = accessToken;
        refreshToken = p.getString(KEY_REFRESH_TOKEN, null);
        timeRegistered = p.getString(KEY_TIME_REGISTERED, null);
        loginRequired = p.getBoolean(KEY_LOGIN_REQUIRED, false);
        loginBypass = p.getBoolean("login_bypass", false);
        openedForResult = p.getBoolean("opened_for_result", false);

        disableAnalytics = p.getBoolean("disable_analytics", false);
        redirectToBrowser = p.getBoolean("redirect_to_browser", false);
        pendingTaskEnabled = p.getBoolean("pending_task_enabled", false);
        useStagingConfig = p.getBoolean("use_staging_config", false);
        useAdobeStaging = p.getBoolean("use_adobe_staging", false);
        liteMode = p.getBoolean("lite_mode", false);
        adsDisabled = p.getBoolean("ads_disabled", false);
        newDealDetailEnabled = p.getBoolean("new_deal_detail_enabled", false);
        useNewDealDetail = newDealDetailEnabled;
        sessionTimeoutEnabled = p.getBoolean("session_timeout_enabled", false);
        inactivityTimeoutEnabled = p.getBoolean("inactivity_timeout_enabled", false);
        // These three flags default to true; the others in this group default to false.
        richNotificationsEnabled = p.getBoolean("rich_notifications_enabled", true);
        searchSuggestionsEnabled = p.getBoolean("search_suggestions_enabled", true);
        searchRequiresOnboarding = p.getBoolean("search_requires_onboarding", false);
        topDealsEnabled = p.getBoolean("top_deals_enabled", true);
        // Defaults to one day in ms when unset.
        topDealsIntervalMillis = p.getLong("top_deals_interval_millis", 24L * 60 * 60 * 1000);
        includeAcd = p.getBoolean("include_acd", false);
        notificationPromptDisabled = p.getBoolean("notification_prompt_disabled", false);
        showBackToDeals = p.getBoolean("show_back_to_deals", false);

        // Defaults to true, so the check is needed until it is stored as false.
        needsEuCheck = p.getBoolean("needs_eu_check", true);
        // A confirmed EU user is taken to the mobile site: login and registration stay closed.
        isEu = p.getBoolean("is_eu", false);
        // All four blocks follow isEu in one direction only; none can be set apart from it on
        // load.
        loginBlocked = isEu;
        authBlocked = isEu;
        loginDisabled = isEu;
        registrationDisabled = isEu;
        showEuPrompt = p.getBoolean("show_eu_prompt", false);
        showRetryAppOpenPrompt = p.getBoolean("show_retry_app_open_prompt", false);
        retrievingAppOpen = showRetryAppOpenPrompt;

        onboardingEnabled = p.getBoolean("onboarding_enabled", false);
        // Both onboarding step counters default to -1 rather than 0.
        onboardingVariant = p.getInt("onboarding_variant", -1);
        onboardingPage = p.getInt(KEY_ONBOARDING_PAGE, 0);
        onboardingComplete = p.getBoolean(KEY_ONBOARDING_COMPLETE, false);
        onboardingPending = p.getBoolean("onboarding_pending", false);
        onboardingRequired = p.getBoolean("onboarding_required", false);
        explicitOnboarding = p.getBoolean("explicit_onboarding", false);
        explicitOnboardingStep = p.getInt("explicit_onboarding_step", -1);
        saveExplicitOnboarding = p.getBoolean("save_explicit_onboarding", false);
        previousVersionCode = p.getInt(AppSettings.previousVersionCodeKey, 0);

        notificationSound = p.getBoolean("notification_sound", true);
        notificationLight = p.getBoolean("notification_light", true);
        notificationVibration = p.getBoolean("notification_vibration", true);
        notificationVibrate = notificationVibration;
        needsPushServerSync = p.getBoolean("needs_push_server_sync", false);
        reloadDealAlerts = p.getBoolean("reload_deal_alerts", false);
        showRanker = p.getBoolean("show_ranker", false);
        rankerSlug = p.getString("ranker_slug", null);
        // Copies rankerSlug, so the two names always match after a load.
        pendingSearchQuery = rankerSlug;
        rankerTitle = p.getString("ranker_slug_title", null);
        searchLandingSection = rankerTitle;
        pendingAccountPrompt = p.getBoolean("pending_account_prompt", false);
        pendingLoginPrompt = p.getBoolean("pending_login_prompt", false);
        searchHistoryJson = p.getString("search_history_json", null);
        webViewToken = p.getString("sdwvtoken", null);
        webViewTokenLastFetchTime = p.getLong("sdwvtoken_last_fetch_time", 0L);
        heroBannerDisabled = p.getBoolean("disable_hero_banner", false);
        categoriesBannerDisabled = p.getBoolean("disable_categories_banner", false);
        previousHeroBannerUrl = p.getString("previous_hero_banner_url", "");
        previousCategoriesBannerUrl = p.getString("previous_categories_banner_url", "");
        adscanCarouselHidden = p.getBoolean("hide_adscan_carousel", false);
        categoryBubbleClicked = p.getBoolean("category_bubble_click_status", false);
        categoryBubbleClickVersion = p.getInt("category_bubble_click_version", 0);
        tooltipDismissed = p.getBoolean("is_preference_center_tooltip_dismissed", false);
        openInBrowserClickCount = p.getInt("open_in_browser_click_count", 0);
        // Each value is read with its own type; a key stored with another type makes that getter
        // throw.
        extraTargetingKey = p.getString("extra_targeting_key", "extra");
        extraTargetingValue = p.getString("extra_targeting_value", null);

        // Run after this file's own fields, with the same preferences instance.
        AppKeys.load(p);
        AppSettings.load(p);
        // Runs last, so the account fields follow AppPreferences again after every write.
        syncAccount();
    }

    /** The account values that AppPreferences keeps (the MID login writes them there). */
    static void syncAccount() {
        authToken = AppPreferences.authKey;
        // userId is set only for a positive id. For example, an id of 42 gives "42", while 0 or no
        // user gives null.
        userId = AppPreferences.user != null && AppPreferences.user.getId() > 0 ? String.valueOf(AppPreferences.user.getId()) : null;
        // TextUtils.isEmpty treats both null and "" as signed out.
        loggedIn = !TextUtils.isEmpty(authToken);
        userLoggedIn = loggedIn;
    }

    /** True when the name is a username the app accepts (see UsernameValidator). */
    public static Boolean checkUsername(String username) {
        // Returns a boxed Boolean carrying UsernameValidator's answer.
        return new UsernameValidator(username).isValid();
    }

    /**
     * The one writer behind every name below. A null value removes the key, so the next read
     * gets the default.
     */
    public static void putValue(String key, Object value) {
        // Without a key or before initialize, the value is only logged and dropped.
        if (key == null || sharedPreferences == null) {
            Log.d(logTag, "***putValue*** no key or not initialized for value: [" + value + "]");
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removing the key lets load apply its default on the next read. For example, removing
        // "fresh_install" makes it true again.
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type is stored as its toString, so a Double 1.5 becomes the string "1.5".
            editor.putString(key, value.toString());
        }
        // commit writes synchronously, so the load that follows sees the new value. Every write
        // therefore costs a full reload of all fields.
        editor.commit();
        load();
    }

    /**
     * All these names pass straight to putValue; the stored type comes from the boxed value, not
     * from the method name.
     */
    public static void put(String key, Object value) { putValue(key, value); }
    public static void setValue(String key, Object value) { putValue(key, value); }
    public static void setPreference(String key, Object value) { putValue(key, value); }
    public static void setBoolean(String key, boolean value) { putValue(key, value); }
    public static void setFlag(String key, boolean value) { putValue(key, value); }
    public static void saveBoolean(String key, boolean value) { putValue(key, value); }
    public static void setString(String key, String value) { putValue(key, value); }
    public static void putString(String key, String value) { putValue(key, value); }
    public static void saveString(String key, String value) { putValue(key, value); }
    /**
     * Stores an Integer. Do not use this for keys that load reads with getLong, such as
     * launch_count or first_launch_time.
     */
    public static void setInt(String key, int value) { putValue(key, value); }
    public static void saveInt(String key, int value) { putValue(key, value); }
    /**
     * Boxes to Long, the type that launch_count, first_launch_time and top_deals_interval_millis
     * need.
     */
    public static void putLong(String key, long value) { putValue(key, value); }

    /** Stored values of all keys, for readers that take a key (AppUtils.getFlag, isWithinDays). */
    static Map<String, ?> all() {
        // A snapshot of every stored key and value; it needs initialize first.
        return sharedPreferences.getAll();
    }
}
