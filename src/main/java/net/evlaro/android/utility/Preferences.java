package net.evlaro.android.utility;

/** Key/value settings of the server-driven screens, kept with AppConfig's. */
public class Preferences {
    public static final String LAST_SCREEN_LOAD_TIME = "last_screen_load_time";

    public static void save(String key, Object value) {
        AppConfig.putValue(key, value);
    }
}
