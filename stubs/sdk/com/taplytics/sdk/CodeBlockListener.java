/* Stand-in for Taplytics' code block (Taplytics SDK, not served): code run only inside an experiment. */
package com.taplytics.sdk;

public interface CodeBlockListener {
    void run();
}
