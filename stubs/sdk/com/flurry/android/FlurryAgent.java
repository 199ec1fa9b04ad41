/* Stand-in for Flurry Analytics' FlurryAgent (not served): logs sessions, page views and errors to logcat, sends nothing. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * init and the two settings calls are empty here, so the API key and options are ignored, unlike
 * the real agent.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setReportLocation(boolean reportLocation) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.v(TAG, "session started");
    }

    public static void onEndSession(Context context) {
        Log.v(TAG, "session ended");
    }

    public static void onPageView() {
        Log.v(TAG, "page view");
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.v(TAG, "error " + errorId + ": " + message + " (" + errorClass + ")");
    }
}
