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
        assertEquals(5, CatalogScreen.items(list).size());

        CatalogScreen.scrollToEnd(page, list);
        assertEquals(9, CatalogScreen.items(threads(page)).size());

        CatalogScreen.tap(page.findViewById(R.id.sort_layout));
        CatalogScreen.tap(page.findViewById(R.id.sort_deal_score));
        settle(page);
        assertEquals("Smartphone 128GB Unlocked", titles(threads(page)).get(1));
        CatalogScreen.tap(page.findViewById(R.id.sort_layout));
        CatalogScreen.tap(page.findViewById(R.id.sort_newest_threads));
        settle(page);
        assertEquals("USB-C Charger 65W", titles(threads(page)).get(1));

        assertTrue(CatalogScreen.tapRow(threads(page), "Acme 15-inch Laptop 16GB/512GB"));
        settle(page);
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof DealDetailFragment);
        assertEquals(1001, ((DealDetailFragment) page.getTopFragment()).getmDeal().getThreadId());
        assertTrue(visibleTexts(page).contains("Acme 15-inch Laptop 16GB/512GB"));
    }

    @Test
    public void newThreadShowsInTheForumsList() throws Exception {
        NavigationPage page = openForum("Deal Talk");
        CatalogScreen.signIn("alice", "alice123");

        CatalogScreen.tap(page.findViewById(R.id.tools_icon));
        settle(page);
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof AddPostFragment);
        ((EditText) page.findViewById(R.id.post_title_edit)).setText("Which stores price match?");
        ((EditText) page.findViewById(R.id.post_message)).setText("Looking for stores that match online prices.");
        CatalogScreen.tap(page.findViewById(R.id.submit_post_layout));
        TestEvlaroApplication.runUntil(() -> page.getTopFragment() instanceof DealDetailFragment, Duration.ofSeconds(10));
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof DealDetailFragment);

        page.onBackPressed();
        settle(page);
        page.onBackPressed();
        settle(page);
        assertTrue(page.getTopFragment() instanceof ForumThreadFragment);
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
        CatalogScreen.signIn("bob", "bob12345");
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
