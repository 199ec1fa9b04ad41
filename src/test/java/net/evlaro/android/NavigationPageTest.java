/*
 * Checks how NavigationPage routes links and handles its tabs and Back. Each test gets a settled
 * page from TestEvlaroApplication.launch, which starts the launcher activity (with an optional
 * link) and returns the NavigationPage it opens. Each test then reads getTopFragment and
 * getCurrentTab after every tap or Back. settle is called after each action so fragment changes
 * and server answers finish before the asserts run. One test recreates the activity to check that
 * the chosen tab and the Deals fragment survive.
 */
package net.evlaro.android;

import android.view.View;

import androidx.fragment.app.Fragment;

import net.evlaro.android.coupons.CouponsFragment;
import net.evlaro.android.deals.DealDetailFragment;
import net.evlaro.android.deals.DealsFragment;
import net.evlaro.android.forums.ForumsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * NavigationPage's rules: which screen a link opens, what the tabs and Back do.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationPageTest {

    @Test
    public void dealLinksInTheirFormsAndAnUnknownDeal() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch("http://www.evlaro.net/f/1002-noise-cancelling-headphones");
        Fragment top = page.getTopFragment();
        // Passing String.valueOf(top) as the message names the fragment that actually came up when
        // the type check fails.
        assertTrue(String.valueOf(top), top instanceof DealDetailFragment);
        assertEquals(1002, ((DealDetailFragment) top).getmDeal().getThreadId());

        page = TestEvlaroApplication.launch("evlaro://thread/99999");
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof DealsFragment);
        // An unknown thread id falls back to the Deals list, and the newest toast must be the
        // app's retrieve-error text.
        assertEquals(page.getString(R.string.thread_retrieve_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listLinksOpenTheirTabs() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch("evlaro://coupons");
        assertEquals(NavigationPage.TAB_COUPONS, page.getCurrentTab());
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof CouponsFragment);

        page = TestEvlaroApplication.launch("evlaro://forums");
        assertEquals(NavigationPage.TAB_FORUMS, page.getCurrentTab());
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof ForumsFragment);
    }

    @Test
    public void aRecreatedPageKeepsItsTabAndScreens() throws Exception {
        // Built without a link, so the page starts on its default Deals tab.
        ActivityController<NavigationPage> controller = Robolectric.buildActivity(NavigationPage.class).setup();
        controller.get().findViewById(R.id.forums_tab).performClick();
        TestEvlaroApplication.settle(controller.get());

        // recreate() destroys the activity and builds a new instance from its saved state, so
        // later calls must use the returned page, not controller's old one.
        NavigationPage page = controller.recreate().get();
        TestEvlaroApplication.settle(page);
        assertEquals(NavigationPage.TAB_FORUMS, page.getCurrentTab());
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof ForumsFragment);
        // Deals must still exist behind Forums, because Back from Forums returns to it.
        assertTrue(page.getDealsFragment() != null);

        page.onBackPressed();
        TestEvlaroApplication.settle(page);
        assertEquals(NavigationPage.TAB_DEALS, page.getCurrentTab());
    }

    @Test
    public void tabsAndBack() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch("evlaro://thread/1002");

        // Back from a deal: the Deals tab's front page again, with the bottom tabs.
        page.onBackPressed();
        TestEvlaroApplication.settle(page);
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof DealsFragment);
        assertEquals(View.VISIBLE, page.findViewById(R.id.navigation).getVisibility());

        // A tab tap opens that tab; Back from a tab's root goes to Deals, and from Deals leaves.
        page.findViewById(R.id.forums_tab).performClick();
        TestEvlaroApplication.settle(page);
        assertEquals(NavigationPage.TAB_FORUMS, page.getCurrentTab());
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof ForumsFragment);

        page.onBackPressed();
        TestEvlaroApplication.settle(page);
        assertEquals(NavigationPage.TAB_DEALS, page.getCurrentTab());
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof DealsFragment);
        assertFalse(page.isFinishing());

        // No settle is needed here: finish() marks the activity finishing at once.
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }
}
