/*
 * Registers an API key for this device: the constructor derives the key from the device identifier
 * and appends both values, and processData saves the key to preferences once a response is
 * processed, returning null.
 */
package net.evlaro.android.task;

import android.content.Context;

import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.util.SlickUtils;

import org.json.JSONObject;

public class APIKeyRequest extends SlickRequest {
    private String apiKey;

    public APIKeyRequest(Context context, SlickResults listener) {
        super("https://api.shopapp.example/api/1/apiregister.json", true, listener);
        String deviceId = SlickUtils.getUID(context.getContentResolver());
        // The key is kept in a field because processData must save the exact value that was sent;
        // computing it here, before the appends, keeps the two in step.
        apiKey = generateAPIKey(deviceId);
        append("deviceid",deviceId);
        append("apikey",apiKey);
    }

    @Override
    protected Object processData(JSONObject data) throws Exception {
        // The response body is not read; reaching this method is what leads to the key being
        // stored.
        SlickPreferences.setString("evlaro_api_key", apiKey);
        return null;
    }

    public static String generateAPIKey(String deviceId){
        String token = deviceId+"API_KEY_SALT_PLACEHOLDER";
        return SlickUtils.sha1(token);
    }
}
