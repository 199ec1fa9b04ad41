/* Stand-in for the Button SDK's logger (not served): writes to logcat. */
package com.rallelio.sdk.internal.util;

import android.util.Log;

public final class ButtonLog {

    public static void infoFormat(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }
}
