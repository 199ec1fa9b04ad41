/*
 * Gson fills each field from the JSON key its SerializedName names, and the getters only hand the
 * values back; nothing here converts timeofactivity, so a caller that wants milliseconds must
 * multiply by 1000.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * One record of notifications.json; id is the thread it leads to, timeofactivity is in seconds.
 */
public class Notification extends BaseModel {

    @SerializedName("id")
    private int id;
    @SerializedName("type")
    private String type;
    @SerializedName("headermessage")
    private String headermessage;
    @SerializedName("title")
    private String title;
    /**
     * A long, so values past 2147483647 still fit.
     */
    @SerializedName("timeofactivity")
    private long timeofactivity;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getHeadermessage() {
        return headermessage;
    }

    public String getTitle() {
        return title;
    }

    public long getTimeofactivity() {
        return timeofactivity;
    }
}
