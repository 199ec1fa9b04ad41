package com.quavonix.shakefeedbacklibrary.request;

import com.android.volley.Response;
import com.quaderix.fastlibrary.request.FastJsonRequest;
import com.quavonix.shakefeedbacklibrary.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * A request to the feedback store's REST API, signed with the app id and REST key headers.
 */
public abstract class ParseObjectRequest<T> extends FastJsonRequest<T> {

    public ParseObjectRequest(String url, int method, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(url, method, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Parse-Application-Id", Constants.PARSE_APP_ID);
        headers.put("X-Parse-REST-API-Key", Constants.PARSE_REST_API_KEY);
        return headers;
    }
}
