/*
 * Sends the ID of a deal alert to delete; processData ignores the response and returns null.
 */
package net.evlaro.android.task;

import org.json.JSONObject;

public class DealAlertDeleteRequest extends SlickRequest<Void> {
    public DealAlertDeleteRequest(int alertId, SlickResults<Void> listener) {
        super("https://api.shopapp.example/api/1/dealalertdelete.json", true, listener);
        append("alertid",alertId);
    }

    @Override
    protected Void processData(JSONObject data) throws Exception {
        return null;
    }
}
