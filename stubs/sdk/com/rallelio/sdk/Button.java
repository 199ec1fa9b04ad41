/*
 * Stand-in for the Button commerce SDK (an outside commerce service, not served): keeps the user
 * identifier locally and answers that no app action is available for any URL.
 */
package com.rallelio.sdk;

import android.content.Context;

import com.rallelio.sdk.models.AppAction;

import java.net.URL;

public final class Button {
    private static Button instance;

    private boolean started;
    private String userIdentifier;

    public interface ActionListener {
        void onAction(AppAction action);

        void onNoAction();
    }

    private Button() {
    }

    public static synchronized Button getButton(Context context) {
        if (instance == null) {
            instance = new Button();
        }
        return instance;
    }

    public void start() {
        started = true;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public boolean canGetAction(URL url) {
        return false;
    }

    public void getAction(URL url, String publisherReference, ActionListener listener) {
        listener.onNoAction();
    }

    public void logout() {
        userIdentifier = null;
    }
}
