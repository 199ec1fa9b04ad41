/*
 * Stand-in for Firebase Messaging's service (not served): a plain Service; the host (or a test)
 * hands messages and new tokens to onMessageReceived / onNewToken. Nothing is received from a server.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
