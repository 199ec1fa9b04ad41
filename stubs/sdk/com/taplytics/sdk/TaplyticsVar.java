/*
 * Stand-in for a Taplytics dynamic variable (Taplytics SDK, not served): no experiment runs, so the
 * value is always the default and the listener is never told of an update.
 */
package com.taplytics.sdk;

public class TaplyticsVar<T> {
    private final String name;
    private final T value;

    public TaplyticsVar(String name, T defaultValue) {
        this(name, defaultValue, null);
    }

    public TaplyticsVar(String name, T defaultValue, TaplyticsVarListener listener) {
        this.name = name;
        this.value = defaultValue;
    }

    public T get() {
        return value;
    }
}
