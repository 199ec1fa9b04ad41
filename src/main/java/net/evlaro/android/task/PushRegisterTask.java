/*
 * Runs one push-notification action, chosen by arg1, on a background thread, using the device's
 * content resolver and the push settings cached in SlickPreferences.
 */
package net.evlaro.android.task;

import android.os.Message;
import android.text.TextUtils;

import net.evlaro.android.service.SlickSyncService;
import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.util.SlickUtils;

public class PushRegisterTask extends SlickTask {
	
	/**
	 * Values of arg1: 1 registers the stored push id with both notification flags, 2 unregisters,
	 * and 3 updates the flags.
	 */
	public static final int PUSH_REGISTER = 1;
	public static final int PUSH_UNREGISTER = 2;
	public static final int PUSH_UPDATE = 3;

	public PushRegisterTask(SlickSyncService mService, Message msg) {
		super(mService, msg);
	}

	@Override
	protected String doInBackground(Void... params) {
		switch (getArg1()) {
			case PUSH_REGISTER:
				SlickUtils.registerPushID(getContentResolver(), SlickPreferences.push_id, SlickPreferences.frontpage_notifications, SlickPreferences.alert_notifications);
				break;
			case PUSH_UNREGISTER:
				SlickUtils.unregisterPushID(getContentResolver());
				break;
			case PUSH_UPDATE:
				// An update is skipped when no push id is stored. An arg1 outside 1 to 3 matches
				// no case, so the task does nothing.
				if (!TextUtils.isEmpty(SlickPreferences.push_id)) {
					SlickUtils.updatePushPreferences(getContentResolver(), SlickPreferences.frontpage_notifications, SlickPreferences.alert_notifications, SlickPreferences.push_id);
				}
				break;
		}
		return null;
	}
}
