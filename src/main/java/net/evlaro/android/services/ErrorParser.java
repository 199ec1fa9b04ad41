package net.evlaro.android.services;

import android.util.Log;

import net.evlaro.android.model.ErrorResponse;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.ApiConstants;
import net.evlaro.android.utility.EvlaroUtils;

import java.lang.annotation.Annotation;

import okhttp3.Headers;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Error bodies of the Retrofit 2 API and the headers that go with its calls: the Retrofit whose
 * converters read error bodies, the default request headers, and the headers of the last response
 * (RetrofitFactory's client records them).
 */
public class ErrorParser {
    private static final String TAG = ErrorParser.class.getName();
    public static Retrofit retrofit = build();
    public static Headers headers;
    public static Headers requestHeaders;

    private static Retrofit build() {
        return new Retrofit.Builder().baseUrl(ApiConstants.baseUrl).addConverterFactory(GsonConverterFactory.create()).build();
    }

    /** Rebuilds for the current API host and the current user's headers. */
    public static synchronized void initialize() {
        if (!retrofit.baseUrl().toString().equals(ApiConstants.baseUrl)) {
            retrofit = build();
        }
        Headers.Builder builder = new Headers.Builder()
                .add("User-Agent", AppPreferences.userAgent)
                .add("SD-Timestamp-Token", EvlaroUtils.getTimestampToken());
        if (AppConfig.accessToken != null) {
            builder.add("Authorization", "Bearer " + AppConfig.accessToken);
        }
        requestHeaders = builder.build();
    }

    public static <S> S createService(Class<S> serviceClass) {
        initialize();
        return RetrofitFactory.createService(serviceClass);
    }

    /** The server's error body ({detail, summary, errors[]}); an empty one when unreadable. */
    public static ErrorResponse parse(ResponseBody body) {
        try {
            Converter<ResponseBody, ErrorResponse> converter = retrofit.responseBodyConverter(ErrorResponse.class, new Annotation[0]);
            ErrorResponse response = body == null ? null : converter.convert(body);
            if (response != null) return response;
        } catch (Exception e) {
            Log.e(TAG, "parse: " + e);
        }
        return new ErrorResponse();
    }

    static void recordResponseHeaders(Headers responseHeaders) {
        headers = responseHeaders;
        ApiClient.lastHeaders = responseHeaders;
    }

    /** The short error body {status, message} of the post calls. */
    public static class ApiError {
        private String status;
        private String message;

        public ApiError(String status, String message) {
            this.status = status;
            this.message = message;
        }

        public String component1() { return status; }
        public String component2() { return message; }
        public String getStatus() { return status; }
        public String getMessage() { return message; }

        public String errorMessage() {
            return message != null ? message : "";
        }
    }
}
