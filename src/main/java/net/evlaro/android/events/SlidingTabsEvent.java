package net.evlaro.android.events;

/** Posted on the app's bus to show or hide a screen's sliding tabs. */
public class SlidingTabsEvent {
    public final boolean showTabs;

    public SlidingTabsEvent(boolean showTabs) {
        this.showTabs = showTabs;
    }
}
