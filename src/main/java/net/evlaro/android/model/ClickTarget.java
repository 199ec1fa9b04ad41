package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * Where a tap on a server-driven screen item leads: a type and a URL (an app link or a screen URL).
 */
public class ClickTarget {

    @SerializedName("type")
    private String type;
    @SerializedName("url")
    private String url;

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
