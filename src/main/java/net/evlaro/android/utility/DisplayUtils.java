package net.evlaro.android.utility;

import android.content.Context;

/** Display helpers; the others (dpToPx, keyboard, dialogs, auth) are AppUtils'/EvlaroUtils'. */
public class DisplayUtils extends AppUtils {
    public static int toPixels(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
