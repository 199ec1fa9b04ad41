/* Stand-in for New Relic's JSONArrayInstrumentation (agent not served): does the wrapped JSONArray call plainly. */
package com.newrelic.agent.android.instrumentation;

import org.json.JSONArray;

public class JSONArrayInstrumentation {

    public static String toString(JSONArray jsonArray) {
        return jsonArray.toString();
    }
}
