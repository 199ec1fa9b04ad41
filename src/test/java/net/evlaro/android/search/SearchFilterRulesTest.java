package net.evlaro.android.search;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The rules the filter popup rests on: a choice in group g at row i stores the id that row shows,
 * and Reset puts the defaults back into the one map every filter list reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchFilterRulesTest {

    private static final String[] KEYS = {"thumbs", "days", "forums", "searchin"};

    @Test
    public void eachChoiceStoresTheIdOfTheRowItShows() {
        List<List<SearchFilterOptions.FilterOption>> groups = SearchFilterOptions.buildFilterOptions();
        assertEquals(4, groups.size());
        for (int g = 0; g < groups.size(); g++) {
            for (int i = 0; i < groups.get(g).size(); i++) {
                Map<String, String> filters = SearchFilterHelper.updateFilter(g, i);
                assertEquals("group " + g + " row " + i, groups.get(g).get(i).id, filters.get(KEYS[g]));
            }
        }
        assertEquals("Frontpage Deals", groups.get(0).get(0).label);
        assertEquals("Discussion Forums", groups.get(2).get(2).label);
    }

    @Test
    public void resetPutsTheDefaultsBackIntoTheSharedMap() {
        Map<String, String> shared = SearchFilterHelper.getFilters();
        SearchFilterHelper.updateFilter(0, 0);
        SearchFilterHelper.updateFilter(1, 2);
        SearchFilterHelper.updateFilter(2, 0);
        SearchFilterHelper.updateFilter(3, 0);
        assertEquals("7", shared.get("thumbs"));

        SearchFilterHelper.resetDefaults();

        assertSame(shared, SearchFilterHelper.getFilters());
        assertEquals("-1", shared.get("thumbs"));
        assertEquals("-1", shared.get("days"));
        assertEquals("deals", shared.get("forums"));
        assertEquals("first", shared.get("searchin"));
    }
}
