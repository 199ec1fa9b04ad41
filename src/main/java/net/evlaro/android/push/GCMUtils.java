/*
 * Helpers for push registration. They check that Google Play services are available and keep the
 * registration id in SlickPreferences, tied to the app's version code. getRegistrationId returns
 * an empty string unless the registered flag is set and the stored version matches the running
 * app, so after an update the device counts as unregistered. storeRegistrationId writes the id,
 * version and flag together. unregisterPush clears them and then drops the GCM registration on a
 * background thread.
 */
package net.evlaro.android.push;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import net.evlaro.android.util.SlickPreferences;

public class GCMUtils {

    public static boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        boolean supported = true;
        // Any result other than SUCCESS counts as unsupported. No dialog is shown.
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i("PUSH", "This device is not supported.");
            supported = false;
        }
        return supported;
    }

    public static boolean checkPlayServicesWithNotification(Activity activity, boolean displayRecoverableNotification) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        boolean supported = true;
        if (resultCode != ConnectionResult.SUCCESS) {
            // A dialog appears only for errors the user can resolve, and only when the caller asks
            // for it. 900 is the request code passed to getErrorDialog.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && displayRecoverableNotification) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 900).show();
            } else {
                Log.i("PUSH", "This device is not supported.");
            }
            // False is returned for every non-success result, even when a dialog was shown.
            supported = false;
        }
        return supported;
    }

    public static boolean isRegistered(Context context){
        return !TextUtils.isEmpty(getRegistrationId(context));
    }

    public static String getRegistrationId(Context context) {
        String registrationId;
        if (!SlickPreferences.push_server_registered) {
            registrationId = "";
        } else {
            int registeredVersion = SlickPreferences.push_registered_version;
            int currentVersion = getAppVersion(context);
            // For example, stored version 12 and installed version 13 give an empty id.
            if (registeredVersion != currentVersion) {
                Log.i("PUSH", "App version changed.");
                registrationId = "";
            } else {
                registrationId = SlickPreferences.push_id;
            }
        }
        return registrationId;
    }

    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception is rethrown unchecked, so callers need no try block.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static void storeRegistrationId(Context context, String regId) {
        SlickPreferences.setString("evlaro_push_id", regId);
        SlickPreferences.setInt("evlaro_push_registered_versioncode", getAppVersion(context));
        SlickPreferences.setBoolean("evlaro_push_registered", true);
    }

    public static void unregisterPush(Context context){
        // Local state is cleared before the GCM call, and any IOException from that call is only
        // printed.
        SlickPreferences.setString("evlaro_push_id", null);
        SlickPreferences.setInt("evlaro_push_registered_versioncode", 0);
        SlickPreferences.setBoolean("evlaro_push_registered", false);
        new AsyncTask<Context, Void, Void>() {
            @Override
            protected Void doInBackground(Context... contexts) {
                //drop the device registration with GCM off the main thread
                try {
                    GoogleCloudMessaging.getInstance(contexts[0]).unregister();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(context);
    }

}
