/*
 * Reports a push message's status to the server as "received" or "open", together with its message
 * id; processData returns null, so callers get no parsed result.
 */
package net.evlaro.android.request;

import net.evlaro.android.task.SlickRequest;

import org.json.JSONObject;

public class PushPingRequest extends SlickRequest<Void> {

    public PushPingRequest(long messageId, boolean received, SlickResults<Void> callback) {
        super("https://evlaro.net/api/1/pushnotification_message_status.json", true, callback);

        append("status", received ? "received" : "open");
        append("messageid", messageId);
    }

    @Override
    protected Void processData(JSONObject response) throws Exception {
        return null;
    }
}
