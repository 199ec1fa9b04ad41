/*
 * Fetches app settings and turns the response into a SlickAppSettings, whose constructor also
 * writes the anonymous UUID and the two login-required flags into preferences. The request
 * constructor reads and resets static flags in SlickPreferences to decide whether to send the
 * "sdao" argument.
 */
package net.evlaro.android.task;

import android.text.TextUtils;

import net.evlaro.android.util.SlickPreferences;

import org.json.JSONObject;

public class AppSettingRequest extends SlickRequest<AppSettingRequest.SlickAppSettings> {

    public AppSettingRequest(boolean gcmIntent, SlickResults<SlickAppSettings> listener) {
        super("https://api.shopapp.example/api/1/appsettings.json", false, listener);
        // The new-user state is sent as "1" or "0".
        append("isnewuser", SlickPreferences.is_new_user ? "1" : "0");
        // "sdao" is sent on the first request built, or after the app returned from the
        // background; both flags are reset here, when the request is built rather than when it
        // succeeds, so later requests omit it. Its value is "push" when gcmIntent is true and
        // "organic" otherwise.
        if(!SlickPreferences.application_opened_argument_sent || SlickPreferences.application_was_running_in_background){
            append("sdao",gcmIntent ? "push" : "organic");
            SlickPreferences.application_opened_argument_sent = true;
            SlickPreferences.application_was_running_in_background = false;
        }
    }

    @Override
    protected SlickAppSettings processData(JSONObject data) throws Exception {
        return new SlickAppSettings(data);
    }

    public static class SlickAppSettings{
        public final boolean showNPS;
        public final String splashHtml, auuid;
        public final boolean showSplash, loginRequired, loginRequiredNewUser;
        private final JSONObject data;

        private SlickAppSettings(JSONObject data){
            this.showNPS = data.optBoolean("show_nps");
            this.splashHtml = data.optString("custom_message_body");
            // The splash needs both the flag and a non-empty body; optString gives "" for a
            // missing key, so a missing body turns the splash off.
            this.showSplash = data.optBoolean("show_custom_message") && !TextUtils.isEmpty(splashHtml);
            // Both login flags default to true when the response omits them.
            this.loginRequired = data.optBoolean("required_login", true);
            this.loginRequiredNewUser = data.optBoolean("required_login_new_user", true);
            // auuid is null when the key is absent, and that null is passed on to setString.
            this.auuid = data.optString("auuid",null);
            SlickPreferences.setString("evlaro_anon_uuid", auuid);
            SlickPreferences.setBoolean("evlaro_login_required", loginRequired);
            SlickPreferences.setBoolean("evlaro_login_required_new_users", loginRequiredNewUser);
            this.data = data;
        }

        public JSONObject getResponseData() {
            return data;
        }
    }
}
