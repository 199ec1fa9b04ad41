/* Stand-in for the Button SDK's result receiver (not served): gets a command's result or its failure. */
package com.rallelio.sdk.internal.core;

public interface FailableReceiver<T> {
    void onResult(T result);

    void onError(Throwable error);
}
