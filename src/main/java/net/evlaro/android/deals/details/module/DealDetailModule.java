/*
 * Holds the steps that build the feature's objects. A default Gson feeds a Retrofit client aimed
 * at ApiConstants.BASE_URL, Retrofit yields the API interface, and the repository pairs that
 * service with an executor. The methods are package-private, so only classes in this package, such
 * as the factories, can call them.
 */
package net.evlaro.android.deals.details.module;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.evlaro.android.deals.details.DealDetailRepository;
import net.evlaro.android.services.EvlaroApiServices;
import net.evlaro.android.utility.ApiConstants;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DealDetailModule {

    /**
     * Each call returns a new single-thread executor, which runs its tasks one at a time in
     * submission order.
     */
    Executor provideExecutor() {
        return Executors.newSingleThreadExecutor();
    }

    DealDetailRepository provideDealDetailRepository(EvlaroApiServices apiServices, Executor executor) {
        return new DealDetailRepository(apiServices, executor);
    }

    Gson provideGson() {
        final GsonBuilder builder = new GsonBuilder();

        return builder.create();
    }

    Retrofit provideRetrofit(Gson gson) {
        final Retrofit.Builder builder = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(ApiConstants.BASE_URL);

        return builder.build();
    }

    EvlaroApiServices provideApiServices(Retrofit retrofit) {
        return retrofit.create(EvlaroApiServices.class);
    }
}
