/*
 * Sends thread requests built from a shared set of fixed parameters plus a per-call id, page 1
 * and, when an auth key is set, the auth token; enqueue delivers the result to a callback.
 * loadThread skips deals without a server thread. On a response whose status is "success", it
 * posts the thread into the caller's LiveData; any other outcome is only logged.
 */
package net.evlaro.android.deals.details;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import net.evlaro.android.services.RetrofitFactory;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Thread;
import net.evlaro.android.services.EvlaroApiServices;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DealDetailRepository {
    private final String TAG = DealDetailRepository.class.getSimpleName();
    /**
     * Filled once in the static block, so its timestamp token is fixed for the life of the process
     * and shared by every request.
     */
    private static Map<String, String> headers;
    private final EvlaroApiServices apiServices;
    private final Executor executor;

    static {

        headers = new HashMap<>();
        headers.put("apikey", ServiceHelper.getApiKey());
        headers.put("appdevice", "android");
        headers.put("appversion", ServiceHelper.getVersionCode());
        headers.put("tstoken", EvlaroUtils.getTimestampToken());
    }

    public DealDetailRepository(final EvlaroApiServices apiServices, Executor executor) {
        this.apiServices = RetrofitFactory.createService(EvlaroApiServices.class);
        this.executor = executor;
    }

    /**
     * Loads the first page of the deal's thread and posts it to target; a local deal has no
     * thread. A failed or refused request leaves target as it is.
     */
    public void loadThread(final Deal deal, final MutableLiveData<Deal> target) {
        // A thread id of 0 or below means there is no server thread to request.
        if (deal == null || deal.isLocalDeal() || deal.getThreadId() <= 0) {
            return;
        }
        fetchThread(deal.getThreadId(), new Callback<Thread>() {
            @Override
            public void onResponse(Call<Thread> call, Response<Thread> response) {
                Thread thread = response.body();
                if (thread != null && "success".equals(thread.getStatus())) {
                    // This compiles only because Thread is a kind of Deal; postValue may be called
                    // from any thread.
                    target.postValue(thread);
                } else {
                    Log.d(TAG, "loadThread " + deal.getThreadId() + ": " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Thread> call, Throwable t) {
                Log.d(TAG, "loadThread " + deal.getThreadId() + ": " + t);
            }
        });
    }

    /** Requests the first page of a thread (thread.json) by its id. */
    public void fetchThread(int threadId, Callback<Thread> callback) {
        // Copied so the per-request keys never land in the shared header map.
        Map<String, Object> params = new HashMap<>(headers);
        params.put("id", threadId);
        params.put("page", 1);
        if (AppPreferences.authKey != null) {
            params.put("auth_token", AppPreferences.authKey);
        }
        apiServices.getThread(params).enqueue(callback);
    }
}
