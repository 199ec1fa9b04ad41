/*
 * Search suggestions split into keywords and categories, read from JSON keys matching the field
 * names.
 */
package net.evlaro.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AutoSuggest extends BaseModel implements Serializable {

    /**
     * Starts as an empty list, so the getter returns an empty list, not null, when the key is
     * absent.
     */
    private List<Keyword> keywords = new ArrayList<>();

    private List<SearchCategory> categories = new ArrayList<>();

    public List<Keyword> getKeywords() {
        return keywords;
    }

    public List<SearchCategory> getCategories() {
        return categories;
    }

    public static class Keyword {
        private String name;

        public String getName() {
            return name;
        }
    }
}
