/*
 * Logs out on a background thread: builds the logout call from the API key and the auth key passed
 * in msg.obj, clears the stored auth key, then logs the returned status.
 */
package net.evlaro.android.task;

import android.net.Uri;
import android.os.Message;
import android.util.Log;

import net.evlaro.android.service.SlickSyncService;
import net.evlaro.android.util.SlickNetwork;
import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.util.SlickUtils;

public class LogoutTask extends SlickTask {
	
	private String authkey;

	public LogoutTask(SlickSyncService mService, Message msg) {
		super(mService, msg);
		if (msg.obj != null) {
			this.authkey = msg.obj.toString();
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			Uri.Builder request = SlickUtils.generateAPIBuilder("logout", true, SlickPreferences.evlaro_api_key, authkey);
			
			// Clearing before the request ends the local session even if the call below throws;
			// the exception is only printed.
			SlickPreferences.removeAuthKey();
			
			String status = SlickNetwork.get(SlickUtils.computeApiURL(request), this, null).getString("status");
			Log.d("Logout", "Logout Result: " + status);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
