/*
 * Drives the app's search screens end to end under Robolectric. Most tests launch NavigationPage,
 * submit a query or link from it, and take the SearchActivity intent it starts. The test then
 * builds that activity itself through open, which records the controller in opened so the @After
 * step can destroy it. Results and suggestions arrive asynchronously, so each check polls with
 * runUntil for at most WAIT and calls settle before reading views. The private helpers read result
 * titles from the SearchResultsAdapter, suggestions from the bar's cursor, and rows from the
 * filter and sort popups.
 */
package net.evlaro.android.search;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.categories.CategoryDealFragment;
import net.evlaro.android.coupons.CouponDetailFragment;
import net.evlaro.android.deals.DealDetailFragment;
import net.evlaro.android.deals.details.NewDealDetailFragment;
import net.evlaro.android.model.User;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static net.evlaro.android.TestEvlaroApplication.settle;
import static net.evlaro.android.TestEvlaroApplication.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search jobs from NavigationPage against the API server stand-in: the search bar's
 * suggestions and paged results, the discovery page, filters and sort, recent-query suggestions,
 * and the links the search screen opens. A tall screen keeps every result row laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class SearchJobsTest {

    /**
     * Upper bound for every runUntil poll in this class; each poll sits inside assertTrue, so a
     * condition that does not hold in time fails the test instead of hanging it.
     */
    private static final Duration WAIT = Duration.ofSeconds(15);

    /** The search screens a test opens; closed after it, so their result lists leave the event bus. */
    private final List<ActivityController<SearchActivity>> opened = new ArrayList<>();

    /**
     * Without this, a choice made in one test (such as Forum: All in
     * filterAndSortChangeTheResults, which adds a discussion thread) would change the results
     * every later search returns.
     */
    @Before
    public void defaultFilters() {
        // The filter choices live for the process, as in the app; each test starts from the defaults.
        SearchFilterHelper.resetDefaults();
    }

    @After
    public void closeSearchScreens() {
        // Runs pause, stop, destroy in lifecycle order, because setup left each screen resumed.
        for (ActivityController<SearchActivity> screen : opened) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void typingSuggestsAndSendingOpensPagedResults() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch(null);
        SearchView bar = page.getSearchPanel().getSearchView();

        // Passing false fills the bar without submitting, so only the suggestion lookup runs and
        // no search screen is started.
        bar.setQuery("lap", false);
        // Both entries must be in the suggestion cursor at the same time; the condition is re-read
        // on every poll until it holds.
        assertTrue(runUntil(() -> suggestions(bar).contains("laptop") && suggestions(bar).contains("Laptops"), WAIT));

        // On the Coupons tab the bar suggests stores.
        page.couponsTabTap();
        settle(page);
        // The Coupons tab is now active, so this lookup must return the store name rather than a
        // deal keyword.
        bar.setQuery("acme", false);
        assertTrue(runUntil(() -> suggestions(bar).contains("Acme Electronics"), WAIT));
        // Switches back to Deals so the search sent next lists deals rather than stores.
        page.dealsTabTap();
        settle(page);

        SearchActivity results = send(page, "tech");

        // The Tech deals, five a page: the next page comes in as the list shows its end, each row once.
        List<String> titles = titles(results);
        // Six titles are expected from the Tech search, one more than a page of five, so this
        // passes only after the second page has loaded.
        for (String title : new String[]{"Acme 15-inch Laptop 16GB/512GB", "Noise Cancelling Headphones", "USB-C Charger 65W",
                "27-inch 4K Monitor", "Smartphone 128GB Unlocked", "Wireless Mouse"}) {
            assertTrue(title + " in " + titles, titles.contains(title));
        }
        // Converting to a HashSet drops repeats, so the sizes differ whenever the second page
        // re-adds a row already shown.
        assertEquals(titles.toString(), titles.size(), new java.util.HashSet<>(titles).size());
        // The header's count must equal the number of thread rows in the adapter, so ad rows are
        // not counted.
        assertTrue(visibleTexts(results).toString(), visibleTexts(results).contains(titles.size() + " Results"));

        // A sort after the next page replaces the list: the new order, each row still once.
        results.findViewById(R.id.search_sort_button).performClick();
        settle(results);
        // Row 3 of the sort list is oldest first (see filterAndSortChangeTheResults); it reverses
        // the order captured in titles above.
        sortRow(3).performClick();
        // Polls until the list differs from the pre-sort titles, which shows the sorted reply has
        // replaced the adapter's rows.
        assertTrue(runUntil(() -> !titles(results).equals(titles), WAIT));
        settle(results);
        List<String> sorted = titles(results);
        assertEquals(sorted.toString(), sorted.size(), new java.util.HashSet<>(sorted).size());
    }

    @Test
    public void withAdsOffEachResultIsListedOnce() throws Exception {
        // Set before launch so the results adapter is built with ads off from the start.
        AppConfig.setBoolean("ads_disabled", true);
        SearchActivity results = send(TestEvlaroApplication.launch(null), "e");
        // Past the row where the ad would stand, no row moves back onto the one before it.
        assertTrue(runUntil(() -> titles(results).size() > EvlaroUtils.searchAdPosition, WAIT));
        List<String> titles = titles(results);
        assertEquals(titles.toString(), titles.size(), new java.util.HashSet<>(titles).size());
    }

    @Test
    public void discoveryPageShowsRecentSearchesRecommendedCategoriesAndStores() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch(null);
        // This query is sent first so that it is stored and then listed under Recent Searches on
        // the discovery page.
        send(page, "headphones");

        // SearchBarController shows the discovery page this way while "enableSearchDiscovery" is on.
        Fragment discovery = page.swapFragment(14);
        // String.valueOf makes the failure message show whichever fragment came back, including
        // null.
        assertTrue(String.valueOf(discovery), discovery instanceof SearchDiscoveryFragment);
        assertTrue(runUntil(() -> visibleTexts(page).contains("Top Stores"), WAIT));

        List<String> texts = visibleTexts(page);
        assertTrue(texts.toString(), texts.contains("Recent Searches"));
        assertTrue(texts.toString(), texts.contains("headphones"));
        assertTrue(texts.toString(), texts.contains("Recommended"));
        assertTrue(texts.toString(), texts.contains("Top Categories"));
        assertTrue(texts.toString(), texts.contains("Tech"));
        assertTrue(texts.toString(), texts.contains("Acme Electronics"));

        // A top category opens its deals on the search screen.
        ((View) findText(page.getWindow().getDecorView(), "Tech").getParent()).performClick();
        // The category screen is started from NavigationPage; nextSearchScreen skips any other
        // activity started before it.
        ShadowActivity.IntentForResult started = nextSearchScreen(page);
        assertNotNull("no search screen for the category", started);
        SearchActivity category = open(started.intent);
        assertTrue(runUntil(() -> top(category) instanceof CategoryDealFragment, WAIT));
    }

    @Test
    public void filterAndSortChangeTheResults() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch(null);
        SearchActivity results = send(page, "laptop");
        // The default forum filter is the deal forums: the discussion thread is left out.
        final String discussion = "Best time of year to buy a laptop?";
        // The number of rows under the default forum filter; the filter change below must add
        // exactly one row to it.
        final int deals = titles(results).size();
        assertFalse(titles(results).toString(), titles(results).contains(discussion));

        // Filter > Forum: All
        results.findViewById(R.id.search_filter_button).performClick();
        settle(results);
        View filterPopup = latestPopup().getContentView();
        ExpandableListView groups = filterPopup.findViewById(R.id.search_filter_expandable_list_view);
        // Group 2 is the forum group, matching KEYS[2] in SearchRulesTest; it is expanded so that
        // its child rows are laid out and can be found by childRow.
        groups.expandGroup(2);
        settle(results);
        // Child 0 of the forum group is the All choice; choosing it reruns the search with the new
        // filter.
        childRow(groups, 2, 0).performClick();
        // Exactly one more row, the discussion thread, shows that the filter widened the forums
        // and added nothing else.
        assertTrue(runUntil(() -> titles(results).size() == deals + 1 && titles(results).contains(discussion), WAIT));
        // Closed so that the sort popup opened next is the only one showing.
        latestPopup().dismiss();

        // Sort: oldest first, then newest first
        results.findViewById(R.id.search_sort_button).performClick();
        settle(results);
        sortRow(3).performClick();
        // Oldest first puts the discussion thread at the top of this data set.
        assertTrue(runUntil(() -> titles(results).get(0).equals(discussion), WAIT));
        results.findViewById(R.id.search_sort_button).performClick();
        settle(results);
        // Row 0 is newest first, which puts the laptop deal at the top.
        sortRow(0).performClick();
        assertTrue(runUntil(() -> titles(results).get(0).equals("Acme 15-inch Laptop 16GB/512GB"), WAIT));
    }

    @Test
    public void aSearchSavedAsADealAlertShowsInTheDealAlertsList() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch(null);
        // Signs in before searching, so the alert added below is saved for this account.
        signIn("alice", "alice123");
        SearchActivity results = send(page, "skillet");

        assertTrue(visibleTexts(results).toString(), visibleTexts(results).contains("Add a Deal Alert for"));
        results.findViewById(R.id.add_alert_button).performClick();
        assertTrue(runUntil(() -> visibleTexts(results).contains("Deal Alert Added"), WAIT));
        // Reads the server's stored alerts: exactly one row with these keywords, so a double save
        // would fail the check.
        assertEquals(1, TestEvlaroApplication.server().store().rows("alerts", "keywords", "skillet").size());

        // The new tab must fetch the alert list again and show the saved keywords.
        page.dealAlertsTabTap();
        assertTrue(runUntil(() -> visibleTexts(page).contains("skillet"), WAIT));
    }

    @Test
    public void sentQueriesBecomeRecentQuerySuggestions() throws Exception {
        // Builds the ACTION_SEARCH intent directly, without NavigationPage, carrying the query in
        // SearchManager.QUERY.
        Intent search = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "cast iron skillet");
        // Added to opened so that the @After step destroys this screen as well.
        opened.add(Robolectric.buildActivity(SearchActivity.class, search).setup());

        // The standard suggestion path under the provider's authority, as SearchView would query
        // it.
        Uri suggest = Uri.parse("content://net.evlaro.android.search.SearchSuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        List<String> found = new ArrayList<>();
        // The selection is " ?" and the single argument is "cast", a prefix of the saved query, so
        // the provider must match partial text.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(suggest, null, " ?", new String[]{"cast"}, null)) {
            assertNotNull(cursor);
            while (cursor.moveToNext()) {
                found.add(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
        }
        assertTrue(found.toString(), found.contains("cast iron skillet"));
    }

    @Test
    public void categoryAndStoreLinksAndResultTapsOpenTheirScreens() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch(null);

        // Category 1 is expected to open its deal list, which includes Wireless Mouse.
        SearchActivity category = openLink(page, "evlaro://categories/1");
        assertTrue(runUntil(() -> top(category) instanceof CategoryDealFragment, WAIT));
        settle(category);
        assertTrue(visibleTexts(category).toString(), visibleTexts(category).contains("Wireless Mouse"));

        SearchActivity store = openLink(page, "evlaro://coupons/101");
        assertTrue(runUntil(() -> top(store) instanceof CouponDetailFragment, WAIT));
        settle(store);
        assertTrue(visibleTexts(store).toString(), visibleTexts(store).contains("15% off laptops"));

        SearchActivity results = send(page, "skillet");
        ListView list = results.findViewById(R.id.search_results_list);
        // The first deal row comes after any header views, so its position in the list equals the
        // header count.
        int row = list.getHeaderViewsCount();
        // performItemClick takes the adapter's row view, the list position and the row id; here
        // the position is also passed as the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertTrue(runUntil(() -> top(results) instanceof DealDetailFragment, WAIT));
        settle(results);
        // Thread 1003 is the deal the skillet search returns, so the detail screen holds the row
        // that was tapped.
        assertEquals(1003, ((DealDetailFragment) top(results)).getmDeal().getThreadId());
        assertTrue(visibleTexts(results).toString(), visibleTexts(results).contains("Cast Iron Skillet 12 inch"));
    }

    @Test
    public void aResultOpensTheClassicDetailWhileSearchSuggestionsAreOff() throws Exception {
        // Turned off before launch; with this flag off, the row tap must open DealDetailFragment
        // itself.
        AppConfig.setBoolean("search_suggestions_enabled", false);
        NavigationPage page = TestEvlaroApplication.launch(null);
        SearchActivity results = send(page, "sneakers");
        ListView list = results.findViewById(R.id.search_results_list);
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);

        // Comparing the classes rejects any subclass, which instanceof would accept.
        assertTrue(runUntil(() -> top(results) != null && top(results).getClass() == DealDetailFragment.class, WAIT));
        settle(results);
        // Thread 1004 is the sneakers result, so the detail screen holds the tapped row.
        assertEquals(1004, ((DealDetailFragment) top(results)).getmDeal().getThreadId());
    }

    @Test
    public void linksWithAWordForTheirIdOpenNothing() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch(null);
        for (String link : new String[]{"evlaro://categories/tech", "evlaro://coupons/acme"}) {
            SearchActivity screen = openLink(page, link);
            settle(screen);
            // A word where the id should be leaves the search screen on its SearchFragment instead
            // of opening a detail screen.
            assertTrue(link + " opened " + top(screen), top(screen) instanceof SearchFragment);
        }
    }

    @Test
    public void aRecreatedSearchScreenKeepsOneSearchBarAndTheOpenDeal() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch(null);
        SearchActivity results = send(page, "sneakers");
        // The toolbar frame must hold exactly one child before recreation; this is the baseline
        // for the check after it.
        assertEquals(1, ((ViewGroup) results.findViewById(R.id.search_toolbar_frame_layout)).getChildCount());
        ListView list = results.findViewById(R.id.search_results_list);
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertTrue(runUntil(() -> top(results) instanceof NewDealDetailFragment, WAIT));
        settle(results);

        // The last controller in opened is the one send built for results; recreate rebuilds the
        // activity, and get returns the new instance.
        SearchActivity again = opened.get(opened.size() - 1).recreate().get();
        settle(again);
        assertTrue(String.valueOf(top(again)), top(again) instanceof NewDealDetailFragment);
        // Counts SearchFragments across the whole fragment manager; one added again on recreation
        // would make the count 2.
        long searchScreens = again.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SearchFragment).count();
        assertEquals(1, searchScreens);
    }

    // -- steps -----------------------------------------------------------------

    /** Sends query from NavigationPage's search bar and opens the search screen it starts. */
    private SearchActivity send(NavigationPage page, String query) throws Exception {
        // Passing true submits the query, so NavigationPage starts the search screen.
        page.getSearchPanel().getSearchView().setQuery(query, true);
        ShadowActivity.IntentForResult started = nextSearchScreen(page);
        assertNotNull("no search screen started", started);
        // The search screen must be started for result with request code 2.
        assertEquals(2, started.requestCode);
        SearchActivity results = open(started.intent);
        // Returning only after the first row has loaded lets callers read titles(results) at once.
        assertTrue(runUntil(() -> !titles(results).isEmpty(), WAIT));
        settle(results);
        return results;
    }

    /** Signs in as the login screen does: the app's login call, then the user and key it stores. */
    private static void signIn(String name, String password) throws Exception {
        // A one-element array lets the anonymous callback store the user, since a local captured
        // by an inner class must be effectively final.
        final User[] signedIn = {null};
        ServiceHelper.getService().login(name, password, "", ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(), "android",
                ServiceHelper.getVersionCode(), new Callback<User>() {
                    @Override
                    public void success(User user, Response response) {
                        signedIn[0] = user;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Thrown where the callback runs, so the test fails with the server's
                        // error instead of waiting out WAIT.
                        throw new AssertionError("login failed: " + error);
                    }
                });
        // Polls until success has run, because the login reply arrives asynchronously.
        assertTrue(runUntil(() -> signedIn[0] != null, WAIT));
        assertEquals("success", signedIn[0].getStatus());
        // Stores the user object and its auth token under the account keys in AppPreferences; the
        // alert tests depend on these being set.
        AppPreferences.setObject("evlaro_account_user", signedIn[0], User.class);
        AppPreferences.setString("evlaro_account_authkey", signedIn[0].getAuthToken());
    }

    /** Opens link through NavigationPage's link handling and the search screen it starts. */
    private SearchActivity openLink(NavigationPage page, String link) throws Exception {
        page.handleDeepLink(link);
        ShadowActivity.IntentForResult started = nextSearchScreen(page);
        assertNotNull("no search screen started for " + link, started);
        // The link must arrive unchanged as the intent's data, which is what the search screen
        // reads to pick its fragment.
        assertEquals(Uri.parse(link), started.intent.getData());
        return open(started.intent);
    }

    private SearchActivity open(Intent intent) {
        // setup drives the activity through create, start and resume with the given intent, and
        // makes it visible.
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        // Recording the controller lets the @After step destroy it and lets the recreation test
        // reach it.
        opened.add(screen);
        return screen.get();
    }

    private static ShadowActivity.IntentForResult nextSearchScreen(NavigationPage page) {
        // Each call takes the next entry from the shadow's record of started activities, so
        // entries skipped here are gone for later calls.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        // Skips any activity that is not SearchActivity and returns null once the record runs out.
        while (started != null && !SearchActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
            started = shadowOf(page).getNextStartedActivityForResult();
        }
        return started;
    }

    private static Fragment top(SearchActivity activity) {
        // Null until a fragment has been placed in the search_fragment container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.search_fragment);
    }

    /** The titles of the result rows, in list order. */
    private static List<String> titles(SearchActivity results) {
        // Empty while the top fragment is not a SearchFragment or its adapter is not set yet, so
        // runUntil polls keep waiting.
        List<String> titles = new ArrayList<>();
        Fragment top = top(results);
        if (top instanceof SearchFragment && ((SearchFragment) top).adapter != null) {
            SearchResultsAdapter adapter = ((SearchFragment) top).adapter;
            for (int i = 0; i < adapter.getCount(); i++) {
                // Only view type 0 rows are threads; the ad row (type 1, see SearchRulesTest) is
                // skipped, so titles holds deals only.
                if (adapter.getItemViewType(i) == 0) {
                    titles.add(((net.evlaro.android.model.Thread) adapter.getItem(i)).getTitle());
                }
            }
        }
        return titles;
    }

    private static List<String> suggestions(SearchView bar) {
        List<String> titles = new ArrayList<>();
        // No adapter, no cursor, or a closed cursor (one that has been replaced) all give an empty
        // list.
        Cursor cursor = bar.getSuggestionsAdapter() == null ? null : bar.getSuggestionsAdapter().getCursor();
        if (cursor != null && !cursor.isClosed()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                // Column 1 is read as the suggestion's text for every row.
                titles.add(cursor.getString(1));
            }
        }
        return titles;
    }

    private static TextView findText(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text still matches
        // a plain String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            // Depth-first: the first match in child order wins, so a label repeated on the page
            // resolves to the earliest one.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static PopupWindow latestPopup() {
        // Takes the most recent popup the application shadow recorded and asserts that it is still
        // showing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup shown", popup);
        assertTrue(popup.isShowing());
        return popup;
    }

    private static View sortRow(int position) {
        ListView options = latestPopup().getContentView().findViewById(R.id.search_sort_list_view);
        // The row is built fresh by the adapter's getView, so clicking it works only through a
        // click listener the adapter sets on that view, not through the ListView's item click.
        return options.getAdapter().getView(position, null, options);
    }

    private static View childRow(ExpandableListView list, int group, int child) {
        // Maps group and child to a flat list position; with only group 2 expanded, child 0 of
        // group 2 sits at flat position 3, after the rows of groups 0, 1 and 2.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // getChildAt indexes only laid-out rows, so the flat position is shifted by the first
        // visible one; a row off screen gives null.
        View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        assertNotNull("filter row " + group + "/" + child + " not laid out", row);
        return row;
    }
}
