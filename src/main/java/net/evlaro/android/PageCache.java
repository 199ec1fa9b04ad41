package net.evlaro.android;

import android.util.Log;

import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The response cache the hosts (NavigationPage, SearchActivity) keep for their screens: one per
 * process, keyed by screen ("ForumSummary", "CouponSummary", "Messages" ...). Each entry is kept
 * as the response's JSON with the time it was stored, so a reader gets its own copy and can judge
 * its age with EvlaroUtils.isWithinMinutes.
 */
public final class PageCache {

    private static final String TAG = PageCache.class.getName();

    private static final Gson gson = new Gson();
    private static final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private static final class Entry {
        final String json;
        final long timestamp;

        Entry(String json, long timestamp) {
            this.json = json;
            this.timestamp = timestamp;
        }
    }

    private PageCache() {
    }

    public static void put(String key, Object value, Class type) {
        if (key == null || value == null) {
            return;
        }
        try {
            entries.put(key, new Entry(gson.toJson(value, type != null ? type : value.getClass()), System.currentTimeMillis()));
        } catch (Exception e) {
            Log.e(TAG, "put " + key + ": " + e, e);
        }
    }

    /**
     * A missing entry, or one that can't be read back as type, is a miss (null).
     */
    public static <T> T get(String key, Class<T> type) {
        Entry entry = key == null ? null : entries.get(key);
        if (entry == null) {
            return null;
        }
        try {
            return gson.fromJson(entry.json, type);
        } catch (Exception e) {
            Log.e(TAG, "get " + key + ": " + e, e);
            return null;
        }
    }

    public static Long getTimestamp(String key) {
        Entry entry = key == null ? null : entries.get(key);
        return entry == null ? null : entry.timestamp;
    }

    public static boolean contains(String key) {
        return key != null && entries.containsKey(key);
    }

    public static void remove(String key) {
        if (key != null) {
            entries.remove(key);
        }
    }

    public static void clear() {
        entries.clear();
    }
}
