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
 * Issue 8: the Forums tab's forum list, a forum's threads (paging, sorts, cache, opening one) and
 * a new thread, against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumsTest {

    private static NavigationPage openForum(String forum) throws Exception {
        NavigationPage page = TestEvlaroApplication.launch(null);
        CatalogScreen.tap(page.findViewById(R.id.forums_tab));
        settle(page);
        assertTrue(CatalogScreen.tapRow((ListView) page.findViewById(R.id.forums_list), forum));
        settle(page);
        return page;
    }

    private static ListView threads(NavigationPage page) {
        return page.getTopFragment().getView().findViewById(R.id.threads_list);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (Object item : CatalogScreen.items(list)) {
            titles.add(((Thread) item).getTitle());
        }
        return titles;
    }

    @Test
    public void forumListShowsEachForumUnderItsHeader() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch(null);
        CatalogScreen.tap(page.findViewById(R.id.forums_tab));
        settle(page);

        List<String> texts = visibleTexts(page);
        int deals = texts.indexOf("Deals");
        int community = texts.indexOf("Community");
        assertTrue(texts.toString(), deals >= 0 && deals < texts.indexOf("Hot Deals")
                && texts.indexOf("Hot Deals") < texts.indexOf("Freebies") && texts.indexOf("Freebies") < community
                && community < texts.indexOf("Deal Talk"));
        assertEquals(NavigationPage.TAB_FORUMS, page.getCurrentTab());
    }

    @Test
    public void forumThreadsPageSortAndOpen() throws Exception {
        NavigationPage page = openForum("Hot Deals");
        ListView list = threads(page);
        int firstPage = CatalogScreen.items(list).size();
        assertEquals(5, firstPage);
        CatalogScreen.scrollToEnd(page, list);
        assertTrue(CatalogScreen.items(threads(page)).size() > firstPage);

        CatalogScreen.tap(page.findViewById(R.id.sort_layout));
        CatalogScreen.tap(page.findViewById(R.id.sort_deal_score));
        settle(page);
        List<Object> byScore = CatalogScreen.items(threads(page));
        for (int i = 1; i < byScore.size(); i++) {
            assertTrue(((Thread) byScore.get(i - 1)).getScore() >= ((Thread) byScore.get(i)).getScore());
        }
        CatalogScreen.tap(page.findViewById(R.id.sort_layout));
        CatalogScreen.tap(page.findViewById(R.id.sort_newest_threads));
        settle(page);
        assertEquals(newestThreadOf(9), titles(threads(page)).get(0));

        Thread first = (Thread) CatalogScreen.items(threads(page)).get(0);
        assertTrue(CatalogScreen.tapRow(threads(page), first.getTitle()));
        settle(page);
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof DealDetailFragment);
        assertEquals(first.getId(), ((DealDetailFragment) page.getTopFragment()).getmDeal().getThreadId());
        assertTrue(visibleTexts(page).contains(first.getTitle()));
    }

    @Test
    public void newThreadShowsInTheForumsList() throws Exception {
        NavigationPage page = openForum("Deal Talk");
        TestEvlaroApplication.signIn("alice", "alice123");

        CatalogScreen.tap(page.findViewById(R.id.tools_icon));
        settle(page);
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof AddPostFragment);
        ((EditText) page.findViewById(R.id.post_title_edit)).setText("Which stores price match?");
        ((EditText) page.findViewById(R.id.post_message)).setText("Looking for stores that match online prices.");
        CatalogScreen.tap(page.findViewById(R.id.submit_post_layout));
        TestEvlaroApplication.runUntil(() -> page.getTopFragment() instanceof DealDetailFragment, Duration.ofSeconds(10));
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof DealDetailFragment);

        // Back from the new thread leads to the forum's list (through the form when it is still there).
        for (int i = 0; i < 2 && !(page.getTopFragment() instanceof ForumThreadFragment); i++) {
            page.onBackPressed();
            settle(page);
        }
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof ForumThreadFragment);
        assertEquals("Which stores price match?", titles(threads(page)).get(0));
    }

    @Test
    public void newThreadFormChecksItsFieldsBeforeSending() throws Exception {
        NavigationPage page = openForum("Hot Deals");
        CatalogScreen.tap(page.findViewById(R.id.tools_icon));
        settle(page);
        TextView error = page.findViewById(R.id.error_message);

        CatalogScreen.tap(page.findViewById(R.id.submit_post_layout));
        assertEquals("Please enter a message", error.getText().toString());
        ((EditText) page.findViewById(R.id.post_title_edit)).setText("   ");
        ((EditText) page.findViewById(R.id.post_message)).setText(" abc ");
        CatalogScreen.tap(page.findViewById(R.id.submit_post_layout));
        assertEquals("The message must be at least 5 characters", error.getText().toString());
        ((EditText) page.findViewById(R.id.post_title_edit)).setText("A title");
        ((EditText) page.findViewById(R.id.post_message)).setText("A long enough message");
        CatalogScreen.tap(page.findViewById(R.id.submit_post_layout));
        // Hot Deals files threads under categories, so one must be chosen first.
        assertEquals("Please choose a category", error.getText().toString());
        assertTrue(page.getTopFragment() instanceof AddPostFragment);
    }

    @Test
    public void threadListComesBackFromItsCacheUntilTheForumIsChosenAgain() throws Exception {
        NavigationPage page = openForum("Deal Talk");
        assertTrue(CatalogScreen.tapRow(threads(page), "Best time of year to buy a laptop?"));
        settle(page);
        TestEvlaroApplication.signIn("bob", "bob12345");
        postThread("Posted while the list was cached");

        page.onBackPressed();
        settle(page);
        assertFalse(titles(threads(page)).contains("Posted while the list was cached"));

        page.onBackPressed();
        settle(page);
        assertTrue(CatalogScreen.tapRow((ListView) page.findViewById(R.id.forums_list), "Deal Talk"));
        settle(page);
        assertEquals("Posted while the list was cached", titles(threads(page)).get(0));
    }

    /** Title of the thread started last in a forum, as the stand-in holds it. */
    private static String newestThreadOf(int forumId) {
        com.google.gson.JsonObject newest = null;
        for (com.google.gson.JsonObject t : TestEvlaroApplication.server().store().rows("threads", "forumid", forumId)) {
            if (newest == null || t.get("time").getAsLong() > newest.get("time").getAsLong()) {
                newest = t;
            }
        }
        return newest.get("title").getAsString();
    }

    /** Posts a thread in Deal Talk through the app's own call, as the new-thread form does. */
    private static void postThread(String title) throws InterruptedException {
        final boolean[] done = {false};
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
                        done[0] = true;
                    }
                });
        TestEvlaroApplication.runUntil(() -> done[0], Duration.ofSeconds(10));
    }
}
