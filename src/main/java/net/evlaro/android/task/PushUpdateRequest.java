/*
 * Sends the device's push settings to the server: the device token when one is stored, the device
 * id and type, and "1" or "0" flags for front-page and deal-alert notifications.
 */
package net.evlaro.android.task;

import android.content.Context;
import android.text.TextUtils;

import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.util.SlickUtils;

import org.json.JSONObject;

public class PushUpdateRequest extends SlickRequest<Void> {

	public PushUpdateRequest(Context context, SlickResults<Void> listener) {
		super("https://api.dealsapp.example/api/1/pushnotificationupdate.json", true, listener);
		
		// With an empty push id the token is left out, and only the device id identifies the
		// device.
		if (!TextUtils.isEmpty(SlickPreferences.push_id))
			append("devicetoken", SlickPreferences.push_id);
		append("deviceid", SlickUtils.getUID(context.getContentResolver()));
		append("fp", SlickPreferences.frontpage_notifications ? "1" : "0");
		append("dealalerts", SlickPreferences.alert_notifications ? "1" : "0");
		append("devicetype",  SlickUtils.getDeviceType());
	}

	@Override
	protected Void processData(JSONObject response) throws Exception {
		return null;
	}

}
