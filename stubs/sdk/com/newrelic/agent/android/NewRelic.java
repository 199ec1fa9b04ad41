/* Stand-in for the New Relic Android agent (not served): logs attributes and events to logcat, reports nothing. */
package com.newrelic.agent.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class NewRelic {
    private static final String TAG = "NewRelic";

    private final String applicationToken;

    private NewRelic(String applicationToken) {
        this.applicationToken = applicationToken;
    }

    public static NewRelic withApplicationToken(String applicationToken) {
        return new NewRelic(applicationToken);
    }

    public void start(Context context) {
        Log.d(TAG, "agent not started: no New Relic collector in this build");
    }

    public static boolean setAttribute(String name, String value) {
        Log.v(TAG, "attribute " + name + "=" + value);
        // Returns true for any name and value though nothing is kept, where the agent reports
        // whether it accepted the attribute.
        return true;
    }

    public static boolean recordEvent(String eventType, Map<String, Object> attributes) {
        Log.v(TAG, "event " + eventType + " " + attributes);
        return true;
    }
}
