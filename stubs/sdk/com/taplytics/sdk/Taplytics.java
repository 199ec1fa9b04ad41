/*
 * Stand-in for the Taplytics feature-flag SDK (not served): runs no experiments, so code blocks
 * never run and the running-experiments list is empty; variables keep their defaults (TaplyticsVar).
 */
package com.taplytics.sdk;

import android.content.Context;

import java.util.HashMap;

public class Taplytics {

    public static void startTaplytics(Context context, String apiKey) {
    }

    public static void runCodeBlock(String name, CodeBlockListener listener) {
    }

    public static void getRunningExperimentsAndVariations(TaplyticsRunningExperimentsListener listener) {
        listener.runningExperimentsAndVariation(new HashMap<String, String>());
    }
}
