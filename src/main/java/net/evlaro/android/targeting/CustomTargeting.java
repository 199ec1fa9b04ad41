package net.evlaro.android.targeting;

import net.evlaro.android.utility.AppConfig;

/** The app-wide ad targeting pair: how many times this install has launched the app. */
public class CustomTargeting {
    public String getKey() {
        return "launches";
    }

    public long getValue() {
        return AppConfig.launchCount;
    }
}
