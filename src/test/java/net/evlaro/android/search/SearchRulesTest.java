/*
 * Checks the rules beneath the search screens, mostly without network: the map SearchFilterHelper
 * builds from filter choices, where SearchResultsAdapter places its ad row among Search threads
 * built here, the key words SearchBarController takes from a voice result, and the search meta
 * AnalyticsTracker adds to a tracking URL. The test that sets AnalyticsTracker's static fields
 * puts them back in a finally block.
 */
package net.evlaro.android.search;

import android.content.Intent;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.model.Search;
import net.evlaro.android.model.Thread;
import net.evlaro.android.utility.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the search jobs rest on: a filter choice in group g at row i stores the id that row
 * shows and Reset puts the defaults back into the one map every filter list reads; the results
 * list keeps one ad row among the deals; a spoken command becomes a search of its key words.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

    /**
     * KEYS[g] is the filter-map key written by a choice in group g, listed in the order of the
     * groups from buildFilterOptions.
     */
    private static final String[] KEYS = {"thumbs", "days", "forums", "searchin"};

    @Test
    public void eachChoiceStoresTheIdOfTheRowItShows() {
        List<List<SearchFilterOptions.FilterOption>> groups = SearchFilterOptions.buildFilterOptions();
        assertEquals(4, groups.size());
        for (int g = 0; g < groups.size(); g++) {
            for (int i = 0; i < groups.get(g).size(); i++) {
                // updateFilter returns the filter map after storing row i's choice, so each pass
                // checks the row that was just chosen.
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
        // Group 1 row 2, then row 0 of the other three groups; row 0 of group 0 stores "7" as its
        // thumbs id.
        SearchFilterHelper.updateFilter(0, 0);
        SearchFilterHelper.updateFilter(1, 2);
        SearchFilterHelper.updateFilter(2, 0);
        SearchFilterHelper.updateFilter(3, 0);
        assertEquals("7", shared.get("thumbs"));

        SearchFilterHelper.resetDefaults();

        // Reset must refill the same map object rather than replace it, so any list already
        // holding the map sees the defaults.
        assertSame(shared, SearchFilterHelper.getFilters());
        assertEquals("-1", shared.get("thumbs"));
        assertEquals("-1", shared.get("days"));
        assertEquals("deals", shared.get("forums"));
        assertEquals("first", shared.get("searchin"));
    }

    @Test
    public void resultsKeepOneAdRowAmongTheDeals() {
        // Ten deals: the ad takes row 6 and the deals after it move down one row.
        SearchResultsAdapter ten = new SearchResultsAdapter(RuntimeEnvironment.getApplication(), deals(10), null);
        // Ten deals plus one ad row gives 11 rows.
        assertEquals(11, ten.getCount());
        assertEquals(1, ten.getItemViewType(6));
        assertEquals(0, ten.getItemViewType(5));
        // Deal i has id 100 + i: row 5 is deal 5 (105), row 7 is deal 6 (106) because of the ad at
        // row 6, and row 10 is deal 9 (109).
        assertEquals(105, ((Thread) ten.getItem(5)).getThreadId());
        assertEquals(106, ((Thread) ten.getItem(7)).getThreadId());
        assertEquals(109, ((Thread) ten.getItem(10)).getThreadId());

        // Fewer deals than that: the ad follows the last deal; no deals, no ad.
        SearchResultsAdapter three = new SearchResultsAdapter(RuntimeEnvironment.getApplication(), deals(3), null);
        // Three deals give rows 0 to 2, then the ad at row 3, for 4 rows in all.
        assertEquals(4, three.getCount());
        assertEquals(1, three.getItemViewType(3));
        assertEquals(0, new SearchResultsAdapter(RuntimeEnvironment.getApplication(), deals(0), null).getCount());
    }

    @Test
    public void spokenCommandsSearchTheirKeyWords() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch(null);
        SearchBarController bar = page.getSearchPanel();

        // Leading command words ("find", "search for the") and a trailing "deals" are dropped;
        // plain phrases are searched as spoken.
        assertEquals("cheap laptops", spoken(page, bar, "find cheap laptops"));
        assertEquals("best tv", spoken(page, bar, "search for the best tv deals"));
        assertEquals("laptops", spoken(page, bar, "laptops"));
        assertEquals("running shoes", spoken(page, bar, "running shoes"));
    }

    @Test
    public void searchMetaJoinsTheAttrTrackAlreadyInTheUrl() {
        AnalyticsTracker.currentPage = "search";
        AnalyticsTracker.searchMethod = "text";
        try {
            assertEquals("https://shop.example/p?attr_track=a|Meta:Search:text&adobeRef=r&u2=x",
                    AnalyticsTracker.buildTrackingUrl("https://shop.example/p?attr_track=a&u2=x", "r", null, null));
        } finally {
            AnalyticsTracker.currentPage = "unknown";
            AnalyticsTracker.searchMethod = "text";
        }
    }

    private static String spoken(NavigationPage page, SearchBarController bar, String words) {
        // The spoken text is passed as the only entry of a new ArrayList.
        bar.handleVoiceResult(new java.util.ArrayList<>(Collections.singletonList(words)));
        Intent started = shadowOf(page).getNextStartedActivity();
        // Skips any activity started before the search screen.
        while (started != null && !SearchActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(page).getNextStartedActivity();
        }
        assertTrue(String.valueOf(started), started != null && started.getBooleanExtra("isVoiceSearch", false));
        // The query is read from AppPreferences.searchString, not from the intent.
        return AppPreferences.searchString;
    }

    /**
     * Threads get ids 100, 101, and so on, and no title, which is all the adapter tests need.
     */
    private static Search deals(int count) {
        Search search = new Search();
        for (int i = 0; i < count; i++) {
            Thread thread = new Thread();
            thread.setThreadId(100 + i);
            search.getThreads().add(thread);
        }
        return search;
    }
}
