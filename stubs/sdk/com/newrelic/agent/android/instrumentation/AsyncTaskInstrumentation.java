/* Stand-in for New Relic's AsyncTaskInstrumentation (agent not served): executes the task plainly. */
package com.newrelic.agent.android.instrumentation;

import android.os.AsyncTask;

public class AsyncTaskInstrumentation {

    @SuppressWarnings("unchecked")
    public static AsyncTask execute(AsyncTask task, Object... params) {
        return task.execute(params);
    }
}
