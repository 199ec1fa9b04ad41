package net.evlaro.android.categories;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.deals.DealDetailFragment;
import net.evlaro.android.forums.CatalogScreen;
import net.evlaro.android.model.Deal;
import net.evlaro.android.utility.EvlaroUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static net.evlaro.android.TestEvlaroApplication.settle;
import static net.evlaro.android.TestEvlaroApplication.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The categories list and a category's deals (paging, sort, opening a deal,
 * following the category as a deal alert), against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    private static NavigationPage openCategory(String name) throws Exception {
        NavigationPage page = CatalogScreen.launch("evlaro://categories");
        // The list must hold rows before tapRow can find the category by name.
        CatalogScreen.await(page, "the categories", () -> page.getTopFragment() instanceof CategoriesFragment
                && CatalogScreen.itemsOf(page, R.id.categories_list).size() > 0);
        // tapRow reports whether a row with that name was found, so a missing category fails here
        // instead of in the wait.
        assertTrue(CatalogScreen.tapRow((ListView) page.findViewById(R.id.categories_list), name));
        CatalogScreen.await(page, name + "'s deals", () -> page.getTopFragment() instanceof CategoryDealFragment
                && CatalogScreen.itemsOf(page, R.id.deals_list).size() > 0);
        return page;
    }

    /** Pulls the list with the given refresh layout on the top screen to refresh it, and waits for its answer. */
    private static void pullToRefresh(NavigationPage page, int id) throws Exception {
        // Looks the refresh layout up by id inside the top fragment's view, so the matching screen
        // must be on top.
        SwipeRefreshLayout layout = page.getTopFragment().getView().findViewById(id);
        // A swipe gesture is not replayed; the private listener is read by reflection and called
        // directly.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on first so the wait below has something to end; otherwise
        // !isRefreshing would be true at once.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        CatalogScreen.await(page, "the refreshed list", () -> !layout.isRefreshing());
        settle(page);
    }

    /**
     * Reads whichever fragment is on top, so it must run only while a category's deal list is
     * shown.
     */
    private static ListView deals(NavigationPage page) {
        return page.getTopFragment().getView().findViewById(R.id.deals_list);
    }

    @Test
    public void categoryDealsPageSortOpenAndFollow() throws Exception {
        NavigationPage page = openCategory("Tech");
        // Signing in as alice (user id 1) makes the alert added at the end hers.
        TestEvlaroApplication.signIn("alice", "alice123");
        assertTrue(visibleTexts(page).contains("Tech"));
        List<Object> firstPage = CatalogScreen.items(deals(page));
        // The first page holds 5 deals; scrolling to the end must load more than those 5.
        assertEquals(5, firstPage.size());
        CatalogScreen.scrollToEnd(page, deals(page));
        CatalogScreen.await(page, "the next page", () -> CatalogScreen.items(deals(page)).size() > firstPage.size());

        // The current adapter is kept so that a new adapter instance marks the sorted list's
        // arrival.
        Object before = deals(page).getAdapter();
        CatalogScreen.tap(page.findViewById(R.id.sort_arrows));
        CatalogScreen.tap(page.findViewById(R.id.sort_deal_score));
        CatalogScreen.await(page, "the deals by score", () -> deals(page).getAdapter() != before);
        List<Object> byScore = CatalogScreen.items(deals(page));
        // Each score must be at least the next one, for example 90, 90, 75 passes but 75, 90
        // fails.
        for (int i = 1; i < byScore.size(); i++) {
            assertTrue(((Deal) byScore.get(i - 1)).getScore() >= ((Deal) byScore.get(i)).getScore());
        }

        Deal best = (Deal) byScore.get(0);
        // The highest-scored deal is opened by its title and must be the same thread the detail
        // screen shows.
        assertTrue(CatalogScreen.tapRow(deals(page), best.getTitle()));
        CatalogScreen.await(page, "the deal", () -> page.getTopFragment() instanceof DealDetailFragment
                && visibleTexts(page).contains(best.getTitle()));
        assertEquals(best.getThreadId(), ((DealDetailFragment) page.getTopFragment()).getmDeal().getThreadId());
        page.onBackPressed();
        // Back must return to the category's list, not the categories.
        CatalogScreen.await(page, "the category's deals", () -> page.getTopFragment() instanceof CategoryDealFragment);

        CatalogScreen.tap(page.findViewById(R.id.category_add_alert));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The alert button opens a dialog titled "Add deal alert", and its button creates the
        // alert.
        assertTrue(CatalogScreen.shows(dialog.getWindow().getDecorView(), "Add deal alert"));
        CatalogScreen.tap(dialog.findViewById(R.id.add_alert_dialog_button));
        // Any one of alice's alerts with tags [501] satisfies the wait.
        CatalogScreen.await(page, "a deal alert for the Tech tag", () -> {
            boolean followed = false;
            for (JsonObject alert : TestEvlaroApplication.server().store().rows("alerts", "userid", 1)) {
                followed |= alert.has("tags") && alert.get("tags").toString().equals("[501]");
            }
            return followed;
        });
        // The alert icon changes to the added-alert drawable once the alert exists.
        assertEquals(R.drawable.icn_addedalert, shadowOf(((ImageView) page.findViewById(R.id.category_add_alert)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void refreshedCategoriesKeepOneCarouselHeader() throws Exception {
        NavigationPage page = CatalogScreen.launch("evlaro://categories");
        CatalogScreen.await(page, "the categories", () -> page.getTopFragment() instanceof CategoriesFragment
                && CatalogScreen.itemsOf(page, R.id.categories_list).size() > 0);
        // The header count before refresh is the baseline; a refresh that added the carousel again
        // would raise it, for example from 1 to 2.
        int headers = ((ListView) page.findViewById(R.id.categories_list)).getHeaderViewsCount();
        pullToRefresh(page, R.id.categories_refresh_list);

        assertEquals(headers, ((ListView) page.findViewById(R.id.categories_list)).getHeaderViewsCount());
        // After the refresh the rows still work: tapping Home opens Home's deals.
        assertTrue(CatalogScreen.tapRow((ListView) page.findViewById(R.id.categories_list), "Home"));
        CatalogScreen.await(page, "Home's deals", () -> page.getTopFragment() instanceof CategoryDealFragment
                && CatalogScreen.itemsOf(page, R.id.deals_list).size() > 0);
        assertTrue(visibleTexts(page).toString(), visibleTexts(page).contains("Home"));
    }

    @Test
    public void refreshedCategoryListsItsFirstPageOnce() throws Exception {
        NavigationPage page = openCategory("Tech");
        // A refresh must replace the first page, not append it: 5 rows before and 5 after, not 10.
        assertEquals(5, CatalogScreen.items(deals(page)).size());
        pullToRefresh(page, R.id.category_deals_refresh_list);
        assertEquals(5, CatalogScreen.items(deals(page)).size());
    }

    @Test
    public void categoryListHoldsOnlyItsDealsAndKeepsTheChosenSort() throws Exception {
        NavigationPage page = openCategory("Home");
        // The score sort is chosen on Home, then the list is left and opened again to see whether
        // the sort is kept.
        Object before = deals(page).getAdapter();
        CatalogScreen.tap(page.findViewById(R.id.sort_arrows));
        CatalogScreen.tap(page.findViewById(R.id.sort_deal_score));
        CatalogScreen.await(page, "the deals by score", () -> deals(page).getAdapter() != before);
        page.onBackPressed();
        CatalogScreen.await(page, "the categories", () -> page.getTopFragment() instanceof CategoriesFragment
                && CatalogScreen.itemsOf(page, R.id.categories_list).size() > 0);
        assertTrue(CatalogScreen.tapRow((ListView) page.findViewById(R.id.categories_list), "Home"));
        CatalogScreen.await(page, "Home's deals", () -> page.getTopFragment() instanceof CategoryDealFragment
                && CatalogScreen.itemsOf(page, R.id.deals_list).size() > 1);

        List<Object> home = CatalogScreen.items(deals(page));
        java.util.Set<Integer> homeThreads = new java.util.HashSet<>();
        for (JsonObject thread : TestEvlaroApplication.server().store().rows("threads", "categoryid", 2)) {
            homeThreads.add(thread.get("threadid").getAsInt());
        }
        assertTrue(home.size() > 1);
        for (int i = 0; i < home.size(); i++) {
            // Every row must be one of those threads, so no other category's deals are mixed in.
            assertTrue(((Deal) home.get(i)).getTitle(), homeThreads.contains(((Deal) home.get(i)).getThreadId()));
            // Index 0 has no predecessor, and every later row must score no higher than the one
            // before, so the score sort has been kept.
            assertTrue(i == 0 || ((Deal) home.get(i - 1)).getScore() >= ((Deal) home.get(i)).getScore());
        }
    }

    @Test
    public void aCategoryListRestoredAfterRecreationLoadsItsNextPage() throws Exception {
        net.evlaro.android.services.ServiceHelper.reset();
        // The activity is built directly rather than through CatalogScreen.launch, so that its
        // controller can be recreated below.
        ActivityController<NavigationPage> controller = Robolectric.buildActivity(NavigationPage.class).setup();
        NavigationPage page = controller.get();
        settle(page);
        page.handleDeepLink("evlaro://categories");
        CatalogScreen.await(page, "the categories", () -> page.getTopFragment() instanceof CategoriesFragment
                && CatalogScreen.itemsOf(page, R.id.categories_list).size() > 0);
        assertTrue(CatalogScreen.tapRow((ListView) page.findViewById(R.id.categories_list), "Tech"));
        CatalogScreen.await(page, "Tech's deals", () -> page.getTopFragment() instanceof CategoryDealFragment
                && CatalogScreen.itemsOf(page, R.id.deals_list).size() > 0);
        // A deal opened and closed again: the list is kept for the way back.
        Deal first = (Deal) CatalogScreen.items(deals(page)).get(0);
        // Opening and closing a deal leaves the category list on the back stack, the state that
        // recreation has to restore.
        assertTrue(CatalogScreen.tapRow(deals(page), first.getTitle()));
        CatalogScreen.await(page, "the deal", () -> page.getTopFragment() instanceof DealDetailFragment);
        page.onBackPressed();
        CatalogScreen.await(page, "the category's deals", () -> page.getTopFragment() instanceof CategoryDealFragment);

        // recreate() builds a new activity from saved state, so the restored list must show
        // exactly the 5 first-page rows.
        NavigationPage again = controller.recreate().get();
        CatalogScreen.await(again, "Tech's deals again", () -> again.getTopFragment() instanceof CategoryDealFragment
                && CatalogScreen.itemsOf(again, R.id.deals_list).size() == 5);
        // Scrolling the restored list must still fetch a next page, so paging survives recreation.
        CatalogScreen.scrollToEnd(again, deals(again));
        CatalogScreen.await(again, "the next page", () -> CatalogScreen.items(deals(again)).size() > 5);
    }

    @Test
    public void theCategoriesBannerOpensItsPageOnceTheFingerLifts() throws Exception {
        NavigationPage page = CatalogScreen.launch("evlaro://categories");
        CatalogScreen.await(page, "the categories", () -> page.getTopFragment() instanceof CategoriesFragment);
        CategoriesFragment categories = (CategoriesFragment) page.getTopFragment();
        // The banner as the categories list shows it when the experiment turns it on.
        View banner = ((ViewGroup) EvlaroUtils.createCategoriesBanner(page, categories, "Categories:")).getChildAt(0);
        View bannerPage = categories.getView().findViewById(R.id.black_friday_layout);

        // A finger that comes down on the banner may be starting a scroll.
        banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(bannerPage.getVisibility() != View.VISIBLE);
        banner.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, bannerPage.getVisibility());
    }
}
