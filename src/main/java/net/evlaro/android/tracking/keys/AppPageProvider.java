package net.evlaro.android.tracking.keys;

/** The page load time property (same key as tracking.providers.AppPageProvider). */
public class AppPageProvider {
    public String getValue() {
        return net.evlaro.android.tracking.providers.AppPageProvider.KEY;
    }
}
