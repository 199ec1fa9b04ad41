package net.evlaro.android.timing;

/** Measures the time a screen takes to show, paused while the app is in the background. */
public interface Tracker {
    void resume();

    void pause();

    /** Ends the measurement for the screen that has shown and stores it. */
    void registerScreen(String screenType);

    /** ms counted so far. */
    long elapsed();

    /** The key the measurement is stored under. */
    String getKey();
}
