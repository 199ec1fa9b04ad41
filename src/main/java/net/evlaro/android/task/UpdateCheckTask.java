/*
 * Checks in the background for a newer app version by sending the installed version name and
 * device type to the update endpoint. When the reply reports an outdated app and its version is
 * not the one stored as ignored, the store URL and version are handed back through addReturnData.
 * Failures are printed and swallowed, and the task always returns null.
 */
package net.evlaro.android.task;

import android.net.Uri;
import android.os.Message;
import android.util.Log;

import net.evlaro.android.service.SlickSyncService;
import net.evlaro.android.util.SlickNetwork;
import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.util.SlickUtils;

import org.json.JSONObject;

public class UpdateCheckTask extends SlickTask
{

	public UpdateCheckTask(SlickSyncService service, Message message)
	{
		super(service, message);
	}

	@Override
	protected String doInBackground(Void... params)
	{
		try
		{
			Uri apiHost = Uri.parse("https://api-android.evlaro.net/api/1/checkforupdate.json");

			Uri.Builder builder = apiHost.buildUpon();
			builder.appendQueryParameter("appversion", getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
			builder.appendQueryParameter("appdevice", SlickUtils.getDeviceType());

			java.net.URI uri = SlickUtils.computeApiURL(builder);
			JSONObject data = SlickNetwork.get(uri, this, null);

			// A missing "uptodate" counts as up to date; the ignored-version match ignores case.
			if (data.optBoolean("uptodate", true)
					|| data.optString("currentversion", "").equalsIgnoreCase(SlickPreferences.ignored_version))
			{
				Log.d("UpdateCheck", "Up to date! " + data.toString());
			}
			else
			{
				Log.d("UpdateCheck", "Out of date! " + data.toString());
				// Falls back to the store listing when no URL is given.
				addReturnData("appurl", data.optString("appurl", "market://details?id=net.evlaro.android"));
				addReturnData("appversion", data.optString("currentversion", null));
			}
		}
		catch (Exception e)
		{
			// Any failure leaves no return data, which reads the same as up to date.
			e.printStackTrace();
		}

		return null;
	}

}
