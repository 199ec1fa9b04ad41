package net.evlaro.android.notifications;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class GCMInstanceIDListenerService extends FirebaseInstanceIdService {

    /**
     * Called when the InstanceID token is updated; re-registers the new token.
     */
    @Override
    public void onTokenRefresh() {
        // The superclass call comes first, then the server registration, which reads the current
        // token itself and returns early when no user auth key is saved.
        super.onTokenRefresh();
        PushRegistration.registerPushToken(getApplicationContext());

        FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
        if (instanceID != null)
        {
            String refreshedToken = instanceID.getToken();
            // the token itself is not written to the log
            Log.d("GCMInstanceIDListener", "refreshedToken: " + (refreshedToken != null ? "<redacted>" : "null"));

            // The refreshed token is handed on even when it is null.
            AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), refreshedToken);
        }
    }
}
