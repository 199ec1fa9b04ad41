/*
 * Estimates network connection quality from transfer sizes and durations and records each time the
 * quality changes. logBandwidth folds each sample into a running mean, classifies that mean into a
 * ConnectionQuality bucket at set sample counts, and on a change stores a timestamped
 * ConnectionStat and notifies listeners. getQualityIntervals turns those timestamped entries into
 * intervals over a time range. One lock guards the sampling state and the interval map, and the
 * memory cleaner clears recorded intervals through cleanCollections.
 */
package io.embrace.android.embracesdk;

import com.fernandocejas.arrow.checks.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

import java9.util.stream.StreamSupport;

final class EmbraceConnectionClassService implements ConnectionClassService, MemoryCleanerListener {
    /**
     * The thresholds are in bits per millisecond: below 150 is POOR, below 550 MODERATE, below
     * 2000 GOOD, and anything higher EXCELLENT.
     */
    private static final int GOOD_BANDWIDTH = 2000;
    private static final int MODERATE_BANDWIDTH = 550;
    private static final int POOR_BANDWIDTH = 150;
    private static final int MINIMUM_BANDWIDTH = 10;
    /**
     * Classifies after every 5 samples and then restarts the average; while quality is still
     * UNKNOWN, a first classification also happens at 2 samples.
     */
    private static final int MINIMUM_SAMPLES_CONNECTION_CHANGE = 5;
    private static final int MINIMUM_SAMPLES_THRESHOLD = 2;
    /**
     * Transfers shorter than 5000 are ignored.
     */
    private static final long MINIMUM_CONTENT_LENGTH = 5000;

    /**
     * Volatile so that addListener, which reads without the lock, sees the latest values.
     */
    private volatile ConnectionQuality connectionQuality = ConnectionQuality.UNKNOWN;
    private volatile int currentBandwidthSampling = 0;
    private volatile int numberOfSamples = 0;
    private final Object lock = new Object();
    private final Set<ConnectionQualityListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Keyed by the wall-clock time of each change; each entry lasts until the next key.
     */
    private final NavigableMap<Long, ConnectionStat> qualityIntervals = new TreeMap<>();

    EmbraceConnectionClassService(MemoryCleanerService memoryCleanerService) {
        Preconditions.checkNotNull(memoryCleanerService);
        memoryCleanerService.addListener(this);
    }

    @Override
    public void addListener(ConnectionQualityListener listener) {
        // A new listener is called at once with the current quality as both old and new; an
        // exception it throws is logged, not propagated.
        listeners.add(listener);
        try {
            listener.onConnectionQualityChange(connectionQuality, connectionQuality, currentBandwidthSampling);
        } catch (Exception e) {
            EmbraceLogger.logDebug("Failed to notify ConnectionQualityListener", e);
        }
    }

    @Override
    public List<ConnectionQualityInterval> getQualityIntervals(long fromMillis, long toMillis) {
        synchronized (lock) {
            List<ConnectionQualityInterval> intervals = new ArrayList<>();

            // Adds the interval already in effect at fromMillis when it starts before it. If an
            // entry sits exactly at fromMillis, only the loop below adds it.
            Map.Entry<Long, ConnectionStat> entry = qualityIntervals.floorEntry(fromMillis);
            // Entries at 100 and 300 with a query of 200 to 400 give [100,300) here, then
            // [300,400) from the loop, since 300 has no higher key.
            if (entry != null && entry.getKey() < fromMillis) {
                ConnectionStat parent = entry.getValue();
                Long higher = qualityIntervals.ceilingKey(fromMillis);
                ConnectionQualityInterval newInterval = new ConnectionQualityInterval(
                    entry.getKey(),
                    higher != null ? higher : toMillis,
                    parent.connectionQuality,
                    parent.bandwidth
                );
                intervals.add(newInterval);
            }

            // Covers keys from fromMillis inclusive to toMillis exclusive. An interval ends at the
            // next key even when that key lies past toMillis.
            SortedMap<Long, ConnectionStat> map = qualityIntervals.subMap(fromMillis, toMillis);
            for (Map.Entry<Long, ConnectionStat> e : map.entrySet()) {
                long from = e.getKey();
                Long higher = qualityIntervals.higherKey(from);
                ConnectionStat quality = e.getValue();
                ConnectionQualityInterval newInterval = new ConnectionQualityInterval(
                    from,
                    higher != null ? higher : toMillis,
                    quality.connectionQuality,
                    quality.bandwidth
                );
                intervals.add(newInterval);
            }

            return intervals;
        }
    }

