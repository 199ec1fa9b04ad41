/*
 * Time accumulates in counted: each pause adds the stretch since resumedAt, and elapsed adds the
 * stretch still running. Timing starts running from the given startTime, not from construction.
 * Methods that change or read the count are synchronized, so calls from different threads see one
 * consistent total.
 */
package net.evlaro.android.timing;

import net.evlaro.android.tracking.providers.KeyProvider;

/**
 * Counts the ms from start, leaving out paused stretches; the first registerScreen stores the
 * count under the provider's key.
 */
public class TrackerImpl implements Tracker {
    private final String name;
    private final KeyProvider keyProvider;
    private final TrackerStorage storage;
    private long counted;
    private long resumedAt;
    private boolean running = true;
    private boolean registered;

    public TrackerImpl(String name, KeyProvider keyProvider, long startTime, TrackerStorage storage) {
        this.name = name;
        this.keyProvider = keyProvider;
        this.storage = storage;
        this.resumedAt = startTime;
    }

    @Override
    public synchronized void resume() {
        if (!running) {
            running = true;
            resumedAt = System.currentTimeMillis();
        }
    }

    @Override
    public synchronized void pause() {
        if (running) {
            counted += System.currentTimeMillis() - resumedAt;
            running = false;
        }
    }

    @Override
    public synchronized void registerScreen(String screenType) {
        if (!registered) {
            registered = true;
            // Only the first call stores, whatever its screenType. Example: start 0, pause 300,
            // resume 1000, register 1200 stores 300 + 200 = 500.
            storage.put(getKey(), elapsed());
        }
    }

    @Override
    public synchronized long elapsed() {
        return counted + (running ? System.currentTimeMillis() - resumedAt : 0);
    }

    @Override
    public String getKey() {
        return name + keyProvider.key();
    }
}
