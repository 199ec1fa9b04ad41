/*
 * Keeps one shared, lazily created tally of how often each named category has occurred; the
 * TreeMap keeps the categories in sorted key order.
 */
package com.flurry.sdk.ads;

import java.util.TreeMap;

public class EventCounter {
    public static final String TAG = EventCounter.class.getSimpleName();
    private static EventCounter instance = null;
    public final TreeMap<String, Integer> counts = new TreeMap();

    public static synchronized EventCounter getInstance() {
        EventCounter eventCounter;
        synchronized (EventCounter.class) {
            if (instance == null) {
                instance = new EventCounter();
            }
            eventCounter = instance;
        }
        return eventCounter;
    }

    // Adds one to the count kept for the given category, starting at 1.
    public final void increment(String category) {
        // Locking the map makes the read and the put one step, so two concurrent increments of "x"
        // from 4 give 6, not 5.
        synchronized (this.counts) {
            Integer count = (Integer) this.counts.get(category);
            this.counts.put(category, count != null ? Integer.valueOf(count.intValue() + 1) : Integer.valueOf(1));
        }
    }
}
