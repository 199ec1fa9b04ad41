package net.evlaro.android.tracking.keys;

/** The app load time property (same key as tracking.providers.AppSessionProvider). */
public class AppSessionProvider {
    public String getValue() {
        return net.evlaro.android.tracking.providers.AppSessionProvider.KEY;
    }
}
