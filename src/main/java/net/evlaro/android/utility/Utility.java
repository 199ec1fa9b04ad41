/*
 * Static helpers for the forum post screens. Most of them hand off to EvlaroUtils, AppUtils or
 * AppPreferences. The keyboard and manifest lookups talk to Android system services directly.
 */
package net.evlaro.android.utility;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.inputmethod.InputMethodManager;

import com.afollestad.materialdialogs.MaterialDialog;

/** Helpers of the forum post screens. */
public class Utility {
    public static void toggleKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, and the check skips the call in that case. SHOW_FORCED
        // toggling shows the keyboard when it is hidden and hides it when it is shown.
        if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static String getDeviceId() {
        return AppPreferences.deviceId;
    }

    public static MaterialDialog.Builder createAlertDialog(Context context, String title, String message) {
        return EvlaroUtils.createOkDialog(context, title, message);
    }

    public static void handleInvalidSession(Activity activity) {
        AppUtils.handleInvalidAuth(activity);
    }

    /** The Facebook application id from the manifest's meta-data. */
    public static String getMetadataApplicationId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Returns null when the manifest has no meta-data bundle or no such key, and also when
            // the package lookup fails, so callers must handle null.
            return info.metaData == null ? null : info.metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
