package net.evlaro.android.deals.details;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import net.evlaro.android.services.RetrofitFactory;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.services.EvlaroApiServices;
import net.evlaro.android.utility.EvlaroUtils;

/**
 * Builds the deals API service and keeps the executor; the request headers are shared by all
 * instances.
 */
public class DealDetailRepository {
    private final String TAG = DealDetailRepository.class.getSimpleName();
    private static Map<String, String> headers;
    private final EvlaroApiServices apiServices;
    private final Executor executor;

    static {

        headers = new HashMap<>();
        headers.put("apikey", ServiceHelper.getServiceUrl());
        headers.put("appdevice", "android");
        headers.put("appversion", ServiceHelper.getVersionCode());
        headers.put("tstoken", EvlaroUtils.getTimestampToken());
    }

    public DealDetailRepository(final EvlaroApiServices apiServices, Executor executor) {
        // The apiServices argument is not used; the service always comes from RetrofitFactory.
        this.apiServices = RetrofitFactory.createService(EvlaroApiServices.class);
        this.executor = executor;
    }
}
