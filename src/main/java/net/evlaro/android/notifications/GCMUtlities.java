/*
 * Keeps the push registration id in SlickPreferences together with the app version code it was
 * obtained under. An id is reported as usable only when the server-registered flag is set and that
 * stored version matches the running app's version.
 */
package net.evlaro.android.notifications;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import net.evlaro.android.utility.SlickPreferences;

public class GCMUtlities {

    public static boolean isRegistered(Context context) {
        return !TextUtils.isEmpty(getRegistrationId(context));
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    public static int getAppVersion(Context context) {
        // Returns 0 when the context or its package name is null.
        int versionCode = 0;
        try {
        	if(context != null && context.getPackageName() != null){
        		PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        		versionCode = packageInfo.versionCode;
        	}
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is rethrown as an unchecked exception instead of being returned as
            // 0.
            throw new RuntimeException("Could not get package name: " + e);
        }
        return versionCode;
    }

    public static String getRegistrationId(Context context) {
        String registrationId = "";

        // An empty string is returned here, so isRegistered is false until the server-registered
        // flag is set.
        if(!SlickPreferences.push_server_registered)
            return registrationId;

        // Any change of version, up or down, counts. For example, a stored 41 against an installed
        // 42 returns an empty id, so a new token is needed.
        boolean registeredVersionTooOld = (SlickPreferences.push_registered_version != getAppVersion(context));

        if (registeredVersionTooOld) {
            Log.i("PUSH", "App version changed.");
            return registrationId;
        }
        
        registrationId = SlickPreferences.push_id;

        return registrationId;
    }

    public static void storeRegistrationId(Context ctx, String newPushId) {
        // The id, the version it was obtained under and the registered flag are written together,
        // which keeps them consistent for getRegistrationId.
        SlickPreferences.setString("evlaro_push_id", newPushId);
        SlickPreferences.setInt("evlaro_push_registered_versioncode", getAppVersion(ctx));
        SlickPreferences.setBoolean("evlaro_push_registered", true);
    }
}
