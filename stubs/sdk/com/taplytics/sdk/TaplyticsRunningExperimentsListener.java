/* Stand-in for Taplytics' running-experiments listener (Taplytics SDK, not served): experiment name to variation name. */
package com.taplytics.sdk;

import java.util.Map;

public interface TaplyticsRunningExperimentsListener {
    void runningExperimentsAndVariation(Map<String, String> experimentsAndVariations);
}
