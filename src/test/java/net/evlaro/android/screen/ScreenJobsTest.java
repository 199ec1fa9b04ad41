/*
 * Opens server-driven screens through NavigationPage deep links and checks what the user would see
 * against the local API server. Most checks poll visibleTexts or the server's stored rows with
 * runUntil, because loads and posts finish after the triggering call. The helpers work as a set:
 * waitForTop waits for a fragment type, shownPage finds one tab's page, firstDealTitle reads its
 * adapter, and pickMenuItem drives the header's popup menu. The tall screen qualifier keeps enough
 * rows laid out for visibleTexts and row lookups to see them.
 */
package net.evlaro.android.screen;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
 * Server-driven screens opened from NavigationPage by their links, against the API server
 * stand-in: pages as tabs, the list paged at its end, the error/retry states, the header menu
 * (sort, deal alert, front page preference) and "see new deals". A tall screen keeps the rows laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ScreenJobsTest {

    /**
     * Upper bound for every poll in this class; runUntil returns false once it passes, and the
     * surrounding assertTrue then fails.
     */
    private static final Duration WAIT = Duration.ofSeconds(15);

    @Test
    public void screenLinkShowsItsPagesAsTabsAndPagesItsList() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch("evlaro://frontpageScreen");

        assertTrue(runUntil(() -> page.getTopFragment() instanceof ScreenTypeFragment, WAIT));
        // Nine front page deals, three a page: the list asks for the next page as its end shows.
        assertTrue(visibleTexts(page).toString(), runUntil(() -> visibleTexts(page).contains("Wireless Mouse"), WAIT));
        List<String> texts = visibleTexts(page);
        assertTrue(texts.toString(), texts.containsAll(List.of("Frontpage", "Popular", "Featured", "Acme 15-inch Laptop 16GB/512GB", "Cast Iron Skillet 12 inch")));
        // Reads the Frontpage tab's adapter rather than the visible texts, so rows that have
        // scrolled out of view still count.
        assertEquals(10, shownPage((ScreenTypeFragment) page.getTopFragment(), "Frontpage").adapter.getItemCount());
    }

    @Test
    public void failedLoadOffersRetryAndUnknownScreenOffersNeither() throws Exception {
        // Launched without a link, so the API address can be changed before any screen starts
        // loading.
        NavigationPage page = TestEvlaroApplication.launch(null);
        // Kept so that the real address can be restored before the retry.
        String api = AppConfig.baseUrl;
        // Points the API at a loopback address, so the popular screen's load fails and shows the
        // error state.
        AppConfig.setString("base_url", "http://127.0.0.1:1/api/3/");
        page.handleDeepLink("evlaro://popularScreen");
        ScreenTypeFragment screen = (ScreenTypeFragment) waitForTop(page, ScreenTypeFragment.class);
        View error = screen.requireView();
        assertTrue(runUntil(() -> visibleTexts(page).contains("Sorry, there's no content here."), WAIT));
        // A failed load offers retry but no browser fallback.
        assertEquals(View.VISIBLE, error.findViewById(R.id.retry_button).getVisibility());
        assertEquals(View.GONE, error.findViewById(R.id.open_in_browser).getVisibility());

        AppConfig.setString("base_url", api);
        // Retry reloads from the restored address, so the deals now appear on the same screen.
        error.findViewById(R.id.retry_button).performClick();
        assertTrue(visibleTexts(page).toString(), runUntil(() -> visibleTexts(page).contains("Smartphone 128GB Unlocked"), WAIT));

        page.handleDeepLink("evlaro://nosuchScreen");
        // An unknown screen name gives the not-found message instead of the load-error one.
        assertTrue(runUntil(() -> visibleTexts(page).contains("Sorry, we can't find that page!"), WAIT));
        View notFound = page.getTopFragment().requireView();
        // The not-found state offers neither retry nor the browser.
        assertEquals(View.GONE, notFound.findViewById(R.id.retry_button).getVisibility());
        assertEquals(View.GONE, notFound.findViewById(R.id.open_in_browser).getVisibility());
    }

    @Test
    public void headerMenuSortsCreatesADealAlertAndAddsAFrontPagePreference() throws Exception {
        // Signs in first because the alert and front page preference below are stored per user and
        // looked up by userid.
        TestEvlaroApplication.signIn("carol", "carol123");
        NavigationPage page = TestEvlaroApplication.launch("evlaro://category/tech");
        ScreenTypeFragment screen = (ScreenTypeFragment) waitForTop(page, ScreenTypeFragment.class);
        assertTrue(runUntil(() -> visibleTexts(page).contains("Wireless Mouse"), WAIT));

        // Sort by votes: the list loads again in that order (the laptop has the most votes).
        pickMenuItem(page, "Most votes");
        // Lets the re-sorted load finish before the first row is read.
        settle(page);
        ScreenFragment list = shownPage(screen, "Tech");
        assertEquals("Acme 15-inch Laptop 16GB/512GB", firstDealTitle(list));

        // Counts alerts before creating one, so the wait below checks for exactly one new row
        // whatever the store already held.
        int alerts = TestEvlaroApplication.server().store().rows("alerts", "userid", 3).size();
        pickMenuItem(page, "Create a deal alert for Tech");
        // The menu row opens this dialog, and its keyword field is expected to be prefilled with
        // the category label.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tech", ((TextView) dialog.findViewById(R.id.keyword)).getText().toString());
        dialog.findViewById(R.id.add_deal_alert_button).performClick();
        assertTrue(runUntil(() -> TestEvlaroApplication.server().store().rows("alerts", "userid", 3).size() == alerts + 1, WAIT));

        pickMenuItem(page, "Add Tech to my Frontpage");
        // Waits for the user's first prefs row and checks whether its likes array, read as JSON
        // text, contains 1.
        assertTrue(runUntil(() -> {
            List<JsonObject> prefs = TestEvlaroApplication.server().store().rows("prefs", "userid", 3);
            return !prefs.isEmpty() && prefs.get(0).getAsJsonArray("likes").toString().contains("1");
        }, WAIT));
    }

    @Test
    public void newDealsPushShowsSeeNewDealsOnTheFrontPage() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch("evlaro://frontpageScreen");
        ScreenTypeFragment screen = (ScreenTypeFragment) waitForTop(page, ScreenTypeFragment.class);
        assertTrue(runUntil(() -> visibleTexts(page).contains("Acme 15-inch Laptop 16GB/512GB"), WAIT));
        // The button must be absent before the broadcast, or the later check would prove nothing.
        assertFalse(visibleTexts(page).contains("See New Deals"));

        // The push service hands a silent push of the page's topic on as this local broadcast.
        LocalBroadcastManager.getInstance(page).sendBroadcast(new android.content.Intent("com.service.result"));
        assertTrue(runUntil(() -> visibleTexts(page).contains("See New Deals"), WAIT));
        assertNotNull(screen);
    }

    @Test
    public void storeCardOpensThatStoresPage() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch("evlaro://couponsScreen");
        waitForTop(page, ScreenTypeFragment.class);
        // Takes the coupon title for store 102 from the server's own data rather than repeating it
        // here.
        String coupon = TestEvlaroApplication.server().store().rows("coupons", "storeid", 102).get(0).get("title").getAsString();
        // Matches a row of a shown RecyclerView that holds a TextView whose text equals the title
        // exactly.
        assertTrue(runUntil(() -> SpecialEventsTest.findRowWithText(page.getWindow().getDecorView(), coupon) != null, WAIT));

        SpecialEventsTest.findRowWithText(page.getWindow().getDecorView(), coupon).performClick();
        // The tap must bring the store detail fragment to the top before the current store is
        // read.
        waitForTop(page, net.evlaro.android.browse.BrowseStoreDetailFragment.class);
        // The store page shows the current store: the card's.
        assertEquals(102, AppPreferences.store.getStoreid());
    }

    // -- helpers --------------------------------------------------------------------------------

    static Fragment waitForTop(NavigationPage page, Class<?> type) throws InterruptedException {
        // The failure message shows whatever fragment was on top, which helps when a different
        // screen opened.
        assertTrue(String.valueOf(page.getTopFragment()), runUntil(() -> type.isInstance(page.getTopFragment()), WAIT));
        return page.getTopFragment();
    }

    /** The page of screen whose tab is label. */
    static ScreenFragment shownPage(ScreenTypeFragment screen, String label) {
        // Returns the first child page whose tab label matches; a missing label throws
        // AssertionError instead of returning null.
        for (Fragment f : screen.getChildFragmentManager().getFragments()) {
            if (f instanceof ScreenFragment && label.equals(((ScreenFragment) f).getScreenPages().getTab().getLabel())) {
                return (ScreenFragment) f;
            }
        }
        throw new AssertionError("no page " + label);
    }

    static String firstDealTitle(ScreenFragment list) {
        // Items that are not Container are skipped, so the result is the first deal in adapter
        // order, or null when there is none.
        for (Object item : list.adapter.getItems()) {
            if (item instanceof net.evlaro.android.model.Container) {
                return ((net.evlaro.android.model.Container) item).getValue().getTitle();
            }
        }
        return null;
    }

    /** Taps the header's menu button and the menu row titled title. */
    static void pickMenuItem(NavigationPage page, String title) throws InterruptedException {
        // The menu shows as a popup only after this tap is processed, so settle runs before the
        // latest popup is read.
        page.getHeaderController().getContextMenuAnchor().performClick();
        settle(page);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        ListView rows = TestEvlaroApplication.findList(popup.getContentView());
        List<String> titles = new ArrayList<>();
        // Collects every row title up to the match, so a missing item fails with the titles that
        // were offered.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            String rowTitle = ((net.evlaro.android.model.MenuItem) rows.getAdapter().getItem(i)).getTitle();
            titles.add(rowTitle);
            if (title.equals(rowTitle)) {
                // Clicks by position, passing the position as the id too, which fires the list's
                // item listener as a tap would.
                rows.performItemClick(rows, i, i);
                settle(page);
                return;
            }
        }
        throw new AssertionError(title + " not in " + titles);
    }
}
