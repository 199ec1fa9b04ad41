/*
 * Keeps one shared Retrofit 1 (RestAdapter) service on an OkHttp 2 client and exposes
 * configuration values read from AppConfig and AppPreferences. A static initializer runs setup
 * when the class loads, so getService returns a built service from the first access, and reset
 * rebuilds it with the current user agent. setup wires one client with a header interceptor, a
 * network user-agent interceptor, a retry interceptor and a tracking-parameter interceptor, and
 * hands it to Retrofit through New Relic instrumentation. The version strings and the service URL
 * are cached in static fields on first read.
 */
package net.evlaro.android.services;

import android.text.TextUtils;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.newrelic.agent.android.instrumentation.retrofit.RetrofitInstrumentation;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import net.evlaro.android.utility.ApiConstants;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import okio.Buffer;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * Provides an interface to the configured service using Retrofit and OkHttp
 */
public class ServiceHelper {

    /**
     * Falls back to AppConfig.baseUrl when null or empty, and setup also overwrites it whenever
     * that value is non-empty.
     */
    private static String serviceUrl;
    private static SlickdealServices service;
    private static String versionCode;
    private static String versionName;
    private final static String TAG = ServiceHelper.class.getName();

    /**
     * Gets the url
     *
     * @return returns the url
     */
    public static String getServiceUrl() {
        // An empty string counts as unset, so while AppConfig.baseUrl is also empty this returns
        // "" and checks again on the next call.
        if (serviceUrl == null || serviceUrl.equals("")) {
            serviceUrl = AppConfig.baseUrl;
        }
        return serviceUrl;
    }

    /**
     * Gets service
     *
     * @return Returns the configured service
     */
    public static SlickdealServices getService() {
        // Non-null once class initialization finishes, because the static initializer runs setup
        // before any static method can be called.
        return service;
    }

    /** The same service as getService. */
    public static SlickdealServices get() {
        return getService();
    }

    /** The install's API key (AppConfig "evlaro_api_key"). */
    public static String getApiKey() {
        return AppConfig.apiKey;
    }

    /** The signed timestamp token that signs a request. */
    public static String getApiSignature() {
        return EvlaroUtils.getTimestampToken();
    }

    /** The API version of the base URL (".../api/3/"). */
    public static String getApiVersion() {
        // A constant string that is not derived from the endpoint configured in setup.
        return "3";
    }

    /** The "appversion" every request carries: the version code. */
    public static String getAppVersion() {
        return getVersionCode();
    }

    /**
     * Get version code
     *
     * @return version code
     */
    public static String getVersionCode() {
        if (versionCode == null || versionCode.equals("")) {
            // Integer.toString never yields an empty string, so after the first call the cached
            // code stays fixed even if AppPreferences.versionCode changes later.
            versionCode = Integer.toString(AppPreferences.versionCode);
        }
        return versionCode;
    }

    /**
     * Get version name
     *
     * @return version name
     */
    public static String getVersionName() {
        if (versionName == null || versionName.equals("")) {
            // If AppPreferences.versionName is null or empty, the field stays unset and is read
            // again on the next call.
            versionName = AppPreferences.versionName;
        }
        return versionName;
    }

