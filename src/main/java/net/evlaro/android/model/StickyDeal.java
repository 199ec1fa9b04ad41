package net.evlaro.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evlaro.android.utility.Utils;

/**
 * Keeps the times a deal was seen and drops those older than duration minutes.
 */
public class StickyDeal implements Serializable {
    int duration;
    List<Long> timestamps;

    /**
     * A null timestamp is stored as given, and it will throw when unboxed in cleanTimestamps.
     */
    public StickyDeal(int duration, Long timestamp) {
        this.duration = duration;
        addTimestamp(timestamp);
    }

    public void addTimestamp(Long timestamp) {
        if (timestamps == null) {
            timestamps = new ArrayList<>();
        }
        timestamps.add(timestamp);
    }

    /**
     * Removes expired entries and reports whether none are left; a list never created counts as
     * empty. The window is passed on as duration, in minutes.
     */
    public boolean cleanTimestamps() {
        if (timestamps == null) {
            return true;
        }
        Iterator<Long> iterator = timestamps.iterator();
        while (iterator.hasNext()) {
            long time = iterator.next();
            if (!Utils.isWithinMinutes(time, duration)) {
                iterator.remove();
            }
        }
        return timestamps.isEmpty();
    }

    public int getTimestampsCount() {
        return timestamps != null ? timestamps.size() : 0;
    }
}
