/*
 * Sends install campaign fields taken from a Bundle to "appinstall" with a null listener;
 * processData ignores the response and returns null.
 */
package net.evlaro.android.task;

import android.os.Bundle;

import org.json.JSONObject;

public class CampaignRequest extends SlickRequest<Void> {
    public CampaignRequest(Bundle campaignInfo) {
        super("appinstall", true, null);
        String[] params = new String[]{
                "utm_source",
                "utm_medium",
                "utm_term",
                "utm_name",
                "referrer"
        };
        // Only keys present in the Bundle are appended; a key mapped to a null string is still
        // appended, since containsKey is true for it.
        for(String query : params){
            if(campaignInfo.containsKey(query)){
                append(query, campaignInfo.getString(query));
            }
        }
    }

    @Override
    protected Void processData(JSONObject data) throws Exception {
        return null;
    }
}
