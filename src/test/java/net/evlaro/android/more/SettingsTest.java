/*
 * Exercises the Settings screen and the About pages through NavigationPage, opened at index 5 or 6
 * by MoreScreens.open. Each test taps rows, then checks the views together with the values in
 * AppPreferences, AppConfig and the test server's pushes store. Opening a second page after a tap
 * shows that a toggle was stored, not only flipped in the view. Push-level changes reach the
 * server in the background, so those checks poll with runUntil. The environment test changes the
 * API hosts for the whole process, so it restores both URLs and resets the service builders in a
 * finally block so later tests keep calling the test server.
 */
package net.evlaro.android.more;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.deals.preferences.FpPreferenceCenterFragment;
import net.evlaro.android.more.feedback.FeedbackFragment;
import net.evlaro.android.more.settings.SettingsFragment;
import net.evlaro.android.services.RetrofitFactory;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.ApiConstants;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static net.evlaro.android.TestEvlaroApplication.settle;
import static net.evlaro.android.TestEvlaroApplication.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings (more.settings.SettingsFragment, opened as a push's "Settings" action opens it):
 * toggles stored and read back, the theme, push settings sent to the server, the legal links,
 * preference centre and feedback rows, the environment switcher, and the About pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class SettingsTest {

    @Test
    public void togglesAreStoredAndReadBackAndTheThemeApplies() throws Exception {
        // Opens Settings as a push's "Settings" action does; the top-fragment check confirms index
        // 5 maps to SettingsFragment.
        NavigationPage page = MoreScreens.open(5);
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof SettingsFragment);
        // Starts from showExpired false, so the single tap must turn it true.
        assertFalse(AppPreferences.showExpired);
        MoreScreens.tap(page, R.id.show_expired_switch);
        assertTrue(AppPreferences.showExpired);

        // A newly built page reads the switch back from storage, showing the toggle survives a
        // rebuild.
        NavigationPage again = MoreScreens.open(5);
        assertTrue(((Switch) again.findViewById(R.id.show_expired_switch)).isChecked());

        View settingsPage = again.findViewById(R.id.settings_scrollview);
        // The light theme's background is opaque white before the switch.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) settingsPage.getBackground()).getColor());
        MoreScreens.tap(again, R.id.midnight_theme_switch);
        assertTrue(AppPreferences.midnightTheme);
        // The settings page takes the dark theme's colours, then NavigationPage is rebuilt in it.
        assertEquals(0xFF121212, ((ColorDrawable) settingsPage.getBackground()).getColor());
        // A page built after the switch must come up checked and dark, so the theme was stored and
        // not only applied to the open page.
        NavigationPage dark = MoreScreens.open(5);
        assertTrue(((Switch) dark.findViewById(R.id.midnight_theme_switch)).isChecked());
        assertEquals(0xFF121212, ((ColorDrawable) dark.findViewById(R.id.settings_scrollview).getBackground()).getColor());
    }

    @Test
    public void theFrontPageAlertLevelIsSavedWithTheServer() throws Exception {
        // The level is saved against this session and the stored push id, so both are set before
        // the page opens.
        MoreScreens.signIn("alice", "alice123");
        // The device's push registration has run: its push id is stored.
        AppPreferences.setString("evlaro_push_id", "push-token-2");
        NavigationPage page = MoreScreens.open(5);
        SeekBar level = page.findViewById(R.id.firedeals_seekbar);
        assertTrue(level.isShown());

        // Progress 0 is the first step; the asserts below expect it to map to modeLimit both
        // locally and on the server.
        level.setProgress(0);
        // The save runs in the background, so this polls until the server has a row for this
        // token.
        assertTrue(runUntil(() -> !TestEvlaroApplication.server().store().rows("pushes", "devicetoken", "push-token-2").isEmpty(), MoreScreens.WAIT));
        // The row carries the signed-in account's id, which is 1 for this account on the test
        // server.
        assertEquals(1, TestEvlaroApplication.server().store().rows("pushes", "devicetoken", "push-token-2").get(0).get("userid").getAsInt());
        assertEquals(AppPreferences.modeLimit, AppPreferences.fireDeals);
        // The server keeps the level itself: "Hottest" (3), then "All" (1).
        assertEquals(AppPreferences.modeLimit, frontPageLevel("push-token-2"));
        // Moving to progress 2 must change the server's level to modeDefault; the row already
        // exists, so only the fp value is awaited.
        level.setProgress(2);
        assertTrue(runUntil(() -> frontPageLevel("push-token-2") == AppPreferences.modeDefault, MoreScreens.WAIT));
    }

    /**
     * Reads the fp column of the first pushes row for the token; get(0) throws
     * IndexOutOfBoundsException when no row exists, so call it only once a row is there.
     */
    private static int frontPageLevel(String pushToken) {
        return TestEvlaroApplication.server().store().rows("pushes", "devicetoken", pushToken).get(0).get("fp").getAsInt();
    }

    @Test
    public void rowsOpenTheLegalPagesPreferenceCentreAndFeedback() throws Exception {
        // Each legal row starts a view intent whose data is a fixed page path under mainSiteUrl.
        NavigationPage page = MoreScreens.open(5);
        MoreScreens.tap(page, R.id.terms_of_use_layout);
        Intent terms = shadowOf(page).getNextStartedActivity();
        assertEquals(ApiConstants.mainSiteUrl + "corp/terms-of-service.html", terms.getDataString());
        // The site URL in use points at the test server, so these links never leave it.
        assertTrue(terms.getDataString(), terms.getDataString().startsWith(TestEvlaroApplication.server().baseUrl()));
        MoreScreens.tap(page, R.id.privacy_policy_layout);
        assertEquals(ApiConstants.mainSiteUrl + "corp/privacy-policy.html", shadowOf(page).getNextStartedActivity().getDataString());

        MoreScreens.tap(page, R.id.fp_preferences_label_layout);
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof FpPreferenceCenterFragment);
        // Back pops the preference centre so the feedback row on Settings is shown again and can
        // be tapped.
        page.onBackPressed();
        settle(page);
        MoreScreens.tap(page, R.id.give_feedback_layout);
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof FeedbackFragment);
    }

    @Test
    public void theEnvironmentSwitcherPointsTheApiHostSetting() throws Exception {
        // Both URLs are saved before any change so the finally block can put them back.
        String standInApi = AppConfig.baseUrl;
        String standInSite = ApiConstants.mainSiteUrl;
        NavigationPage page = MoreScreens.open(5);
        try {
            // The version row asks the site for env.json; the picker shows once it answers.
            page.findViewById(R.id.version_layout).performClick();
            // The picker shows only after env.json answers, so this waits for an AlertDialog that
            // is both latest and showing.
            assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), MoreScreens.WAIT));
            ListView environments = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // Picks list position 2; the host it stands for is checked below through the stored
            // values.
            environments.performItemClick(null, 2, 2);
            settle(page);

            // The pick is written to the AppConfig preference file under base_url and
            // main_site_url, and ApiConstants.baseUrl follows it at once.
            assertEquals("http://runway3.dev.example/api/3/", page.getSharedPreferences(AppConfig.PREFS_NAME, 0).getString("base_url", null));
            assertEquals("http://runway3.dev.example/", page.getSharedPreferences(AppConfig.PREFS_NAME, 0).getString("main_site_url", null));
            assertEquals("http://runway3.dev.example/api/3/", ApiConstants.baseUrl);
        } finally {
            // Back to the stand-in, as the switcher itself moves the services, so nothing after
            // the test calls the picked host.
            AppConfig.setString("base_url", standInApi);
            AppConfig.setString("main_site_url", standInSite);
            // Resetting ServiceHelper and the Retrofit builder drops any client built for the
            // picked host, so later calls use the restored URL.
            ServiceHelper.reset();
            RetrofitFactory.resetRetrofitBuilder();
        }
    }

    @Test
    public void theAboutPagesLeadFromOneToTheNextAndEndInSettings() throws Exception {
        // Index 6 opens the first About page; each tap must show the next page's heading, and the
        // last button must land on SettingsFragment.
        NavigationPage page = MoreScreens.open(6);
        assertTrue(visibleTexts(page).toString(), visibleTexts(page).contains("Welcome to Evlaro"));
        MoreScreens.tap(page, R.id.getstarted_layout);
        assertTrue(visibleTexts(page).toString(), visibleTexts(page).contains("Members post deals"));
        MoreScreens.tap(page, R.id.next_layout);
        assertTrue(visibleTexts(page).toString(), visibleTexts(page).contains("The community votes"));
        MoreScreens.tap(page, R.id.next_layout);
        assertTrue(visibleTexts(page).toString(), visibleTexts(page).contains("Make it yours"));
        MoreScreens.tap(page, R.id.start_saving_layout);
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof SettingsFragment);
    }
}
