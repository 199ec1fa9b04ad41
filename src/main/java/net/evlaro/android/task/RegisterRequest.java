/*
 * Registers a new account with email, username, password and a newsletter flag, tagged with source
 * "android". On success it stores the returned auth token and profile under the same preference
 * keys LoginRequest uses. Any error clears the stored auth key and is raised as
 * LoginRequest.LoginError so its message is shown.
 */
package net.evlaro.android.task;

import net.evlaro.android.util.SlickError;
import net.evlaro.android.util.SlickPreferences;

import org.json.JSONObject;

public class RegisterRequest extends SlickRequest {

	public RegisterRequest(String email, String username, String password, boolean newsletter, SlickResults listener) {
		super("https://api.dealsapp.example/api/1/userregister.json", true, listener);
		append("email", email);
		append("username", username);
		append("password", password);
		append("newsletter", newsletter ? 1 : 0);
		append("source", "android");
	}

	@Override
	protected Object processData(JSONObject response) throws Exception {
		String auth = response.getString("auth_token");
		SlickPreferences.setString("evlaro_account_authkey", auth);
		SlickPreferences.setString("evlaro_account_username", response.getString("name"));
		SlickPreferences.setString("evlaro_account_title", response.getString("title"));
		SlickPreferences.setInt("evlaro_account_postcount", response.getInt("posts"));
		SlickPreferences.setInt("evlaro_account_reputation", response.getInt("reputation"));
		SlickPreferences.setString("evlaro_account_avatarurl", response.getJSONObject("avatar").optString("url", null));
		SlickPreferences.setInt("evlaro_account_avatarheight", response.getJSONObject("avatar").optInt("height", 100));
		SlickPreferences.setInt("evlaro_account_avatarwidth", response.getJSONObject("avatar").optInt("width", 100));
		SlickPreferences.setString("evlaro_anon_uuid", response.optString("auuid", null));
		return null;
	}
	
	@Override
	protected void handleError(JSONObject response, int errorCode) throws SlickError {
		SlickPreferences.removeAuthKey();
		throw new LoginRequest.LoginError(response.optString("message", "Unknown Error " + errorCode));
	}
	
}
