package net.evlaro.android.browse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.deals.DealDetailFragment;
import net.evlaro.android.forums.CatalogScreen;
import net.evlaro.android.model.StoreScreen;
import net.evlaro.android.tab.SlidingTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static net.evlaro.android.TestEvlaroApplication.settle;
import static net.evlaro.android.TestEvlaroApplication.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A store link opens the store's page with its all / coupons / deals tabs; its menu
 * adds a deal alert and a front page preference; an offer opens, against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    private static NavigationPage openStore() throws Exception {
        NavigationPage page = CatalogScreen.launch("evlaro://store/101");
        // The wait needs both the fragment type and the heading text, because the fragment can be
        // on top before its data has arrived.
        CatalogScreen.await(page, "the store page", () -> page.getTopFragment() instanceof BrowseStoreDetailFragment
                && visibleTexts(page).contains("Today's Best Acme Electronics Deals"));
        return page;
    }

    /** Shows the store page's tab (0 all, 1 coupons, 2 deals) and answers its list. */
    private static ListView tabList(NavigationPage page, int tab) throws Exception {
        // The cast requires the store page to be on top, so callers use this only after openStore
        // or after waiting for that fragment.
        BrowseStoreDetailFragment store = (BrowseStoreDetailFragment) page.getTopFragment();
        SlidingTabLayout tabs = page.findViewById(R.id.store_sliding_tabs);
        CatalogScreen.tap(tabs.getTabStrip().getChildAt(tab));
        // Settling lets the pager create and show the chosen tab's fragment before it is looked up
        // by tag.
        settle(page);
        // FragmentPagerAdapter names its pages "android:switcher:<pager id>:<position>"
        return store.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.store_tab_pager + ":" + tab)
                .getView().findViewById(R.id.coupons_list);
    }

    private static ListView popupList() {
        // The latest popup is read from Robolectric's application shadow, so this must run right
        // after the menu tap that opens it.
        PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return find(popup.getContentView());
    }

    /**
     * Searches depth first and returns the first ListView found, or null if none exists.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof test sits in the loop condition, so a view that is not a group runs no
        // iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = find(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void storeLinkOpensTheStorePageItsMenuAndAnOffer() throws Exception {
        NavigationPage page = openStore();
        // Signing in after the page opens is enough for the menu actions below, which are stored
        // under bob's user id 2.
        TestEvlaroApplication.signIn("bob", "bob12345");
        assertTrue(visibleTexts(page).toString(), visibleTexts(page).containsAll(java.util.Arrays.asList("All", "Coupons", "Deals",
                "Today's Best Acme Electronics Deals")));

        ListView coupons = tabList(page, 1);
        List<Object> offers = CatalogScreen.items(coupons);
        // All three rows on the coupons tab must be coupons.
        assertEquals(3, offers.size());
        for (Object offer : offers) {
            assertEquals("coupon", ((StoreScreen.Offer) offer).getType());
        }
        CatalogScreen.tap(CatalogScreen.row(coupons, "15% off laptops"));
        // Tapping a coupon row reveals its code in the same row.
        assertTrue(CatalogScreen.shows(CatalogScreen.row(coupons, "15% off laptops"), "LAPTOP15"));

        CatalogScreen.tap(page.findViewById(R.id.header_menu_button));
        assertTrue(CatalogScreen.tapRow(popupList(), "Add Deal Alert"));
        // Any one of bob's alert rows with tags [601] satisfies the wait, since the loop ORs the
        // matches together.
        CatalogScreen.await(page, "a deal alert for Acme Electronics' tag", () -> {
            boolean alert = false;
            for (JsonObject a : TestEvlaroApplication.server().store().rows("alerts", "userid", 2)) {
                alert |= a.has("tags") && a.get("tags").toString().equals("[601]");
            }
            return alert;
        });

        CatalogScreen.tap(page.findViewById(R.id.header_menu_button));
        ListView menu = popupList();
        // With the alert added, the menu holds a single row, the one for preferences.
        assertEquals(1, menu.getAdapter().getCount());
        assertTrue(CatalogScreen.tapRow(menu, "Add to Preferences"));
        // The wait ends only when the stored likes contain 1 and the header menu button is hidden.
        CatalogScreen.await(page, "Acme Electronics' category liked by bob", () ->
                TestEvlaroApplication.server().store().rows("prefs", "userid", 2).get(0).get("likes").toString().contains("1")
                        && page.findViewById(R.id.header_menu_button).getVisibility() == View.GONE);

        ListView deals = tabList(page, 2);
        CatalogScreen.tap(CatalogScreen.row(deals, "Smartphone 128GB Unlocked"));
        CatalogScreen.await(page, "the deal", () -> page.getTopFragment() instanceof DealDetailFragment
                && visibleTexts(page).contains("Smartphone 128GB Unlocked"));
        assertEquals(1011, ((DealDetailFragment) page.getTopFragment()).getmDeal().getThreadId());

        // Back on the store page its reloaded tabs list each offer once.
        page.onBackPressed();
        settle(page);
        CatalogScreen.await(page, "the store page again", () -> page.getTopFragment() instanceof BrowseStoreDetailFragment
                && visibleTexts(page).contains("Acme Electronics"));
        // After going back, the reloaded coupons tab still has 3 rows, not 6, so the reload does
        // not append to the old list.
        assertEquals(3, CatalogScreen.items(tabList(page, 1)).size());
    }

    @Test
    public void storeTabsSortOffersByType() throws Exception {
        NavigationPage page = openStore();
        ListView deals = tabList(page, 2);
        List<Object> offers = CatalogScreen.items(deals);
        // the deals tab lists the best deals first, then every deal offer
        assertEquals("Acme 15-inch Laptop 16GB/512GB", ((StoreScreen.Offer) offers.get(0)).getTitle());
        for (Object offer : offers) {
            assertEquals("deal", ((StoreScreen.Offer) offer).getType());
        }
        ListView all = tabList(page, 0);
        // Counts coupons on the all tab: it mixes types, but all 3 coupons must appear.
        int coupons = 0;
        for (Object offer : CatalogScreen.items(all)) {
            coupons += "coupon".equals(((StoreScreen.Offer) offer).getType()) ? 1 : 0;
        }
        assertEquals(3, coupons);
    }
}
