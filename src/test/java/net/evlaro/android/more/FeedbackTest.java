/*
 * Checks the feedback form. A typed message is sent on submit and lands in the server's feedback
 * rows with its email, whether or not the user is signed in. A blank message is refused by a
 * dialog, and nothing is stored. Counting rows before each submit keeps the checks independent of
 * rows the store already holds.
 */
package net.evlaro.android.more;

import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.more.feedback.FeedbackFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static net.evlaro.android.TestEvlaroApplication.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Feedback (FeedbackFragment, opened from the More tab): sending it, and an empty message. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class FeedbackTest {

    @Test
    public void feedbackFromTheMoreTabReachesTheServerAndThanksTheUser() throws Exception {
        MoreScreens.signIn("alice", "alice123");
        NavigationPage page = MoreScreens.open(4);
        MoreScreens.tap(page, R.id.feedback_row);
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof FeedbackFragment);
        // Signed in, the email field is already filled with the account's address.
        assertEquals("alice@example.com", ((TextView) page.findViewById(R.id.email_address_edit)).getText().toString());

        int before = TestEvlaroApplication.server().store().count("feedback");
        ((TextView) page.findViewById(R.id.feedback_edit)).setText("Deal alerts on my watch, please.");
        MoreScreens.tap(page, R.id.submit_feedback_layout);

        // Waits for exactly one more row, then finds it by its message to check its email and
        // user.
        assertTrue(runUntil(() -> TestEvlaroApplication.server().store().count("feedback") == before + 1, MoreScreens.WAIT));
        JsonObject sent = TestEvlaroApplication.server().store().rows("feedback", "message", "Deal alerts on my watch, please.").get(0);
        assertEquals("alice@example.com", sent.get("email").getAsString());
        // userid 1 is the id the test expects for alice, so the row is tied to the account and not
        // only to the email.
        assertEquals(1, sent.get("userid").getAsInt());
        assertTrue(runUntil(() -> visibleTexts(page).contains("Thanks"), MoreScreens.WAIT));
    }

    @Test
    public void signedOutFeedbackSendsTheTypedEmail() throws Exception {
        // No sign-in here. The page from MoreScreens.open(10) must show the feedback fields
        // directly, and the email is typed in.
        NavigationPage page = MoreScreens.open(10);
        int before = TestEvlaroApplication.server().store().count("feedback");
        ((TextView) page.findViewById(R.id.email_address_edit)).setText("reader@example.com");
        ((TextView) page.findViewById(R.id.feedback_edit)).setText("Please add dark mode to alerts.");
        MoreScreens.tap(page, R.id.submit_feedback_layout);

        assertTrue(runUntil(() -> TestEvlaroApplication.server().store().count("feedback") == before + 1, MoreScreens.WAIT));
        JsonObject sent = TestEvlaroApplication.server().store().rows("feedback", "message", "Please add dark mode to alerts.").get(0);
        assertEquals("reader@example.com", sent.get("email").getAsString());
    }

    @Test
    public void blankFeedbackIsNotSent() throws Exception {
        NavigationPage page = MoreScreens.open(10);
        int before = TestEvlaroApplication.server().store().count("feedback");
        ((TextView) page.findViewById(R.id.feedback_edit)).setText("   ");
        MoreScreens.tap(page, R.id.submit_feedback_layout);

        // The dialog is read without polling, so it must already be showing right after the tap.
        // The unchanged count confirms nothing was stored.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please type your feedback first.", dialog.getContentView().getText().toString());
        assertEquals(before, TestEvlaroApplication.server().store().count("feedback"));
    }
}
