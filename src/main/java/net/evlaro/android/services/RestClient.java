package net.evlaro.android.services;

/** ServiceHelper under the name the forum post screen uses. */
public class RestClient {
    public static SlickdealServices getService() {
        return ServiceHelper.getService();
    }

    public static String getApiKey() {
        return ServiceHelper.getApiKey();
    }

    public static String getAppVersion() {
        return ServiceHelper.getAppVersion();
    }
}
