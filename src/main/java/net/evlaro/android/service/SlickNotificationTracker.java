/*
 * Receives broadcasts and, when the intent carries isfrontpage set to true, zeroes the stored
 * front page push count and empties its recent list; a null intent or any other intent changes
 * nothing.
 */
package net.evlaro.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import net.evlaro.android.util.SlickPreferences;

public class SlickNotificationTracker extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent != null){
			if(intent.getBooleanExtra("isfrontpage", false)){
				Log.d("SlickNote", "Cancelled FP notification: "+SlickPreferences.frontpage_notification_count);
				SlickPreferences.setInt("evlaro_push_frontpagecount", 0);
				SlickPreferences.setStringList("evlaro_push_frontpagerecent", new ArrayList<String>());
			}
		}

	}

}
