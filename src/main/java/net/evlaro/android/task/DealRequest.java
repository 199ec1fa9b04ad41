/*
 * Fetches one of three deal lists chosen by dealType and hands the raw JSON response to the
 * listener unchanged. The constructor picks the endpoint, adds location for type 951, adds the
 * expired-deals flag when enabled, and sends either a paging cursor or a single deal ID, each
 * cached under its own key.
 */
package net.evlaro.android.task;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.quaderix.fastlibrary.util.FastUtils;

import net.evlaro.android.request.SlickCache;
import net.evlaro.android.util.SlickPreferences;

import org.json.JSONObject;

public class DealRequest extends SlickRequest<JSONObject>{
    public DealRequest(Context context, int dealType, int lastId, int requestId, SlickResults<JSONObject> listener) {
        super(requestAPIType(dealType), false, listener);
        // local deals need the device location
        if(dealType == 951){
            appendLatLng(FastUtils.getBestCachedLocation(context));
        }
        if(SlickPreferences.show_expired_deals) append("showexpired","1");
        // lastId wins over requestId: with both positive only ido is sent and cached as a list;
        // with neither positive the first page is cached with key 1.
        if(lastId > 0){
            append("ido",lastId);
            cacheResponse(lastId, dealType, SlickCache.TYPE_DEAL_LIST);
        }else if(requestId > 0){
            append("id",requestId);
            cacheResponse(requestId, dealType, SlickCache.TYPE_DEAL);
        }else{
            cacheResponse(1, dealType, SlickCache.TYPE_DEAL_LIST);
        }
    }

    @Override
    protected JSONObject processData(JSONObject data) {
        return data;
    }

    private static String requestAPIType(int dealType) {
        switch (dealType){
            // Unknown types log an error and fall through to case 950, so any value other than 951
            // or 952 gets the frontpage URL.
            default:
                Log.e("DealRequest","Invalid Deal Type "+dealType);
            case 950:
                return "https://api.shopapp.example/api/1/frontpage.json";
            case 951:
                return "https://api.shopapp.example/api/1/localdeals.json";
            case 952:
                return "https://api.shopapp.example/api/1/populardeals.json";
        }
    }

    private void appendLatLng(Location loc){
        // Without a cached location no coordinates are sent and the request goes ahead without
        // them.
        if(loc != null){
            append("lat",loc.getLatitude());
            append("lng",loc.getLongitude());
        }
    }
}
