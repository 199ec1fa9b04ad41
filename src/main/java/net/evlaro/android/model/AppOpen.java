package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * Object for App Open response
 */
public class AppOpen extends BaseModel {
    /**
     * Null when the response has no "ip" key.
     */
    @SerializedName("ip")
    private IpObject ip;

    public IpObject getIp() {
        return ip;
    }
}
