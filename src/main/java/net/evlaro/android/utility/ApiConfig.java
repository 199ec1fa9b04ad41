package net.evlaro.android.utility;

/**
 * Hosts of the newer (sdapi) calls, derived from the one API host setting (see ApiConstants):
 * baseUrl/BASE_URL is the API host root, i.e. the API base without its "api/3/".
 */
public class ApiConfig {
    public static String baseUrl;
    public static String BASE_URL;
    public static String redirectUrl;
    public static String CHANGE_EMAIL_URL;
    public static String CHANGE_USERNAME_URL;
    public static String CHANGE_PASSWORD_URL;

    static void load(String apiBase, String mainSite) {
        String root = apiBase.endsWith("api/3/") ? apiBase.substring(0, apiBase.length() - "api/3/".length()) : apiBase;
        baseUrl = root;
        BASE_URL = root;
        redirectUrl = mainSite;
        Analytics.baseUrl = root;
        CHANGE_EMAIL_URL = ApiConstants.mobileChangeEmailUrl;
        CHANGE_USERNAME_URL = ApiConstants.requestUsernameUrl;
        CHANGE_PASSWORD_URL = ApiConstants.mobileChangePasswordUrl;
    }
}
