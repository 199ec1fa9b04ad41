/*
 * Sends an OAuth access token to Google's tokeninfo endpoint and returns the "user_id" field of
 * the reply; getString throws when that field is absent.
 */
package net.evlaro.android.task;

import org.json.JSONObject;

public class GoogleIDRequest extends SlickRequest<String> {
    public GoogleIDRequest(String authToken, SlickResults<String> listener) {
        super("https://www.googleapis.com/oauth2/v1/tokeninfo", false, listener,false);
        append("access_token",authToken);
    }

    @Override
    protected String processData(JSONObject data) throws Exception {
        return data.getString("user_id");
    }
}
