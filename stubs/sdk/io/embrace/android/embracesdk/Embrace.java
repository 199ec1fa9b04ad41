/* Stand-in for the Embrace SDK (not served): logs moments and errors to logcat, reports nothing. */
package io.embrace.android.embracesdk;

import android.util.Log;

import java.util.Map;

public final class Embrace {
    private static final String TAG = "Embrace";
    private static final Embrace INSTANCE = new Embrace();

    public static Embrace getInstance() {
        return INSTANCE;
    }

    /**
     * This stub only writes to logcat. The Embrace SDK records the moment and reports it once
     * endEvent ends it.
     */
    public void startEvent(String name) {
        Log.v(TAG, "start " + name);
    }

    public void endEvent(String name) {
        Log.v(TAG, "end " + name);
    }

    public void logError(String message, Map<String, Object> properties, boolean allowScreenshot) {
        Log.v(TAG, "error " + message + " " + properties);
    }

    public void logError(Throwable throwable, String message, Map<String, Object> properties, boolean allowScreenshot) {
        Log.v(TAG, "error " + message + " " + properties, throwable);
    }
}
