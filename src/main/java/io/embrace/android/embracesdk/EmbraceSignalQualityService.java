/*
 * Tracks cellular signal strength while the app is in the foreground and signal collection is
 * enabled in config, and merges it with connection quality reports from another service. Phone
 * callbacks store strength samples at most once per 10 seconds in a time-keyed map and update a 0
 * to 4 signal level, which maps to a ConnectionQuality estimate. Reports from the connection class
 * service take precedence; the estimate is used only while those reports are UNKNOWN, which the
 * estimatedQuality flag tracks. Changes of the merged quality are forwarded to this service's own
 * listeners, and the stored samples are dropped when memory is cleaned.
 */
package io.embrace.android.embracesdk;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import e.b.a.a.a;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArraySet;

import java9.util.stream.StreamSupport;

final class EmbraceSignalQualityService extends PhoneStateListener
    implements SignalQualityService, ConnectionQualityListener, MemoryCleanerListener {

    private static final long MIN_TIME_BETWEEN_SAMPLES = 10000L; // 10 seconds
    private final Set<ConnectionQualityListener> listeners = new CopyOnWriteArraySet<>();
    private final TelephonyManager telephonyManager;
    private final ConfigService configService;
    private final SignalStrengthUtils signalStrengthUtils;
    /**
     * Latest level from the phone callbacks; 0 also means no reading yet.
     */
    private volatile int signalLevel = 0;
    private volatile ConnectionQuality lastQuality = ConnectionQuality.UNKNOWN;
    /**
     * True while the current quality comes from the signal level rather than the connection class
     * service; starts true so signal readings can set quality before any report arrives.
     */
    private volatile boolean estimatedQuality = true;
    private volatile int lastBandwidth = 0;
    /**
     * Guards against registering twice or unregistering when not registered.
     */
    private volatile boolean signalStrengthListening = false;

    /**
     * Samples keyed by wall-clock millis; a concurrent map, so getSignalMeasurements reads it
     * without a lock while callbacks insert.
     */
    private final NavigableMap<Long, SignalStrength> signalStrength = new ConcurrentSkipListMap<>();

    EmbraceSignalQualityService(Context context,
                                ConfigService configService,
                                ActivityService activityService,
                                ConnectionClassService connectionClassService,
                                MemoryCleanerService memoryCleanerService) {
        a.c(context, "context must not be null");
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        a.c(configService, "configService must not be null");
        this.configService = configService;

        a.c(connectionClassService, "connectionClassService must not be null");
        this.signalStrengthUtils = new SignalStrengthUtils(context);

        // No phone listener is registered here; that waits for onForeground or a config change
        // that enables it.
        configService.addListener(this);
        activityService.addListener(this);
        connectionClassService.addListener(this);
        a.b(memoryCleanerService);
        memoryCleanerService.addListener(this);
    }

    private void registerPhoneStateListener() {
        // The flag is set only after listen succeeds, so a failed attempt is retried on the next
        // foreground or config change.
        if (telephonyManager != null
            && configService.getConfig().getSignalStrengthEnabled()
            && !signalStrengthListening) {
            try {
                telephonyManager.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                signalStrengthListening = true;
            } catch (Exception e) {
                EmbraceLogger.logDebug("Failed to register signal strength listener", e);
            }
        }
    }

    private void deregisterPhoneStateListener() {
        if (telephonyManager != null && signalStrengthListening) {
            try {
                telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                signalStrengthListening = false;
            } catch (Exception e) {
                EmbraceLogger.logDebug("Failed to deregister signal strength listener", e);
            }
        }
    }

    private void notifyListeners(ConnectionQuality qualityOld, ConnectionQuality qualityNew, int bandwidth) {
        // Each listener is called in its own try so one failing listener does not stop the rest;
        // the copy-on-write set lets listeners be added or removed during this loop.
        StreamSupport.stream(listeners)
            .forEach(listener -> {
                try {
                    listener.onConnectionQualityChange(qualityOld, qualityNew, bandwidth);
                } catch (Exception e) {
                    EmbraceLogger.logDebug("Failed to notify ConnectionQualityListener", e);
                }
            });
    }

    @Override
    public void addListener(ConnectionQualityListener listener) {
        // The set ignores duplicate adds, but the current state is still replayed to the caller.
        listeners.add(listener);
        try {
            // Sends the current quality as both old and new so the new listener starts in sync
            // without waiting for a change.
            listener.onConnectionQualityChange(lastQuality, lastQuality, lastBandwidth);
        } catch (Exception e) {
            EmbraceLogger.logDebug("Failed to notify ConnectionQualityListener", e);
        }
    }

    @Override
    public void cleanCollections() {
        // After this, getSignalMeasurements returns nothing for earlier windows, and the next
        // callback stores a sample at once because the map is empty.
        signalStrength.clear();
    }

    @Override
    public void close() {
        EmbraceLogger.logDebug("Stopping EmbraceSignalQualityService");
        deregisterPhoneStateListener();
    }

    @Override
    public ConnectionQuality getEstimatedConnectionQuality() {
        // Maps the level from SignalStrengthUtils; any value outside 1 to 4, including the initial
        // 0, gives UNKNOWN.
        switch (signalLevel) {
            case 0:
                return ConnectionQuality.UNKNOWN;
            case 1:
                return ConnectionQuality.POOR;
            case 2:
                return ConnectionQuality.MODERATE;
            case 3:
                return ConnectionQuality.GOOD;
            case 4:
                return ConnectionQuality.EXCELLENT;
            default:
                return ConnectionQuality.UNKNOWN;
        }
    }

    @Override
    public List<SignalStrength> getSignalMeasurements(long startTime, long endTime) {
        // Start is inclusive and end exclusive; the values are copied into a new list.
        return new ArrayList<>(this.signalStrength.subMap(startTime, endTime).values());
    }

    @Override
    public void onBackground() {
        EmbraceLogger.logDebug("Pausing signal strength collection as app going to background");
        deregisterPhoneStateListener();
    }

    @Override
    public void onConfigChange(Config oldConfig, Config newConfig) {
        // Acts only when the enabled flag actually changed; the flags are compared with equals and
        // then unboxed.
        if (!oldConfig.getSignalStrengthEnabled().equals(newConfig.getSignalStrengthEnabled())) {
            if (newConfig.getSignalStrengthEnabled()) {
                registerPhoneStateListener();
                EmbraceLogger.logDebug("Starting signal strength listener as config was changed");
            } else {
                deregisterPhoneStateListener();
                EmbraceLogger.logDebug("Stopping signal strength listener as config was changed");
            }
        }
    }

    @Override
    public void onConnectionQualityChange(ConnectionQuality old,
                                          ConnectionQuality current,
                                          int bandwidth) {
        // An UNKNOWN report falls back to the signal estimate; if that is UNKNOWN too, no listener
        // is notified and lastQuality stays, though the bandwidth is still stored.
        if (current.equals(ConnectionQuality.UNKNOWN)) {
            ConnectionQuality estimated = this.getEstimatedConnectionQuality();
            if (estimated != ConnectionQuality.UNKNOWN) {
                // Listeners get the caller's old value, not lastQuality, which is updated only
                // after they are called.
                notifyListeners(old, estimated, bandwidth);
                lastQuality = estimated;
                estimatedQuality = true;
            }
        } else {
            // A known report switches off signal-based updates until the next UNKNOWN report.
            estimatedQuality = false;
            notifyListeners(old, current, bandwidth);
            lastQuality = current;
        }

        lastBandwidth = bandwidth;
    }

    @Override
    public void onForeground(boolean coldStart, long timestamp) {
        EmbraceLogger.logDebug("Resuming signal strength collection as app in foreground");
        registerPhoneStateListener();
    }

    @Override
    public void onSignalStrengthsChanged(android.telephony.SignalStrength strength) {
        long now = System.currentTimeMillis();
        // Stores at most one sample per 10 seconds. Example: with the last sample at 1000 ms, a
        // callback at 9000 ms is 8000 ms later, so nothing is stored; one at 11000 ms is stored.
        if (this.signalStrength.isEmpty() || now - this.signalStrength.lastKey() >= MIN_TIME_BETWEEN_SAMPLES) {
            SignalStrength received = SignalStrength.of(strength);
            signalStrength.put(now, received);
        }

        // The level is updated on every callback, even when the sample itself is skipped.
        signalLevel = signalStrengthUtils.getLevel(strength);
        // Overrides quality only while it is estimated and a real level is known; the bandwidth
        // sent is 0 because a signal reading carries none.
        if (estimatedQuality && signalLevel != 0) {
            ConnectionQuality estimated = getEstimatedConnectionQuality();
            if (!estimated.equals(lastQuality)) {
                notifyListeners(lastQuality, estimated, 0);
                lastQuality = estimated;
            }
        }
    }

    @Override
    public void removeListener(ConnectionQualityListener listener) {
        listeners.remove(listener);
    }
}
