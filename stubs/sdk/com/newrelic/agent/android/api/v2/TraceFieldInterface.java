/* Stand-in for New Relic's TraceFieldInterface (agent not served): the marker its bytecode weaver puts on traced classes. */
package com.newrelic.agent.android.api.v2;

public interface TraceFieldInterface {
}
