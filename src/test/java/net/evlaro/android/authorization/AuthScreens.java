package net.evlaro.android.authorization;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The steps the authorization and onboarding tests share: opening the sign-in and going through its screens as a user does. */
public final class AuthScreens {

    public static final Duration WAIT = Duration.ofSeconds(15);

    private AuthScreens() {
    }

    /** AuthorizationActivity as the app starts it (intent may carry the emailed link and the caller's extras), its onboarding shown. */
    public static ActivityController<AuthorizationActivity> open(Intent intent) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent start = intent == null ? new Intent() : intent;
        start.setClass(context, AuthorizationActivity.class);
        ActivityController<AuthorizationActivity> controller = Robolectric.buildActivity(AuthorizationActivity.class, start).setup();
        pause(300);
        return controller;
    }

    /** Join now → the sign-in sheet → Continue with email: the magic-link screen in its onboarding (email first) form. */
    static MagicLinkFragment continueWithEmail(AuthorizationActivity activity) throws Exception {
        sheet(activity).findViewById(R.id.onboarding_sheet_sign_in).performClick();
        assertTrue(runUntil(() -> magicLink(activity) != null && magicLink(activity).getView() != null, WAIT));
        pause(600);
        return magicLink(activity);
    }

    /** Join now: the sign-in sheet. */
    static Dialog sheet(AuthorizationActivity activity) {
        activity.findViewById(R.id.join_now_button).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull("the sign-in sheet shows", sheet);
        return sheet;
    }

    static MagicLinkFragment magicLink(AuthorizationActivity activity) {
        return (MagicLinkFragment) activity.getSupportFragmentManager().findFragmentByTag("MagicLinkFragment");
    }

    static void type(MagicLinkFragment fragment, int id, String text) {
        ((EditText) fragment.requireView().findViewById(id)).setText(text);
    }

    /** Taps Next once the screen takes input (no transition running, Next enabled). */
    static void next(MagicLinkFragment fragment) throws Exception {
        assertTrue("Next enabled in state " + fragment.getCurrentState(), runUntil(() -> settled(fragment)
                && fragment.requireView().findViewById(R.id.magic_link_next).getAlpha() == 1.0f, WAIT));
        fragment.requireView().findViewById(R.id.magic_link_next).performClick();
    }

    /** No transition is running: the screen takes input. */
    static boolean settled(MagicLinkFragment fragment) {
        return fragment.getPreviousState().equals(fragment.getCurrentState());
    }

    static boolean shown(MagicLinkFragment fragment, int id) {
        View view = fragment.requireView().findViewById(id);
        return view.isShown();
    }

    /** The login variant (a stored setting): "default_login" signs existing users in with their password, else with an emailed code. */
    static void loginVariant(String variant) {
        AppConfig.putValue("login_variant", variant);
    }

    /** Asks the stand-in for a magic link as the sign-in screen does, and reads the email it sent: {code, url, ...}. */
    static JsonObject emailedLink(String emailOrUsername) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("emailOrUsername", emailOrUsername);
        String answer = post("sdapi/authorization/2/magic-link", "application/json", body.toString());
        String key = JsonParser.parseString(answer).getAsJsonObject().get("key").getAsString();
        return TestEvlaroApplication.server().store().magicLink(key);
    }

    /**
     * Signs in with the emailed link (AuthorizationActivity opened by the link, with the caller's extras) and waits for the session.
     * The link opens the sign-in as a mail app hands it on: through the manifest's link filter.
     */
    public static ActivityController<AuthorizationActivity> signInWithLink(String user, Intent extras) throws Exception {
        Uri link = Uri.parse(emailedLink(user).get("url").getAsString());
        ResolveInfo opens = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE), 0);
        assertNotNull(link + " opens no screen of the app", opens);
        assertEquals(AuthorizationActivity.class.getName(), opens.activityInfo.name);
        Intent intent = extras == null ? new Intent() : extras;
        intent.setData(link);
        ActivityController<AuthorizationActivity> controller = open(intent);
        assertTrue("signed in as " + user, runUntil(() -> AppPreferences.authKey != null && controller.get().isFinishing(), WAIT));
        return controller;
    }

    static String post(String path, String type, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(TestEvlaroApplication.server().baseUrl() + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", type);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Taps a view bound by ButterKnife. Its click listener drops a tap in the same frame as the one before (a flag that a
     * main-looper task clears); a test taps faster than frames and an ended test leaves the flag set, so it is cleared first.
     */
    public static void tap(View view) throws Exception {
        java.lang.reflect.Field enabled = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
        view.performClick();
        pause(100);
    }

    static void pause(long ms) throws InterruptedException {
        runUntil(() -> false, Duration.ofMillis(ms));
    }
}
