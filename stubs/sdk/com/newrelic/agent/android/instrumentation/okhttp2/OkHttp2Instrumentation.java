/* Stand-in for New Relic's OkHttp2Instrumentation (agent not served): builds the request plainly. */
package com.newrelic.agent.android.instrumentation.okhttp2;

import com.squareup.okhttp.Request;

public class OkHttp2Instrumentation {

    public static Request build(Request.Builder builder) {
        return builder.build();
    }
}
