package net.evlaro.android.analytics;

import org.json.JSONObject;

/**
 * One analytics destination. Events are kept in memory (the last ones first dropped), together
 * with the context (device, app and user facts) that is sent with each event.
 */
public class AnalyticsProvider {
    private static final int MAX_EVENTS = 200;
    private final String name;
    private JSONObject context = new JSONObject();
    private final java.util.LinkedList<AnalyticsEvent> events = new java.util.LinkedList<>();

    public AnalyticsProvider(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public synchronized void setContext(JSONObject context) {
        this.context = context != null ? context : new JSONObject();
    }

    public synchronized JSONObject getContext() { return context; }

    public synchronized void track(AnalyticsEvent event) {
        events.add(event);
        if (events.size() > MAX_EVENTS) events.removeFirst();
    }

    public synchronized java.util.List<AnalyticsEvent> getEvents() {
        return new java.util.ArrayList<>(events);
    }
}
