package net.evlaro.android.authorization;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.model.User;
import net.evlaro.android.utility.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in on AuthorizationActivity against the stand-in — onboarding → "Continue with email" → MagicLinkFragment:
 * the email check, the emailed code (PIN), the emailed link, the password page (PKCE) and registering.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class MagicLinkSignInTest {

    private static final int[] PIN = {R.id.magic_link_pin_edit_text_1, R.id.magic_link_pin_edit_text_2, R.id.magic_link_pin_edit_text_3,
            R.id.magic_link_pin_edit_text_4, R.id.magic_link_pin_edit_text_5, R.id.magic_link_pin_edit_text_6};

    /** An existing member is asked for the code the stand-in emails; typing it signs her in and opens the app. */
    @Test
    public void emailedCodeSignsIn() throws Exception {
        AuthScreens.loginVariant("magic_link");
        AuthorizationActivity activity = AuthScreens.open(null).get();
        MagicLinkFragment magic = requestCode(activity, "alice@example.com");
        assertEquals("a***@example.com", ((TextView) magic.requireView().findViewById(R.id.magic_link_inputted_email)).getText().toString());

        String code = TestEvlaroApplication.server().store().magicLink(magic.getLoginKey()).get("code").getAsString();
        typePin(magic, code);

        assertTrue(runUntil(() -> AppPreferences.authKey != null, AuthScreens.WAIT));
        assertEquals("alice", AppPreferences.user.getName());
        assertStarted(activity, NavigationPage.class);
    }

    /** A wrong code signs nobody in: the fields are cleared and the screen says the code is wrong. */
    @Test
    public void wrongCodeIsRefused() throws Exception {
        AuthScreens.loginVariant("magic_link");
        AuthorizationActivity activity = AuthScreens.open(null).get();
        MagicLinkFragment magic = requestCode(activity, "bob");
        String code = TestEvlaroApplication.server().store().magicLink(magic.getLoginKey()).get("code").getAsString();
        typePin(magic, code.startsWith("9") ? "000000" : "999999");

        assertTrue(runUntil(() -> AuthScreens.shown(magic, R.id.magic_link_invalid_pin_message), AuthScreens.WAIT));
        assertEquals("", ((TextView) magic.requireView().findViewById(R.id.magic_link_pin_edit_text_6)).getText().toString());
        assertNull(AppPreferences.authKey);
        assertFalse(activity.isFinishing());

        // Resend starts the countdown; back on the email step, its end asks for no new code.
        magic.requireView().findViewById(R.id.magic_link_invalid_pin_resend).performClick();
        assertTrue(runUntil(() -> AuthScreens.settled(magic), AuthScreens.WAIT));
        activity.onBackPressed();
        assertTrue(runUntil(() -> "email".equals(magic.getCurrentState()) && AuthScreens.settled(magic), AuthScreens.WAIT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        AuthScreens.pause(2000);
        assertEquals("email", magic.getCurrentState());
    }

    /** The link in the email opens the sign-in (AuthorizationActivity's link filter) and signs the member in. */
    @Test
    public void emailedLinkSignsIn() throws Exception {
        AuthorizationActivity activity = AuthScreens.signInWithLink("carol@example.com", null).get();

        assertEquals("carol", AppPreferences.user.getName());
        assertStarted(activity, NavigationPage.class);
    }

    /** A link that was already used (or made up) signs nobody in: the screen says it has expired. */
    @Test
    public void usedLinkHasExpired() throws Exception {
        JsonObject mail = AuthScreens.emailedLink("alice");
        AuthScreens.post("sdapi/authorization/2/code", "application/json",
                "{\"key\":\"" + Uri.parse(mail.get("url").getAsString()).getPathSegments().get(1) + "\",\"code\":\"" + mail.get("code").getAsString() + "\"}");

        AuthorizationActivity activity = AuthScreens.open(new Intent().setData(Uri.parse(mail.get("url").getAsString()))).get();
        MagicLinkFragment magic = AuthScreens.magicLink(activity);
        assertTrue(runUntil(() -> AuthScreens.shown(magic, R.id.magic_link_error), AuthScreens.WAIT));
        assertEquals(activity.getString(R.string.authorization_magic_link_expired),
                ((TextView) magic.requireView().findViewById(R.id.magic_link_error)).getText().toString());
        assertNull(AppPreferences.authKey);
    }

    /**
     * With the default login variant an existing member signs in on the site's password page (PasswordLoginFragment): the page
     * gets the PKCE challenge, and the code it hands back is traded with the verifier for the session.
     */
    @Test
    public void passwordPageSignsInWithPkce() throws Exception {
        AuthorizationActivity activity = AuthScreens.open(null).get();
        MagicLinkFragment magic = AuthScreens.continueWithEmail(activity);
        AuthScreens.type(magic, R.id.magic_link_email_edit_text, "bob@example.com");
        AuthScreens.next(magic);
        assertTrue(runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("PasswordLoginFragment") != null
                && activity.getSupportFragmentManager().findFragmentByTag("PasswordLoginFragment").getView() != null, AuthScreens.WAIT));

        WebView web = activity.getSupportFragmentManager().findFragmentByTag("PasswordLoginFragment").requireView().findViewById(R.id.login_webview);
        String page = shadowOf(web).getLastLoadedUrl();
        Uri uri = Uri.parse(page);
        assertTrue(page, page.startsWith(TestEvlaroApplication.server().baseUrl() + "sdapi/authorization/2/auth"));
        assertEquals("bob@example.com", uri.getQueryParameter("user_login"));

        // Robolectric's WebView runs no page: the member submits the page's form, and the page's script hands its answer to the
        // app's JSInterface, as the page does in a WebView.
        String html = AuthScreens.post(page.substring(TestEvlaroApplication.server().baseUrl().length()), "application/x-www-form-urlencoded",
                "client_id=" + uri.getQueryParameter("client_id") + "&code_challenge=" + uri.getQueryParameter("code_challenge")
                        + "&user_login=" + URLEncoder.encode("bob@example.com", StandardCharsets.UTF_8) + "&password=bob12345");
        Matcher script = Pattern.compile("JSInterface\\.deeplink\\((\".*?\")\\);").matcher(html);
        assertTrue(html, script.find());
        PasswordLoginFragment.AuthJsInterface bridge = (PasswordLoginFragment.AuthJsInterface) shadowOf(web).getJavascriptInterface("JSInterface");
        bridge.deeplink("{\"error\":\"access_denied\"}");
        assertNull(AppPreferences.authKey);
        bridge.deeplink(JsonParser.parseString(script.group(1)).getAsString());

        assertTrue(runUntil(() -> AppPreferences.authKey != null, AuthScreens.WAIT));
        assertEquals("bob", AppPreferences.user.getName());
        assertStarted(activity, NavigationPage.class);
    }

    /** A new address registers: the password must meet every rule before Next works, and the new account is signed in. */
    @Test
    public void newEmailRegisters() throws Exception {
        AuthorizationActivity activity = AuthScreens.open(null).get();
        MagicLinkFragment magic = AuthScreens.continueWithEmail(activity);
        AuthScreens.type(magic, R.id.magic_link_email_edit_text, "dana@example.com");
        AuthScreens.next(magic);
        assertTrue(runUntil(() -> "password".equals(magic.getCurrentState()) && AuthScreens.settled(magic)
                && AuthScreens.shown(magic, R.id.magic_link_password_edit_text), AuthScreens.WAIT));
        assertTrue(magic.isNewUser());

        AuthScreens.type(magic, R.id.magic_link_password_edit_text, "dana1234");
        assertEquals(0.5f, magic.requireView().findViewById(R.id.magic_link_next).getAlpha(), 0f);
        AuthScreens.type(magic, R.id.magic_link_password_edit_text, "dana1234!");
        AuthScreens.next(magic);

        assertTrue(runUntil(() -> AppPreferences.authKey != null, AuthScreens.WAIT));
        User user = AppPreferences.user;
        assertEquals("dana@example.com", user.getEmail());
        assertEquals(1, TestEvlaroApplication.server().store().rows("users", "email", "dana@example.com").size());
        assertStarted(activity, NavigationPage.class);
    }

    private static MagicLinkFragment requestCode(AuthorizationActivity activity, String login) throws Exception {
        MagicLinkFragment magic = AuthScreens.continueWithEmail(activity);
        AuthScreens.type(magic, R.id.magic_link_email_edit_text, login);
        AuthScreens.next(magic);
        assertTrue(runUntil(() -> "pin".equals(magic.getCurrentState()) && magic.getLoginKey() != null && AuthScreens.settled(magic),
                AuthScreens.WAIT));
        return magic;
    }

    private static void typePin(MagicLinkFragment magic, String code) {
        for (int i = 0; i < 6; i++) {
            AuthScreens.type(magic, PIN[i], code.substring(i, i + 1));
        }
    }

    static void assertStarted(Activity activity, Class<?> screen) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("a screen was opened", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
