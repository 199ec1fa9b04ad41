/*
 * Robolectric tests that start the app through TestEvlaroApplication helpers and EvlaroLauncher.
 * They check the plain launch's tabs and front-page deal, that the push "url" extra wins over
 * "deep_link_url", that the splash path starts NavigationPage exactly once, and that a thread link
 * opens DealDetailFragment. The splash test changes static EvlaroApplication flags and restores
 * them in finally.
 */
package net.evlaro.android;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import net.evlaro.android.deals.DealDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher opens NavigationPage with its tabs and the Deals tab's first page from
 * the API server stand-in; a link handed to the launcher opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The title the test data gives thread 1001; it is expected both in the front-page list and on
     * that deal's detail screen.
     */
    private static final String LAPTOP_DEAL = "Acme 15-inch Laptop 16GB/512GB";

    @Test
    public void plainLaunchShowsTheTabsAndTheFrontPageDeals() throws Exception {
        // A null link means a plain launch with no deep link.
        NavigationPage page = TestEvlaroApplication.launch(null);

        List<String> texts = TestEvlaroApplication.visibleTexts(page);
        // texts.toString() is the failure message, so a failed check prints every visible text.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Deals", "Coupons", "Forums", "Deal alerts", "Profile")));
        assertTrue(texts.toString(), texts.contains(LAPTOP_DEAL));
        assertEquals(NavigationPage.TAB_DEALS, page.getCurrentTab());
    }

    @Test
    public void aPushUrlWinsOverItsDeepLinkUrl() throws Exception {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), EvlaroLauncher.class);
        // The two extras name different threads, so the started intent's data shows which one was
        // used: 1002 is expected.
        push.putExtra("url", "evlaro://thread/1002");
        push.putExtra("deep_link_url", "evlaro://thread/1001");
        EvlaroLauncher launcher = Robolectric.buildActivity(EvlaroLauncher.class, push).setup().get();

        Intent[] next = new Intent[1];
        // Polls until the launcher has started an activity, for at most 20 seconds. The array slot
        // lets the lambda store the intent it found.
        TestEvlaroApplication.runUntil(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null, Duration.ofSeconds(20));
        assertEquals(NavigationPage.class.getName(), next[0].getComponent().getClassName());
        assertEquals("evlaro://thread/1002", next[0].getDataString());
        // The launcher must finish after it hands over to NavigationPage.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void theSplashOpensNavigationPageOnce() throws Exception {
        // Saves the static flags this test changes, so the finally block can put them back.
        boolean wasFirstLaunch = EvlaroApplication.isFirstLaunch, wasReceived = EvlaroApplication.attributionReceived;
        // A first launch with no attribution yet takes the splash path this test checks.
        EvlaroApplication.isFirstLaunch = true;
        EvlaroApplication.attributionReceived = false;
        EvlaroApplication.setHasStoredValue(true);
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            EvlaroLauncher launcher = Robolectric.buildActivity(EvlaroLauncher.class, launch).setup().get();
            // The splash animation ends and starts the progress worker, which then counts to 100
            // while the main thread runs nothing; its posted updates run afterwards.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Waits in real time, because the progress worker is a separate thread that the main
            // looper's simulated clock does not advance.
            Thread.sleep(5000);
            shadowOf(Looper.getMainLooper()).idle();

            int opened = 0;
            // Reads every started intent and counts those for NavigationPage. Expecting exactly
            // one catches a second start as well as none.
            for (Intent i; (i = shadowOf(launcher).getNextStartedActivity()) != null; ) {
                if (NavigationPage.class.getName().equals(i.getComponent().getClassName())) {
                    opened++;
                }
            }
            assertEquals(1, opened);
        } finally {
            // Restores the saved flags. setHasStoredValue is set back to true whatever it was
            // before the test.
            EvlaroApplication.isFirstLaunch = wasFirstLaunch;
            EvlaroApplication.attributionReceived = wasReceived;
            EvlaroApplication.setHasStoredValue(true);
        }
    }

    @Test
    public void dealLinkOpensThatDeal() throws Exception {
        // Launching with a thread link should leave that thread's detail screen on top.
        NavigationPage page = TestEvlaroApplication.launch("evlaro://thread/1001");

        Fragment top = page.getTopFragment();
        assertTrue(String.valueOf(top), top instanceof DealDetailFragment);
        // getmDeal is the fragment's accessor as named; the deal's thread id must match the 1001
        // in the link.
        assertEquals(1001, ((DealDetailFragment) top).getmDeal().getThreadId());
        assertTrue(TestEvlaroApplication.visibleTexts(page).toString(), TestEvlaroApplication.visibleTexts(page).contains(LAPTOP_DEAL));
    }
}
