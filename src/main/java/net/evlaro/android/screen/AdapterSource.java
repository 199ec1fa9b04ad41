package net.evlaro.android.screen;

/**
 * Which kind of host builds a ScreenAdapter; the adapter reports it with the rows it tracks.
 */
public enum AdapterSource {
    SCREEN
}
