/*
 * Stand-in for the old Kochava tracker (Kochava SDK, not served): logs events to logcat, sends
 * nothing; no attribution ever arrives, so the attribution handler is never called.
 */
package com.kochava.android.tracker;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Map;

public class Feature {
    private static Handler attributionHandler;

    public Feature(Context context, Map<String, Object> options) {
    }

    public static void setAttributionHandler(Handler handler) {
        attributionHandler = handler;
    }

    /** The attribution data received so far; none is ever received here, so null. */
    public static String getAttributionData() {
        return null;
    }

    public void event(String eventName, String eventData) {
        Log.v("Kochava", "event " + eventName + " " + eventData);
    }

    public void startSession() {
    }

    public void endSession() {
    }
}
