package net.evlaro.android.utility;

/** The host the analytics of the React Native screens report against (the API host setting). */
public class Analytics {
    public static String baseUrl;
}
