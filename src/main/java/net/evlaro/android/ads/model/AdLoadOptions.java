package net.evlaro.android.ads.model;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/** Extra custom targeting for one ad load (AppUtils.loadDfpAd adds it to the request). */
public class AdLoadOptions {
    private final Map<String, String> targeting = new LinkedHashMap<>();

    public AdLoadOptions put(String key, String value) {
        targeting.put(key, value);
        return this;
    }

    public void apply(AdManagerAdRequest.Builder builder) {
        for (Map.Entry<String, String> entry : targeting.entrySet()) {
            builder.addCustomTargeting(entry.getKey(), entry.getValue());
        }
    }
}
