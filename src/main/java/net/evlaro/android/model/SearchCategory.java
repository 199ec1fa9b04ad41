package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * A category suggested by autosuggestdefault.json, or kept in the search history; path is its place in the tree.
 */
public class SearchCategory {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("path")
    private String path;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
