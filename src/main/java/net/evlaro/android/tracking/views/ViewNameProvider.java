package net.evlaro.android.tracking.views;

/** The screen view event that carries the load timings: the first feed the app shows. */
public class ViewNameProvider {
    public static final String NAME = "View Frontpage";

    public String name() {
        return NAME;
    }

    public String getValue() {
        return NAME;
    }
}
