/*
 * Keeps one static map from the four search filter keys (thumbs, days, forums, searchin) to string
 * values, created with defaults on first use and shared by every caller. updateFilter turns a
 * group number from 0 to 3 and an option index into the value at that index of the group's array,
 * stored as a string. Callers keep the returned map itself, so later in-place updates show through
 * their references.
 */
package net.evlaro.android.search;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SearchFilterHelper {

    private static Map<String, String> filters;

    private static final String[] SORT_OPTIONS = {
            "relevance",
            "newest",
            "oldest",
            "highest_price",
            "lowest_price",
            "hotness",
            "rating"
    };

        private static final String[] FORUM_OPTIONS = {
                "all",
                "deals",
                "discussionForums"
        };


    private static final String [] SEARCH_IN_OPTIONS = {
            "title",
            "first"
    };


    private static final int[] DAYS_OPTIONS = {
            -1,
            1,
            7,
            14,
            30,
            90,
            180,
            365
    };

    private static final int[] THUMBS_OPTIONS = {
            7,
            5,
            4,
            3,
            2,
            1,
            -1
    };

    public static Map<String, String> getFilters() {
        if (filters == null) {
            initDefaults();
        }
        return filters;
    }

    /**
     * Replaces the map with a new object; references taken earlier keep pointing at the old one.
     */
    public static void initDefaults() {
        filters = new HashMap<>();
        filters.put("days", "-1");
        filters.put("thumbs", "-1");
        filters.put("forums", "deals");
        filters.put("searchin", "first");
    }

    /**
     * Does nothing while the map has not been created yet.
     */
    public static void resetDefaults() {
        // Resets the existing map in place so references to it stay valid
        if (filters != null) {
            filters.put("days", "-1");
            filters.put("thumbs", "-1");
            filters.put("forums", "deals");
            filters.put("searchin", "first");
        }
    }

    /**
     * newFilterNumber must be a valid index into the group's array, or the lookup throws. A
     * filterGroup outside 0 to 3 matches no case and leaves the map unchanged. Example: (0, 6)
     * stores THUMBS_OPTIONS[6], "-1", under "thumbs".
     */
    public static Map<String, String> updateFilter (int filterGroup, int newFilterNumber) {
        if (filters == null) {
            initDefaults();
        }
        for(String value : filters.values()) {
            Log.d("SearchFilterHelper", "filter value: " + value);
        }

        switch (filterGroup) {
            case 0:
                filters.put("thumbs", String.valueOf(THUMBS_OPTIONS[newFilterNumber]));
                break;
            case 1:
                filters.put("days", String.valueOf(DAYS_OPTIONS[newFilterNumber]));
                break;
            case 2:
                filters.put("forums", String.valueOf(FORUM_OPTIONS[newFilterNumber]));
                break;
            case 3:
                filters.put("searchin", String.valueOf(SEARCH_IN_OPTIONS[newFilterNumber]));
                break;
        }

        for(String value : filters.values()) {
            Log.d("SearchFilterHelper", "filter value: " + value);
        }

        return filters;
    }
}
