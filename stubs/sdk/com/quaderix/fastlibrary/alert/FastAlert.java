/*
 * Stand-in for FastAlert of the in-house FastLibrary (not served): short on-screen notices of an
 * error or of a finished action.
 */
package com.quaderix.fastlibrary.alert;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class FastAlert {

    public static void error(Context context, View anchor, String message) {
        if (context != null && message != null) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void error(Fragment fragment, int messageId) {
        if (fragment.getActivity() != null) error(fragment.getActivity(), fragment.getView(), fragment.getString(messageId));
    }

    public static void done(Fragment fragment, int messageId) {
        if (fragment.getActivity() != null) Toast.makeText(fragment.getActivity(), messageId, Toast.LENGTH_SHORT).show();
    }
}
