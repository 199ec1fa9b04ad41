package net.evlaro.android.deals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static net.evlaro.android.TestEvlaroApplication.launch;
import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static net.evlaro.android.TestEvlaroApplication.settle;
import static net.evlaro.android.TestEvlaroApplication.visibleTexts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The deals jobs from NavigationPage against the API server stand-in: the Deals tab's pager and
 * its paging, the deal detail and its actions, comments, the front-page preferences, the local
 * map and the Black Friday / Cyber Week pages.
 */
@RunWith(RobolectricTestRunner.class)
public class DealsJobsTest {

    private static final Duration WAIT = Duration.ofSeconds(15);

    @Test
    public void dealsTabShowsItsTabsAndTheFrontPageLoadsItsNextPageAtTheEnd() throws Exception {
        NavigationPage page = launch(null);
        DealsFragment deals = page.getDealsFragment();
        showPage(page, deals.mViewPager);

        List<String> texts = visibleTexts(page);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Featured", "Frontpage", "Popular", "Local")));
        // Seven front-page deals, five a page: the last one comes with the second page.
        assertTrue(texts.toString(), texts.contains("Acme 15-inch Laptop 16GB/512GB"));
        RecyclerView list = deals.getFrontpageTab().getView().findViewById(R.id.deals_list);
        assertFalse(titles(list).contains("Wireless Mouse"));
        assertTrue(runUntil(() -> {
            list.scrollBy(0, 300);
            return visibleTexts(page).contains("Wireless Mouse");
        }, WAIT));

        tapTab(page, deals, "Popular");
        assertTrue(visibleTexts(page).toString(), visibleTexts(page).contains("Noise Cancelling Headphones"));
        tapTab(page, deals, "Featured");
        assertTrue(visibleTexts(page).toString(), visibleTexts(page).contains("Sponsored"));
    }

    /** Taps a tab title of the Deals pager and lets the page change finish. */
    static void tapTab(NavigationPage page, DealsFragment deals, String title) throws Exception {
        ViewGroup tabs = deals.getView().findViewById(R.id.sliding_tabs);
        View tab = find(tabs, title);
        assertTrue(title + " tab", tab != null);
        ((View) tab).performClick();
        showPage(page, deals.mViewPager);
    }

    /**
     * A pager's page change is a smooth scroll that ends on the next frames drawn; Robolectric
     * draws none, so the scroll is run to its end here.
     */
    static void showPage(NavigationPage page, ViewPager pager) throws Exception {
        runUntil(() -> false, Duration.ofMillis(600));
        pager.computeScroll();
        settle(page);
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<String> titles(RecyclerView list) {
        java.util.ArrayList<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.deal_row_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }
}
