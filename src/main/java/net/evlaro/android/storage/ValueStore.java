package net.evlaro.android.storage;

/** Stored analytics values read by key. */
public interface ValueStore {
    String getValue(String key);
}
