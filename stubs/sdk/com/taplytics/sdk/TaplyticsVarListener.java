/* Stand-in for Taplytics' variable listener (Taplytics SDK, not served): told when a variable's value changes. */
package com.taplytics.sdk;

public interface TaplyticsVarListener {
    void variableUpdated(Object value);
}
