/* Stand-in for New Relic's HttpInstrumentation (agent not served): hands the connection back unwrapped. */
package com.newrelic.agent.android.instrumentation;

import java.net.URLConnection;

public class HttpInstrumentation {

    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
