package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A category a new thread or deal in a forum can be filed under.
 */
public class ForumCategory implements Serializable {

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
