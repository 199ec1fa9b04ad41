package net.evlaro.android.post;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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
import java.util.List;


import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static net.evlaro.android.TestEvlaroApplication.settle;
import static net.evlaro.android.TestEvlaroApplication.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Posting a deal against the API server stand-in: the form previews the link's page, takes a
 * category, price and description, and the posted deal is stored in the deals forum; a link
 * shared into the app opens the share sheet with the same preview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class PostDealTest {

    private static final Duration WAIT = Duration.ofSeconds(15);

    private static String site() {
        return TestEvlaroApplication.server().baseUrl();
    }

    @Test
    public void postADealPreviewsItsLinkAndStoresTheDeal() throws Exception {
        TestEvlaroApplication.signIn("bob", "bob12345");
        NavigationPage page = TestEvlaroApplication.launch(null);
        page.showPostDeal("Forums");
        assertTrue(runUntil(() -> page.getTopFragment() instanceof PostFragment, WAIT));
        View form = page.getTopFragment().requireView();

        ((EditText) form.findViewById(R.id.deal_url)).setText(site() + "product/102/stand-mixer-5-quart");
        assertTrue(visibleTexts(page).toString(), runUntil(() -> visibleTexts(page).containsAll(List.of("Stand Mixer 5 Quart at HomeMart", "HomeMart")), WAIT));
        assertEquals("Stand Mixer 5 Quart", ((EditText) form.findViewById(R.id.post_title_edit)).getText().toString());

        form.findViewById(R.id.category_dropdown).performClick();
        androidx.appcompat.app.AlertDialog categories = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        int home = -1;
        for (int i = 0; i < categories.getListView().getAdapter().getCount(); i++) {
            if ("Home".equals(String.valueOf(categories.getListView().getAdapter().getItem(i)))) {
                home = i;
            }
        }
        categories.getListView().performItemClick(categories.getListView(), home, home);
        categories.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A tap is taken once per frame (ButterKnife's debouncing): the frame passes before the next tap.
        settle(page);
        ((EditText) form.findViewById(R.id.price)).setText("49.99");
        ((EditText) form.findViewById(R.id.post_message)).setText("Great price on this stand mixer, lowest I have seen.");
        form.findViewById(R.id.submit_post_layout).performClick();
        settle(page);
        for (int error : new int[]{R.id.error_message_deal_url, R.id.error_title, R.id.error_category, R.id.error_post_word_limit}) {
            assertEquals(form.getResources().getResourceEntryName(error), View.GONE, form.findViewById(error).getVisibility());
        }

        assertTrue(runUntil(() -> !TestEvlaroApplication.server().store().rows("threads", "title", "Stand Mixer 5 Quart $49.99").isEmpty(), WAIT));
        JsonObject posted = TestEvlaroApplication.server().store().rows("threads", "title", "Stand Mixer 5 Quart $49.99").get(0);
        assertEquals(9, posted.get("forumid").getAsInt());
        assertEquals(site() + "product/102/stand-mixer-5-quart", posted.get("dealurl").getAsString());
        assertEquals(2, posted.get("categoryid").getAsInt());
    }

    @Test
    public void postFormRefusesAnIncompleteDeal() throws Exception {
        TestEvlaroApplication.signIn("bob", "bob12345");
        NavigationPage page = TestEvlaroApplication.launch(null);
        page.showPostDeal("Forums");
        assertTrue(runUntil(() -> page.getTopFragment() instanceof PostFragment, WAIT));
        settle(page);
        View form = page.getTopFragment().requireView();
        int threads = TestEvlaroApplication.server().store().count("threads");

        ((EditText) form.findViewById(R.id.deal_url)).setText("not a link");
        ((EditText) form.findViewById(R.id.post_message)).setText("ok !");
        form.findViewById(R.id.submit_post_layout).performClick();
        settle(page);

        assertEquals("Invalid URL", ((TextView) form.findViewById(R.id.error_message_deal_url)).getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.error_title).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.error_category).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.error_post_word_limit).getVisibility());
        assertEquals(threads, TestEvlaroApplication.server().store().count("threads"));
    }

    @Test
    public void linkSharedIntoTheAppOpensTheShareSheetWithItsPreview() throws Exception {
        TestEvlaroApplication.signIn("bob", "bob12345");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClassName(RuntimeEnvironment.getApplication(), NavigationPage.class.getName())
                .putExtra(Intent.EXTRA_TEXT, "Look at this " + site() + "product/101/usb-hub-7-port");
        NavigationPage page = Robolectric.buildActivity(NavigationPage.class, send).setup().get();

        assertTrue(runUntil(() -> page.getSupportFragmentManager().findFragmentByTag("ShareDealFragment") != null, WAIT));
        Fragment sheet = page.getSupportFragmentManager().findFragmentByTag("ShareDealFragment");
        View form = sheet.requireView();
        assertEquals(site() + "product/101/usb-hub-7-port", ((EditText) form.findViewById(R.id.deal_url)).getText().toString());
        assertTrue(runUntil(() -> "Usb Hub 7 Port".equals(((TextView) form.findViewById(R.id.deal_title)).getText().toString()), WAIT));
        assertEquals("Acme Electronics", ((TextView) form.findViewById(R.id.deal_source)).getText().toString());
        assertFalse(page.isFinishing());
    }
}
