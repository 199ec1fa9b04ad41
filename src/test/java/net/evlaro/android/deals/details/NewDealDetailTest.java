package net.evlaro.android.deals.details;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.utility.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The redesigned deal screen: a deal opened from its link shows the deal, its thread and its
 * comments; a signed-in user's vote and save go to the server and show its answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class NewDealDetailTest {

    @Before
    public void newDealDetailOn() throws Exception {
        AppConfig.putValue("new_deal_detail_enabled", true);
        TestEvlaroApplication.signIn("alice", "alice123");
    }

    @Test
    public void showsTheDealWithItsComments() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch("evlaro://thread/1001");

        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof NewDealDetailFragment);
        List<String> texts = TestEvlaroApplication.visibleTexts(page);
        assertTrue(texts.toString(), texts.contains("Acme 15-inch Laptop 16GB/512GB"));
        assertTrue(texts.toString(), texts.contains("$499.99"));
        assertTrue(texts.toString(), texts.contains("Acme Electronics"));
        assertTrue(texts.toString(), texts.contains("42"));
        assertTrue(texts.toString(), String.join("\n", texts).contains("Nice price, bought one."));
    }

    @Test
    public void voteAndSaveGoToTheServer() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch("evlaro://thread/1002");
        NewDealDetailFragment detail = (NewDealDetailFragment) page.getTopFragment();
        View view = detail.getView();

        view.findViewById(R.id.vote_up).performClick();
        TestEvlaroApplication.runUntil(() -> detail.getmDeal().getVote() == 1, Duration.ofSeconds(5));
        assertEquals("19", detail.dealScore.getText().toString());

        view.findViewById(R.id.save).performClick();
        TestEvlaroApplication.runUntil(() -> detail.getmDeal().isFavorite(), Duration.ofSeconds(5));
        assertEquals(page.getString(R.string.saved), detail.save.getContentDescription().toString());

        // Bob's deal offers give rep, through the old detail's dialog and request.
        int bobsReputation = reputation();
        assertEquals(View.VISIBLE, detail.originalPosterGiveRep.getVisibility());
        detail.originalPosterGiveRep.performClick();
        TestEvlaroApplication.settle(page);
        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
        ((TextView) dialog.getView().findViewById(R.id.reply_text)).setText("Thanks for posting");
        dialog.getView().findViewById(R.id.reply_post).performClick();
        assertTrue(TestEvlaroApplication.runUntil(() -> reputation() == bobsReputation + 1, Duration.ofSeconds(5)));
    }

    private static int reputation() {
        return TestEvlaroApplication.server().store().rows("users", "id", 2).get(0).get("reputation").getAsInt();
    }
}
