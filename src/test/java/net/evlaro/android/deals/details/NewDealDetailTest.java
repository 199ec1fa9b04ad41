/*
 * Checks the redesigned deal screen, which a config flag switches on, against the seeded threads
 * of the test server. Before each test the flag is set and alice signs in; each test then opens a
 * thread by deep link and reads the fragment's views and fields. Votes, saves, rep and comments
 * are sent by clicking the real views, and results are read from the fragment's deal or from the
 * server's stored rows. tapText finds a view by its text and climbs to whatever can take the
 * click.
 */
package net.evlaro.android.deals.details;

import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.deals.DealsFragment;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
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
        // The flag has to be set before launch, because the tests expect a thread link to open
        // NewDealDetailFragment.
        AppConfig.putValue("new_deal_detail_enabled", true);
        TestEvlaroApplication.signIn("alice", "alice123");
    }

    @Test
    public void showsTheDealWithItsComments() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch("evlaro://thread/1001");

        // The fragment is the failure message, so a failure shows which screen opened instead.
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof NewDealDetailFragment);
        List<String> texts = TestEvlaroApplication.visibleTexts(page);
        assertTrue(texts.toString(), texts.contains("Acme 15-inch Laptop 16GB/512GB"));
        assertTrue(texts.toString(), texts.contains("$499.99"));
        assertTrue(texts.toString(), texts.contains("Acme Electronics"));
        assertTrue(texts.toString(), texts.contains("42"));
        // The texts are joined first so that the comment can match inside a longer text; contains
        // on the list needs an exact match.
        assertTrue(texts.toString(), String.join("\n", texts).contains("Nice price, bought one."));
    }

    @Test
    public void voteAndSaveGoToTheServer() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch("evlaro://thread/1002");
        NewDealDetailFragment detail = (NewDealDetailFragment) page.getTopFragment();
        View view = detail.getView();

        view.findViewById(R.id.vote_up).performClick();
        // This runUntil result is not asserted; if the vote never comes back, the score check
        // after it fails.
        TestEvlaroApplication.runUntil(() -> detail.getmDeal().getVote() == 1, Duration.ofSeconds(5));
        assertEquals("19", detail.dealScore.getText().toString());

        view.findViewById(R.id.save).performClick();
        TestEvlaroApplication.runUntil(() -> detail.getmDeal().isFavorite(), Duration.ofSeconds(5));
        // Once isFavorite turns true, the save button's content description must change to the
        // saved string.
        assertEquals(page.getString(R.string.saved), detail.save.getContentDescription().toString());

        // Bob's deal offers give rep, through the old detail's dialog and request.
        int bobsReputation = reputation();
        // The give-rep control must be visible on this deal before it is tapped.
        assertEquals(View.VISIBLE, detail.originalPosterGiveRep.getVisibility());
        detail.originalPosterGiveRep.performClick();
        TestEvlaroApplication.settle(page);
        // This reply dialog is found by tag in the activity's fragment manager, not in the
        // detail's child manager as the comment dialog below is.
        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
        ((TextView) dialog.getView().findViewById(R.id.reply_text)).setText("Thanks for posting");
        dialog.getView().findViewById(R.id.reply_post).performClick();
        // Success is read from the server: the reputation of user id 2 must be exactly one above
        // the value taken before the tap.
        assertTrue(TestEvlaroApplication.runUntil(() -> reputation() == bobsReputation + 1, Duration.ofSeconds(5)));
    }

    @Test
    public void aLocalDealLeavesTheNextDealsCommentsToLoad() throws Exception {
        // Stored coordinates let the Local tab load deals without any location callback.
        AppPreferences.setDouble("evlaro_account_user_latitude", 40.7128);
        AppPreferences.setDouble("evlaro_account_user_longitude", -74.006);
        NavigationPage page = TestEvlaroApplication.launch(null);
        DealsFragment deals = page.getDealsFragment();
        tapText(deals.getView().findViewById(R.id.sliding_tabs), "Local");
        // A condition that is never true just runs the app for 600 ms, which gives the tab switch
        // time to start.
        TestEvlaroApplication.runUntil(() -> false, Duration.ofMillis(600));
        // Advancing the pager's scroll by hand moves it onto the Local page, so its list can lay
        // out.
        deals.getViewPager().computeScroll();
        TestEvlaroApplication.settle(page);
        String local = "Local: Blender at HomeMart Downtown";
        assertTrue(TestEvlaroApplication.runUntil(() -> TestEvlaroApplication.visibleTexts(page).contains(local), Duration.ofSeconds(15)));
        tapText(deals.getView(), local);
        TestEvlaroApplication.settle(page);
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof NewDealDetailFragment);

        // Opening another thread from the local deal's screen must still load that thread's
        // comments; the wait fails after fifteen seconds.
        page.handleDeepLink("evlaro://thread/1001");
        assertTrue(TestEvlaroApplication.runUntil(() -> String.join("\n", TestEvlaroApplication.visibleTexts(page))
                .contains("Nice price, bought one."), Duration.ofSeconds(15)));
    }

    @Test
    public void theFirstCommentShowsTheCommentsBar() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch("evlaro://thread/1003");
        View view = page.getTopFragment().getView();
        // With no comments yet, the bar starts out GONE.
        assertEquals(View.GONE, view.findViewById(R.id.deal_details_comments_top_bar).getVisibility());

        view.findViewById(R.id.deal_details_add_comment_button).performClick();
        TestEvlaroApplication.settle(page);
        // Here the reply dialog belongs to the detail fragment's child fragment manager.
        DialogFragment dialog = (DialogFragment) page.getTopFragment().getChildFragmentManager().findFragmentByTag("fragment_edit_name");
        ((TextView) dialog.getView().findViewById(R.id.reply_text)).setText("First!");
        dialog.getView().findViewById(R.id.reply_post).performClick();
        assertTrue(TestEvlaroApplication.runUntil(() -> view.findViewById(R.id.deal_details_comments_top_bar).getVisibility() == View.VISIBLE,
                Duration.ofSeconds(15)));
        // The divider must appear together with the bar.
        assertEquals(View.VISIBLE, view.findViewById(R.id.divider_below_no_comments).getVisibility());
    }

    /** Taps the first view under in that shows text: the clickable view or list row holding it. */
    private static void tapText(View in, String text) {
        ArrayList<View> found = new ArrayList<>();
        in.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // get(0) throws when no view shows the text, so a missing label fails the test at the tap.
        View view = found.get(0);
        // Climbs until a view has a click listener or sits directly in a list; a list row is
        // clicked through the list so the item listener runs.
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AbsListView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AbsListView) {
            AbsListView list = (AbsListView) view.getParent();
            // The list maps the row view to its adapter position, which performItemClick and the
            // item id lookup need.
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    private static int reputation() {
        // get(0) requires that the users table holds a row with id 2.
        return TestEvlaroApplication.server().store().rows("users", "id", 2).get(0).get("reputation").getAsInt();
    }
}
