package net.evlaro.android.events;

/** Posted on the app's bus when newer deals are available above the visible ones. */
public class SeeNewDealsEvent {
}
