/*
 * Drives NavigationPage's share sheet through a text/plain ACTION_SEND Intent and checks what the
 * test server stores. share signs a member in, builds NavigationPage with the Intent and waits for
 * the ShareDealFragment. form then returns that fragment's view, which each test fills and
 * submits. One test posts a full deal and reads its thread row back by title. One has the server
 * refuse the post and checks that the submit button comes back. One submits missing fields and
 * checks that the thread count is unchanged.
 */
package net.evlaro.android.post;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;


import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static net.evlaro.android.TestEvlaroApplication.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Posting a deal against the API server stand-in: a link shared into the app opens the share
 * sheet, which previews the link's page, takes a title, category, price and description, and
 * stores the posted deal in the deals forum.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class PostDealTest {

    /**
     * Upper bound handed to every runUntil wait in this class.
     */
    private static final Duration WAIT = Duration.ofSeconds(15);

    /**
     * Base URL of the test server, ending in a slash since paths are appended to it directly;
     * shared links are built on it so their pages come from that server.
     */
    private static String site() {
        return TestEvlaroApplication.server().baseUrl();
    }

    /** A link shared into the app opens NavigationPage's share sheet. */
    private static NavigationPage share(String text) throws Exception {
        return share("bob", "bob12345", text);
    }

    /**
     * Signs the member in, then builds NavigationPage from an ACTION_SEND Intent carrying text as
     * EXTRA_TEXT, and returns once the share sheet fragment is found.
     */
    private static NavigationPage share(String user, String password, String text) throws Exception {
        TestEvlaroApplication.signIn(user, password);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClassName(RuntimeEnvironment.getApplication(), NavigationPage.class.getName())
                .putExtra(Intent.EXTRA_TEXT, text);
        NavigationPage page = Robolectric.buildActivity(NavigationPage.class, send).setup().get();
        // The fragment is found by its tag, the same tag form() looks up afterwards.
        assertTrue(runUntil(() -> page.getSupportFragmentManager().findFragmentByTag("ShareDealFragment") != null, WAIT));
        return page;
    }

    private static View form(NavigationPage page) {
        // requireView throws if the fragment has no view, so this is called only after share has
        // seen the fragment appear.
        return page.getSupportFragmentManager().findFragmentByTag("ShareDealFragment").requireView();
    }

    @Test
    public void linkSharedIntoTheAppPreviewsItAndPostsTheDeal() throws Exception {
        // The link is embedded in other words; the URL field below must hold the link alone,
        // without the leading text.
        NavigationPage page = share("Look at this " + site() + "product/101/usb-hub-7-port");
        View form = form(page);
        assertEquals(site() + "product/101/usb-hub-7-port", ((EditText) form.findViewById(R.id.deal_url)).getText().toString());
        // The title field is filled from the page preview, so it is waited for rather than read at
        // once.
        assertTrue(runUntil(() -> "Usb Hub 7 Port".equals(((TextView) form.findViewById(R.id.deal_title)).getText().toString()), WAIT));
        // The source line names the site the preview reported for this product page.
        assertEquals("Acme Electronics", ((TextView) form.findViewById(R.id.deal_source)).getText().toString());
        assertFalse(page.isFinishing());

        ((EditText) form.findViewById(R.id.post_title_edit)).setText("Usb Hub 7 Port");
        // The category dropdown becomes visible only later, so it is waited for before it is
        // clicked.
        assertTrue(runUntil(() -> form.findViewById(R.id.category_dropdown).getVisibility() == View.VISIBLE, WAIT));
        form.findViewById(R.id.category_dropdown).performClick();
        androidx.appcompat.app.AlertDialog categories = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Finds Home's index in the dialog's list by its label; if no row matches, home stays -1.
        int home = -1;
        for (int i = 0; i < categories.getListView().getAdapter().getCount(); i++) {
            if ("Home".equals(String.valueOf(categories.getListView().getAdapter().getItem(i)))) {
                home = i;
            }
        }
        // Selecting the row and then pressing the positive button sets the chosen category on the
        // form.
        categories.getListView().performItemClick(categories.getListView(), home, home);
        categories.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A tap is taken once per frame (ButterKnife's debouncing): the frame passes before the next tap.
        settle(page);
        ((EditText) form.findViewById(R.id.price)).setText("19.99");
        ((EditText) form.findViewById(R.id.post_message)).setText("Great price on this hub, lowest I have seen.");
        form.findViewById(R.id.submit_post_layout).performClick();

        // The stored thread title is the entered title with the price appended, "Usb Hub 7 Port
        // $19.99", which is how the row is looked up.
        assertTrue(runUntil(() -> !TestEvlaroApplication.server().store().rows("threads", "title", "Usb Hub 7 Port $19.99").isEmpty(), WAIT));
        JsonObject posted = TestEvlaroApplication.server().store().rows("threads", "title", "Usb Hub 7 Port $19.99").get(0);
        // forumid 9 is the deals forum the post lands in, and categoryid 2 is the Home category
        // picked above.
        assertEquals(9, posted.get("forumid").getAsInt());
        assertEquals(site() + "product/101/usb-hub-7-port", posted.get("dealurl").getAsString());
        assertEquals(2, posted.get("categoryid").getAsInt());
    }

    @Test
    public void aRefusedPostPutsTheSubmitButtonBack() throws Exception {
        // carol has not confirmed her email, so the stand-in refuses her post (403).
        NavigationPage page = share("carol", "carol123", site() + "product/101/usb-hub-7-port");
        View form = form(page);
        ((EditText) form.findViewById(R.id.post_title_edit)).setText("Usb Hub 7 Port");
        assertTrue(runUntil(() -> form.findViewById(R.id.category_dropdown).getVisibility() == View.VISIBLE, WAIT));
        form.findViewById(R.id.category_dropdown).performClick();
        androidx.appcompat.app.AlertDialog categories = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Takes the first category, whatever it is, since only the refusal matters in this test.
        categories.getListView().performItemClick(categories.getListView(), 0, 0);
        categories.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(page);
        ((EditText) form.findViewById(R.id.post_message)).setText("Great price on this hub, lowest I have seen.");
        form.findViewById(R.id.submit_post_layout).performClick();

        // The server's refusal reason appears in the form's error line.
        assertTrue(runUntil(() -> "Please confirm your email address first".equals(
                ((TextView) form.findViewById(R.id.error_message)).getText().toString()), WAIT));
        // Advances the main looper three seconds so delayed UI steps run before the button states
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After the refusal the checkmark is hidden, the submit button is shown again and the
        // progress area is gone.
        assertEquals(View.GONE, form.findViewById(R.id.submit_check).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.submit_post_layout).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.progress_layout).getVisibility());
    }

    @Test
    public void shareSheetRefusesAnIncompleteDeal() throws Exception {
        NavigationPage page = share(site() + "product/101/usb-hub-7-port");
        View form = form(page);
        assertTrue(runUntil(() -> form.findViewById(R.id.category_dropdown).getVisibility() == View.VISIBLE, WAIT));
        // Thread count taken before submitting and compared at the end to show nothing was posted.
        int threads = TestEvlaroApplication.server().store().count("threads");

        ((EditText) form.findViewById(R.id.post_title_edit)).setText("");
        ((EditText) form.findViewById(R.id.post_message)).setText("four words only here");
        // Submitted with an empty title, no category chosen and a four-word message, which should
        // raise all three error lines below.
        form.findViewById(R.id.submit_post_layout).performClick();
        settle(page);

        for (int error : new int[]{R.id.error_title, R.id.error_category, R.id.error_post_word_limit}) {
            TextView line = form.findViewById(error);
            // Each error id's resource name is the assertion message, so a failure names the line
            // that was missing.
            assertEquals(form.getResources().getResourceEntryName(error), View.VISIBLE, line.getVisibility());
            assertFalse(form.getResources().getResourceEntryName(error), line.getText().toString().isEmpty());
        }
        // The server's thread count is unchanged, so the refused form sent nothing.
        assertEquals(threads, TestEvlaroApplication.server().store().count("threads"));
    }
}
