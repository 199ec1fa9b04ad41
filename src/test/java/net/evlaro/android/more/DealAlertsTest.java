/*
 * Drives the Deal alerts screens through NavigationPage and DealAlertEdit, and checks each user
 * action against the test server's store, whose rows the assertions read directly. Most checks
 * poll with runUntil for up to MoreScreens.WAIT because the screens reach the server
 * asynchronously. The helpers at the end find rows and fields in the laid-out view tree by their
 * texts. Each test signs in first, so the auth key in AppPreferences is set before any API call or
 * screen load. Alerts made through MoreScreens.api exist before the tab opens, so the first list
 * load already holds them.
 */
package net.evlaro.android.more;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.more.dealalerts.DealAlertEdit;
import net.evlaro.android.more.dealalerts.DealAlertsFragment;
import net.evlaro.android.utility.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static net.evlaro.android.TestEvlaroApplication.settle;
import static net.evlaro.android.TestEvlaroApplication.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Deal alerts tab (DealAlertsFragment) and the alert editor (DealAlertEdit) against the API
 * server stand-in: the user's alerts and the suggestions, creating one by keyword or from a
 * suggestion, and editing (vote level, forums, notification channels) and deleting one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class DealAlertsTest {

    @Test
    public void theTabListsAlertsAndCreatesThemByKeywordAndFromSuggestions() throws Exception {
        MoreScreens.signIn("alice", "alice123");
        NavigationPage page = openDealAlertsTab();
        // A first visit starts with the walkthrough's tooltip; Cancel leaves it.
        MoreScreens.tap(page, R.id.cancel_tooltip);
        // Waits for both sections at once: Laptops as one of the user's own alerts, and the header
        // of the suggestions below them.
        assertTrue(runUntil(() -> visibleTexts(page).contains("Laptops") && visibleTexts(page).contains("Popular deal alerts"), MoreScreens.WAIT));
        List<String> texts = visibleTexts(page);
        assertTrue(texts.toString(), texts.contains("Headphones"));
        assertTrue(texts.toString(), texts.contains("Hot Deals · Any rating"));

        // Counts alerts for userid 1, the id this test expects alice to have, before creating any.
        // The later checks then look for one and then two more rows, whatever alerts the store
        // starts with.
        int before = TestEvlaroApplication.server().store().rows("alerts", "userid", 1).size();
        ((TextView) page.findViewById(R.id.keyword_edit)).setText("monitor");
        MoreScreens.tap(page, R.id.create_deal);
        // The count grows only once the server has stored the keyword alert; the list text is
        // checked separately below because it updates later.
        assertTrue(runUntil(() -> TestEvlaroApplication.server().store().rows("alerts", "userid", 1).size() == before + 1, MoreScreens.WAIT));
        // The list reloads once the success banner has faded.
        assertTrue(runUntil(() -> visibleTexts(page).contains("monitor"), MoreScreens.WAIT));

        // "Add" on a suggestion creates that alert.
        ListView list = page.findViewById(R.id.deal_alerts_list);
        assertTrue(MoreScreens.texts(list).toString(), findRow(list, "Sneakers") != null);
        suggestion(list, "Sneakers").performClick();
        assertTrue(runUntil(() -> TestEvlaroApplication.server().store().rows("alerts", "userid", 1).size() == before + 2, MoreScreens.WAIT));
        // The suggestion row is looked up afresh on each poll, so the check reads whichever row
        // view the list shows at that moment. Its Add label reads Added once the alert exists.
        assertTrue(runUntil(() -> "Added".equals(((TextView) suggestion(list, "Sneakers").findViewById(R.id.top_alert_add_text)).getText().toString()), MoreScreens.WAIT));
        // The reload lists the new alert among the user's own.
        assertTrue(runUntil(() -> MoreScreens.texts(list).indexOf("Sneakers") < MoreScreens.texts(list).indexOf("Popular deal alerts"), MoreScreens.WAIT));
    }

    @Test
    public void theEditorChangesVoteLevelForumsAndChannelsAndDeletesTheAlert() throws Exception {
        MoreScreens.signIn("bob", "bob12345");
        // The alertid from the JSON reply is the key for reading the stored row later through
        // alert().
        String created = MoreScreens.api("createdealalert.json", "keywords=trail+shoes&title=Trail+shoes&forumid=9&auth_token=" + AppPreferences.authKey);
        int alertId = JsonParser.parseString(created).getAsJsonObject().get("alertid").getAsInt();

        NavigationPage page = openDealAlertsTab();
        MoreScreens.tap(page, R.id.cancel_tooltip);
        // Polls until the Trail shoes row is laid out, since the list fills only after its server
        // call returns.
        assertTrue(runUntil(() -> findRow(page.findViewById(R.id.deal_alerts_list), "Trail shoes") != null, MoreScreens.WAIT));
        findRow(page.findViewById(R.id.deal_alerts_list), "Trail shoes").performClick();
        // The row tap only asks the page to start the editor for a result. The test builds
        // DealAlertEdit itself from that intent, so the editor gets the extras the list passed.
        Intent open = shadowOf(page).getNextStartedActivityForResult().intent;
        DealAlertEdit edit = Robolectric.buildActivity(DealAlertEdit.class, open).setup().get();
        settle(edit);
        // Hot Deals is the forum the alert was created with (forumid 9), showing that the editor
        // loaded the stored settings.
        assertTrue(visibleTexts(edit).toString(), visibleTexts(edit).contains("Hot Deals"));

        // Rating: "+3 or more"
        MoreScreens.tap(edit, R.id.rating_row);
        AlertDialog ratings = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 is the third choice in the rating list; the test expects it to store
        // votelevel 3 and to label the row "+3 or more".
        ratings.getListView().performItemClick(null, 2, 2);
        assertTrue(runUntil(() -> alert(alertId).get("votelevel").getAsInt() == 3, MoreScreens.WAIT));
        assertTrue(visibleTexts(edit).toString(), visibleTexts(edit).contains("+3 or more"));

        // Forums: Hot Deals and Freebies
        MoreScreens.tap(edit, R.id.forum_row);
        AlertDialog forums = (AlertDialog) ShadowDialog.getLatestDialog();
        // Settles before searching the forum list so its rows are laid out; findRow only sees
        // laid-out children.
        settle(edit);
        findRow(forums.getListView(), "Freebies").performClick();
        forums.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The stored forumid becomes a JSON array with the original 9 first and Freebies (4)
        // appended, compared as its compact text "[9,4]".
        assertTrue(runUntil(() -> alert(alertId).get("forumid").toString().equals("[9,4]"), MoreScreens.WAIT));
        assertTrue(visibleTexts(edit).toString(), visibleTexts(edit).contains("Hot Deals, Freebies"));

        // Channels: email as well as push, once a day
        MoreScreens.tap(edit, R.id.notification_row);
        Dialog channels = ShadowDialog.getLatestDialog();
        // Three taps in turn: email on, daily on, and the instant row, which the check below
        // expects to leave isinstant false.
        channels.findViewById(R.id.email_row).performClick();
        channels.findViewById(R.id.daily_row).performClick();
        channels.findViewById(R.id.instantly_row).performClick();
        ((AlertDialog) channels).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(() -> alert(alertId).get("isemailnotification").getAsBoolean() && alert(alertId).get("isdaily").getAsBoolean()
                && !alert(alertId).get("isinstant").getAsBoolean(), MoreScreens.WAIT));

        // Keywords emptied are refused, as creating refuses them: the alert and the editor keep them.
        MoreScreens.tap(edit, R.id.keyword_row);
        AlertDialog keywords = (AlertDialog) ShadowDialog.getLatestDialog();
        // The keyword dialog's field is found by walking its view tree, as the test has no id for
        // it.
        editText(keywords.getWindow().getDecorView()).setText("");
        keywords.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refusal shows as a toast. The server row and the editor text must still hold the
        // original keywords "trail shoes".
        assertTrue(runUntil(() -> "Please enter keywords for the alert.".equals(ShadowToast.getTextOfLatestToast()), MoreScreens.WAIT));
        assertEquals("trail shoes", alert(alertId).get("keywords").getAsString());
        assertTrue(visibleTexts(edit).toString(), visibleTexts(edit).contains("trail shoes"));

        // Delete: the alert goes and the editor closes with a result the list reloads on.
        MoreScreens.tap(edit, R.id.delete_row);
        // The delete row only opens a confirmation dialog; its delete_alert_button removes the
        // alert.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_alert_button).performClick();
        assertTrue(runUntil(edit::isFinishing, MoreScreens.WAIT));
        // No row with this id remains, so alert(alertId) must not be called after this, as it
        // reads row 0.
        assertTrue(TestEvlaroApplication.server().store().rows("alerts", "id", alertId).isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void aDealAlertPushOpensTheEditorOnItsAlert() throws Exception {
        MoreScreens.signIn("carol", "carol123");
        MoreScreens.api("createdealalert.json", "keywords=laptop&title=Laptops&auth_token=" + AppPreferences.authKey);
        // The Headphones check below tells this second alert apart from the Laptops one made
        // first, so it shows that the push opened the editor on the alert with criteria id 2.
        MoreScreens.api("createdealalertcriteriaid.json", "criteriaId=2&auth_token=" + AppPreferences.authKey);

        // The push's "Settings" action for one alert: launch_screen 55 with the alert's criteria id.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), NavigationPage.class).setAction("launch_screen")
                .putExtra("launch_screen", 55).putExtra("dcId", 2);
        NavigationPage page = Robolectric.buildActivity(NavigationPage.class, push).setup().get();
        // The editor need not be started during setup, so the test polls. peek leaves the intent
        // queued for getNextStartedActivityForResult on the next line.
        assertTrue(runUntil(() -> shadowOf(page).peekNextStartedActivityForResult() != null, MoreScreens.WAIT));
        Intent open = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(DealAlertEdit.class.getName(), open.getComponent().getClassName());
        DealAlertEdit edit = Robolectric.buildActivity(DealAlertEdit.class, open).setup().get();
        settle(edit);
        assertTrue(visibleTexts(edit).toString(), visibleTexts(edit).contains("Headphones"));
    }

    /**
     * Opens the More screens, switches to the deal alerts tab and fails at once, printing the top
     * fragment, if it is not DealAlertsFragment.
     */
    private static NavigationPage openDealAlertsTab() throws Exception {
        NavigationPage page = MoreScreens.open(-1);
        MoreScreens.tap(page, R.id.deal_alerts_tab);
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof DealAlertsFragment);
        return page;
    }

    /**
     * Reads the alert's current row straight from the server's store; get(0) throws if no row with
     * that id exists.
     */
    private static JsonObject alert(int id) {
        return TestEvlaroApplication.server().store().rows("alerts", "id", id).get(0);
    }

    /** The suggestion row (with its Add button) showing title, or null. */
    private static android.view.View suggestion(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View row = list.getChildAt(i).findViewById(R.id.top_alert_row);
            if (row != null && MoreScreens.texts(row).contains(title)) {
                return row;
            }
        }
        return null;
    }

    /** The first text field under view (a text dialog's field), or null. */
    private static EditText editText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list row (or its child) showing text, or null. */
    private static android.view.View findRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (MoreScreens.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
