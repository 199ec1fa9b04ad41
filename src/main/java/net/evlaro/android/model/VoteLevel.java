package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A deal alert rating threshold of dealalertlist.json (id and display title).
 */
public class VoteLevel implements Serializable {

    @SerializedName("id")
    private int id;
    @SerializedName("title")
    private String title;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
