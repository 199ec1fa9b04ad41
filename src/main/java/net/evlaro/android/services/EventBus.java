package net.evlaro.android.services;

import com.squareup.otto.Bus;

/** The app-wide Otto bus of BusProvider under the name the newer screens use. */
public class EventBus {
    public static Bus getInstance() {
        return BusProvider.getBus();
    }
}