    @Override
    public void logBandwidth(long contentLength, long finishedTime) {
        if (contentLength < MINIMUM_CONTENT_LENGTH || finishedTime <= 0) {
            return;
        }
        // Bytes times 8 over milliseconds gives bits per ms; for example 10000 over 40 ms gives
        // 2000.
        double bandwidth = contentLength * 1.0d / finishedTime * 8; // bit per millisecond
        if (bandwidth < MINIMUM_BANDWIDTH) {
            // Prevent extremely bad spikes from refreshing the value.
            return;
        }

        synchronized (lock) {
            // A cumulative mean truncated to int: a mean of 100 from 1 sample plus a new sample of
            // 400 gives (100*1+400)/2 = 250.
            currentBandwidthSampling = (int) (
                (currentBandwidthSampling * numberOfSamples + bandwidth) / (numberOfSamples + 1)
            );
            numberOfSamples++;
            boolean scheduled = false;

            if (connectionQuality == ConnectionQuality.UNKNOWN
                && numberOfSamples == MINIMUM_SAMPLES_THRESHOLD) {
                // This ensure we notify listeners of the initial value.
                scheduled = true;
            }

            if (numberOfSamples == MINIMUM_SAMPLES_CONNECTION_CHANGE || scheduled) {
                ConnectionQuality old = connectionQuality;
                // Despite its name, this holds the mean just computed, captured before the reset
                // below zeroes it; it is what gets recorded and passed to listeners.
                int oldBandwidth = currentBandwidthSampling;

                // A mean of 250 falls into MODERATE.
                if (currentBandwidthSampling <= 0) {
                    connectionQuality = ConnectionQuality.UNKNOWN;
                } else if (currentBandwidthSampling < POOR_BANDWIDTH) {
                    connectionQuality = ConnectionQuality.POOR;
                } else if (currentBandwidthSampling < MODERATE_BANDWIDTH) {
                    connectionQuality = ConnectionQuality.MODERATE;
                } else if (currentBandwidthSampling < GOOD_BANDWIDTH) {
                    connectionQuality = ConnectionQuality.GOOD;
                } else if (currentBandwidthSampling >= GOOD_BANDWIDTH) {
                    connectionQuality = ConnectionQuality.EXCELLENT;
                }

                // After the reset, classification at 2 samples applies only while quality is
                // UNKNOWN, so later windows are classified at their 5th sample.
                if (numberOfSamples == MINIMUM_SAMPLES_CONNECTION_CHANGE) {
                    // Resets state of adding new samples.
                    currentBandwidthSampling = 0;
                    numberOfSamples = 0;
                }

                // An interval is recorded and listeners are told only when the bucket actually
                // changes.
                if (connectionQuality != old) {
                    qualityIntervals.put(System.currentTimeMillis(), new ConnectionStat(connectionQuality, oldBandwidth));
                    EmbraceLogger.logDebug("Connection quality change to " + connectionQuality);
                    notifyListeners(old, connectionQuality, oldBandwidth);
                }
            }
        }
    }

    @Override
    public void removeListener(ConnectionQualityListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void cleanCollections() {
        // Only the recorded quality intervals are cleared; listeners and the current sampling
        // state survive.
        synchronized (lock) {
            qualityIntervals.clear();
        }
    }

    /**
     * Called while the lock is held, so callbacks run under it; a failing listener is logged and
     * the rest are still notified.
     */
    private void notifyListeners(final ConnectionQuality old, final ConnectionQuality neww, final int oldBandwidth) {
        StreamSupport.stream(listeners).forEach(listener -> {
            try {
                listener.onConnectionQualityChange(old, neww, oldBandwidth);
            } catch (Exception e) {
                EmbraceLogger.logDebug("Failed to notify ConnectionQualityListener", e);
            }
        });
    }

    /**
     * Snapshot of the quality and mean bandwidth at a change, stored as a value in
     * qualityIntervals.
     */
    private class ConnectionStat {
        private final ConnectionQuality connectionQuality;
        private final int bandwidth;

        private ConnectionStat(ConnectionQuality connectionQuality, int bandwidth) {
            this.connectionQuality = connectionQuality;
            this.bandwidth = bandwidth;
        }
    }
}
