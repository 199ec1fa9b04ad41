/*
 * Resets the frontpage state when it receives an intent with a true isfrontpage extra: the stored
 * frontpage count goes to 0 and the recent message list is emptied, so the next frontpage push
 * starts a fresh count.
 */
package net.evlaro.android.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import net.evlaro.android.utility.AppPreferences;

public class NotificationTracker extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent!=null && intent.getBooleanExtra("isfrontpage", false)) {
            Log.d("NotificationTracker", "Cancelled FP notification: "+AppPreferences.frontpageCount);
            AppPreferences.setInt("evlaro_push_frontpagecount", 0);
            AppPreferences.setStringList("evlaro_push_frontpagerecent", new ArrayList<String>());
        }
    }
}
