/*
 * Obtains a GCM registration token on a background thread, stores it locally with the current app
 * version, and queues its upload to the push-notification service. The task's Boolean result
 * reports only whether the token was obtained and stored, not whether the server accepted it. The
 * upload's success callback turns on a set of notification preferences, while its failure clears
 * the sent and registered flags.
 */
package net.evlaro.android.notifications;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import net.evlaro.android.model.BaseModel;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.SlickPreferences;
import net.evlaro.android.utility.SlickUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GCMRegisterTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "GCMRegisterTask";
    /**
     * Kept for the task's lifetime to get the GCM instance and the version code stored with the
     * token.
     */
    private Context context;

    public GCMRegisterTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean registered;
        try {
            // register blocks while it contacts GCM, which is why this runs in doInBackground
            // rather than on the main thread.
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String token = gcm.register("YOUR_GCM_SENDER_ID");
            Log.i(TAG, "GCM Registration Token received");

            // The flag and the stored id are set before the call is queued; a failed call clears
            // both, so the next start registers again.
            SlickPreferences.setBoolean("sentTokenToServer", true);
            GCMUtlities.storeRegistrationId(context, token);
            // This only queues an asynchronous request with a callback, so reaching registered =
            // true happens before the server has replied.
            sendRegistrationToServer(token);
            registered = true;
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            SlickPreferences.setBoolean("sentTokenToServer", false);
            registered = false;
        }

        return registered;
    }

    /**
     * Sends the device id and the token with three constant 1 arguments, followed by the same
     * authentication arguments the other service calls use.
     */
    private void sendRegistrationToServer(String token) {
        Log.d(TAG, "Token sent to server");

        ServiceHelper.get().pushNotificationAuthenticated(SlickPreferences.device_id,
                token,
                1,
                1,
                1,
                SlickPreferences.account_authkey,
                ServiceHelper.getApiKey(),
                SlickUtils.getTimestampToken(),
                "android",
                ServiceHelper.getVersionCode(),
                new Callback<BaseModel>() {
                    @Override
                    public void success(BaseModel status, Response response) {
                        // The reply's status is not read; any successful response enables the
                        // front-page, alert, forum and combine switches and sets firedeals to
                        // FRONTPAGE_DEALS.
                        SlickPreferences.setBoolean("evlaro_fp_notifications", true);
                        SlickPreferences.setBoolean("evlaro_alert_notifications", true);
                        SlickPreferences.setBoolean("evlaro_forum_notifications", true);
                        SlickPreferences.setInt("evlaro_firedeals", SlickPreferences.FRONTPAGE_DEALS);
                        SlickPreferences.setBoolean("evlaro_fp_notifications_combine", true);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d(TAG, "Failed to send token to server", error);
                        SlickPreferences.setBoolean("sentTokenToServer", false);
                        // Clears the registered flag that storeRegistrationId set, in addition to
                        // sentTokenToServer.
                        SlickPreferences.setBoolean("evlaro_push_registered", false);
                    }
                });
    }
}
