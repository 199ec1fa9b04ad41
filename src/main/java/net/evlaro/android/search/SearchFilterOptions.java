/*
 * Builds the fixed choices for the search filters as four groups of id and label pairs, where the
 * id is the value a selection carries and the label is the text shown. Each call creates new
 * lists, so a caller can change them without affecting later calls.
 */
package net.evlaro.android.search;

import java.util.ArrayList;
import java.util.List;

public class SearchFilterOptions {
    /**
     * A plain holder with public mutable fields; the id stays a string even for numeric choices
     * such as "7" or "-1".
     */
    public static class FilterOption {
        public String id;
        public String label;

        public FilterOption(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    public static List<List<FilterOption>> buildFilterOptions() {
        List<List<FilterOption>> list = new ArrayList<>();

        List<FilterOption> ratingOptions = new ArrayList<>();
        // Ordered from most to least restrictive, ending with "-1", which is labelled as covering
        // all ratings.
        ratingOptions.add(new FilterOption("7", "Frontpage Deals"));
        ratingOptions.add(new FilterOption("5", "5+ Thumbs"));
        ratingOptions.add(new FilterOption("4", "4+ Thumbs"));
        ratingOptions.add(new FilterOption("3", "3+ Thumbs"));
        ratingOptions.add(new FilterOption("2", "2+ Thumbs"));
        ratingOptions.add(new FilterOption("1", "1+ Thumbs"));
        ratingOptions.add(new FilterOption("-1", "All Ratings"));

        List<FilterOption> forumOptions = new ArrayList<>();
        forumOptions.add(new FilterOption("all", "All"));
        forumOptions.add(new FilterOption("deals", "Deal Forums"));
        forumOptions.add(new FilterOption("discussionForums", "Discussion Forums"));

        List<FilterOption> daysOptions = new ArrayList<>();
        // "-1" is the any-time choice, and the other ids match their labels in days, e.g. "30" for
        // the past month.
        daysOptions.add(new FilterOption("-1", "Any Time"));
        daysOptions.add(new FilterOption("1", "Past 24 hours"));
        daysOptions.add(new FilterOption("7", "Past Week"));
        daysOptions.add(new FilterOption("14", "Past 2 Weeks"));
        daysOptions.add(new FilterOption("30", "Past Month"));
        daysOptions.add(new FilterOption("90", "Past 3 Months"));
        daysOptions.add(new FilterOption("180", "Past 6 Months"));
        daysOptions.add(new FilterOption("365", "Past Year"));

        List<FilterOption> searchInOptions = new ArrayList<>();
        searchInOptions.add(new FilterOption("title", "Title Only"));
        searchInOptions.add(new FilterOption("first", "Title & First Post"));

        // Groups are placed by index, so the outer order is rating 0, days 1, forum 2, search-in
        // 3. This is not the order they were built in, and any code that reads a group by position
        // depends on it.
        list.add(0, ratingOptions);
        list.add(1, daysOptions);
        list.add(2, forumOptions);
        list.add(3, searchInOptions);

        return list;
    }
}
