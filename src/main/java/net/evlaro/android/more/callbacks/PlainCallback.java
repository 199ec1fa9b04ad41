package net.evlaro.android.more.callbacks;

/**
 * This callback passes no data or indication on what happened.
 */
public interface PlainCallback {
}
