/*
 * Gson-bound category: numeric id, name, tag id, emoji and icon URL are read from their annotated
 * keys, and only emoji can be changed after parsing.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * A deal category of categories.json and categorysuggest.json; stored as AppPreferences.category.
 */
public class Category extends BaseModel {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("tagid")
    private int tagid;
    @SerializedName("emoji")
    private String emoji;
    /**
     * The JSON key "icon" fills categoryIconUrl; the field name can be changed freely, but the
     * annotated key cannot.
     */
    @SerializedName("icon")
    private String categoryIconUrl;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getTagid() {
        return tagid;
    }

    public String getEmoji() {
        return emoji;
    }

    public void setEmoji(String emoji) {
        this.emoji = emoji;
    }

    public String getCategoryIconUrl() {
        return categoryIconUrl;
    }
}
