/*
 * Groups four lists that Gson reads from one response: categories, rankers, stores and articles,
 * each built from one of the inner classes below. All four item types share the title, url and
 * trackingkey keys. Categories add an emoji string, the other three add an image URL, and articles
 * also add a numeric dateline. The inner classes are non-static, so each instance is tied to an
 * enclosing SearchDiscovery.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchDiscovery extends BaseModel {

    /**
     * The four lists are public and have no initial value, so each is null when its key is absent
     * and callers need a null check before iterating.
     */
    @SerializedName("categories")
    public List<Category> categories;

    @SerializedName("rankers")
    public List<Ranker> rankers;

    /**
     * Inside this file Store means the nested SearchDiscovery.Store, not the top-level model
     * Store, because the inner class shadows it here.
     */
    @SerializedName("stores")
    public List<Store> stores;

    @SerializedName("articles")
    public List<Article> articles;


    public List<Ranker> getRankers() {
        return rankers;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public List<Store> getStores() {
        return stores;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public class Category {

        @SerializedName("title")
        private String title;

        @SerializedName("url")
        private String url;

        /**
         * The JSON key is emoji, while the field and its getter use the spelling emojii.
         */
        @SerializedName("emoji")
        private String emojii;

        @SerializedName("trackingkey")
        private String trackingkey;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public String getEmojii() {
            return emojii;
        }

        public String getTrackingkey() {
            return trackingkey;
        }
    }

    public class Ranker {

        @SerializedName("title")
        private String title;

        @SerializedName("url")
        private String url;

        @SerializedName("imageurl")
        private String imageurl;

        @SerializedName("trackingkey")
        private String trackingkey;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public String getImageurl() {
            return imageurl;
        }

        public String getTrackingkey() {
            return trackingkey;
        }
    }

    public class Store {

        @SerializedName("title")
        private String title;

        @SerializedName("url")
        private String url;

        @SerializedName("imageurl")
        private String imageurl;

        @SerializedName("trackingkey")
        private String trackingkey;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public String getImageurl() {
            return imageurl;
        }

        public String getTrackingkey() {
            return trackingkey;
        }
    }

    public class Article {

        @SerializedName("title")
        private String title;

        @SerializedName("url")
        private String url;

        @SerializedName("imageurl")
        private String imageurl;

        @SerializedName("trackingkey")
        private String trackingkey;

        /**
         * Kept as the long the response sends; no unit or time zone is applied in this class.
         */
        @SerializedName("dateline")
        private long dateline;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public String getImageurl() {
            return imageurl;
        }

        public String getTrackingkey() {
            return trackingkey;
        }

        public long getDateline() {
            return dateline;
        }
    }
}
