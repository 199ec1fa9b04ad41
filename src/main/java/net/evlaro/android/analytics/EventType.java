package net.evlaro.android.analytics;

/** Kinds of analytics events: a user action or a screen shown. */
public enum EventType {
    EVENT,
    SCREEN
}
