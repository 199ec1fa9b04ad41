/*
 * Saves a deal alert: a positive alertId is sent along with the alert's fields, otherwise the ID
 * is left out, and processData ignores the response and returns null.
 */
package net.evlaro.android.task;

import org.json.JSONObject;

public class DealAlertRequest extends SlickRequest<Void> {

    public DealAlertRequest(int alertId, String alertName, String keywords, int forumId, int notifyBy, int frequency, int voteLevel, SlickResults<Void> listener) {
        super("https://api.shopapp.example/api/1/dealalertsave.json", true, listener);
        if(alertId > 0){
            append("alertid",alertId);
        }
        append("name",alertName);
        append("keywords",keywords);
        append("forumid",forumId);
        append("notifyby",notifyBy);
        append("frequency",frequency);
        append("votelevel",voteLevel);
    }

    @Override
    protected Void processData(JSONObject data) throws Exception {
        return null;
    }
}
