package net.evlaro.android.task;

import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quaderix.fastlibrary.request.FastRequest;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.evlaro.android.request.CacheDatabase;
import net.evlaro.android.request.CacheRunnable;
import net.evlaro.android.util.SlickError;
import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.util.SlickUtils;
import net.evlaro.android.utility.ApiConstants;

import org.json.JSONObject;

/**
 * One call of the old API (/api/1/<method>.json). The subclass names the method's URL, adds its
 * parameters and turns the reply into a result off the main thread. Calls of the app's own API go
 * to the API host that the app is set to (whatever host the subclass names), carry the device's
 * credentials, and may keep their reply in the cache, which answers when the network fails.
 */
public abstract class SlickRequest<T> {

    public interface SlickResults<T> extends Response.ErrorListener {
        void onResult(T result, boolean cached);
    }

    public interface SlickRequestMonitor {
        void onSuccess(SlickRequest request);

        void onFailure(SlickRequest request, VolleyError error);

        void onFailureCacheHit(int cacheId, int cacheSecondId, byte cacheType);

        void onFailureCacheMiss(int cacheId, int cacheSecondId, byte cacheType);
    }

    private final String url;
    private final boolean post;
    private final SlickResults<T> listener;
    private final boolean ownApi;
    private final Map<String, String> params = new LinkedHashMap<>();
    private int cacheId, cacheSecondId;
    private byte cacheType = 0;

    public SlickRequest(String url, boolean post, SlickResults<T> listener) {
        this(url, post, listener, true);
    }

    public SlickRequest(String url, boolean post, SlickResults<T> listener, boolean ownApi) {
        this.url = url;
        this.post = post;
        this.listener = listener;
        this.ownApi = ownApi;
    }

    /** Scheme and authority of the API host the app is set to. */
    static String apiOrigin() {
        Uri base = Uri.parse(ApiConstants.baseUrl);
        return base.getScheme() + "://" + base.getEncodedAuthority();
    }

    /** The URL of one method of the old API on the configured host. */
    public static String apiUrl(String method) {
        return apiOrigin() + "/api/1/" + method + ".json";
    }

    /** A URL of the app's API with its host replaced by the configured one; a bare name is a method. */
    public static String mapApiUrl(String url) {
        if (!url.contains("://")) return apiUrl(url);
        Uri uri = Uri.parse(url);
        String rest = url.substring(url.indexOf(uri.getEncodedAuthority()) + uri.getEncodedAuthority().length());
        return apiOrigin() + rest;
    }

    public void append(String name, String value) {
        params.put(name, value);
    }

    public void append(String name, int value) {
        params.put(name, Integer.toString(value));
    }

    public void append(String name, long value) {
        params.put(name, Long.toString(value));
    }

    public void append(String name, double value) {
        params.put(name, Double.toString(value));
    }

    /** Keeps a successful reply under (id, secondId, type) so a later network failure can use it. */
    public void cacheResponse(int id, int secondId, byte type) {
        cacheId = id;
        cacheSecondId = secondId;
        cacheType = type;
    }

    protected abstract T processData(JSONObject data) throws Exception;

    /** Called for a reply whose status is an error; throws the error that the listener gets. */
    protected void handleError(JSONObject response, int errorCode) throws SlickError {
        throw new SlickError(response.optString("message", SlickUtils.getErrorMessage(errorCode)));
    }

    /** 0 for a successful reply, else the error code (at least 1). */
    protected int getAPIStatus(JSONObject response) {
        if (response == null) return 1;
        String status = response.optString("status", "success");
        return "success".equalsIgnoreCase(status) ? 0 : Math.max(1, response.optInt("code", 1));
    }

    public Request build() {
        return build(null);
    }

    public Request build(final SlickRequestMonitor monitor) {
        Map<String, String> all = new LinkedHashMap<>();
        if (ownApi) {
            all.put("appdevice", SlickUtils.getDeviceType());
            all.put("appversion", Integer.toString(SlickPreferences.app_version_code));
            if (SlickPreferences.evlaro_api_key != null) all.put("apikey", SlickPreferences.evlaro_api_key);
            if (SlickPreferences.account_authkey != null) all.put("auth_token", SlickPreferences.account_authkey);
            all.put("tstoken", SlickUtils.timestampToken());
        }
        all.putAll(params);
        String target = ownApi ? mapApiUrl(url) : url;
        FastRequest<T> request = new FastRequest<T>(target, post ? Request.Method.POST : Request.Method.GET,
                new Response.Listener<T>() {
                    @Override
                    public void onResponse(T result) {
                        if (monitor != null) monitor.onSuccess(SlickRequest.this);
                        if (listener != null) listener.onResult(result, false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onFailure(error, monitor);
                    }
                }) {
            @Override
            public T parseResponse(NetworkResponse response) throws Exception {
                T result = parse(new JSONObject(new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"))));
                if (cacheType != 0 && CacheDatabase.getDatabase() != null)
                    CacheRunnable.cacheResponse(response, cacheId, cacheSecondId, cacheType);
                return result;
            }
        };
        for (Map.Entry<String, String> p : all.entrySet()) request.addParam(p.getKey(), p.getValue());
        request.setShouldCache(false);
        return request;
    }

    private T parse(JSONObject response) throws Exception {
        int status = getAPIStatus(response);
        if (status > 0) handleError(response, status);
        return processData(response);
    }

    /** An HTTP error whose body is an API error reply is that API error. */
    private VolleyError apiError(VolleyError error) {
        if (error instanceof SlickError || error.networkResponse == null || error.networkResponse.data == null) return error;
        try {
            JSONObject response = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
            int status = getAPIStatus(response);
            if (status > 0) handleError(response, status);
        } catch (SlickError e) {
            return e;
        } catch (Exception e) {
            // not an API reply: a network failure
        }
        return error;
    }

    /** A network failure is answered from the cache where it holds this call's last reply. */
    private void onFailure(VolleyError failure, final SlickRequestMonitor monitor) {
        final VolleyError error = apiError(failure);
        if (error instanceof SlickError || cacheType == 0 || CacheDatabase.getDatabase() == null) {
            if (monitor != null) {
                if (cacheType != 0 && !(error instanceof SlickError)) monitor.onFailureCacheMiss(cacheId, cacheSecondId, cacheType);
                monitor.onFailure(this, error);
            }
            if (listener != null) listener.onErrorResponse(error);
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                T cached = null;
                boolean hit = false;
                try (Cursor c = CacheDatabase.getDatabase().getReadableDatabase().query(CacheDatabase.TABLE_CACHE,
                        new String[]{CacheDatabase.CACHE_DATA}, CacheDatabase.CACHE_COMBINED_ID + "=?",
                        new String[]{Long.toString(CacheDatabase.combineCacheId(cacheId, cacheSecondId, cacheType))}, null, null, null)) {
                    if (c.moveToFirst()) {
                        cached = parse(new JSONObject(new String(c.getBlob(0), StandardCharsets.UTF_8)));
                        hit = true;
                    }
                } catch (Exception e) {
                    hit = false;
                }
                final T result = cached;
                final boolean found = hit;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (monitor != null) {
                            if (found) monitor.onFailureCacheHit(cacheId, cacheSecondId, cacheType);
                            else monitor.onFailureCacheMiss(cacheId, cacheSecondId, cacheType);
                            monitor.onFailure(SlickRequest.this, error);
                        }
                        if (listener == null) return;
                        if (found) listener.onResult(result, true);
                        else listener.onErrorResponse(error);
                    }
                });
            }
        }).start();
    }
}
