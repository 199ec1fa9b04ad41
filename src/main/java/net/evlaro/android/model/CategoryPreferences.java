/*
 * Holds a user's likes and dislikes for categories, stores and brands, each kind as its own pair
 * of lists under "likes" and "dislikes". The nested classes Categories, Category and Store share
 * names with same-package model classes and shadow them here, so every list holds the nested
 * types. All nested classes are non-static inner classes, so each instance belongs to an enclosing
 * object.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CategoryPreferences extends BaseModel {

    @SerializedName("categories")
    private Categories categories;

    @SerializedName("stores")
    private Stores stores;

    @SerializedName("brands")
    private Brands brands;

    public Categories getCategories() {
        return categories;
    }

    public Stores getStores() {
        return stores;
    }

    public Brands getBrands() {
        return brands;
    }

    public class Categories {
        /**
         * Declared as ArrayList rather than List, so the getters hand back the concrete type.
         */
        @SerializedName("likes")
        private ArrayList<Category> likes;

        @SerializedName("dislikes")
        private ArrayList<Category> dislikes;

        public ArrayList<Category> getLikes() {
            return likes;
        }

        public ArrayList<Category> getDislikes() {
            return dislikes;
        }
    }

    public class Category {
        @SerializedName("id")
        int id;

        @SerializedName("name")
        String name;

        /**
         * A category carries an emoji and an icon string where stores and brands carry a logo url.
         */
        @SerializedName("emoji")
        String emoji;

        @SerializedName("icon")
        String icon;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getEmoji() {
            return emoji;
        }

        public String getIcon() {
            return icon;
        }
    }

    public class Stores {

        @SerializedName("likes")
        private ArrayList<Store> likes;

        @SerializedName("dislikes")
        private ArrayList<Store> dislikes;


        public ArrayList<Store> getLikes() {
            return likes;
        }

        public ArrayList<Store> getDislikes() {
            return dislikes;
        }
    }

    public class Store {
        @SerializedName("id")
        int id;

        @SerializedName("name")
        String name;

        /**
         * Read from "store_logo_url" but returned by getUrl.
         */
        @SerializedName("store_logo_url")
        String url;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }

    public class Brands {

        @SerializedName("likes")
        private ArrayList<Brand> likes;

        @SerializedName("dislikes")
        private ArrayList<Brand> dislikes;

        public ArrayList<Brand> getLikes() {
            return likes;
        }

        public ArrayList<Brand> getDislikes() {
            return dislikes;
        }
    }

    public class Brand {
        @SerializedName("id")
        int id;

        @SerializedName("name")
        String name;

        /**
         * Read from "brand_logo_url", the brand counterpart of the store logo key.
         */
        @SerializedName("brand_logo_url")
        String url;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
