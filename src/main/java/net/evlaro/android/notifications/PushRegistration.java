/*
 * Registers the device's Firebase token with the backend and records the registration locally.
 * registerPushToken may first refresh the fire-deals mode, then marks the attempt as unsuccessful
 * with the current time. It returns early without an auth key or a token; otherwise it sends the
 * token with the three notification settings. The success callback sets the success flag, and
 * saveRegistration stores the token and version code.
 */
package net.evlaro.android.notifications;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.taplytics.sdk.TaplyticsVar;

import java.util.Date;

import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PushRegistration {
    private static String TAG = PushRegistration.class.getName();

    /**
     * Returns 0 when the context or its package name is null, or when the package is not found.
     */
    public static int getVersionCode(Context applicationContext) {
        int versionCode = 0;
        try {
            if (applicationContext != null && applicationContext.getPackageName() != null) {
                versionCode = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionCode;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, ex.toString());
        }
        return versionCode;
    }

    /**
     * Stores the token, the current version code and a registered flag, then has the application
     * report the advertising id again unless AppConfig skips it.
     */
    public static void saveRegistration(Context context, String registrationId) {
        AppPreferences.setString("evlaro_push_id", registrationId);
        AppPreferences.setInt("evlaro_push_registered_versioncode", getVersionCode(context));
        AppPreferences.setBoolean("evlaro_push_registered", true);

        if (!AppConfig.skipAdvertisingIdReport) {
            //forcing to resend advertising id
            EvlaroApplication.reportAdvertisingId();
        }
    }

    /**
     * Reads the FPNotification variable, defaulting to 1, and stores it as the fire-deals mode
     * sent for frontpage registration.
     */
    private static void saveFireDealsCount() {
        int fpdCount = new TaplyticsVar<Integer>("FPNotification", 1).get();
        AppPreferences.setInt("evlaro_firedeals", fpdCount);
    }

    public static void registerPushToken(Context context) {
        if (AppPreferences.fireDeals == AppPreferences.MODE_DEFAULT) {
            saveFireDealsCount();
        }

        // Both values are set before the auth and token checks, so an attempt that returns early
        // still records its time with success false.
        AppConfig.setBoolean("last_push_registration_success", false);
        AppConfig.setValue("last_push_registration_time", Long.valueOf(new Date().getTime()));

        if (AppPreferences.authKey == null || AppPreferences.authKey.isEmpty()) {
            return;
        }

        FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
        String fireToken = instanceID.getToken();
        // the token itself is not written to the log
        Log.d(TAG, "Firebase token: [" + (fireToken != null ? "<redacted>" : "null") + "]");
        int alert_notify = AppPreferences.alertNotifications ? 1 : 0;
        int forums_notify = AppPreferences.forumNotifications ? 1 : 0;
        // Frontpage uses the fire-deals mode when enabled and MODE_NONE otherwise; alerts and
        // forums are sent as 1 or 0.
        int frontpage_notify;
        if (AppPreferences.frontpageNotifications) {
            frontpage_notify = AppPreferences.fireDeals;
        } else {
            frontpage_notify = AppPreferences.MODE_NONE;
        }

        if (fireToken == null || fireToken.isEmpty()) {
            return;
        }

        ServiceHelper.getService().pushNotificationAuthenticated(
                AppPreferences.deviceId,
                fireToken,
                frontpage_notify,
                alert_notify,
                forums_notify,
                AppPreferences.authKey,
                ServiceHelper.getServiceUrl(),
                EvlaroUtils.getTimestampToken(),
                "android",
                ServiceHelper.getVersionCode(),
                new Callback<BaseModel>() {
                    @Override
                    public void success(BaseModel result, Response response) {
                        AppConfig.setBoolean("last_push_registration_success", true);
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                }
        );

        // Runs as soon as the request is issued, independent of whether the callback later reports
        // success.
        saveRegistration(context, fireToken);
    }
}
