/*
 * Walks the Forums tab as a user would, using CatalogScreen's taps and waits, and checks the
 * screens against the rows the test server stores. openForumsTab launches through CatalogScreen,
 * which rebuilds the REST service first, and waits for the forum list; openForum builds on it by
 * tapping a forum row and waiting for its threads. Lists are read as adapter items cast to Thread,
 * so titles, scores and ids come from data and not from screen text. newestThreadOf reads the
 * server's store, and postThread creates a thread through the app's own REST call without any
 * screen.
 */
package net.evlaro.android.forums;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.deals.DealDetailFragment;
import net.evlaro.android.model.Thread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static net.evlaro.android.TestEvlaroApplication.settle;
import static net.evlaro.android.TestEvlaroApplication.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Forums tab's forum list, a forum's threads (paging, sorts, cache, opening one) and
 * a new thread, against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumsTest {

    private static NavigationPage openForumsTab() throws Exception {
        NavigationPage page = CatalogScreen.launch(null);
        CatalogScreen.tap(page.findViewById(R.id.forums_tab));
        // Waits until the list has at least one forum item; await fails with the visible texts
        // after twenty seconds.
        CatalogScreen.await(page, "the forums", () -> CatalogScreen.itemsOf(page, R.id.forums_list).size() > 0);
        return page;
    }

    private static NavigationPage openForum(String forum) throws Exception {
        NavigationPage page = openForumsTab();
        // tapRow returns false when no laid-out row shows the name, so a missing forum fails here
        // and not at the wait.
        assertTrue(CatalogScreen.tapRow((ListView) page.findViewById(R.id.forums_list), forum));
        // Both the screen change and a loaded list are needed, because the fragment can be on top
        // before its first page arrives.
        CatalogScreen.await(page, forum + "'s threads", () -> page.getTopFragment() instanceof ForumThreadFragment
                && CatalogScreen.itemsOf(page, R.id.threads_list).size() > 0);
        return page;
    }

    private static ListView threads(NavigationPage page) {
        // Read from whichever fragment is on top at the time of the call.
        return page.getTopFragment().getView().findViewById(R.id.threads_list);
    }

    private static List<String> titles(NavigationPage page) {
        List<String> titles = new ArrayList<>();
        for (Object item : CatalogScreen.itemsOf(page, R.id.threads_list)) {
            // Each item is cast to Thread, so an item of any other type throws here.
            titles.add(((Thread) item).getTitle());
        }
        return titles;
    }

    /** Picks a sort in the sort panel and waits for the list it brings. */
    private static void sortBy(NavigationPage page, int sortRow) throws Exception {
        // A sort is detected by a new adapter being set, not by changed rows, so the old adapter
        // is kept for the comparison.
        Object before = threads(page).getAdapter();
        CatalogScreen.tap(page.findViewById(R.id.sort_layout));
        // The first tap opens the sort panel; the second picks the row.
        CatalogScreen.tap(page.findViewById(sortRow));
        CatalogScreen.await(page, "the sorted threads", () -> threads(page).getAdapter() != before);
    }

    @Test
    public void forumListShowsEachForumUnderItsHeader() throws Exception {
        NavigationPage page = openForumsTab();

        List<String> texts = visibleTexts(page);
        int deals = texts.indexOf("Deals");
        int community = texts.indexOf("Community");
        // The chain checks the order Deals, Hot Deals, Freebies, Community, Deal Talk; a missing
        // name gives -1 and breaks it, for example Hot Deals at -1 makes deals < -1 false.
        assertTrue(texts.toString(), deals >= 0 && deals < texts.indexOf("Hot Deals")
                && texts.indexOf("Hot Deals") < texts.indexOf("Freebies") && texts.indexOf("Freebies") < community
                && community < texts.indexOf("Deal Talk"));
        assertEquals(NavigationPage.TAB_FORUMS, page.getCurrentTab());
    }

    @Test
    public void forumThreadsPageSortAndOpen() throws Exception {
        NavigationPage page = openForum("Hot Deals");
        int firstPage = CatalogScreen.itemsOf(page, R.id.threads_list).size();
        // The first page holds five threads; scrolling to the last row must grow the count past
        // five.
        assertEquals(5, firstPage);
        CatalogScreen.scrollToEnd(page, threads(page));
        CatalogScreen.await(page, "the next page", () -> CatalogScreen.itemsOf(page, R.id.threads_list).size() > firstPage);

        sortBy(page, R.id.sort_deal_score);
        List<Object> byScore = CatalogScreen.itemsOf(page, R.id.threads_list);
        // Each score must be no lower than the next one: non-increasing order, with ties allowed.
        for (int i = 1; i < byScore.size(); i++) {
            assertTrue(((Thread) byScore.get(i - 1)).getScore() >= ((Thread) byScore.get(i)).getScore());
        }
        sortBy(page, R.id.sort_newest_threads);
        // The newest sort must put first the title that newestThreadOf finds for forum 9 in the
        // store.
        assertEquals(newestThreadOf(9), titles(page).get(0));

        Thread first = (Thread) CatalogScreen.itemsOf(page, R.id.threads_list).get(0);
        assertTrue(CatalogScreen.tapRow(threads(page), first.getTitle()));
        CatalogScreen.await(page, "the thread", () -> page.getTopFragment() instanceof DealDetailFragment
                && visibleTexts(page).contains(first.getTitle()));
        // The opened deal's thread id must equal the tapped item's id, not just its title.
        assertEquals(first.getId(), ((DealDetailFragment) page.getTopFragment()).getmDeal().getThreadId());
    }

    @Test
    public void newThreadShowsInTheForumsList() throws Exception {
        NavigationPage page = openForum("Deal Talk");
        // Signing in after the forum is open but before the form is sent makes the post go out
        // with alice's session.
        TestEvlaroApplication.signIn("alice", "alice123");

        CatalogScreen.tap(page.findViewById(R.id.tools_icon));
        CatalogScreen.await(page, "the new thread form", () -> page.getTopFragment() instanceof AddPostFragment);
        ((EditText) page.findViewById(R.id.post_title_edit)).setText("Which stores price match?");
        ((EditText) page.findViewById(R.id.post_message)).setText("Looking for stores that match online prices.");
        CatalogScreen.tap(page.findViewById(R.id.submit_post_layout));
        CatalogScreen.await(page, "the new thread", () -> page.getTopFragment() instanceof DealDetailFragment
                && visibleTexts(page).contains("Which stores price match?"));

        // Back from the new thread leads to the forum's list (through the form when it is still there).
        for (int i = 0; i < 2 && !(page.getTopFragment() instanceof ForumThreadFragment); i++) {
            page.onBackPressed();
            settle(page);
        }
        // get(0) throws while the list is still empty; await treats that RuntimeException as not
        // yet and keeps waiting.
        CatalogScreen.await(page, "the forum's list with the new thread", () -> page.getTopFragment() instanceof ForumThreadFragment
                && "Which stores price match?".equals(titles(page).get(0)));
    }

    @Test
    public void newThreadFormChecksItsFieldsBeforeSending() throws Exception {
        NavigationPage page = openForum("Hot Deals");
        CatalogScreen.tap(page.findViewById(R.id.tools_icon));
        CatalogScreen.await(page, "the new thread form", () -> page.getTopFragment() instanceof AddPostFragment);
        TextView error = page.findViewById(R.id.error_message);

        // With both fields empty the message error is the one shown, so the message is checked
        // before the title.
        CatalogScreen.tap(page.findViewById(R.id.submit_post_layout));
        assertEquals("Please enter a message", error.getText().toString());
        ((EditText) page.findViewById(R.id.post_title_edit)).setText("   ");
        ((EditText) page.findViewById(R.id.post_message)).setText(" abc ");
        // The message is five characters with its spaces but three once trimmed, so the length
        // error shows: the text is trimmed before it is counted.
        CatalogScreen.tap(page.findViewById(R.id.submit_post_layout));
        assertEquals("The message must be at least 5 characters", error.getText().toString());
        ((EditText) page.findViewById(R.id.post_title_edit)).setText("A title");
        ((EditText) page.findViewById(R.id.post_message)).setText("A long enough message");
        CatalogScreen.tap(page.findViewById(R.id.submit_post_layout));
        // Hot Deals files threads under categories, so one must be chosen first.
        assertEquals("Please choose a category", error.getText().toString());
        // The form stays on top while no category has been chosen.
        assertTrue(page.getTopFragment() instanceof AddPostFragment);
    }

    @Test
    public void threadListComesBackFromItsCacheUntilTheForumIsChosenAgain() throws Exception {
        NavigationPage page = openForum("Deal Talk");
        assertTrue(CatalogScreen.tapRow(threads(page), "Best time of year to buy a laptop?"));
        CatalogScreen.await(page, "the thread", () -> page.getTopFragment() instanceof DealDetailFragment);
        // bob signs in only so that postThread posts as him; the screen on top does not change.
        TestEvlaroApplication.signIn("bob", "bob12345");
        // The thread is posted while the forum's list sits under the open thread.
        postThread("Posted while the list was cached");

        page.onBackPressed();
        CatalogScreen.await(page, "the forum's list", () -> page.getTopFragment() instanceof ForumThreadFragment
                && titles(page).size() > 0);
        // Back shows the list from its cache, so the thread posted meanwhile must not be in it.
        assertFalse(titles(page).contains("Posted while the list was cached"));

        page.onBackPressed();
        CatalogScreen.await(page, "the forums", () -> page.getTopFragment() instanceof ForumsFragment);
        assertTrue(CatalogScreen.tapRow((ListView) page.findViewById(R.id.forums_list), "Deal Talk"));
        // Choosing the forum again fetches its list anew, so the new thread must now come first.
        CatalogScreen.await(page, "Deal Talk fetched anew", () -> page.getTopFragment() instanceof ForumThreadFragment
                && "Posted while the list was cached".equals(titles(page).get(0)));
    }

    /** Title of the thread started last in a forum, as the stand-in holds it. */
    private static String newestThreadOf(int forumId) {
        com.google.gson.JsonObject newest = null;
        for (com.google.gson.JsonObject t : TestEvlaroApplication.server().store().rows("threads", "forumid", forumId)) {
            // Keeps the row with the largest time, and on a tie the first one found; the forum
            // must have at least one row, or newest stays null and the last line throws.
            if (newest == null || t.get("time").getAsLong() > newest.get("time").getAsLong()) {
                newest = t;
            }
        }
        return newest.get("title").getAsString();
    }

    /** Posts a thread in Deal Talk through the app's own call, as the new-thread form does. */
    private static void postThread(String title) throws InterruptedException {
        // A one-element array lets the anonymous callback set a flag that the waiting lambda can
        // read, since captured locals must be effectively final.
        final boolean[] done = {false};
        // The call sends the current authKey, so the thread is posted as whoever signed in last.
        net.evlaro.android.services.RestClient.getService().addThread(title, "Posted while the list was cached", 0, 54,
                net.evlaro.android.utility.AppPreferences.authKey, net.evlaro.android.services.RestClient.getApiKey(),
                net.evlaro.android.utility.Utility.getDeviceId(), "android", net.evlaro.android.services.RestClient.getAppVersion(),
                new retrofit.Callback<net.evlaro.android.model.ForumAddPostResponse>() {
                    @Override
                    public void success(net.evlaro.android.model.ForumAddPostResponse r, retrofit.client.Response response) {
                        done[0] = true;
                    }

                    @Override
                    public void failure(retrofit.RetrofitError error) {
                        // Failure also sets the flag, so the wait ends either way and the later
                        // list checks show whether the thread was stored.
                        done[0] = true;
                    }
                });
        // The result is not checked; after ten seconds the test goes on regardless.
        TestEvlaroApplication.runUntil(() -> done[0], Duration.ofSeconds(10));
    }
}
