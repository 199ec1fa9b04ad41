/*
 * Fetches objects of a class with a GET, filtered by a JSON query, and hands the listener the
 * "results" array of the reply.
 */
package com.quavonix.shakefeedbacklibrary.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseObjectQuery extends ParseObjectRequest<JSONArray> {

    public ParseObjectQuery(String objectClass, JSONObject query, Response.Listener<JSONArray> responseListener, Response.ErrorListener errorListener) {
        super("https://api.parse.com/1/classes/" + objectClass, Request.Method.GET, responseListener, errorListener);
        // The query travels as its string form in the "where" parameter.
        addParam("where", query.toString());
    }

    @Override
    public JSONArray parseJSONResponse(JSONObject response, NetworkResponse networkResponse) {
        // optJSONArray gives null when "results" is missing or is not an array.
        return response.optJSONArray("results");
    }

}
