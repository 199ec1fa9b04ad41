/*
 * Static entry points that build a JSONObject of event data and hand it to trackEvent(String,
 * JSONObject), the one method that every overload and alias ends in. That method passes the event
 * to the app's analytics manager when one exists, converts it to a map for AnalyticsTracker, and
 * logs it. threadProperties, postProperties and mergeProperties build property objects for callers
 * to pass in. The public static fields hold screen, paging, login and deeplink state that any
 * caller may read or set.
 */
package net.evlaro.android;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import net.evlaro.android.analytics.AnalyticsEvent;
import net.evlaro.android.analytics.EventType;
import net.evlaro.android.model.Post;
import net.evlaro.android.model.Thread;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Event analytics of the newer screens. Every event goes to the app's AnalyticsManager (its
 * providers) and to the Adobe tracker (AnalyticsTracker.trackAction), and counts in eventCount.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    /**
     * Rises once per event, because every overload funnels into one method.
     */
    public static int eventCount;
    public static int screenId;
    public static String errorAction = "Error";
    public static String errorLabel = "Thread Load Error";
    public static String threadErrorLabel = "Thread Retrieve Error";
    public static boolean isLoadingThread;
    public static boolean threadLoading;
    public static String threadSource = "unknown";
    public static int popularPageCount = 1;
    public static int frontpagePageCount = 1;
    public static int forYouPageCount = 1;
    public static int authenticationStatus;
    public static Uri lastDeeplink;

    public static void trackEvent(String name, JSONObject properties) {
        eventCount++;
        // Null properties become an empty object, so the tracker and the log always get one.
        JSONObject props = properties != null ? properties : new JSONObject();
        // The manager may be null, for example before the application sets it. The event still
        // reaches the tracker.
        if (EvlaroApplication.analyticsManager != null) {
            EvlaroApplication.analyticsManager.trackEvent(new AnalyticsEvent(EventType.EVENT, name, props));
        }
        AnalyticsTracker.trackAction(name, toMap(props));
        Log.d(TAG, name + " " + props);
    }

    public static void trackEvent(String name, Bundle properties) {
        trackEvent(name, toJson(properties));
    }

    /** A categorised event: category, action and label. */
    public static void trackEvent(String category, String action, String label) {
        // The action becomes the event name, and category and label travel as properties. A null
        // one is left out, because org.json removes a key that is put with null.
        JSONObject props = new JSONObject();
        put(props, "category", category);
        put(props, "label", label);
        trackEvent(action, props);
    }

    public static void track(String name, JSONObject properties) { trackEvent(name, properties); }
    public static void trackJsonEvent(String name, JSONObject properties) { trackEvent(name, properties); }
    public static void logJsonEvent(String name, JSONObject properties) { trackEvent(name, properties); }
    public static void logEvent(String name, Bundle properties) { trackEvent(name, properties); }

    /** Sign-in or registration result: status 1 = success, 0 = failure. */
    public static void trackAuthentication(int status, String method, boolean onboarding) {
        // Kept in authenticationStatus for any later reader. trackLogin does the same with the
        // event name Login.
        authenticationStatus = status;
        JSONObject props = new JSONObject();
        put(props, "Status", status);
        put(props, "Method", method);
        put(props, "Onboarding", onboarding);
        trackEvent("Authentication", props);
    }

    /** Login result as a status code (1 = logged in; other codes tell the failure). */
    public static void trackLogin(int status, String method, boolean onboarding) {
        authenticationStatus = status;
        JSONObject props = new JSONObject();
        put(props, "Status", status);
        put(props, "Method", method);
        put(props, "Onboarding", onboarding);
        trackEvent("Login", props);
    }

    public static void trackFeedPage(String feed, String origin, int page) {
        JSONObject props = new JSONObject();
        put(props, "Feed", feed);
        put(props, "Origin", origin);
        put(props, "Page", page);
        trackEvent("View Feed", props);
    }

    public static void registerDeeplink(Uri uri) {
        // A null uri clears lastDeeplink but leaves referrerSource as it was.
        lastDeeplink = uri;
        if (uri != null) {
            AnalyticsTracker.referrerSource = "deeplink";
        }
    }

    /**
     * Thread is the app's model class, not java.lang.Thread. Its fields are added only when a
     * thread is given. The click and section values are always put, so null ones drop out.
     */
    public static JSONObject threadProperties(Thread thread, String clickOrigin, String clickSection, String section, Boolean missing) {
        JSONObject props = new JSONObject();
        if (thread != null) {
            put(props, "Thread ID", thread.getThreadId());
            put(props, "Title", thread.getTitle());
            put(props, "Forum ID", thread.getForumId());
            put(props, "Store", thread.getStoreName());
            put(props, "Price", thread.getPrice());
        }
        put(props, "Click Origin", clickOrigin);
        put(props, "Click Section", clickSection);
        put(props, "Section", section);
        put(props, "Missing", missing);
        return props;
    }

    public static JSONObject postProperties(Thread thread, Post post, Boolean shipping) {
        JSONObject props = new JSONObject();
        if (post != null) put(props, "Post ID", post.getId());
        if (thread != null) put(props, "Thread ID", thread.getThreadId());
        put(props, "Shipping", shipping);
        return props;
    }

    /** The properties of both; the second wins where both have a key. */
    public static JSONObject mergeProperties(JSONObject first, JSONObject second) {
        // Null sources are skipped. For example, first {a:1, b:2} and second {b:3} give {a:1,
        // b:3}.
        JSONObject merged = new JSONObject();
        for (JSONObject source : new JSONObject[]{first, second}) {
            if (source == null) continue;
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                put(merged, key, source.opt(key));
            }
        }
        return merged;
    }

    private static void put(JSONObject object, String key, Object value) {
        // A value org.json rejects, such as a NaN number, is logged and left out so the event
        // still goes through.
        try {
            object.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "put " + key + ": " + e);
        }
    }

    private static JSONObject toJson(Bundle bundle) {
        JSONObject props = new JSONObject();
        // A null bundle gives an empty object.
        if (bundle != null) {
            for (String key : bundle.keySet()) put(props, key, bundle.get(key));
        }
        return props;
    }

    private static Map<String, Object> toMap(JSONObject props) {
        Map<String, Object> map = new HashMap<>();
        // A copy of every key and its stored value, in the map form that
        // AnalyticsTracker.trackAction takes.
        Iterator<String> keys = props.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, props.opt(key));
        }
        return map;
    }
}
