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
import net.evlaro.android.model.User;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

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
        signIn("alice", "alice123");
        NavigationPage page = TestEvlaroApplication.launch(null);
        page.showPostDeal("Forums");
        assertTrue(runUntil(() -> page.getTopFragment() instanceof PostFragment, WAIT));
        View form = page.getTopFragment().requireView();

        ((EditText) form.findViewById(R.id.deal_url)).setText(site() + "product/102/stand-mixer-5-quart");
        assertTrue(visibleTexts(page).toString(), runUntil(() -> visibleTexts(page).containsAll(List.of("Stand Mixer 5 Quart at HomeMart", "HomeMart")), WAIT));
        assertEquals("Stand Mixer 5 Quart", ((EditText) form.findViewById(R.id.post_title_edit)).getText().toString());

        form.findViewById(R.id.category_dropdown).performClick();
        androidx.appcompat.app.AlertDialog categories = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        categories.getListView().performItemClick(categories.getListView(), 0, 0);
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
        assertTrue(posted.get("categoryid").getAsInt() > 0);
    }

    @Test
    public void postFormRefusesAnIncompleteDeal() throws Exception {
        signIn("alice", "alice123");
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
        signIn("alice", "alice123");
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

    /** Signs in the way the login screen does: the app's login call, then the stored account and auth key. */
    private static void signIn(String user, String password) throws Exception {
        final User[] signed = {null};
        ServiceHelper.getService().login(user, password, null, ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(),
                "android", ServiceHelper.getVersionCode(), new Callback<User>() {
                    @Override
                    public void success(User u, Response response) {
                        signed[0] = u;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        throw new AssertionError("login failed: " + error);
                    }
                });
        assertTrue(runUntil(() -> signed[0] != null, WAIT));
        AppPreferences.setObject("evlaro_account_user", signed[0], User.class);
        AppPreferences.setString("evlaro_account_authkey", signed[0].getAuthToken());
    }
}
