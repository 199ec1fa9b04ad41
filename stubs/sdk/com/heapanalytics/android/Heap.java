/* Stand-in for Heap analytics (not served): keeps event properties locally and logs events to logcat, sends nothing. */
package com.heapanalytics.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * init ignores the app ID, and track only writes the merged properties to logcat, while Heap
 * itself uploads events.
 */
public class Heap {
    private static final Map<String, String> eventProperties = new HashMap<>();

    public static void init(Context context, String appId) {
    }

    public static void track(String event, Map<String, String> properties) {
        Map<String, String> all;
        synchronized (eventProperties) {
            all = new HashMap<>(eventProperties);
        }
        if (properties != null) {
            all.putAll(properties);
        }
        Log.v("Heap", "track " + event + " " + all);
    }

    public static void addEventProperties(Map<String, String> properties) {
        synchronized (eventProperties) {
            eventProperties.putAll(properties);
        }
    }

    public static void removeEventProperty(String name) {
        synchronized (eventProperties) {
            eventProperties.remove(name);
        }
    }
}
