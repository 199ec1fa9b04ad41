/*
 * Holds a title and description read by Gson; being Serializable lets it travel inside a Search,
 * which is Serializable too.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RankerInfo implements Serializable {

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
