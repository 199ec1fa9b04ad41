package net.evlaro.android.tracking.providers;

/** The analytics property a timing is reported under. */
public interface KeyProvider {
    String key();
}
