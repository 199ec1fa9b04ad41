package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A forum of forums.json (also the forum list of dealalertlist.json); stored as AppPreferences.forum.
 * newPostIdentifier is set by the app after it posts a thread, to find that thread in the next list.
 */
public class Forum extends BaseModel {

    @SerializedName("id")
    private int id;
    @SerializedName("title")
    private String title;
    @SerializedName("description")
    private String description;
    @SerializedName("header")
    private String header;
    @SerializedName("showscore")
    private boolean showScore;
    @SerializedName("categories")
    private List<ForumCategory> categories;
    private int newPostIdentifier;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public String getHeader() {
        return header;
    }

    public boolean isShowScore() {
        return showScore;
    }

    public List<ForumCategory> getCategories() {
        return categories;
    }

    public int getNewPostIdentifier() {
        return newPostIdentifier;
    }

    public void setNewPostIdentifier(int newPostIdentifier) {
        this.newPostIdentifier = newPostIdentifier;
    }
}
