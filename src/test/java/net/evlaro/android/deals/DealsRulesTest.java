/*
 * Drives the real deals screens under Robolectric on a tall, 400dp-wide screen and checks what
 * they do against the test server that server() returns. Tests that need a deal of their own first
 * sign in as bob, create it with raw post() calls, then sign in as the reader before launch(), so
 * the thread exists before any screen opens. Effects on the server are read back from the store's
 * rows, and every wait goes through runUntil with the shared WAIT limit.
 */
package net.evlaro.android.deals;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Deals;
import net.evlaro.android.utility.EvlaroUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static net.evlaro.android.TestEvlaroApplication.launch;
import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static net.evlaro.android.TestEvlaroApplication.server;
import static net.evlaro.android.TestEvlaroApplication.settle;
import static net.evlaro.android.TestEvlaroApplication.signIn;
import static net.evlaro.android.TestEvlaroApplication.visibleTexts;
import static net.evlaro.android.deals.DealsJobsTest.find;
import static net.evlaro.android.deals.DealsJobsTest.post;
import static net.evlaro.android.deals.DealsJobsTest.tap;
import static net.evlaro.android.deals.DealsJobsTest.tapTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The branches the deals jobs rest on: the Local tab before and after a location is known, the
 * deal alert an expired deal offers, and what a vote does for an unconfirmed member and for a
 * reader who is not signed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class DealsRulesTest {

    /**
     * runUntil returns whether the condition held within this limit, so each wait here sits inside
     * assertTrue and a timeout fails the test.
     */
    private static final Duration WAIT = Duration.ofSeconds(15);

    @Test
    public void localTabAsksForTheLocationUntilOneArrivesThenShowsDealsNearby() throws Exception {
        // A null link opens the app's main screen; with no location known yet, the Local tab must
        // show the prompt instead of a list.
        NavigationPage page = launch(null);
        DealsFragment deals = page.getDealsFragment();
        tapTab(page, deals, "Local");
        assertTrue(visibleTexts(page).contains("Turn on location to see deals near you."));

        tap(deals, "Location services");
        // The shadow records the started intent instead of leaving the app, so the test can check
        // that the button asks for the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());

        // The fix goes straight into the fragment's listener, as a provider's update would; the
        // wait below passes only if these coordinates bring the Blender row.
        Location here = new Location("fused");
        here.setLatitude(40.7128);
        here.setLongitude(-74.006);
        deals.onLocationChanged(here);
        assertTrue(runUntil(() -> visibleTexts(page).contains("Local: Blender at HomeMart Downtown"), WAIT));
        // Once the nearby list shows, the prompt must be gone, so the two states never appear
        // together.
        assertFalse(visibleTexts(page).contains("Turn on location to see deals near you."));
    }

    @Test
    public void onlyAnExpiredDealOffersADealAlertAndItsAlertReachesTheServer() throws Exception {
        // A deal of its own, so the seed's deals stay live for the rest of the run: staff (bob)
        // posts it and reports it expired.
        signIn("bob", "bob12345");
        // authKey is read right after signIn, so this prefix carries bob's token on every raw
        // request made as bob below.
        String bob = "auth_token=" + net.evlaro.android.utility.AppPreferences.authKey;
        // The new thread's id comes from the JSON answer, so the test does not rely on which ids
        // the seed already holds.
        int id = com.google.gson.JsonParser.parseString(post("threadnew.json", bob
                + "&forumid=4&categoryid=2&title=Free+Tote+Bag&price=Free&message=Free+tote+with+any+order")).getAsJsonObject().get("threadid").getAsInt();
        // Only the new thread is reported expired; seeded thread 1009 stays live, which the next
        // check relies on.
        post("reportexpired.json", bob + "&threadid=" + id);
        signIn("alice", "alice123");

        NavigationPage live = launch("evlaro://thread/1009");
        // A live deal must not offer the alert; the visible texts are the failure message, so a
        // failure shows what was on screen.
        assertFalse(visibleTexts(live).toString(), visibleTexts(live).contains("Add Deal Alert"));

        NavigationPage page = launch("evlaro://thread/" + id);
        DealDetailFragment detail = (DealDetailFragment) page.getTopFragment();
        assertTrue(visibleTexts(page).toString(), visibleTexts(page).containsAll(List.of("Expired", "Add Deal Alert")));
        // Counting first makes the check independent of rows already stored: the tap must add
        // exactly one row for user id 1.
        int alerts = server().store().rows("alerts", "userid", 1).size();
        tap(detail, "Add Deal Alert");
        assertTrue(runUntil(() -> server().store().rows("alerts", "userid", 1).size() == alerts + 1, WAIT));
        // Once the alert is stored, the button's label is expected to change to Manage Alerts.
        assertTrue(runUntil(() -> visibleTexts(page).contains("Manage Alerts"), WAIT));
    }

    @Test
    public void commentsComeAPageAtATimeAndThePageButtonsFetchTheNext() throws Exception {
        // A thread of its own with seven replies, five a page.
        signIn("bob", "bob12345");
        String bob = "auth_token=" + net.evlaro.android.utility.AppPreferences.authKey;
        // Seven replies at five a page give a second page for the page buttons to fetch.
        int id = com.google.gson.JsonParser.parseString(post("threadnew.json", bob
                + "&forumid=9&categoryid=2&title=Kettle+Sale&price=%2419&message=Electric+kettle")).getAsJsonObject().get("threadid").getAsInt();
        for (int i = 1; i <= 7; i++) {
            post("postnew.json", bob + "&threadid=" + id + "&postid=0&message=Reply+number+" + i);
        }
        signIn("alice", "alice123");

        NavigationPage page = launch("evlaro://thread/" + id);
        DealDetailFragment detail = (DealDetailFragment) page.getTopFragment();
        // Replies 4 and 6 land on different pages either way: with five a page, page one ends at
        // reply 5, or at reply 4 if the opening post takes a place, and reply 6 is on page two in
        // both cases.
        assertTrue(runUntil(() -> visibleTexts(page).contains("Reply number 4"), WAIT));
        assertFalse(visibleTexts(page).contains("Reply number 6"));

        // Tapping the page button labelled 2 must replace the first page, not add to it, so reply
        // 4 has to disappear.
        tap(detail, "2");
        assertTrue(runUntil(() -> visibleTexts(page).contains("Reply number 6"), WAIT));
        assertFalse(visibleTexts(page).contains("Reply number 4"));
    }

    @Test
    public void anUnconfirmedMembersVoteAsksToConfirmAndCanResendTheEmail() throws Exception {
        signIn("carol", "carol123");
        NavigationPage page = launch("evlaro://thread/1009");
        DealDetailFragment detail = (DealDetailFragment) page.getTopFragment();

        tap(detail, "Vote up");
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), WAIT));
        Dialog modal = ShadowDialog.getLatestDialog();
        assertEquals("Confirm your email address to vote.", ((TextView) modal.findViewById(R.id.verification_message)).getText().toString());
        // The dialog is showing and no vote row exists for user id 3, so the vote stopped at the
        // confirmation step.
        assertTrue(server().store().rows("votes", "userid", 3).isEmpty());

        modal.findViewById(R.id.resend_button).performClick();
        // The double negation means that at least one activationemail event is now stored for that
        // user.
        assertTrue(runUntil(() -> !server().store().rows("events", "userid", 3).stream()
                .filter(e -> "activationemail".equals(e.get("name").getAsString())).findAny().isEmpty(), WAIT));
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "We sent you a new confirmation email.") != null);
    }

    @Test
    public void aVoteChangedWhileTheFirstIsOnItsWaySendsTheLastOne() throws Exception {
        // A thread of its own, so alice has no vote on it yet: bob posts it.
        signIn("bob", "bob12345");
        String bob = "auth_token=" + net.evlaro.android.utility.AppPreferences.authKey;
        int id = com.google.gson.JsonParser.parseString(post("threadnew.json", bob
                + "&forumid=9&categoryid=2&title=Toaster+Sale&price=%2415&message=Two+slice+toaster")).getAsJsonObject().get("threadid").getAsInt();
        signIn("alice", "alice123");

        NavigationPage page = launch("evlaro://thread/" + id);
        DealDetailFragment detail = (DealDetailFragment) page.getTopFragment();
        // Clicking the views directly runs each listener at once, so both taps happen before the
        // first vote's answer is handled.
        android.view.View up = detail.getView().findViewById(R.id.detail_deal_vote_up_button);
        android.view.View down = detail.getView().findViewById(R.id.detail_deal_vote_down_button);
        // Listeners are attached only after the deal has loaded; a click before that would do
        // nothing.
        assertTrue(runUntil(down::hasOnClickListeners, WAIT));
        // Both taps before the first vote's answer is handled.
        up.performClick();
        down.performClick();
        // Only a stored value of -1 for this thread passes: the down vote, tapped last, must be
        // what the server ends up holding, even though the up vote was sent first.
        assertTrue(runUntil(() -> server().store().rows("votes", "userid", 1).stream()
                .anyMatch(v -> v.get("threadid").getAsInt() == id && v.get("value").getAsInt() == -1), WAIT));
    }

    @Test
    public void aSignedOutReadersVoteAsksToSignInAndSendsNothing() throws Exception {
        NavigationPage page = launch("evlaro://thread/1009");
        DealDetailFragment detail = (DealDetailFragment) page.getTopFragment();
        // The total of all vote rows is used, not one user's rows, because a signed-out tap has no
        // user to filter by; the total must not change.
        int votes = server().store().count("votes");

        tap(detail, "Vote up");
        // settle lets the tap and its dialog finish; no server answer is awaited, because none
        // should come.
        settle(page);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && find(dialog.getWindow().getDecorView(), "Please sign in first.") != null);
        assertEquals(votes, server().store().count("votes"));
    }

    @Test
    public void aLocalDealsFlagIsWrittenInItsOwnTextColour() throws Exception {
        NavigationPage page = launch(null);
        // A hot deal as the local deals list gets it: white text on red.
        Deal deal = new Gson().fromJson("{\"title\":\"Blender\",\"price\":\"29.99\",\"storename\":\"HomeMart\","
                + "\"showflag\":true,\"flagtext\":\"Hot\",\"flagtextcolor\":\"FFFFFF\",\"flagbackgroundcolor\":\"D0021B\"}", Deal.class);
        // The row is built straight from the adapter with a deal parsed from its JSON fields, so
        // only the adapter's colouring is tested and no request is made.
        View row = new DealListAdapter2(page, new Deals(Arrays.asList(deal))).getView(0, null, new FrameLayout(page));
        // The hex text FFFFFF must come out as Color.WHITE, which is fully opaque, so the six
        // digits are read as an RGB colour.
        assertEquals(Color.WHITE, ((TextView) find(row, "Hot")).getCurrentTextColor());
    }

    /**
     * In the example the anchor tags go while their text, the deal, stays, and the abbr tags are
     * kept as written.
     */
    @Test
    public void editorNotesAreMeasuredWithoutTheirLinkTags() {
        // The notes' length decides whether they open folded; only link tags are left out of it.
        assertEquals("See the deal and <abbr>US</abbr> terms",
                EvlaroUtils.stripHtmlTags("See <a href=\"https://shop.example/x\">the deal</a> and <abbr>US</abbr> terms"));
    }
}
