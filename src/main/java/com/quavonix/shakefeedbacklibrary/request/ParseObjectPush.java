/*
 * Creates an object of the given class by posting JSON to its class URL. A 201 Created reply is
 * read through its Location header, which gives both the full URL and the new object's id. Any
 * other status yields null.
 */
package com.quavonix.shakefeedbacklibrary.request;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class ParseObjectPush extends ParseObjectRequest<ParseObjectPush.ParsePushResponse>{

    public static class ParsePushResponse {

        public final String resultUrl;
        public final String objectId;

        public ParsePushResponse(String locationHeader) {

            this.resultUrl = locationHeader;
            // The id is the last path segment, so a Location ending in /classes/Feedback/Ab12
            // gives Ab12.
            this.objectId = Uri.parse(locationHeader).getLastPathSegment();
        }

    }

    public ParseObjectPush(JSONObject json, String objectClass, Response.Listener<ParsePushResponse> listener, Response.ErrorListener errorListener) {
        super("https://api.parse.com/1/classes/" + objectClass, Request.Method.POST, listener, errorListener);

        setJSONBody(json);
    }

    @Override
    public ParsePushResponse parseJSONResponse(JSONObject response, NetworkResponse networkResponse) {
        if (networkResponse.statusCode == HttpURLConnection.HTTP_CREATED) {
            // The response body is ignored here; the result comes only from the Location header.
            return new ParsePushResponse(networkResponse.headers.get("Location"));
        } else {
            return null;
        }
    }

}
