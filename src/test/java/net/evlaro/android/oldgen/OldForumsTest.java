/*
 * Robolectric tests of the old forum screens (forum list, thread list, thread view, new-thread
 * composer), the star popup reached through search, and the category list, each started from
 * MainActivity's sliding menu. The @Before binds the sync service and signs in, so every test
 * starts signed in. Checks read the joined visible texts, the WebView's last loaded data, the
 * app's local post table through its ContentResolver, and rows in the test server's store. Where
 * other tests may change shared server rows, a test first sends the request that sets the state it
 * needs instead of relying on the seed.
 */
package net.evlaro.android.oldgen;

import android.view.View;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.quaderix.fastlibrary.request.FastVolley;

import net.evlaro.android.CategoryActivity;
import net.evlaro.android.ForumActivity;
import net.evlaro.android.MainActivity;
import net.evlaro.android.NewThreadActivity;
import net.evlaro.android.R;
import net.evlaro.android.SearchActivity;
import net.evlaro.android.ThreadActivity;
import net.evlaro.android.ThreadViewActivity;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.task.StarRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static net.evlaro.android.oldgen.OldScreens.WAIT;
import static net.evlaro.android.oldgen.OldScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The old forums (forums → threads → a thread, posting a new thread) and categories, from MainActivity's sliding menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class OldForumsTest {

    @Before
    public void signIn() throws Exception {
        OldScreens.bindSyncService();
        // Every test in this class starts signed in, so MainActivity shows the signed-in front
        // page and menu.
        OldScreens.signIn("alice", "alice123");
    }

    @Test
    public void forumsListTheirThreadsAndAThreadShowsItsPosts() throws Exception {
        ForumActivity forums = openForums();
        // shown joins the visible texts with "|", so this checks that the forum name and its
        // description sit next to each other.
        assertTrue(shown(forums), shown(forums).contains("Hot Deals|Deals posted by members"));

        OldScreens.row(forums, "Deal Talk");
        ThreadActivity threads = OldScreens.next(forums, ThreadActivity.class);
        assertTrue(shown(threads), shown(threads).contains("Best time of year to buy a laptop?"));
        // The thread list must hold this forum's threads only; the charger deal's title must not
        // appear in it.
        assertFalse(shown(threads), shown(threads).contains("USB-C Charger 65W"));

        OldScreens.row(threads, "Best time of year to buy a laptop?");
        ThreadViewActivity thread = OldScreens.next(threads, ThreadViewActivity.class);
        String first = "Is it worth waiting for the holiday sales?";
        WebView page = (WebView) thread.findViewById(R.id.threadview_webview);
        // Waits for the thread's HTML to reach the WebView; String.valueOf keeps a still-null data
        // from throwing.
        assertTrue(runUntil(() -> String.valueOf(shadowOf(page).getLastLoadDataWithBaseURL().data).contains(first), WAIT));

        // The forum's other thread numbers its posts from 1 as well; this thread keeps its own.
        int stored = posts(1007);
        assertTrue(stored > 0);
        // ThreadActivity is still open under the thread view, so its list can be tapped again and
        // the newly started view followed.
        OldScreens.row(threads, "Share your best kitchen finds");
        OldScreens.next(threads, ThreadViewActivity.class);
        // The other thread's posts arrive asynchronously, so the test waits until some are stored
        // before comparing.
        assertTrue(runUntil(() -> posts(1008) > 0, WAIT));
        assertEquals(stored, posts(1007));
    }

    /** The posts of a thread in the app's local store. */
    private static int posts(int threadId) {
        // try-with-resources closes the cursor; the thread id is bound as a string argument of the
        // selection on slick_post_threadid.
        try (android.database.Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                net.evlaro.android.data.SlickPost.CONTENT_URI, null, "slick_post_threadid=?", new String[]{String.valueOf(threadId)}, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void theStarPopupStartsFromTheThreadsCurrentFlags() throws Exception {
        // alice's star on thread 1002 as seeded, a favorite without a reminder (another test may have changed it).
        FastVolley.queueRequest(new StarRequest("thread", 1002, true, false, null).build());
        // Waits until the server holds this thread's favorites row for user 1 with favorite on and
        // reminder off, the flags the popup must start from.
        assertTrue(runUntil(() -> TestEvlaroApplication.server().store().rows("favorites", "id", 1002).stream().anyMatch(f ->
                f.get("userid").getAsInt() == 1 && f.get("favorite").getAsBoolean() && !f.get("reminder").getAsBoolean()), WAIT));
        // Found through the search, where it comes first: in forum 9's first page threads other tests posted or
        // commented on may come before it.
        MainActivity main = OldScreens.openFromPush();
        OldScreens.menu(main, 971);
        SearchActivity search = OldScreens.next(main, SearchActivity.class);
        OldScreens.type(search, R.id.search_bar, "Noise Cancelling Headphones");
        ListView list = (ListView) search.findViewById(R.id.thread_listview);
        // Search results load asynchronously; the test waits for at least one row.
        assertTrue(shown(search), runUntil(() -> list.getCount() > 0, WAIT));
        // Settles so the rows are laid out before their views are searched by text.
        TestEvlaroApplication.settle(search);
        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, "Noise Cancelling Headphones", View.FIND_VIEWS_WITH_TEXT);
        // The first match in view-tree order; it is a text view inside a row, not the row itself.
        View row = found.get(0);
        // Climbs the parents until reaching the view that contains the row's selector, which is
        // the row.
        while (row.findViewById(R.id.deal_item_list_selector) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.deal_item_list_selector).performClick();
        TestEvlaroApplication.settle(search);

        // The popup the selector click opened, taken as the application's latest PopupWindow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Reminder unchecked matches the flags set at the start of the test.
        assertFalse(((Checkable) popup.getContentView().findViewById(R.id.list_reminder_check)).isChecked());
    }

    @Test
    public void aNewThreadIsStoredOnTheServerAndOpens() throws Exception {
        ForumActivity forums = openForums();
        OldScreens.row(forums, "Deal Talk");
        ThreadActivity threads = OldScreens.next(forums, ThreadActivity.class);
        OldScreens.option(threads, R.id.menu_new_thread);
        NewThreadActivity compose = OldScreens.next(threads, NewThreadActivity.class);

        OldScreens.type(compose, R.id.new_thread_title, "Old app thread about toasters");
        OldScreens.type(compose, R.id.new_thread_message, "Which toaster lasts longest?");
        OldScreens.tap(compose, R.id.new_thread_submit);

        List<JsonObject> stored = TestEvlaroApplication.server().store().rows("threads", "title", "Old app thread about toasters");
        // The composer finishes once the server has answered the submit.
        assertTrue(runUntil(compose::isFinishing, WAIT));
        assertEquals(1, stored.size());
        assertEquals(54, stored.get(0).get("forumid").getAsInt());
        ThreadViewActivity opened = OldScreens.next(compose, ThreadViewActivity.class);
        // The thread view opened after posting carries the new thread's server id in its "_id"
        // extra; 0 is only the default if the extra is absent.
        assertEquals(stored.get(0).get("threadid").getAsLong(), opened.getIntent().getLongExtra("_id", 0));
    }

    @Test
    public void aCategoryListsItsDeals() throws Exception {
        MainActivity main = OldScreens.openFromPush();
        OldScreens.menu(main, 967);
        CategoryActivity categories = OldScreens.next(main, CategoryActivity.class);
        // The three category names must show next to each other in this order.
        assertTrue(shown(categories), shown(categories).contains("Tech|Home|Apparel"));

        OldScreens.row(categories, "Home");
        ThreadActivity deals = OldScreens.next(categories, ThreadActivity.class);
        assertTrue(shown(deals), shown(deals).contains("Cast Iron Skillet 12 inch"));
        assertFalse(shown(deals), shown(deals).contains("USB-C Charger 65W"));
    }

    /**
     * Opens MainActivity as the push does, taps menu row 953 (the forums row, per
     * OldScreens.menu's comment) and returns the ForumActivity it started.
     */
    private static ForumActivity openForums() throws Exception {
        MainActivity main = OldScreens.openFromPush();
        OldScreens.menu(main, 953);
        return OldScreens.next(main, ForumActivity.class);
    }
}
