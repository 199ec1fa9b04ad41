/*
 * Records one past search, holding a keyword or a SearchCategory. type is a free string: the two
 * constants give its expected values, but nothing here checks that it matches whichever of keyword
 * or searchCategory is set.
 */
package net.evlaro.android.model;

public class SearchHistory {
    SearchCategory searchCategory;
    public static final String SEARCH_TYPE_CATEGORY = "Category";
    public static final String SEARCH_TYPE_KEYWORD = "Keyword";
    String keyword;
    String type;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public SearchCategory getSearchCategory() {
        return searchCategory;
    }

    public void setSearchCategory(SearchCategory searchCategory) {
        this.searchCategory = searchCategory;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
