/*
 * Downloads the user's deal alerts, saves the alert count and limit in preferences, and replaces
 * every row of the local alert table with the parsed alerts. The cache key pair is fixed, as the
 * request takes no parameters.
 */
package net.evlaro.android.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

import net.evlaro.android.data.SlickAlert;
import net.evlaro.android.request.SlickCache;
import net.evlaro.android.util.SlickPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class DealAlertListRequest extends SlickRequest<Void>{
    private ContentResolver resolver;

    public DealAlertListRequest(Context context, SlickResults<Void> listener) {
        super("https://api.shopapp.example/api/1/dealalertlist.json", false, listener);
        this.resolver = context.getContentResolver();
        cacheResponse(123, 456,SlickCache.TYPE_DEAL_ALERT_LIST);
    }

    @Override
    protected Void processData(JSONObject data) throws Exception {
        // Both counts default to 0 when the response omits them.
        SlickPreferences.setInt("evlaro_account_numalerts", data.optInt("numdealalerts", 0));
        SlickPreferences.setInt("evlaro_account_maxalerts", data.optInt("maxdealalerts", 0));
        // getJSONArray throws when "alerts" is missing, before the table is touched, so stored
        // alerts survive such a response even though the counts above are already saved.
        JSONArray alertStrings = data.getJSONArray("alerts");
        ArrayList<ContentValues> alertlist = new ArrayList<ContentValues>();
        for(int i=0; i < alertStrings.length(); i++){
            // The array index is passed as each alert's position, starting at 0.
            alertlist.add(SlickAlert.parseAlert(alertStrings.getJSONObject(i), i));
        }
        // Delete-then-insert makes the table mirror the response; an empty array leaves it empty.
        resolver.delete(SlickAlert.CONTENT_URI,null,null);
        resolver.bulkInsert(SlickAlert.CONTENT_URI, alertlist.toArray(new ContentValues[alertlist.size()]));
        return null;
    }
}
