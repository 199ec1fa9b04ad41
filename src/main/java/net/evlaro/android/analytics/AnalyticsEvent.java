/*
 * Holds one analytics event's type, name and properties. A null properties object is swapped for
 * an empty JSONObject in the constructor, so getProperties never returns null; that object is
 * handed out as is.
 */
package net.evlaro.android.analytics;

import org.json.JSONObject;

/** One analytics event: its type, name and properties. */
public class AnalyticsEvent {
    private final EventType type;
    private final String name;
    private final JSONObject properties;

    public AnalyticsEvent(EventType type, String name, JSONObject properties) {
        this.type = type;
        this.name = name;
        this.properties = properties != null ? properties : new JSONObject();
    }

    public EventType getType() { return type; }
    public String getName() { return name; }
    public JSONObject getProperties() { return properties; }
}
