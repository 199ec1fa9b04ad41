/*
 * Names the magic-link sign-in keys by AppConfig's own constants and holds sign-in flags read by
 * load from SharedPreferences. Both put methods write through AppConfig.putValue and leave these
 * static fields unchanged until load runs again.
 */
package net.evlaro.android.utility;

/** Keys of the magic-link sign-in; the values live in AppConfig (same keys, same setting). */
public class AppKeys {
    public static final String AUTH_TOKEN = AppConfig.KEY_ACCESS_TOKEN;
    public static final String REFRESH_TOKEN = AppConfig.KEY_REFRESH_TOKEN;
    public static final String TIME_REGISTERED = AppConfig.KEY_TIME_REGISTERED;
    public static final String ONBOARDING_PAGE = AppConfig.KEY_ONBOARDING_PAGE;

    public static String authToken;
    public static String loginVariant = "default_login";
    public static boolean redesignedOnboardingEnabled;
    public static boolean showCloseButton = true;

    /**
     * Each default here equals its field's initial value, so a missing key gives the same result
     * as never loading.
     */
    static void load(android.content.SharedPreferences p) {
        authToken = p.getString(AUTH_TOKEN, null);
        loginVariant = p.getString("login_variant", "default_login");
        redesignedOnboardingEnabled = p.getBoolean("redesigned_onboarding_enabled", false);
        showCloseButton = p.getBoolean("show_close_button", true);
    }

    public static void putValue(String key, String value) {
        AppConfig.putValue(key, value);
    }

    public static void putInt(String key, int value) {
        AppConfig.putValue(key, value);
    }
}
