/* Stand-in for New Relic's RetrofitInstrumentation (agent not served): sets the client plainly. */
package com.newrelic.agent.android.instrumentation.retrofit;

import retrofit.RestAdapter;
import retrofit.client.Client;

public class RetrofitInstrumentation {

    public static RestAdapter.Builder setClient(RestAdapter.Builder builder, Client client) {
        return builder.setClient(client);
    }
}