    /**
     * Sets up the configured service
     */
    private static void setup() {
        Log.d(TAG, "setupServiceHelper");

        Log.d(TAG, "SlickPreferences.app_useragent: " + AppPreferences.userAgent);

        //build OkHttp client
        OkHttpClient client = new OkHttpClient();
        // This network interceptor keeps the user agent value as of setup, while the
        // RequestInterceptor below reads AppPreferences.userAgent on every request and so picks up
        // a change without reset.
        client.networkInterceptors().add(new UserAgentInterceptor(AppPreferences.userAgent));

        RestAdapter.Builder adapter;

        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("User-Agent", AppPreferences.userAgent);
            }
        };

        // Upper bound on attempts for non-POST requests; a POST is sent only once.
        final int maxTries = 4;
        //Add interceptors to app client
        client.interceptors().add(new Interceptor() {
            @Override
            public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
                Request request = chain.request();

                com.squareup.okhttp.Response response = null;

                // This interceptor is added before the tracking one, so every attempt passes
                // through that interceptor again and gets freshly appended parameters and a new
                // activity timestamp.
                int tryCount = 0;

                boolean retry = true;

                Exception lastError = null;

                // Stops on the first successful response. Otherwise it returns the last response
                // received, or rethrows the last error if no response was received.
                while (retry && tryCount < ("POST".equals(request.method()) ? 1 : maxTries)) {
                    try {
                        // The previous response's body is closed and the field cleared before the
                        // next attempt, so if that attempt throws, response stays null and
                        // lastError is rethrown even though an earlier response arrived. Example:
                        // a GET answering 500, 500 and then throwing twice ends in the exception,
                        // while 500, 500, 200 returns the 200 on the third try.
                        if (response != null) {
                            com.squareup.okhttp.ResponseBody previous = response.body();
                            response = null;
                            previous.close();
                        }
                        response = chain.proceed(request);
                        // Any status outside 2xx, such as 404 or 503, counts as a failure and is
                        // retried for non-POST requests.
                        retry = !response.isSuccessful();
                    } catch (Exception e) {
                        // a failed attempt is retried until the try limit is reached
                        lastError = e;
                    } finally {
                        tryCount++;
                    }

                }

                if (response == null) {
                    // Reaching this point means the last attempt threw, so lastError is set; a
                    // non-IO exception is wrapped because the interceptor may only throw
                    // IOException.
                    throw lastError instanceof IOException ? (IOException) lastError : new IOException(lastError);
                }

                return response;
            }
        });

        //append tracking parameters to every request
        client.interceptors().add(new Interceptor() {
            @Override
            public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {

                Request request = chain.request();
                Request.Builder builder = request.newBuilder();
                String method = request.method();

                switch (method) {
                    case "GET":
                        HttpUrl url = request.httpUrl()
                                .newBuilder()
                                .addQueryParameter("attribution_uuid", EvlaroUtils.getAttributionId())
                                .addQueryParameter("reporting_session_uuid", EvlaroUtils.getOrCreateSessionId())
                                .build();

                        builder = request.newBuilder().url(url);
                        break;
                    case "POST" :

                        //append post body parameters
                        RequestBody body = new FormEncodingBuilder()
                                .add("attribution_uuid", EvlaroUtils.getAttributionId())
                                .add("reporting_session_uuid", EvlaroUtils.getOrCreateSessionId())
                                .build();

                        // Both tracking fields are always appended, even when the original form
                        // already has them. Example: q=tv becomes
                        // q=tv&attribution_uuid=A&reporting_session_uuid=S, and a null body yields
                        // only the tracking fields.
                        String requestBodyString = bodyToString(request.body());
                        String newRequestBodyString = requestBodyString + (requestBodyString.length() > 0 ? "&" : "") + bodyToString(body);

                        // The combined text replaces the original body as a UTF-8 form body.
                        builder = builder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), newRequestBodyString));

                        //NewRelic instrumentation
                        if (!(builder instanceof Request.Builder)) {
                            request = builder.build();
                        } else {
                            request = OkHttp2Instrumentation.build(builder);
                        }
                        // Every outgoing request, whether GET or POST, records user activity
                        // before it is sent.
                        EvlaroUtils.saveLastActivityTime();
                        return chain.proceed(request);
                }

                //NewRelic instrumentation
                if (!(builder instanceof Request.Builder)) {
                    request = builder.build();
                } else {
                    request = OkHttp2Instrumentation.build(builder);
                }
                // GET and all methods other than POST end here; only a GET has had its URL
                // extended, so the others go out otherwise unchanged.
                EvlaroUtils.saveLastActivityTime();
                return chain.proceed(request);
            }
        });

        // The endpoint comes from ApiConstants.baseUrl, while getServiceUrl reports
        // AppConfig.baseUrl, so the two values are set independently.
        adapter = new RestAdapter.Builder()
                .setEndpoint(ApiConstants.baseUrl)
                .setRequestInterceptor(requestInterceptor);

        //New Relic instrumentation
        OkClient okclient = new OkClient(client);
        // The OkHttp client is attached through New Relic's helper so calls are instrumented, and
        // the returned builder is cast back to RestAdapter.Builder.
        adapter = (RestAdapter.Builder) RetrofitInstrumentation.setClient(adapter, okclient);

        adapter.setLogLevel(RestAdapter.LogLevel.BASIC);

        service = adapter.build().create(SlickdealServices.class);

        // An empty AppConfig.baseUrl leaves any earlier serviceUrl in place.
        if (!TextUtils.isEmpty(AppConfig.baseUrl)) {
            serviceUrl = AppConfig.baseUrl;
        }
    }

    /**
     * Resets the configured service
     */
    public static void reset() {
        // Builds a new client and service; anyone still holding the previous service keeps using
        // the old client.
        setup();
    }

    /**
     * Writes the body into an okio Buffer and decodes it as UTF-8; a null body yields the empty
     * string without touching the buffer.
     */
    private static String bodyToString(RequestBody requestBody) {
        String requestBodyString = "";
        try {
            // body to String conversion
            Buffer buffer = new Buffer();
            if (requestBody != null) {
                requestBody.writeTo(buffer);
                requestBodyString = buffer.readUtf8();
            }
        } catch (final IOException ex) {
            // an unreadable body is treated as empty
        }
        return requestBodyString;
    }

    static {
        // Runs on first use of the class, so getService and get return a built service from then
        // on.
        setup();
    }
}
