/*
 * Drives the Coupons tab of NavigationPage under Robolectric, checking what the screen shows and
 * what the test server records. Each test starts from openCouponsTab, which returns only once the
 * stores have loaded. storeNames and onlineCoupons then read adapter items from whichever fragment
 * is on top. The store tests check the carousel, search and empty results. The coupon tests open a
 * store and check the tabs and the reveal, save and share actions. The last test checks that the
 * stores come back from the page's cache. A saved coupon is confirmed through
 * TestEvlaroApplication.server().store() rather than the UI alone.
 */
package net.evlaro.android.coupons;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.forums.CatalogScreen;
import net.evlaro.android.model.Coupon;
import net.evlaro.android.model.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static net.evlaro.android.TestEvlaroApplication.settle;
import static net.evlaro.android.TestEvlaroApplication.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Coupons tab's stores (carousel, store search, empty results) and a store's
 * coupons (tabs, reveal, save, share), against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest {

    /**
     * Waiting for more than two stores matters because the first test takes subList(0, 3) of the
     * names, which would throw with fewer rows.
     */
    private static NavigationPage openCouponsTab() throws Exception {
        NavigationPage page = CatalogScreen.launch(null);
        CatalogScreen.tap(page.findViewById(R.id.coupons_tab));
        CatalogScreen.await(page, "the stores", () -> CatalogScreen.itemsOf(page, R.id.coupons_list).size() > 2);
        return page;
    }

    /**
     * Every adapter item is cast to Store, so this helper only fits while the top fragment's
     * coupons_list holds store rows, not coupons.
     */
    private static List<String> storeNames(NavigationPage page) {
        List<String> names = new ArrayList<>();
        for (Object item : CatalogScreen.items((ListView) page.getTopFragment().getView().findViewById(R.id.coupons_list))) {
            names.add(((Store) item).getStoreName());
        }
        return names;
    }

    /**
     * The top fragment must be a CouponDetailFragment, or the cast throws. Its first child
     * fragment is taken as the Online tab's list.
     */
    private static ListView onlineCoupons(NavigationPage page) {
        return ((CouponDetailFragment) page.getTopFragment()).getChildFragmentManager().getFragments().get(0)
                .getView().findViewById(R.id.coupons_list);
    }

    @Test
    public void couponsTabListsStoresWithCarouselAndSearchesStores() throws Exception {
        NavigationPage page = openCouponsTab();
        assertTrue(page.getTopFragment() instanceof CouponsFragment);
        // The visible texts are also passed as the failure message, so a failed check prints what
        // the screen showed.
        assertTrue(visibleTexts(page).toString(), visibleTexts(page).containsAll(java.util.Arrays.asList("Featured stores", "Acme Electronics", "3 coupons")));
        assertEquals(2, ((ViewPager) page.findViewById(R.id.featured_store_view_pager)).getAdapter().getCount());
        assertEquals(java.util.Arrays.asList("Acme Electronics", "HomeMart", "Threadline"), storeNames(page).subList(0, 3));

        // Passing true submits the query. The await then polls until the list holds exactly one
        // store, HomeMart.
        page.getSearchPanel().getSearchView().setQuery("home", true);
        CatalogScreen.await(page, "the stores found", () -> storeNames(page).equals(java.util.Collections.singletonList("HomeMart")));

        // An unmatched query shows an empty-results message that quotes the query back.
        page.getSearchPanel().getSearchView().setQuery("nosuchstore", true);
        CatalogScreen.await(page, "no stores found", () -> visibleTexts(page).contains("No results found for \"nosuchstore\""));
    }

    @Test
    public void storeCouponsRevealSaveAndShare() throws Exception {
        NavigationPage page = openCouponsTab();
        // Signing in comes before the save, so the favorite is written under userid 1, the user
        // the await label calls alice.
        TestEvlaroApplication.signIn("alice", "alice123");
        assertTrue(CatalogScreen.tapRow((ListView) page.findViewById(R.id.coupons_list), "Acme Electronics"));
        CatalogScreen.await(page, "the store's coupons", () -> CatalogScreen.items(onlineCoupons(page)).size() > 1);
        assertTrue(visibleTexts(page).containsAll(java.util.Arrays.asList("Online", "In store")));

        ListView coupons = onlineCoupons(page);
        assertTrue(CatalogScreen.tapRow(coupons, "15% off laptops"));
        // Lets the tap on the row finish its work before the row's buttons are used.
        settle(page);
        View row = CatalogScreen.row(coupons, "15% off laptops");
        CatalogScreen.tap(row.findViewById(R.id.save));
        // The row is looked up again rather than reusing row, so the check reads the view the list
        // holds after the tap.
        assertEquals("Saved", ((TextView) CatalogScreen.row(coupons, "15% off laptops").findViewById(R.id.save)).getText().toString());
        CatalogScreen.await(page, "coupon 301 saved for alice", () -> {
            boolean saved = false;
            for (JsonObject f : TestEvlaroApplication.server().store().rows("favorites", "userid", 1)) {
                // The results are OR-ed together, so any one favorites row with id 301 and kind
                // "coupon" makes the check pass.
                saved |= f.get("id").getAsInt() == 301 && "coupon".equals(f.get("kind").getAsString());
            }
            return saved;
        });

        CatalogScreen.tap(CatalogScreen.row(coupons, "15% off laptops").findViewById(R.id.share));
        // getNextStartedActivity removes the intent it returns, so the later poll sees only
        // activities started after the share.
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("15% off laptops", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // Tapping reveal replaces the button text with the code LAPTOP15 and also puts the code on
        // the clipboard.
        CatalogScreen.tap(CatalogScreen.row(coupons, "15% off laptops").findViewById(R.id.reveal_action));
        assertEquals("LAPTOP15", ((TextView) CatalogScreen.row(coupons, "15% off laptops").findViewById(R.id.reveal_action)).getText().toString());
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("LAPTOP15", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // the coupon's link opens after the code has been shown
        final Intent[] outclick = {null};
        TestEvlaroApplication.runUntil(() -> (outclick[0] = shadowOf(page).getNextStartedActivity()) != null, Duration.ofSeconds(10));
        assertNotNull(outclick[0]);
        assertEquals(Intent.ACTION_VIEW, outclick[0].getAction());
    }

    @Test
    public void storeWithOneKindOfCouponsShowsOneTab() throws Exception {
        NavigationPage page = openCouponsTab();
        assertTrue(CatalogScreen.tapRow((ListView) page.findViewById(R.id.coupons_list), "HomeMart"));
        CatalogScreen.await(page, "HomeMart's coupons", () -> CatalogScreen.items(onlineCoupons(page)).size() > 0);
        // HomeMart has coupons of only one kind, so the tab strip is hidden and its single list
        // holds exactly one coupon.
        assertEquals(View.GONE, page.findViewById(R.id.coupons_sliding_tabs).getVisibility());
        List<Object> coupons = CatalogScreen.items(onlineCoupons(page));
        assertEquals(1, coupons.size());
        assertEquals("Free shipping on cookware", ((Coupon) coupons.get(0)).getTitle());
    }

    @Test
    public void couponsTabShowsItsStoresAgainFromTheCache() throws Exception {
        NavigationPage page = openCouponsTab();
        List<String> first = storeNames(page);
        CatalogScreen.tap(page.findViewById(R.id.forums_tab));
        CatalogScreen.await(page, "the forums", () -> CatalogScreen.itemsOf(page, R.id.forums_list).size() > 0);
        CatalogScreen.tap(page.findViewById(R.id.coupons_tab));
        CatalogScreen.await(page, "the stores again", () -> CatalogScreen.itemsOf(page, R.id.coupons_list).size() > 2);
        // Switching to Forums and back must show the same stores, and the cache check shows they
        // came from the page's "CouponSummary" entry.
        assertTrue(page.isInCache("CouponSummary"));
        assertEquals(first, storeNames(page));
    }
}
