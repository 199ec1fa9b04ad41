/*
 * Builds Retrofit service implementations on an OkHttp client that stamps every call with tracking
 * data and auth headers. createService starts a fresh builder with scalars and Gson converters and
 * a new client with fixed timeouts. It adds three application interceptors, which run in the order
 * they were added: BASIC logging, then tracking parameters for GET and POST, then User-Agent and
 * bearer token with one retry on an I/O failure. The static builder field is shared state that
 * createService and resetRetrofitBuilder replace, while the public retrofit instance is built once
 * at class load.
 */
package net.evlaro.android.services;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.evlaro.android.utility.ApiConstants;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitFactory {

    /**
     * Gson fills both fields from the "status" and "message" keys of a JSON reply; with no
     * setters, values come only from deserialization.
     */
    public class StatusResponse {

        @SerializedName("status")
        private String status;
        @SerializedName("message")
        private String message;

        public String getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }
    }

    private final static String TAG = RetrofitFactory.class.getName();
    private static Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
            .baseUrl(ApiConstants.baseUrl)
            .addConverterFactory(GsonConverterFactory.create());
    /**
     * Built once when the class loads from the Gson-only builder; later reassignment of
     * retrofitBuilder does not change this instance.
     */
    public static Retrofit retrofit = retrofitBuilder.build();

    public static <S> S createService(Class<S> serviceClass) {

        Log.i(TAG, "createService: ");

        // Starts from a fresh builder so each service picks up the current base URL.
        // Scalars first: the deal-post calls (postADeal, editADeal, getADeal) return the body as a String.
        retrofitBuilder = new Retrofit.Builder().baseUrl(ApiConstants.baseUrl).addConverterFactory(ScalarsConverterFactory.create()).addConverterFactory(GsonConverterFactory.create());

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        // Added first among the application interceptors, so at BASIC level it logs the request as
        // the service built it, before tracking parameters are appended.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // Connecting and writing each give up after 10 seconds, reading after 30.
        httpClient.connectTimeout(10, TimeUnit.SECONDS);
        httpClient.writeTimeout(10, TimeUnit.SECONDS);
        httpClient.readTimeout(30, TimeUnit.SECONDS);
        httpClient.addInterceptor(interceptor);
        //append parameters to all endpoint calls
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {

                Request request = chain.request();
                Request.Builder builder = request.newBuilder();
                HttpUrl url;
                String method = request.method();

                switch (method) {
                    // Example: .../coupon.json?id=5 becomes
                    // ...?id=5&attribution_uuid=A&reporting_session_uuid=S, with both ids fetched
                    // again on every request.
                    case "GET":
                        url = request.url()
                                .newBuilder()
                                .addQueryParameter("attribution_uuid", EvlaroUtils.getAttributionId())
                                .addQueryParameter("reporting_session_uuid", EvlaroUtils.getOrCreateSessionId())
                                .build();

                        builder = request.newBuilder().url(url);
                        break;
                    case "POST":

                        // The session id is always added, but attribution only when the original
                        // body text lacks the substring attribution_uuid. Example: a=1 becomes
                        // a=1&reporting_session_uuid=S&attribution_uuid=A, and an empty body
                        // becomes just the two tracking fields.
                        FormBody.Builder bodyBuilder = new FormBody.Builder()
                                .add("reporting_session_uuid", EvlaroUtils.getOrCreateSessionId());

                        String requestBodyString = EvlaroUtils.readRequestBody(request.body());
                        if (requestBodyString.indexOf("attribution_uuid") == -1)
                            bodyBuilder.add("attribution_uuid", EvlaroUtils.getAttributionId());

                        RequestBody updateBody = bodyBuilder.build();

                        String newRequestBodyString = requestBodyString + (requestBodyString.length() > 0 ? "&" : "") + EvlaroUtils.readRequestBody(updateBody);
                        // The combined text is always sent as a UTF-8 form body, whatever content
                        // type the original body carried.
                        request = builder
                                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), newRequestBodyString))
                                .build();

                        EvlaroUtils.saveLastActivityTime();
                        return chain.proceed(request);
                }

                // Methods other than GET and POST, such as PUT, reach this point with builder
                // still a copy of the original request, so they go out unchanged apart from the
                // saved activity time.
                EvlaroUtils.saveLastActivityTime();
                return chain.proceed(builder.build());
            }
        });

        httpClient.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {

                // The method and body are carried over unchanged; only the User-Agent header is
                // replaced, and the signed-in member's token goes along (ErrorParser's request
                // headers: Authorization Bearer) unless the call brings its own.
                Request.Builder withHeaders = chain.request().newBuilder()
                        .header("User-Agent", AppPreferences.userAgent)
                        .method(chain.request().method(), chain.request().body());
                // A non-null AppConfig.accessToken takes priority over AppPreferences.authKey;
                // when both are null, no Authorization header is added.
                String token = AppConfig.accessToken != null ? AppConfig.accessToken : AppPreferences.authKey;
                if (token != null && chain.request().header("Authorization") == null) {
                    withHeaders.header("Authorization", "Bearer " + token);
                }
                Request request = withHeaders.build();
                Response response = null;
                // On an IOException the error is logged to Crashlytics and the request is sent
                // once more; an exception from that second attempt propagates to the caller.
                try {
                    response = chain.proceed(request);
                } catch (IOException e) {
                    Crashlytics.logException(e);
                    Crashlytics.log("IOException while building OkHttpClient: " + e + " caused by request: {method:" + chain.request().method() + " , body:" + chain.request().body() +"}");
                }
                if (response == null) {
                    response = chain.proceed(request);
                }
                // Each response's headers are handed to ErrorParser before the response goes back
                // up the chain.
                ErrorParser.recordResponseHeaders(response.headers());
                return response;
            }
        });
        // Every call builds a new OkHttpClient and Retrofit instance, so services created by
        // separate calls do not share a client.
        return retrofitBuilder.client(httpClient.build()).build().create(serviceClass);
    }

    /**
     * Replaces the shared builder with a Gson-only one on the current base URL; createService
     * installs its own builder again on its next call.
     */
    public static void resetRetrofitBuilder() {
        retrofitBuilder = new Retrofit.Builder().baseUrl(ApiConstants.baseUrl).addConverterFactory(GsonConverterFactory.create());
    }
}
