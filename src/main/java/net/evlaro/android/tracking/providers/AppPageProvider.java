package net.evlaro.android.tracking.providers;

/** Time a page took to load. */
public class AppPageProvider implements KeyProvider {
    public static final String KEY = "Page Load Time";

    @Override
    public String key() {
        return KEY;
    }
}
