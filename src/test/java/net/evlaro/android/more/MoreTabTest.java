/*
 * Drives the More tab through NavigationPage using MoreScreens' helpers. Most tests sign in
 * through LoginActivity against the test server, open NavigationPage at index 4, and check the
 * texts visibleTexts collects and the intents the page starts. Where a test must see the tab react
 * to a change in session, it keeps the ActivityController and replays pause and resume instead of
 * building a new page. Logout is checked on both sides: the cleared AppPreferences fields, and the
 * server's refused token and removed push row.
 */
package net.evlaro.android.more;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.more.login.LoginActivity;
import net.evlaro.android.utility.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import static net.evlaro.android.TestEvlaroApplication.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The More tab (MoreFragment): the signed-in user's header and rows, and logging out. A tall screen keeps every row laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class MoreTabTest {

    /**
     * Signs in before opening the page, then checks that launch_screen 4 lands on MoreFragment
     * before reading the header and rows.
     */
    @Test
    public void signedInUserSeesNameReputationAndRows() throws Exception {
        MoreScreens.signIn("alice", "alice123");
        NavigationPage page = MoreScreens.open(4);

        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof MoreFragment);
        List<String> texts = visibleTexts(page);
        assertTrue(texts.toString(), texts.contains("alice"));
        // The reputation is expected in brackets, as the separate text "(120)" for this account.
        assertTrue(texts.toString(), texts.contains("(120)"));
        assertTrue(texts.toString(), texts.contains("Favorites"));
        assertTrue(texts.toString(), texts.contains("Log out"));

        // Rate opens the store listing.
        MoreScreens.tap(page, R.id.rate_app_row);
        // getNextStartedActivity hands back the intent this page started and removes it from the
        // shadow's list, so here it is the Rate tap's intent.
        Intent rate = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Only the package id in the link is checked, so the listing URL's form may change without
        // failing this.
        assertTrue(rate.getDataString(), rate.getDataString().contains("id=net.evlaro.android"));
    }

    @Test
    public void switchingToAUserWithoutABadgeHidesTheOldBadge() throws Exception {
        MoreScreens.signIn("bob", "bob12345");
        // Built by hand rather than with MoreScreens.open so the controller is kept for the pause
        // and resume below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationPage.class)
                .setAction("launch_screen").putExtra("launch_screen", 4);
        ActivityController<NavigationPage> controller = Robolectric.buildActivity(NavigationPage.class, intent).setup();
        NavigationPage page = controller.get();
        TestEvlaroApplication.settle(page);
        // The badge text must be visible for the first account, or the later check that it
        // disappears would prove nothing.
        assertTrue(visibleTexts(page).toString(), visibleTexts(page).contains("Staff"));

        // Another account signs in on the login screen while the tab stays open.
        AppPreferences.setString("evlaro_account_authkey", null);
        // The stored key was cleared just above, so signIn's wait for a non-null authKey can only
        // end once this new login stores one.
        MoreScreens.signIn("alice", "alice123");
        // No new activity is built: the same page must update itself for the new account on
        // resume.
        controller.pause().resume();
        TestEvlaroApplication.settle(page);
        List<String> texts = visibleTexts(page);
        assertTrue(texts.toString(), texts.contains("alice"));
        // The old account's badge must be gone, not merely joined by the new name.
        assertFalse(texts.toString(), texts.contains("Staff"));
    }

    @Test
    public void logoutEndsTheSessionUnregistersPushAndOpensLogin() throws Exception {
        MoreScreens.signIn("bob", "bob12345");
        // Kept so the server can be asked about this exact session after logout.
        String token = AppPreferences.authKey;
        // The device registered for push earlier (its push id is stored, and the server has its row).
        AppPreferences.setString("evlaro_push_id", "push-token-1");
        // Creates the device's push row through the API so there is a row for logout to remove;
        // the assert below confirms exactly one.
        MoreScreens.api("pushnotificationsave.json", "deviceid=" + AppPreferences.deviceId + "&devicetoken=push-token-1&fp=1&auth_token=" + token);
        assertEquals(1, TestEvlaroApplication.server().store().rows("pushes", "deviceid", AppPreferences.deviceId).size());

        // A southern-hemisphere location is kept; logout stores -1.0, the "no location" value.
        AppPreferences.setDouble("evlaro_account_user_latitude", -33.87);
        AppPreferences.setDouble("evlaro_account_user_longitude", 151.21);
        // Reading userLocation back confirms the pair is loaded before logout, so the null check
        // later shows logout cleared it.
        assertEquals(-33.87, AppPreferences.userLocation.latitude, 0.0);

        NavigationPage page = MoreScreens.open(4);
        // Drops intents started while the page opened, so the next one read after logout is the
        // one logout started.
        shadowOf(page).clearNextStartedActivities();
        MoreScreens.tap(page, R.id.logout_row);
        // Logout waits for the MaterialDialog confirmation; POSITIVE is its accept button.
        MoreScreens.confirm(page, DialogAction.POSITIVE);

        assertNull(AppPreferences.authKey);
        assertNull(AppPreferences.user);
        assertNull(AppPreferences.userLocation);
        // The old token must be refused by the server, showing the session ended there and not
        // only in local storage.
        assertTrue(MoreScreens.api("userinfo.json?auth_token=" + token, null).contains("Invalid auth_token"));
        // The push row is removed in the background, so this polls for up to MoreScreens.WAIT (15
        // seconds).
        assertTrue(TestEvlaroApplication.runUntil(
                () -> TestEvlaroApplication.server().store().rows("pushes", "deviceid", AppPreferences.deviceId).isEmpty(), MoreScreens.WAIT));
        Intent next = shadowOf(page).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * No sign-in here: opening the More tab signed out starts LoginActivity.
     */
    @Test
    public void backFromTheLoginScreenLeavesTheSignedOutTabOpen() throws Exception {
        ActivityController<NavigationPage> controller = Robolectric.buildActivity(NavigationPage.class).setup();
        NavigationPage page = controller.get();
        TestEvlaroApplication.settle(page);
        page.navigateTo(NavigationPage.TAB_PROFILE, "MoreFragment");
        TestEvlaroApplication.settle(page);
        Intent login = shadowOf(page).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // Back on the login screen brings this screen back without a sign-in.
        controller.pause().resume();
        TestEvlaroApplication.settle(page);
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof MoreFragment);
        // No second start of LoginActivity after resume, so returning signed out does not send the
        // user to the login screen again.
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
