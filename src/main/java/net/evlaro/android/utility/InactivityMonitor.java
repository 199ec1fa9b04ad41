package net.evlaro.android.utility;

import android.app.Activity;

/**
 * Tracks user inactivity: each interaction stores the time, and a session whose last interaction
 * is older than the timeout starts again (the reporting session id is renewed on next use).
 */
public class InactivityMonitor {
    public static boolean inactivityTracking = true;
    public static final long TIMEOUT_MILLIS = 30 * 60 * 1000L;

    public static void resetInactivityTimer(Activity activity) {
        if (isInactive()) {
            EvlaroUtils.getOrCreateSessionId();
        }
        AppPreferences.setInactivityTimeStamp(System.currentTimeMillis());
    }

    public static boolean isInactive() {
        return System.currentTimeMillis() - AppPreferences.getInactivityTimeStamp() > TIMEOUT_MILLIS;
    }
}
