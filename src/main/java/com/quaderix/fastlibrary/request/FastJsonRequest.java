/*
 * Builds Volley requests whose response text is parsed as a JSON object and whose request body is
 * kept as raw bytes with a content type. parseResponse decodes the bytes with the charset named in
 * the response headers, then passes the parsed object and the raw response to the subclass's
 * parseJSONResponse. The setters fill the body and type that requestBody and getBodyType return.
 */
package com.quaderix.fastlibrary.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class FastJsonRequest<T> extends FastRequest<T> {
    private byte[] bodyData = null;
    /**
     * Default content type; only setBodyData changes it, so calling setJSONBody after setBodyData
     * keeps the earlier type.
     */
    private String bodyType = "application/json; charset=utf-8";

    public FastJsonRequest(String baseUrl, int method, Response.Listener<T> success, Response.ErrorListener error) {
        super(baseUrl, method, success, error);
    }

    @Override
    public T parseResponse(NetworkResponse response) throws Exception {
        byte[] data = response.data;
        String charset = HttpHeaderParser.parseCharset(response.headers);
        String json = new String(data, charset);
        // Text that is a JSON array rather than an object fails here, and the exception leaves
        // through throws Exception.
        return parseJSONResponse(JSONObjectInstrumentation.init(json), response);
    }


    protected String getBodyType(){
        return bodyType;
    }

    protected byte[] requestBody(){
        return bodyData;
    }

    protected void setJSONBody(JSONObject postBody){
        bodyData = (postBody instanceof JSONObject ? JSONObjectInstrumentation.toString((JSONObject) postBody) : postBody.toString()).getBytes();
    }

    protected void setJSONBody(JSONArray postBody){
        bodyData = (postBody instanceof JSONArray ? JSONArrayInstrumentation.toString((JSONArray) postBody) : postBody.toString()).getBytes();
    }

    protected void setBodyData(byte[] data, String contentType){
        bodyData = data;
        bodyType = contentType;
    }

    public abstract T parseJSONResponse(JSONObject response, NetworkResponse rawNetworkResponse);
}
