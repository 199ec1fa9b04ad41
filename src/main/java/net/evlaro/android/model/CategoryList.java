/*
 * Two-level category tree for the preference centre: the root list holds nested Category objects,
 * each with an ArrayList of Child leaves, all filled by Gson from annotated keys. Inside this
 * file, Category means the nested class, not the model package's Category.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * categorylist.json: the categories and their child categories offered in the preference centre.
 */
public class CategoryList extends BaseModel {

    /**
     * Has no initializer, so it is null when the key is absent; check before iterating.
     */
    @SerializedName("categories")
    private List<Category> categories;

    public List<Category> getCategories() {
        return categories;
    }

    public static class Category {
        @SerializedName("id")
        private int id;
        @SerializedName("name")
        private String name;
        @SerializedName("icon")
        private String icon;
        @SerializedName("emoji")
        private String emoji;
        @SerializedName("children")
        private ArrayList<Child> children;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }

        public String getEmoji() {
            return emoji;
        }

        public ArrayList<Child> getChildren() {
            return children;
        }

        /**
         * Swaps in a new child list; the previous list object is no longer referenced here.
         */
        public void setChildren(ArrayList<Child> children) {
            this.children = children;
        }
    }

    public static class Child {
        @SerializedName("id")
        private int id;
        @SerializedName("name")
        private String name;
        @SerializedName("icon")
        private String icon;
        /**
         * Defaults to the empty string when the key is missing, but an explicit JSON null still
         * overwrites it with null.
         */
        @SerializedName("emoji")
        private String emoji = "";

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }

        public String getEmoji() {
            return emoji;
        }
    }
}
