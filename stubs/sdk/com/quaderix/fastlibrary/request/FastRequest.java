/*
 * Stand-in for FastRequest of the in-house FastLibrary (not served): a Volley request whose
 * response is parsed off the main thread by parseResponse and handed to a listener; GET
 * parameters go into the URL, POST parameters into a form body unless requestBody() gives one.
 */
package com.quaderix.fastlibrary.request;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class FastRequest<T> extends Request<T> {
    private final Response.Listener<T> listener;
    private final Map<String, String> params = new LinkedHashMap<>();

    public FastRequest(String url, int method, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    public FastRequest<T> addParam(String name, String value) {
        params.put(name, value);
        return this;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public String getUrl() {
        if (params.isEmpty() || (getMethod() != Method.GET && getMethod() != Method.DELETE)) return super.getUrl();
        Uri.Builder builder = Uri.parse(super.getUrl()).buildUpon();
        for (Map.Entry<String, String> p : params.entrySet()) builder.appendQueryParameter(p.getKey(), p.getValue());
        return builder.build().toString();
    }

    @Override
    public byte[] getBody() throws com.android.volley.AuthFailureError {
        byte[] body = requestBody();
        return body != null ? body : super.getBody();
    }

    @Override
    public String getBodyContentType() {
        return requestBody() != null && getBodyType() != null ? getBodyType() : super.getBodyContentType();
    }

    protected String getBodyType() {
        return null;
    }

    protected byte[] requestBody() {
        return null;
    }

    public abstract T parseResponse(NetworkResponse response) throws Exception;

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(parseResponse(response), HttpHeaderParser.parseCacheHeaders(response));
        } catch (VolleyError e) {
            return Response.error(e);
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) listener.onResponse(response);
    }
}
