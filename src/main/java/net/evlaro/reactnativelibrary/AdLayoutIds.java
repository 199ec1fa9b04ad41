package net.evlaro.reactnativelibrary;

import net.evlaro.android.R;

/** The layout of one ad slot of the React Native screen (native ad assets and a banner frame). */
public final class AdLayoutIds {
    public static int adViewLayout = R.layout.react_native_ad_view;

    private AdLayoutIds() {
    }
}
