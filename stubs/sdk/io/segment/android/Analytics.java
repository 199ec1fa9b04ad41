/* Stand-in for the 2013 Segment.io Android client (not served): logs screens and events to logcat, sends nothing. */
package io.segment.android;

import android.content.Context;
import android.util.Log;

import io.segment.android.models.Props;

public class Analytics {
    private static final String TAG = "Segment";

    public static void initialize(Context context) {
    }

    public static void onCreate(Context context) {
    }

    public static void screen(String screen, Props properties) {
        Log.v(TAG, "screen " + screen + " " + properties);
    }

    public static void track(String event, Props properties) {
        Log.v(TAG, "track " + event + " " + properties);
    }
}
