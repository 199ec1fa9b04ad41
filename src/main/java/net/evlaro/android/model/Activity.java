/*
 * Gson-bound record for one activity-stream entry: each field takes the JSON value under its
 * annotated key, and the getters return those values unchanged; there are no setters, so an
 * instance keeps what was parsed.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of activitystream.json: what a member did or received in a thread; timeofactivity is in seconds.
 */
public class Activity extends BaseModel {

    @SerializedName("type")
    private String type;
    @SerializedName("threadid")
    private int threadid;
    @SerializedName("threadtitle")
    private String threadtitle;
    /**
     * Multiply by 1000 before comparing with millisecond clocks, so 60 becomes 60000 ms.
     */
    @SerializedName("timeofactivity")
    private long timeofactivity;
    @SerializedName("username")
    private String username;
    @SerializedName("targetusername")
    private String targetusername;
    /**
     * Stays 0 when the entry has no reputation key.
     */
    @SerializedName("reputation")
    private int reputation;

    public String getType() {
        return type;
    }

    public int getThreadid() {
        return threadid;
    }

    public String getThreadtitle() {
        return threadtitle;
    }

    public long getTimeofactivity() {
        return timeofactivity;
    }

    public String getUsername() {
        return username;
    }

    public String getTargetusername() {
        return targetusername;
    }

    public int getReputation() {
        return reputation;
    }
}
