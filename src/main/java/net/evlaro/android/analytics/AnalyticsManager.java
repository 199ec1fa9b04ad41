package net.evlaro.android.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/** Hands each event to every registered provider; providers are found by name. */
public class AnalyticsManager {
    private final Map<String, AnalyticsProvider> providers = new LinkedHashMap<>();

    public synchronized AnalyticsManager addProvider(AnalyticsProvider provider) {
        providers.put(provider.getName(), provider);
        return this;
    }

    /** The provider of that name, or null when none is registered. */
    public synchronized AnalyticsProvider getAnalyticsProvider(String name) {
        return providers.get(name);
    }

    public synchronized void trackEvent(AnalyticsEvent event) {
        for (AnalyticsProvider provider : providers.values()) {
            provider.track(event);
        }
    }
}
