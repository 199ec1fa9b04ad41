package net.evlaro.android.services;

import net.evlaro.android.model.ErrorResponse;
import net.evlaro.android.utility.ApiConstants;

import okhttp3.Headers;
import okhttp3.ResponseBody;

/**
 * The app's one Retrofit 2 API client (EvlaroApplication.apiClient and its other names): it
 * hands out the EvlaroApiServices built by RetrofitFactory, built again when the API host setting
 * changes. Its static side is ErrorParser's under the names some screens use.
 */
public class ApiClient {
    public static Headers lastHeaders;
    private EvlaroApiServices service;
    private String serviceBaseUrl;

    public static void ensureInitialized() {
        ErrorParser.initialize();
    }

    public static <S> S createService(Class<S> serviceClass) {
        return ErrorParser.createService(serviceClass);
    }

    public static ErrorResponse parseError(ResponseBody body) {
        return ErrorParser.parse(body);
    }

    public synchronized EvlaroApiServices getService() {
        if (service == null || !ApiConstants.baseUrl.equals(serviceBaseUrl)) {
            service = RetrofitFactory.createService(EvlaroApiServices.class);
            serviceBaseUrl = ApiConstants.baseUrl;
        }
        return service;
    }

    public EvlaroApiServices getApi() { return getService(); }
    public EvlaroApiServices service() { return getService(); }
    public EvlaroApiServices getApiService() { return getService(); }

    public synchronized void setService(EvlaroApiServices service) {
        this.service = service;
        this.serviceBaseUrl = ApiConstants.baseUrl;
    }
}
