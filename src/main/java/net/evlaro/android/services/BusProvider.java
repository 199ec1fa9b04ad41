package net.evlaro.android.services;

import com.squareup.otto.Bus;

/**
 * Holds the app-wide Otto event bus
 */
public class BusProvider {
    /**
     * One bus for the whole process; poster and subscribers must share it for events to arrive.
     */
    private static final Bus bus = new Bus();

    public static Bus getBus() {
        return bus;
    }
}
