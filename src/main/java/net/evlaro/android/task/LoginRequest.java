/*
 * Builds login calls to the account API, using either a username and password or a Google+ or
 * Facebook access token, and on success copies the returned profile into SlickPreferences. The
 * static authMethod is set by whichever factory or constructor ran last, and processData reads it
 * to label the login for MixPanel. A response flagged "needlink" skips the profile save and
 * returns a LoginResult that describes the account to link. Error codes 7 and 21 become specific
 * error types, and every other error clears the stored auth key.
 */
package net.evlaro.android.task;

import android.text.TextUtils;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import net.evlaro.android.analytics.MixPanelHelper;
import net.evlaro.android.util.SlickError;
import net.evlaro.android.util.SlickPreferences;

import org.json.JSONObject;

public class LoginRequest extends SlickRequest<LoginRequest.LoginResult> {
	
	/**
	 * This field is static and is written by each factory and by the password constructor, so when
	 * two requests overlap, the label tracked is the one from the request created last.
	 */
	private static String authMethod;
	
	static {
		//DEFAULT!
		authMethod = "Email";
	}
	
	/**
	 * A non-empty username adds "chosenusername" so the server can create an account under that
	 * name; a null or empty name sends "stopautocreate" instead.
	 */
	public static LoginRequest googleAuth(final String authKey, final String newUsername, SlickResults<LoginResult> listener) {
		authMethod = "Google+";
		return new LoginRequest("https://api.dealsapp.example/api/1/googlelogin.json", authKey, newUsername, 0, listener);
	}

	public static LoginRequest facebookAuth(final String authKey, final String newUsername, SlickResults<LoginResult> listener) {
		authMethod = "Facebook";
		Log.d("---->", "Facebook Oath");
		return new LoginRequest("https://api.dealsapp.example/api/1/facebooklogin.json", authKey, newUsername, 0, listener);
	}
	
	/**
	 * Sends the token together with an existing user id to attach the social account to that user;
	 * because there is no username, the request also carries "stopautocreate".
	 */
	public static LoginRequest googleAuthLink(final String authKey, final int linkUser, SlickResults<LoginResult> listener) {
		authMethod = "Google+";
		return new LoginRequest("https://api.dealsapp.example/api/1/googlelogin.json", authKey, null, linkUser, listener);
	}

	public static LoginRequest facebookAuthLink(final String authKey, final int linkUser, SlickResults<LoginResult> listener) {
		authMethod = "Facebook";
		Log.d("---->", "Facebook Oath");
		return new LoginRequest("https://api.dealsapp.example/api/1/facebooklogin.json", authKey, null, linkUser, listener);
	}

	/**
	 * A linkUserId of 0 means there is no account to link, so "userid" is left out.
	 */
	private LoginRequest(String authUrl, String socialAuthKey, String newUsername, int linkUserId, SlickResults<LoginResult> listener) {
		super(authUrl, true, listener);
		append("access_token", socialAuthKey);
		
		if (linkUserId != 0) {
			//we are linking to an existing user
			append("userid", linkUserId);
		}
		
		if (!TextUtils.isEmpty(newUsername)) {
			//this is a new username to be picked
			append("chosenusername", newUsername);
		} else {
			//this is a login attempt, not a new user, disable auto-create
			append("stopautocreate", "1");
		}
	}
	
	public LoginRequest(String username, String password, SlickResults listener) {
		super("https://api.dealsapp.example/api/1/login.json", true, listener);
		append("user", username);
		append("pass", password);
		authMethod = "Email";
	}

	@Override
	protected LoginResult processData(JSONObject response) throws Exception {
		Log.e("LoginSuccess", "Login response received");
		
		final LoginResult result;
		if (response.optBoolean("needlink")) {
			result = new LoginResult(response);
		} else {
			String auth = response.getString("auth_token");
			if (!TextUtils.isEmpty(auth)) {
				SlickPreferences.setString("evlaro_account_authkey", auth);
				SlickPreferences.setString("evlaro_account_username", response.getString("name"));
				SlickPreferences.setString("evlaro_account_email", response.getString("email"));
				SlickPreferences.setString("evlaro_account_title", response.getString("title"));
				SlickPreferences.setInt("evlaro_account_postcount", response.getInt("posts"));
				SlickPreferences.setInt("evlaro_account_reputation", response.getInt("reputation"));
				SlickPreferences.setString("evlaro_account_avatarurl", response.getJSONObject("avatar").optString("url", null));
				SlickPreferences.setInt("evlaro_account_avatarheight", response.getJSONObject("avatar").optInt("height", 100));
				SlickPreferences.setInt("evlaro_account_avatarwidth", response.getJSONObject("avatar").optInt("width", 100));
				SlickPreferences.setString("evlaro_anon_uuid", response.optString("auuid", null));
				SlickPreferences.setString("evlaro_account_user_id", response.optString("id", null));
				
				MixPanelHelper.trackAccountLogin(authMethod, response.getString("name"), response.getString("email"));
				
				result = new LoginResult();
			} else {
				throw new SlickError("Failed to login!");
			}
		}
		return result;
	}
	@Override
	protected void handleError(JSONObject response, int errorCode) throws SlickError {
		Log.e("LoginError", response instanceof JSONObject ? JSONObjectInstrumentation.toString(response) : response.toString());
		
		if (errorCode == 7) {
			throw new UserExistsError();
		} else if (errorCode == 21) {
			throw new UserDoesNotExistError();
		} else {
			SlickPreferences.removeAuthKey();
			throw new LoginError(response.optString("message", "Unknown Error " + errorCode));
		}
	}
	
	/**
	 * The only error type here whose message is meant to be displayed.
	 */
	public static class LoginError extends SlickError {
		public LoginError(String message) {
			super(message);
		}
		@Override
		public boolean shouldDisplayErrorMessage() {
			return true;
		}
	}
	public static class UserDoesNotExistError extends SlickError {
		public UserDoesNotExistError() {
			super("Error: User Does Not Exist");
		}
		@Override
		public boolean shouldDisplayErrorMessage() {
			return false;
		}
	}
	public static class UserExistsError extends SlickError {
		public UserExistsError() {
			super("Error: User Already Exists");
		}
		@Override
		public boolean shouldDisplayErrorMessage() {
			return false;
		}
	}
	
	/**
	 * The no-argument form means the login completed. The JSON form carries the name, avatar URL
	 * and id of the account that the social token must be linked to.
	 */
	public static class LoginResult {
		
		public final boolean linkSocialAccount;
		public final String linkUsername;
		public final String linkAvatar;
		/**
		 * Read from the response's "id"; optInt gives 0 when the key is absent.
		 */
		public final int slickUserId;
		
		public LoginResult() {
			this.linkSocialAccount = false;
			linkUsername = null;
			linkAvatar = null;
			slickUserId = 0;
		}
		
		public LoginResult(JSONObject response) {
			this.linkSocialAccount = response.optBoolean("needlink");
			this.linkUsername = response.optString("name");
			this.slickUserId = response.optInt("id");
			JSONObject avatar = response.optJSONObject("avatar");
			if (avatar != null)
				this.linkAvatar = avatar.optString("url");
			else
				this.linkAvatar = null;
		}
		
	}
	
}
