/*
 * Runs the Profile tab's features end to end as a signed-in member through the app's own screens,
 * checking both what the screens show and what the server stored. The helpers fall into two
 * groups. signIn, openProfile, showTab, startNext and the row and tap helpers drive the UI.
 * serverToken, inbox and call post form data straight to the server's api/3 endpoints to set up
 * another member's actions or read results back. Tests that add data give it random or unique
 * titles, and PageCache is emptied before each test.
 */
package net.evlaro.android.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.PageCache;
import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.deals.DealDetailFragment;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.User;
import net.evlaro.android.more.login.LoginActivity;
import net.evlaro.android.profile.activityfeed.ActivityFeedFragment;
import net.evlaro.android.profile.history.HistoryFragment;
import net.evlaro.android.profile.messages.ComposeMessageActivity;
import net.evlaro.android.profile.messages.MessagesFragment;
import net.evlaro.android.profile.messages.ViewMessageActivity;
import net.evlaro.android.profile.notifications.NotificationsFragment;
import net.evlaro.android.profile.savedfavorites.SavedFavoritesFragment;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.tab.SlidingTabLayout;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;
import net.evlaro.android.utility.SDWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static net.evlaro.android.TestEvlaroApplication.settle;
import static net.evlaro.android.TestEvlaroApplication.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Profile tab's jobs from NavigationPage against the API server stand-in, as alice: the
 * header and its tabs, notifications, private messages (inbox, compose, read and reply, delete),
 * the activity feed, saved favourites, the history of viewed threads and edit profile. The
 * stand-in keeps its data for the whole run, so each test makes the data it changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ProfileJobsTest {

    /**
     * Upper bound handed to each runUntil wait.
     */
    private static final Duration WAIT = Duration.ofSeconds(15);
    /**
     * Title of thread 1001, which the history test opens by this text.
     */
    private static final String LAPTOP_DEAL = "Acme 15-inch Laptop 16GB/512GB";
    /**
     * Title of thread 1002, viewed after 1001 in the history test.
     */
    private static final String HEADPHONES_DEAL = "Noise Cancelling Headphones";

    @Before
    public void forgetCachedPages() {
        // Each test starts with an empty PageCache.
        PageCache.clear();
    }

    @Test
    public void profileTabShowsTheMemberAndTheTabsInTheirOrder() throws Exception {
        NavigationPage page = openProfile();

        List<String> texts = visibleTexts(page);
        // The member's name and all five tab labels must be among the visible texts.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("alice", "Notifications", "Messages", "Activity", "Saved", "History")));
        // The reputation number varies with the data, so only the line's suffix is checked.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith(" Reputation Points")));
        // Expected fragment class for each tab position, in tab strip order.
        Class<?>[] tabs = {NotificationsFragment.class, MessagesFragment.class, ActivityFeedFragment.class,
                SavedFavoritesFragment.class, HistoryFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            // showTab matches on the class name at that position of profile_tab_fragments, so this
            // also checks the array's order against the tabs.
            assertTrue(tabs[i].getSimpleName(), tabs[i].isInstance(showTab(page, i)));
        }
    }

    @Test
    public void loggedOutProfileOpensTheLogin() throws Exception {
        // Launched with the first-launch flag off and no one signed in.
        AppPreferences.setBoolean("evlaro_first_launch_menu", false);
        NavigationPage page = TestEvlaroApplication.launch(null);
        // Pops the Intent started at launch, so the read after the tap sees only what the profile
        // tab starts.
        shadowOf(page).getNextStartedActivity();

        page.findViewById(R.id.profile_tab).performClick();
        settle(page);

        Intent next = shadowOf(page).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void notificationTapOpensItsThread() throws Exception {
        NavigationPage page = openProfile();
        // Position 0 is the notifications tab.
        ListView list = showTab(page, 0).getView().findViewById(R.id.notifications_list);

        // This notification must bring up the detail of thread 1001.
        clickRow(list, "Your deal made the Frontpage");

        assertTrue(runUntil(() -> page.getTopFragment() instanceof DealDetailFragment, WAIT));
        assertEquals(1001, ((DealDetailFragment) page.getTopFragment()).getmDeal().getThreadId());
    }

    @Test
    public void inboxListsReceivedMessagesAndTheUnreadCount() throws Exception {
        NavigationPage page = openProfile();
        ListView list = showTab(page, 1).getView().findViewById(R.id.messages_list);
        // Waits for the inbox rows to load before reading them.
        assertTrue(runUntil(() -> rowTexts(list).contains("Your laptop deal"), WAIT));

        List<String> rows = rowTexts(list);
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("bob", "Welcome", "Your laptop deal")));
        // No row may read Thanks.
        assertFalse(rows.toString(), rows.contains("Thanks"));
        // The expected unread count comes straight from the server's listpms answer for alice, so
        // bubble and badge are compared with the server rather than a fixed number.
        String unread = String.valueOf(inbox(serverToken("alice", "alice123")).get("unreadpmcount").getAsInt());
        // The bubble sits in the second tab of the strip, the messages tab.
        TextView bubble = tabStrip(page).getChildAt(1).findViewById(R.id.profile_tabs_notification_bubble);
        assertEquals(unread, bubble.getText().toString());
        assertEquals(unread, ((TextView) page.findViewById(R.id.profile_tab_badge)).getText().toString());
    }

    @Test
    public void composeSuggestsMembersAndSendsTheMessage() throws Exception {
        NavigationPage page = openProfile();
        showTab(page, 1).getView().findViewById(R.id.new_compose).performClick();
        Activity compose = startNext(page, ComposeMessageActivity.class);

        AutoCompleteTextView to = compose.findViewById(R.id.msg_to);
        to.setText("bob");
        // Waits until the member suggestions for bob narrow to exactly one entry.
        assertTrue(runUntil(() -> to.getAdapter().getCount() == 1, WAIT));
        // Opening the dropdown, selecting its first row and completing puts the suggestion into
        // the field.
        to.showDropDown();
        to.setListSelection(0);
        to.performCompletion();
        assertEquals("bob", to.getText().toString());
        // A random subject makes the message findable, since the server keeps its data for the
        // whole run.
        String subject = "Lunch " + UUID.randomUUID();
        ((EditText) compose.findViewById(R.id.msg_subject)).setText(subject);
        ((EditText) compose.findViewById(R.id.msg_compose_area)).setText("Noon at the usual place?");
        shadowOf(compose).clickMenuItem(R.id.action_send);

        assertTrue(runUntil(compose::isFinishing, WAIT));
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
        // Reads bob's inbox through the API to find the message by subject, then checks its body
        // and sender.
        JsonObject sent = find(inbox(serverToken("bob", "bob12345")).getAsJsonArray("records"), "title", subject);
        assertNotNull(sent);
        assertEquals("Noon at the usual place?", sent.get("content").getAsString());
        assertEquals("alice", sent.getAsJsonObject("fromuser").get("name").getAsString());
    }

    @Test
    public void openedMessageShowsItsTextAndTheReplyQuotesIt() throws Exception {
        NavigationPage page = openProfile();
        ListView list = showTab(page, 1).getView().findViewById(R.id.messages_list);
        assertTrue(runUntil(() -> rowTexts(list).contains("Welcome"), WAIT));
        clickRow(list, "Welcome");
        Activity message = startNext(page, ViewMessageActivity.class);

        WebView content = message.findViewById(R.id.msg_content);
        // The body is loaded into the WebView as HTML data and read back through shownHtml.
        assertTrue(runUntil(() -> shownHtml(content).contains("Welcome to the forums, alice!"), WAIT));
        assertTrue(visibleTexts(message).containsAll(Arrays.asList("bob", "Welcome")));
        // The floating button starts a reply to the open message.
        message.findViewById(R.id.fab).performClick();
        Activity reply = startNext(message, ComposeMessageActivity.class);

        AutoCompleteTextView to = reply.findViewById(R.id.msg_to);
        assertEquals("bob", to.getText().toString());
        // A reply keeps the recipient fixed, so the field is disabled.
        assertFalse(to.isEnabled());
        assertEquals("Re: Welcome", ((EditText) reply.findViewById(R.id.msg_subject)).getText().toString());
        String body = "Thanks, bob! " + UUID.randomUUID();
        ((EditText) reply.findViewById(R.id.msg_compose_area)).setText(body);
        shadowOf(reply).clickMenuItem(R.id.action_send);

        assertTrue(runUntil(reply::isFinishing, WAIT));
        JsonObject sent = find(inbox(serverToken("bob", "bob12345")).getAsJsonArray("records"), "content", body);
        assertNotNull(sent);
        assertEquals("Re: Welcome", sent.get("title").getAsString());
        // The server stores the original message's text as quotedContent on the reply.
        assertEquals("Welcome to the forums, alice!", sent.get("quotedContent").getAsString());
    }

    @Test
    public void deletedMessageLeavesTheInbox() throws Exception {
        String title = "Delete me " + UUID.randomUUID();
        // bob sends alice a uniquely titled message through the API, so the test deletes only data
        // it made.
        call("pm", "auth_token", serverToken("bob", "bob12345"), "recipients[]", "alice", "title", title, "message", "Old news.");
        NavigationPage page = openProfile();
        ListView list = showTab(page, 1).getView().findViewById(R.id.messages_list);
        assertTrue(runUntil(() -> rowTexts(list).contains(title), WAIT));
        clickRow(list, title);
        Activity message = startNext(page, ViewMessageActivity.class);
        // Lets the opened message settle before its menu item is clicked.
        settle(message);

        shadowOf(message).clickMenuItem(R.id.action_delete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

        // Confirming the dialog deletes the message and finishes the screen.
        assertTrue(runUntil(message::isFinishing, WAIT));
        assertEquals("Message deleted", ShadowToast.getTextOfLatestToast());
        // The title must also be gone from alice's inbox on the server.
        assertEquals(null, find(inbox(serverToken("alice", "alice123")).getAsJsonArray("records"), "title", title));
    }

    @Test
    public void activityRowDescribesTheMemberAndOpensTheThread() throws Exception {
        NavigationPage page = openProfile();
        // Position 2 is the activity feed.
        ListView list = showTab(page, 2).getView().findViewById(R.id.activity_list);
        assertTrue(runUntil(() -> rowTexts(list).contains("You started a new thread"), WAIT));

        clickRow(list, "You started a new thread");

        assertTrue(runUntil(() -> page.getTopFragment() instanceof DealDetailFragment, WAIT));
        assertEquals(1001, ((DealDetailFragment) page.getTopFragment()).getmDeal().getThreadId());
    }

    @Test
    public void savedFavoriteIsListedAndRemoved() throws Exception {
        String token = serverToken("alice", "alice123");
        // Favourites thread 1003 for alice through the API first, so the tab has a row to remove.
        call("favorite", "auth_token", token, "id", "1003", "kind", "thread", "favorite", "1");
        NavigationPage page = openProfile();
        ListView list = showTab(page, 3).getView().findViewById(R.id.favorites_list);
        String skillet = "Cast Iron Skillet 12 inch";
        assertTrue(runUntil(() -> rowTexts(list).contains(skillet), WAIT));

        // The row's remove area opens a MaterialDialog; its positive action removes the favourite.
        row(list, skillet).findViewById(R.id.deal_remove_layout).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue(runUntil(() -> !rowTexts(list).contains(skillet), WAIT));
        JsonObject saved = call("favoritelist", "auth_token", token);
        // find compares with getAsString, so the thread id is passed as the text "1003".
        assertEquals(null, find(saved.getAsJsonArray("thread"), "threadid", "1003"));
    }

    @Test
    public void threadsViewedFromAForumAreListedNewestFirst() throws Exception {
        // Signs in and launches without openProfile, so forums can be browsed before the profile
        // tab opens.
        signIn("alice", "alice123");
        NavigationPage page = TestEvlaroApplication.launch(null);
        page.findViewById(R.id.forums_tab).performClick();
        settle(page);
        tap(page, "Hot Deals");
        // Opens 1001 and then 1002 from Hot Deals, going back after each, so 1002 is the later
        // visit.
        for (int thread : new int[]{1001, 1002}) {
            // Searches the whole window for the list that holds each thread.
            tapThread(page.getWindow().getDecorView(), thread);
            assertTrue(runUntil(() -> page.getTopFragment() instanceof DealDetailFragment, WAIT));
            page.onBackPressed();
            settle(page);
        }
        page.findViewById(R.id.profile_tab).performClick();
        settle(page);

        ListView list = showTab(page, 4).getView().findViewById(R.id.history_list);
        List<String> rows = rowTexts(list);
        // The headphones thread, viewed last, must be listed before the laptop thread.
        assertTrue(rows.toString(), rows.indexOf(HEADPHONES_DEAL) >= 0 && rows.indexOf(HEADPHONES_DEAL) < rows.indexOf(LAPTOP_DEAL));
        clickRow(list, LAPTOP_DEAL);
        assertTrue(runUntil(() -> page.getTopFragment() instanceof DealDetailFragment
                && ((DealDetailFragment) page.getTopFragment()).getmDeal().getThreadId() == 1001, WAIT));
    }

    @Test
    public void editProfileOpensTheSignedInChangeEmailPage() throws Exception {
        NavigationPage page = openProfile();
        page.findViewById(R.id.edit_profile).performClick();
        settle(page);

        page.findViewById(R.id.change_email).performClick();
        SDWebView web = (SDWebView) ((ViewGroup) page.findViewById(R.id.webview_frame)).getChildAt(0);
        // The change-email page loads with a token in its query; the web view's last URL is polled
        // until it appears.
        assertTrue(runUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("mobile_change_email.php?sdwvtoken="), WAIT));
        // Calls the chrome client with progress 100, as a finished load would, before the layout's
        // visibility is checked.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        settle(page);

        assertEquals(View.VISIBLE, page.findViewById(R.id.webview_layout).getVisibility());
        // Fetches the same URL directly to check the server serves a change-email form asking for
        // the current password.
        String html = get(shadowOf(web).getLastLoadedUrl());
        assertTrue(html, html.contains("Change email") && html.contains("name=\"currentpassword\""));

        // Leaving and opening Edit Profile again keeps a single web page fragment.
        page.onBackPressed();
        settle(page);
        page.findViewById(R.id.edit_profile).performClick();
        settle(page);
        // Counts fragments tagged webviewFrameEditProfile after reopening; the count must stay at
        // one.
        assertEquals(1, page.getSupportFragmentManager().getFragments().stream()
                .filter(f -> "webviewFrameEditProfile".equals(f.getTag())).count());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void unreadBubbleIsCappedAt99AndHiddenAtZero() throws Exception {
        // Profile tab open as alice, so the bubble in the messages tab exists.
        NavigationPage page = openProfile();
        ProfileFragment profile = page.getProfileFragment();
        TextView bubble = tabStrip(page).getChildAt(1).findViewById(R.id.profile_tabs_notification_bubble);

        // Sets the count on the shared user and refreshes the badge directly, with no server call;
        // 250 is shown as 99.
        AppPreferences.user.setUnreadpmcount(250);
        profile.updateUnreadBadge();
        assertEquals("99", bubble.getText().toString());
        assertEquals(View.VISIBLE, bubble.getVisibility());

        // A count of zero hides the bubble instead of showing 0.
        AppPreferences.user.setUnreadpmcount(0);
        profile.updateUnreadBadge();
        assertEquals(View.GONE, bubble.getVisibility());
    }

    @Test
    public void composeAsksForEachMissingFieldAndBeforeDiscardingText() throws Exception {
        signIn("alice", "alice123");
        Activity compose = Robolectric.buildActivity(ComposeMessageActivity.class,
                ComposeMessageActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();

        // Each send with a field missing names the first missing field in a toast and keeps the
        // screen open; fields are then filled one at a time.
        shadowOf(compose).clickMenuItem(R.id.action_send);
        assertEquals("Please choose a recipient.", ShadowToast.getTextOfLatestToast());
        ((EditText) compose.findViewById(R.id.msg_to)).setText("bob");
        shadowOf(compose).clickMenuItem(R.id.action_send);
        assertEquals("Please enter a subject.", ShadowToast.getTextOfLatestToast());
        ((EditText) compose.findViewById(R.id.msg_subject)).setText("Hi");
        shadowOf(compose).clickMenuItem(R.id.action_send);
        assertEquals("Please write a message.", ShadowToast.getTextOfLatestToast());
        assertFalse(compose.isFinishing());
        // The server refuses a recipient who is not a member with HTTP 400; its reason is shown.
        ((EditText) compose.findViewById(R.id.msg_to)).setText("nobody");
        ((EditText) compose.findViewById(R.id.msg_compose_area)).setText("Hello?");
        shadowOf(compose).clickMenuItem(R.id.action_send);
        assertTrue(runUntil(() -> "There is no member called nobody.".equals(ShadowToast.getTextOfLatestToast()), WAIT));
        assertFalse(compose.isFinishing());

        // Back with text entered asks before discarding; the screen stays until the dialog's
        // positive button is pressed.
        compose.onBackPressed();
        Dialog discard = ShadowDialog.getLatestDialog();
        assertTrue(discard.isShowing());
        assertFalse(compose.isFinishing());
        ((androidx.appcompat.app.AlertDialog) discard).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the discard before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(compose.isFinishing());
        assertEquals("Message discarded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyToAMessageNoLongerStoredTakesTyping() throws Exception {
        signIn("alice", "alice123");
        // 987654 is a message id the server does not hold; the reply screen must still open and
        // take a typed subject.
        Activity reply = Robolectric.buildActivity(ComposeMessageActivity.class,
                ComposeMessageActivity.newIntent(RuntimeEnvironment.getApplication(), 987654L)).setup().get();
        ((EditText) reply.findViewById(R.id.msg_subject)).setText("Re: gone");
        assertEquals("Re: gone", ((EditText) reply.findViewById(R.id.msg_subject)).getText().toString());
    }

    // ---- helpers ----

    /** Signs in through the app's login call and keeps the account as the login screen does. */
    private static void signIn(String name, String password) throws Exception {
        // A one-slot array lets the anonymous callback hand the user back to this method.
        final User[] user = new User[1];
        ServiceHelper.getService().login(name, password, "", ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(), "android",
                ServiceHelper.getVersionCode(), new Callback<User>() {
                    @Override
                    public void success(User u, Response response) {
                        user[0] = u;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failed login rethrows the RetrofitError from the callback instead of
                        // leaving the slot empty.
                        throw error;
                    }
                });
        // Waits until success has filled the slot.
        assertTrue(runUntil(() -> user[0] != null, WAIT));
        // Stores the user, auth key and first-launch flag under the keys the app reads for its
        // session.
        AppPreferences.setObject("evlaro_account_user", user[0], User.class);
        AppPreferences.setString("evlaro_account_authkey", user[0].getAuthToken());
        AppPreferences.setBoolean("evlaro_first_launch_menu", false);
    }

    /**
     * Signs alice in, launches NavigationPage, taps the profile tab and settles before returning.
     */
    private static NavigationPage openProfile() throws Exception {
        signIn("alice", "alice123");
        NavigationPage page = TestEvlaroApplication.launch(null);
        page.findViewById(R.id.profile_tab).performClick();
        settle(page);
        return page;
    }

    private static ViewGroup tabStrip(NavigationPage page) {
        return ((SlidingTabLayout) page.findViewById(R.id.profile_sliding_tabs)).getTabStrip();
    }

    /** Taps the profile tab at position and returns the page it shows once its answer is in. */
    private static Fragment showTab(NavigationPage page, int position) throws Exception {
        // Taps the tab, then searches the profile fragment's child fragments for the class named
        // at that position in profile_tab_fragments that already has a view; if none is found the
        // test fails.
        tabStrip(page).getChildAt(position).performClick();
        settle(page);
        String name = page.getResources().getStringArray(R.array.profile_tab_fragments)[position];
        for (Fragment f : page.getProfileFragment().getChildFragmentManager().getFragments()) {
            if (f.getClass().getName().equals(name) && f.getView() != null) {
                return f;
            }
        }
        throw new AssertionError("no page " + name);
    }

    /**
     * Pops the next started Intent from the activity, checks its target is type, then builds and
     * settles that activity.
     */
    private static Activity startNext(Activity from, Class<? extends Activity> type) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        Activity started = Robolectric.buildActivity(type, next).setup().get();
        settle(started);
        return started;
    }

    /**
     * Collects visible texts of the laid-out rows only, which are the list's child views and not
     * every adapter item.
     */
    private static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.addAll(texts(list.getChildAt(i)));
        }
        return texts;
    }

    /**
     * First laid-out row whose texts include text; a missing row fails with the texts that were
     * seen.
     */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + rowTexts(list));
    }

    /**
     * Clicks through the list so its item click listener runs with the row's position and id, as a
     * tap would.
     */
    private static void clickRow(ListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /**
     * Depth-first list of trimmed texts from visible TextViews; a hidden view drops its whole
     * subtree.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Depth-first search for the first TextView whose text matches exactly, untrimmed and
     * regardless of visibility; null if none.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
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

    /** Taps the list row of that thread. */
    private static void tapThread(View view, int threadId) {
        // Walks adapter items rather than only laid-out rows, and maps position i to its child
        // view by subtracting the first visible position.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemAtPosition(i) instanceof Deal && ((Deal) list.getItemAtPosition(i)).getThreadId() == threadId) {
                    list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                    return;
                }
            }
        } else if (view instanceof ViewGroup) {
            // Any other group is searched by recursing into each child.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tapThread(((ViewGroup) view).getChildAt(i), threadId);
            }
        }
    }

    /** Taps the row or button that shows text, as a finger would, and waits for the screen to settle. */
    private static void tap(NavigationPage page, String text) throws Exception {
        View view = find(page.getWindow().getDecorView(), text);
        assertNotNull(text + " not in " + visibleTexts(page), view);
        // Climbs from the found text to the nearest ancestor with a click listener, stopping early
        // at a view whose parent is a list.
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        // A list row with no listener of its own is clicked through the list's item click.
        if (view.getParent() instanceof AdapterView && !view.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        settle(page);
    }

    private static String shownHtml(WebView view) {
        // Returns the HTML last loaded with loadDataWithBaseURL, or an empty string if nothing was
        // loaded that way.
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(view).getLastLoadDataWithBaseURL();
        return data == null ? "" : data.data;
    }

    // The stand-in's own answers, read the way any client of the API would (to set up what
    // another member did and to check what the server stored).

    private static String serverToken(String name, String password) throws Exception {
        // Logs in through the API and returns the token, apart from the session the app keeps.
        return call("login", "user", name, "pass", password).get("auth_token").getAsString();
    }

    private static JsonObject inbox(String token) throws Exception {
        // Asks for up to 50 private messages, with the unread count, for the token's member.
        return call("listpms", "auth_token", token, "limit", "50");
    }

    /**
     * First row whose key, read as a string, equals value; null if no row matches.
     */
    private static JsonObject find(JsonArray rows, String key, String value) {
        for (JsonElement row : rows) {
            if (row.getAsJsonObject().has(key) && value.equals(row.getAsJsonObject().get(key).getAsString())) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * params are name and value pairs, each URL-encoded and joined with &, so call("login",
     * "user", "bob", "pass", "x") posts user=bob&pass=x to api/3/login.json; an odd count throws
     * on the missing value.
     */
    private static JsonObject call(String name, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(TestEvlaroApplication.server().baseUrl() + "api/3/" + name + ".json").openConnection();
        // With output on, writing the form makes the connection send it as a POST body.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The answer must parse as a JSON object, or the parse throws.
        return JsonParser.parseString(read(c.getInputStream())).getAsJsonObject();
    }

    /**
     * Plain GET of the URL, returning the body as UTF-8 text.
     */
    private static String get(String url) throws Exception {
        return read(new URL(url).openStream());
    }

    /**
     * Reads the stream to its end and closes it, even when reading throws.
     */
    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
