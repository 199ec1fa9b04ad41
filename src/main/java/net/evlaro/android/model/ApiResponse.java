/*
 * Response carrying the BaseModel status fields plus a score, an alert id and a post message.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

public class ApiResponse extends BaseModel {

    private int score;

    @SerializedName("alertid")
    private int alertId;

    @SerializedName("postmessage")
    private String postMessage;

    public int getScore() {
        return score;
    }

    public int getAlertId() {
        return alertId;
    }

    public String getPostMessage() {
        return postMessage;
    }
}
