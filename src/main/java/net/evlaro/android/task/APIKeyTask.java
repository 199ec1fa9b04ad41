/*
 * Performs key registration synchronously from a background task: doInBackground calls requestKey,
 * which derives the key from the device ID, posts it with a timestamp token as a multipart form,
 * and saves the key and device ID in preferences only when the server's status is "success".
 * requestKey returns null on success and a short user-facing error string otherwise, so a null
 * result means registration succeeded. The attempt time is recorded before any network work, so
 * failed attempts update it too.
 */
package net.evlaro.android.task;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.evlaro.android.service.SlickSyncService;
import net.evlaro.android.util.SlickNetwork;
import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.util.SlickUtils;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class APIKeyTask extends SlickTask {
    private static final String TAG = "APIKeyTask";

    public APIKeyTask(SlickSyncService syncService, Message message) {
        super(syncService, message);
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Returns null on success or the error text produced by requestKey.
        return requestKey(getContentResolver());
    }

    /**
     * Each value is wrapped in a StringBody, whose constructor declares
     * UnsupportedEncodingException, which is why this method declares it as well.
     */
    private static MultipartEntity generatePostEntity(String apiKey, String deviceId, String ts) throws UnsupportedEncodingException{
        MultipartEntity map = new MultipartEntity();
        map.addPart("apikey", new StringBody(apiKey));
        map.addPart("deviceid", new StringBody(deviceId));
        map.addPart("tstoken", new StringBody(ts));
        return map;
    }

    public static String requestKey(ContentResolver provider) {
        Log.d(TAG,"Starting API task");
        String error = null;

        String device_id = SlickUtils.getUID(provider);
        // Written before the request so that every attempt, including ones that end in an
        // exception, updates the timestamp.
        SlickPreferences.setLong("last_registration_attempt", System.currentTimeMillis());

        String apikey = generateAPIKey(device_id);
        String tstoken = SlickUtils.timestampToken();
        try {
            Uri.Builder uri = SlickUtils.generateAPIBuilderWithCredentials("apiregister");
            Log.d(TAG,"Posting API request to server");
            JSONObject result = SlickNetwork.post(SlickUtils.computeApiURL(uri), generatePostEntity(apikey, device_id, tstoken));
            // getString throws JSONException when "status" is missing; that case is caught below
            // and reported as "Failed to connect.".
            String status = result.getString("status");
            // The comparison ignores case, so "SUCCESS" also counts; any other status leaves both
            // preferences unchanged.
            if("success".equalsIgnoreCase(status)){
                SlickPreferences.setString("evlaro_api_key",apikey);
                SlickPreferences.setString("slick_api_deviceid",device_id);
                Log.d(TAG,"Registered key successfully!");
            }else{
                Log.e(TAG, "Failed to register API key: "+result.toString());
                error = "Failed to connect.";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            SlickUtils.sendTraceReport(e);
            error = "Failed to connect.";
        } catch (JSONException e) {
            e.printStackTrace();
            SlickUtils.sendTraceReport(e);
            error = "Failed to connect.";
        } catch (IOException e) {
            e.printStackTrace();
            error = "Network Error.";
        }

        return error;
    }

    /**
     * The derivation matches APIKeyRequest.generateAPIKey exactly: the device ID joined with a
     * fixed suffix, then hashed with SlickUtils.sha1.
     */
    public static String generateAPIKey(String deviceId){
        String token = deviceId+"API_KEY_SALT_PLACEHOLDER";
        return SlickUtils.sha1(token);
    }
}
