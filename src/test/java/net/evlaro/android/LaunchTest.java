package net.evlaro.android;

import androidx.fragment.app.Fragment;

import net.evlaro.android.deals.DealDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start: the launcher opens NavigationPage with its tabs and the Deals tab's first page from
 * the API server stand-in; a link handed to the launcher opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static final String LAPTOP_DEAL = "Acme 15-inch Laptop 16GB/512GB";

    @Test
    public void plainLaunchShowsTheTabsAndTheFrontPageDeals() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch(null);

        List<String> texts = TestEvlaroApplication.visibleTexts(page);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Deals", "Coupons", "Forums", "Deal alerts", "Profile")));
        assertTrue(texts.toString(), texts.contains(LAPTOP_DEAL));
        assertEquals(NavigationPage.TAB_DEALS, page.getCurrentTab());
    }

    @Test
    public void dealLinkOpensThatDeal() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch("evlaro://thread/1001");

        Fragment top = page.getTopFragment();
        assertTrue(String.valueOf(top), top instanceof DealDetailFragment);
        assertEquals(1001, ((DealDetailFragment) top).getmDeal().getThreadId());
        assertTrue(TestEvlaroApplication.visibleTexts(page).toString(), TestEvlaroApplication.visibleTexts(page).contains(LAPTOP_DEAL));
    }
}
