/*
 * Posts the given params as a JSON body to a function URL and ignores the reply, so a listener
 * learns only that the call finished.
 */
package com.quavonix.shakefeedbacklibrary.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONObject;

public class ParseFunctionRequest extends ParseObjectRequest<Void> {

    public ParseFunctionRequest(String funUrl, JSONObject params, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        super(funUrl, Request.Method.POST, listener, errorListener);
        setJSONBody(params);
    }

    @Override
    public Void parseJSONResponse(JSONObject response, NetworkResponse networkResponse) {
        //no result here, nothing to do
        return null;
    }

}
