package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * One analytics key and value that a server-driven screen sends along with its tracking data.
 */
public class ContextData {

    @SerializedName("key")
    private String key;
    @SerializedName("value")
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
