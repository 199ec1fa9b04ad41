/*
 * Robolectric tests that open MainActivity as the old push does and follow it through the login
 * gate, the sliding menu's deal lists and a deal's detail screen. Each test binds the sync service
 * first and most then sign in by request, so MainActivity opens on the signed-in front page. Each
 * later screen is built from the intent the previous one started, through OldScreens.next. Server
 * responses arrive asynchronously, so checks on new content wait with runUntil up to
 * OldScreens.WAIT.
 */
package net.evlaro.android.oldgen;

import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import net.evlaro.android.DealDetailActivity;
import net.evlaro.android.LoginActivity;
import net.evlaro.android.MainActivity;
import net.evlaro.android.R;
import net.evlaro.android.SettingsActivity;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.menu.SlickMenuItem;
import net.evlaro.android.util.SlickPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static net.evlaro.android.oldgen.OldScreens.WAIT;
import static net.evlaro.android.oldgen.OldScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old generation's way in (the old push's MainActivity intent), its login gate, the deal tabs
 * of the sliding menu and a deal's detail screen, against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class OldDealsTest {

    @Before
    public void bindService() {
        // Runs before any activity is built, so that the screens opened later find a service to
        // bind to.
        OldScreens.bindSyncService();
    }

    @Test
    public void thePushOpensTheFrontPageAndTheMenuSwitchesToPopularDeals() throws Exception {
        OldScreens.signIn("alice", "alice123");
        // Signing in first keeps the gate out of the way; the signed-out test below shows what the
        // gate does instead.
        MainActivity main = OldScreens.openFromPush();
        assertTrue(shown(main), shown(main).contains("Acme 15-inch Laptop 16GB/512GB"));

        // The new list comes from a request, so the check below waits instead of reading the
        // screen at once.
        OldScreens.menu(main, 952);
        assertTrue(shown(main), runUntil(() -> shown(main).contains("Running Sneakers Clearance"), WAIT));
        // Once the switched list shows, the charger deal's title must not be among the texts
        // shown.
        assertFalse(shown(main).contains("USB-C Charger 65W"));
    }

    @Test
    public void popularDealsArrivingAfterTheSwitchBackStayOffTheFrontPage() throws Exception {
        OldScreens.signIn("alice", "alice123");
        MainActivity main = OldScreens.openFromPush();
        ListView deals = (ListView) main.findViewById(R.id.sticky_list);
        // The cached front page's row count, compared once the late response has been handled.
        int rowsBefore = deals.getAdapter().getCount();

        // Popular deals are asked for, and the cached front page is back before they arrive.
        ListView menu = (ListView) main.findViewById(R.id.menu_list);
        // Both rows are clicked with no settle between them, so the second click lands while the
        // first row's request is still pending and its response can only arrive after the switch
        // back.
        for (int type : new int[]{952, 950}) {
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                if (((SlickMenuItem) menu.getAdapter().getItem(i)).getType() == type) {
                    menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
                }
            }
        }
        // Lets the pending response land; if it were applied to the front page, the row count
        // would differ from rowsBefore.
        TestEvlaroApplication.settle(main);
        assertEquals(rowsBefore, deals.getAdapter().getCount());
    }

    @Test
    public void signedOutTheGateOpensLoginWhoseSkipOpensTheDeals() throws Exception {
        // With nobody signed in, the gate finishes MainActivity straight away and starts
        // LoginActivity instead.
        MainActivity gated = OldScreens.openFromPush();
        assertTrue(gated.isFinishing());
        LoginActivity login = OldScreens.next(gated, LoginActivity.class);
        for (int page = 0; page < 3; page++) {
            // The first launch shows the three tutorial pages first.
            OldScreens.tap(login, R.id.login_tutorial_footer);
        }
        // The stand-in's app settings don't require a login, so the skip link shows.
        OldScreens.tap(login, R.id.login_registration_bypass);

        // A new user sees the settings once; Finished opens the deals.
        SettingsActivity settings = OldScreens.next(login, SettingsActivity.class);
        OldScreens.row(settings, "Finished");
        MainActivity main = OldScreens.next(settings, MainActivity.class);
        // The skip sets this flag; with it set, MainActivity stays open this time instead of
        // finishing.
        assertTrue(SlickPreferences.login_bypassed);
        assertFalse(main.isFinishing());
        assertTrue(shown(main), shown(main).contains("Acme 15-inch Laptop 16GB/512GB"));
    }

    @Test
    public void aDealOpensItsDetailWhereAVoteCounts() throws Exception {
        OldScreens.signIn("alice", "alice123");
        MainActivity main = OldScreens.openFromPush();
        // Taps the visible list row whose texts contain this title.
        OldScreens.row(main, "Free Sample: Coffee Beans");
        DealDetailActivity detail = OldScreens.next(main, DealDetailActivity.class);

        WebView page = (WebView) detail.findViewById(R.id.deal_detail_webview);
        // The detail body is loaded with loadDataWithBaseURL; String.valueOf turns a still-null
        // data into "null" so contains simply returns false until the body is there.
        assertTrue(runUntil(() -> String.valueOf(shadowOf(page).getLastLoadDataWithBaseURL().data).contains("Fill in the form for a free 50g bag."), WAIT));
        // The score is shown with a leading plus: "+12" becomes 12, and after the up vote the test
        // waits for "+13".
        int score = Integer.parseInt(((TextView) detail.findViewById(R.id.vote_score)).getText().toString().replace("+", ""));

        OldScreens.tap(detail, R.id.vote_up);
        assertTrue(shown(detail), runUntil(() -> shown(detail).contains("+" + (score + 1)), WAIT));
    }
}
