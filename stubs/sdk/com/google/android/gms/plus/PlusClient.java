/*
 * Stand-in for the old Google+ sign-in client (play-services-plus, no longer published). Google+
 * sign-in is gone, so connect() always reports "not signed in" (SIGN_IN_REQUIRED, no resolution)
 * to the failure listener on the main thread, and the client never becomes connected.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;

public class PlusClient implements GooglePlayServicesClient {
    private final OnConnectionFailedListener failedListener;

    private PlusClient(OnConnectionFailedListener failedListener) {
        this.failedListener = failedListener;
    }

    @Override
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
            }
        });
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    public void clearDefaultAccount() {
    }

    /** The signed-in account's name; nobody is signed in, so null. */
    public String getAccountName() {
        return null;
    }

    /** The signed-in person; nobody is signed in, so null. */
    public Person getCurrentPerson() {
        return null;
    }

    public static class Builder {
        private final OnConnectionFailedListener failedListener;

        public Builder(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
            this.failedListener = failedListener;
        }

        public Builder setActions(String... actions) {
            return this;
        }

        public Builder setScopes(String... scopes) {
            return this;
        }

        public PlusClient build() {
            return new PlusClient(failedListener);
        }
    }
}
