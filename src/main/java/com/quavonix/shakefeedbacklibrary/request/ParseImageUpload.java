/*
 * Uploads raw bytes as a file and turns a 201 Created reply into the stored file's name and URL.
 * Any other status is logged and yields null, so callers must check for null.
 */
package com.quavonix.shakefeedbacklibrary.request;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class ParseImageUpload extends ParseObjectRequest<ParseImageUpload.ParseUploadResult> {

    public static class ParseUploadResult {
        public final String name;
        public final String url;

        public ParseUploadResult(JSONObject json) {
            this.name = json.optString("name");
            this.url = json.optString("url");
        }
    }

    public ParseImageUpload(String filePath, byte[] data, String mimeType, Response.Listener<ParseUploadResult> listener, Response.ErrorListener errorListener) {
        // Only the last path element of filePath goes into the URL, so "/sdcard/shot.png" posts to
        // .../files/shot.png.
        super("https://api.parse.com/1/files/" + (new File(filePath).getName()), Request.Method.POST, listener, errorListener);

        // The bytes are sent as the body as they are, labelled with mimeType.
        setBodyData(data, mimeType);
    }

    @Override
    public ParseUploadResult parseJSONResponse(JSONObject response, NetworkResponse networkResponse) {

        // Only 201 Created counts as a successful upload.
        if (networkResponse.statusCode == HttpURLConnection.HTTP_CREATED) {
            return new ParseUploadResult(response);
        } else {
            Log.d("ParseImageUpload", "Upload unsucessful: " + networkResponse.statusCode + " - " + response.toString());

            return null;
        }

    }
}
