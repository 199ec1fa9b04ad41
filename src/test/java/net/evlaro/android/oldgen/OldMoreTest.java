/*
 * Robolectric tests of the other sliding-menu screens (deal alerts, coupons, favourites,
 * reminders, local deals and their map, search, settings, login and logout) and of the screens
 * MainActivity opens by itself when the server's app settings ask for them. Each test binds the
 * sync service, usually signs in by request, opens MainActivity as the push does, taps a menu row
 * by type and follows the started intent with OldScreens.next. Results are checked in the joined
 * visible texts, in SlickPreferences fields or in rows of the test server's store. Tests that
 * switch the server's settings object set the switches back in a finally block, because that
 * object is shared and later tests open MainActivity against it.
 */
package net.evlaro.android.oldgen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazon.geo.maps.ItemizedOverlay;
import com.amazon.geo.maps.MapView;
import com.google.gson.JsonObject;
import com.quaderix.fastlibrary.request.FastVolley;

import net.evlaro.android.AlertActivity;
import net.evlaro.android.AlertListActivity;
import net.evlaro.android.AmazonMapActivity;
import net.evlaro.android.CouponDisplayActivity;
import net.evlaro.android.CouponListActivity;
import net.evlaro.android.CouponStoreActivity;
import net.evlaro.android.ListActivity;
import net.evlaro.android.LoginActivity;
import net.evlaro.android.MainActivity;
import net.evlaro.android.R;
import net.evlaro.android.RateMainActivity;
import net.evlaro.android.SearchActivity;
import net.evlaro.android.SettingsActivity;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.WebkitActivity;
import net.evlaro.android.task.StarRequest;
import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.util.SlickUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static net.evlaro.android.oldgen.OldScreens.WAIT;
import static net.evlaro.android.oldgen.OldScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The other screens of MainActivity's sliding menu (and the ones its app settings open), against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class OldMoreTest {

    @Before
    public void bindService() {
        OldScreens.bindSyncService();
    }

    @Test
    public void dealAlertsListTheUsersAlertsAndANewAlertIsStored() throws Exception {
        OldScreens.signIn("alice", "alice123");
        MainActivity main = OldScreens.openFromPush();
        OldScreens.menu(main, 960);
        AlertListActivity alerts = OldScreens.next(main, AlertListActivity.class);
        // The alert list loads asynchronously, so the test waits for the seeded alert's name.
        assertTrue(shown(alerts), runUntil(() -> shown(alerts).contains("Laptops"), WAIT));

        // Her seed alert, push only as the new app makes them, opens in the old editor.
        ListView list = (ListView) alerts.findViewById(R.id.alert_list);
        // Looks only through the list's laid-out children for the row whose name text equals
        // "Laptops"; if several match, the last one is kept.
        View laptops = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.alert_name);
            if (name != null && name.getText().toString().equals("Laptops")) {
                laptops = list.getChildAt(i);
            }
        }
        // The options button opens the row's menu; the edit item in the same row then starts the
        // editor.
        laptops.findViewById(R.id.alert_item_options).performClick();
        laptops.findViewById(R.id.alert_option_edit).performClick();
        AlertActivity edit = OldScreens.next(alerts, AlertActivity.class);
        // The editor fills its fields asynchronously, so the name is waited for before the
        // keywords are read.
        assertTrue(runUntil(() -> ((TextView) edit.findViewById(R.id.alert_new_name)).getText().toString().equals("Laptops"), WAIT));
        assertEquals("laptop", ((TextView) edit.findViewById(R.id.alert_new_keywords)).getText().toString());
        // The editor is closed without saving, so the add option below starts from the alert list.
        edit.finish();

        OldScreens.option(alerts, R.id.menu_add);
        AlertActivity add = OldScreens.next(alerts, AlertActivity.class);
        OldScreens.type(add, R.id.alert_new_name, "Toasters");
        OldScreens.type(add, R.id.alert_new_keywords, "toaster");
        // Picks the spinner items by their label through choose, so the checks below see the
        // chosen notify type and frequency.
        choose(add, R.id.alert_new_notify, "Email");
        choose(add, R.id.alert_new_frequency, "Daily");
        OldScreens.tap(add, R.id.alert_new_submit);
        // The submit is sent asynchronously; the test waits until the server holds an alert with
        // these keywords.
        assertTrue(runUntil(() -> !TestEvlaroApplication.server().store().rows("alerts", "keywords", "toaster").isEmpty(), WAIT));
        JsonObject stored = TestEvlaroApplication.server().store().rows("alerts", "keywords", "toaster").get(0);
        // User 1 is the signed-in user, the same id the login test reads from
        // SlickPreferences.account_user_id.
        assertEquals(1, stored.get("userid").getAsInt());
        // The alert is stored as picked: by email, daily.
        assertTrue(stored.get("isemailnotification").getAsBoolean());
        assertFalse(stored.get("ismobilenotification").getAsBoolean());
        assertTrue(stored.get("isdaily").getAsBoolean());
        assertFalse(stored.get("isinstant").getAsBoolean());
    }

    /**
     * Selects the spinner position whose item equals label; the items are compared with
     * String.equals, so they must be the label strings themselves. With no match the selection
     * stays unchanged; with several, the last one wins. settle lets the selection listener run
     * before the caller goes on.
     */
    private static void choose(Activity screen, int spinnerId, String label) throws Exception {
        Spinner spinner = screen.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        TestEvlaroApplication.settle(screen);
    }

    @Test
    public void couponStoresListTheirCoupons() throws Exception {
        OldScreens.signIn("alice", "alice123");
        MainActivity main = OldScreens.openFromPush();
        OldScreens.menu(main, 972);
        CouponListActivity stores = OldScreens.next(main, CouponListActivity.class);
        assertTrue(shown(stores), shown(stores).contains("HomeMart"));

        OldScreens.row(stores, "Acme Electronics");
        CouponStoreActivity store = OldScreens.next(stores, CouponStoreActivity.class);
        assertTrue(shown(store), shown(store).contains("15% off laptops"));
        // Only the chosen store's coupons show; the cookware coupon must not be among them.
        assertFalse(shown(store), shown(store).contains("Free shipping on cookware"));

        OldScreens.row(store, "15% off laptops");
        CouponDisplayActivity coupon = OldScreens.next(store, CouponDisplayActivity.class);
        assertTrue(shown(coupon), shown(coupon).contains("Applies to all laptops"));
    }

    @Test
    public void favouritesListTheUsersFavouriteDeals() throws Exception {
        OldScreens.signIn("alice", "alice123");
        // A deal starred as a favourite (other tests change the seed's favourites).
        FastVolley.queueRequest(new StarRequest("thread", 1012, true, false, null).build());
        // Waits until the server has the favorites row for thread 1012, so the list opened next
        // can include it.
        assertTrue(runUntil(() -> !TestEvlaroApplication.server().store().rows("favorites", "id", 1012).isEmpty(), WAIT));
        MainActivity main = OldScreens.openFromPush();
        OldScreens.menu(main, 968);
        ListActivity favourites = OldScreens.next(main, ListActivity.class);
        assertTrue(shown(favourites), runUntil(() -> shown(favourites).contains("Wireless Mouse"), WAIT));
    }

    @Test
    public void remindersListTheDealsSetToRemind() throws Exception {
        OldScreens.signIn("alice", "alice123");
        // A deal starred to remind later.
        FastVolley.queueRequest(new StarRequest("thread", 1009, false, true, null).build());
        // Starred with favorite off and reminder on, so the deal belongs in the reminders list
        // only.
        assertTrue(runUntil(() -> !TestEvlaroApplication.server().store().rows("favorites", "id", 1009).isEmpty(), WAIT));
        MainActivity main = OldScreens.openFromPush();
        OldScreens.menu(main, 969);
        ListActivity reminders = OldScreens.next(main, ListActivity.class);
        assertTrue(shown(reminders), runUntil(() -> shown(reminders).contains("USB-C Charger 65W"), WAIT));
    }

    @Test
    public void localDealsOpenTheirMap() throws Exception {
        // A Kindle's map (Google's needs Play services, which the test device lacks).
        ShadowBuild.setManufacturer("Amazon");
        OldScreens.signIn("alice", "alice123");
        MainActivity main = OldScreens.openFromPush();
        OldScreens.menu(main, 951);
        // The local list comes from a request, so the test waits for the local deal before
        // checking that the charger deal is absent.
        assertTrue(shown(main), runUntil(() -> shown(main).contains("Local: Blender at HomeMart Downtown"), WAIT));
        assertFalse(shown(main), shown(main).contains("USB-C Charger 65W"));

        OldScreens.option(main, R.id.menu_maps);
        AmazonMapActivity map = OldScreens.next(main, AmazonMapActivity.class);
        // The first overlay of the map holds the deals' markers; it must hold exactly one item,
        // titled as the local deal.
        ItemizedOverlay<?> deals = (ItemizedOverlay<?>) ((MapView) map.findViewById(R.id.local_map)).getOverlays().get(0);
        assertEquals(1, deals.size());
        assertEquals("Local: Blender at HomeMart Downtown", deals.getItem(0).getTitle());
    }

    @Test
    public void searchShowsTheMatchingDeals() throws Exception {
        OldScreens.signIn("alice", "alice123");
        MainActivity main = OldScreens.openFromPush();
        OldScreens.menu(main, 971);
        SearchActivity search = OldScreens.next(main, SearchActivity.class);
        OldScreens.type(search, R.id.search_bar, "skillet");
        // Results arrive asynchronously; only deals matching the typed text may show.
        assertTrue(shown(search), runUntil(() -> shown(search).contains("Cast Iron Skillet 12 inch"), WAIT));
        assertFalse(shown(search), shown(search).contains("USB-C Charger 65W"));
    }

    @Test
    public void settingsSendTheFrontPageNotificationChoice() throws Exception {
        OldScreens.signIn("alice", "alice123");
        MainActivity main = OldScreens.openFromPush();
        OldScreens.menu(main, 962);
        SettingsActivity settings = OldScreens.next(main, SettingsActivity.class);
        // The device id that the server stores as the push row's deviceid.
        String device = SlickUtils.getUID(settings.getContentResolver());
        // Seconds, the unit compared with the push row's time column; rows saved before this point
        // cannot satisfy the check.
        long since = System.currentTimeMillis() / 1000;
        OldScreens.row(settings, settings.getString(R.string.settings_fp_notifications));
        // The device's push row, saved anew, has front-page pushes off.
        assertTrue(runUntil(() -> TestEvlaroApplication.server().store().rows("pushes", "deviceid", device).stream()
                .anyMatch(row -> row.get("time").getAsLong() >= since && row.get("fp").getAsInt() == 0), WAIT));
    }

    /** The login row of the sliding menu, with the login already bypassed once and the tutorial seen. */
    private static LoginActivity openLogin() throws Exception {
        // Both flags are set before MainActivity opens, so it stays open while signed out and the
        // login screen skips the tutorial pages.
        SlickPreferences.setBoolean(SlickPreferences.LOGIN_BYPASSED, true);
        SlickPreferences.setBoolean("evlaro_first_launch_tutorial", true);
        MainActivity main = OldScreens.openFromPush();
        OldScreens.menu(main, 954);
        return OldScreens.next(main, LoginActivity.class);
    }

    /** The login screen's normal form, filled in with alice's name and password. */
    private static LoginActivity openLoginFilledInForAlice() throws Exception {
        LoginActivity login = openLogin();
        // The normal button shows the username and password form that is filled in next.
        OldScreens.tap(login, R.id.login_normal_button);
        OldScreens.type(login, R.id.login_field_username, "alice");
        OldScreens.type(login, R.id.login_field_password, "alice123");
        return login;
    }

    @Test
    public void theLoginRowSignsIn() throws Exception {
        LoginActivity login = openLoginFilledInForAlice();
        OldScreens.tap(login, R.id.login_normal_submit);
        // logged_in turns true only when the login response has arrived.
        assertTrue(runUntil(() -> SlickPreferences.logged_in, WAIT));
        assertEquals("alice", SlickPreferences.account_username);
        assertEquals(1, SlickPreferences.account_user_id);
    }

    @Test
    public void theEnterKeySignsInOnce() throws Exception {
        LoginActivity login = openLoginFilledInForAlice();
        // A hardware Enter key sends a key down and a key up to the password field.
        View password = login.findViewById(R.id.login_field_password);
        // Only the two key events are sent, with no submit tap, so any sign-in comes from the
        // Enter handling.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(runUntil(() -> SlickPreferences.logged_in, WAIT));
        TestEvlaroApplication.settle(login);
        // Each getNextStartedActivity call takes one intent off the queue, so the loop counts
        // every activity the login started; exactly one shows the key down and key up did not each
        // submit.
        int started = 0;
        while (shadowOf(login).getNextStartedActivity() != null) {
            started++;
        }
        assertEquals(1, started);
    }

    @Test
    public void registrationIsNotSentForAUsernameTheSubmitButtonRefuses() throws Exception {
        LoginActivity login = openLogin();
        OldScreens.tap(login, R.id.login_evlaro_button);
        OldScreens.type(login, R.id.login_field_email, "newbie@shop.example");
        // A two-character username.
        OldScreens.type(login, R.id.login_field_username, "ab");
        OldScreens.type(login, R.id.login_field_password, "newbie123");
        ((TextView) login.findViewById(R.id.login_field_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestEvlaroApplication.settle(login);
        // Nothing reached the server: no user was stored with this email.
        assertTrue(TestEvlaroApplication.server().store().rows("users", "email", "newbie@shop.example").isEmpty());
    }

    @Test
    public void theUserRowShowsTheAccountAndLogsOut() throws Exception {
        OldScreens.signIn("alice", "alice123");
        MainActivity main = OldScreens.openFromPush();
        // The menu's user row shows the name and the title next to each other.
        assertTrue(shown(main), shown(main).contains("alice|Deal Hunter"));
        OldScreens.menu(main, 955);
        // Tapping the user row asks for confirmation first; the dialog is taken as the latest one
        // shown.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEvlaroApplication.settle(main);
        // Confirming starts LoginActivity; next fails the test if it was not started.
        OldScreens.next(main, LoginActivity.class);
        // The signed-out state may be set asynchronously, so it is waited for.
        assertTrue(runUntil(() -> !SlickPreferences.logged_in, WAIT));
    }

    @Test
    public void theAppSettingsMessageOpensInTheWebView() throws Exception {
        OldScreens.signIn("alice", "alice123");
        // The live settings object of the server's store, so changes here shape the next
        // responses.
        JsonObject settings = settings();
        settings.addProperty("show_custom_message", true);
        settings.addProperty("custom_message_body", "<p>Holiday deals start today</p>");
        try {
            MainActivity main = OldScreens.openFromPush();
            WebkitActivity web = OldScreens.next(main, WebkitActivity.class);
            WebView page = (WebView) web.findViewById(R.id.webview);
            // No wait here: the message must already be loaded once next has built and settled the
            // web screen.
            assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Holiday deals start today"));
        } finally {
            // Reset even when the test fails, so later tests opening MainActivity do not get the
            // message screen.
            settings.addProperty("show_custom_message", false);
            settings.addProperty("custom_message_body", "");
        }
    }

    @Test
    public void theRateScreenSendsTheScore() throws Exception {
        OldScreens.signIn("alice", "alice123");
        JsonObject settings = settings();
        settings.addProperty("show_nps", true);
        try {
            MainActivity main = OldScreens.openFromPush();
            RateMainActivity rate = OldScreens.next(main, RateMainActivity.class);
            // Tapping the row labelled 9 sends that score.
            OldScreens.row(rate, "9");
            assertTrue(runUntil(rate::isFinishing, WAIT));
            // Exactly one score of 9 is stored.
            assertEquals(1, TestEvlaroApplication.server().store().rows("nps", "score", 9).size());
        } finally {
            // Reset even when the test fails, so the rate screen does not open in later tests.
            settings.addProperty("show_nps", false);
        }
    }

    /** The stand-in's app settings (the seed's "settings"), which tests switch for the screens they open. */
    private static JsonObject settings() throws Exception {
        // Reads Store's private "settings" field by reflection; field.get returns the object
        // itself, so edits made by callers change what the server uses.
        java.lang.reflect.Field field = net.evlaro.server.Store.class.getDeclaredField("settings");
        field.setAccessible(true);
        return (JsonObject) field.get(TestEvlaroApplication.server().store());
    }
}
