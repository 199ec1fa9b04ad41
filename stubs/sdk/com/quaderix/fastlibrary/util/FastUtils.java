/*
 * Stand-in for FastUtils of the in-house FastLibrary (not served): small helpers for links,
 * colours, strings, the clipboard and the last known location.
 */
package com.quaderix.fastlibrary.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;

public class FastUtils {

    public static void startUrlIntent(Context context, String url) {
        if (context == null || url == null || url.length() == 0) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("FastUtils", "No activity for " + url);
        }
    }

    public static int parseColor(String color, int defaultColor) {
        if (color == null || color.length() == 0) return defaultColor;
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    public static String getSafeString(Fragment fragment, int stringId) {
        return fragment.isAdded() ? fragment.getString(stringId) : "";
    }

    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /** The newest last-known fix of any provider, or null without one (or without permission). */
    public static Location getBestCachedLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (manager == null) return null;
        for (String provider : manager.getProviders(true)) {
            try {
                Location loc = manager.getLastKnownLocation(provider);
                if (loc != null && (best == null || loc.getTime() > best.getTime())) best = loc;
            } catch (SecurityException e) {
                Log.w("FastUtils", "No location permission for " + provider);
            }
        }
        return best;
    }
}
