package net.evlaro.android.timing;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/** The timings measured in this process, by key, in ms. */
public class TrackerStorage {
    private static final ConcurrentHashMap<String, Long> values = new ConcurrentHashMap<>();

    public void put(String key, long millis) {
        values.put(key, millis);
    }

    public Long get(String key) {
        return key == null ? null : values.get(key);
    }

    /** Seconds with two decimals, e.g. 1234 ms -> "1.23". */
    public String format(long millis) {
        return String.format(Locale.US, "%.2f", millis / 1000.0);
    }
}
