package net.evlaro.android.utility;

import net.evlaro.android.model.Forum;

/** Shared state of the forum screens, mirrored from AppPreferences (see AppSettings.sync). */
public class Globals {
    public static Forum currentForum;
    public static String authToken;
    public static boolean darkMode;
    public static boolean darkTheme;
}
