package net.evlaro.android.storage;

/** The timing storage read as formatted values ("" when nothing is stored under the key). */
public class TrackerStorage extends net.evlaro.android.timing.TrackerStorage implements ValueStore {
    @Override
    public String getValue(String key) {
        Long millis = get(key);
        return millis == null ? "" : format(millis);
    }
}
