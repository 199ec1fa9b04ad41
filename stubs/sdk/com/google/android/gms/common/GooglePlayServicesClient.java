/* Stand-in for the old Play Services client interface (play-services 4-6, no longer published): connection callbacks. */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    void connect();

    void disconnect();

    boolean isConnected();

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
