package net.evlaro.android.tracking.providers;

/** Time from app start to the first screen shown. */
public class AppSessionProvider implements KeyProvider {
    public static final String KEY = "App Load Time";

    @Override
    public String key() {
        return KEY;
    }
}
