/*
 * Receives the broadcast the share chooser sends after a target is picked, and reports the chosen
 * app's package with the thread id and page name carried as extras.
 */
package net.evlaro.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class IntentCallbackReceiver extends BroadcastReceiver {
	public IntentCallbackReceiver() {}

	@Override
	public void onReceive(Context context, Intent intent) {
		int threadId = intent.getIntExtra("omn.threadId", 0);
		String pageName = intent.getStringExtra("omn.pageName");

		ComponentName componentName = (ComponentName) intent.getExtras().get(Intent.EXTRA_CHOSEN_COMPONENT);
		String packageName = componentName.getPackageName();

		AnalyticsTracker.trackShareCompleted(threadId, pageName, packageName);
	}
}
