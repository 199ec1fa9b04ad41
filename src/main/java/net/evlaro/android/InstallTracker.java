/*
 * A broadcast receiver with a public no-argument constructor whose onReceive takes no action on
 * any intent.
 */
package net.evlaro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallTracker extends BroadcastReceiver {

	public InstallTracker(){}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
