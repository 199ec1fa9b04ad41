package net.evlaro.android.authorization;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.FacebookActivity;

import net.evlaro.android.CheckoutActivity;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.RedesignedOnboarding;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.model.FacebookGoogleUser;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.AppSettings;
import net.evlaro.android.utility.PkceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static net.evlaro.android.TestEvlaroApplication.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the sign-in rests on: where it goes after signing in, what the email step accepts, PKCE, and the SDK sign-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class SignInRulesTest {

    /** Signed in, the app opens and the older screens (the More tab reads AppPreferences' auth key and user) see the member. */
    @Test
    public void signedInMemberIsSignedInForTheOlderScreensToo() throws Exception {
        AuthorizationActivity activity = AuthScreens.signInWithLink("alice", null).get();
        MagicLinkSignInTest.assertStarted(activity, NavigationPage.class);
        assertEquals(AppConfig.currentAccessToken, AppPreferences.authKey);

        Context context = RuntimeEnvironment.getApplication();
        NavigationPage page = Robolectric.buildActivity(NavigationPage.class,
                new Intent(context, NavigationPage.class).setAction("launch_screen").putExtra("launch_screen", 4)).setup().get();
        TestEvlaroApplication.settle(page);
        List<String> texts = visibleTexts(page);
        assertTrue(texts.toString(), texts.contains("alice"));
        assertTrue(texts.toString(), texts.contains("Log out"));

        // With a session the sign-in closes at once, unless it is asked for again.
        Activity again = AuthScreens.open(null).get();
        assertTrue(again.isFinishing());
    }

    /** From a checkout, a member who must change her password goes on to the password update (and the pending flag is cleared). */
    @Test
    public void checkoutWithPendingPasswordUpdateGoesToTheUpdate() throws Exception {
        // Carol must change her password (another test's update may have cleared it on the stand-in).
        TestEvlaroApplication.server().store().set("users", "name", "carol", "changepassword", true);
        AuthorizationActivity activity = AuthScreens.signInWithLink("carol", new Intent().putExtra("IsCheckout", true).putExtra("threadId", 1001)).get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("IsUpdatePassword", false));
        assertEquals(1001, next.getIntExtra("threadId", 0));
        assertFalse(AppSettings.passwordUpdateRequired);

        // Without a pending update the checkout page is reloaded signed in.
        AppPreferences.setString("evlaro_account_authkey", null);
        AppConfig.putValue(AppConfig.KEY_ACCESS_TOKEN, null);
        activity = AuthScreens.signInWithLink("bob", new Intent().putExtra("IsCheckout", true)).get();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("IsUpdatePassword", true));
        assertTrue(next.getBooleanExtra("Reload", false));
    }

    /** With onboarding after registration on, signing in opens the store/category picker in its after-registration form. */
    @Test
    public void onboardingAfterRegistrationOpensThePicker() throws Exception {
        AppSettings.putBoolean(AppSettings.KEY_ONBOARDING_AFTER_REGISTRATION, true);
        AuthorizationActivity activity = AuthScreens.signInWithLink("carol", null).get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RedesignedOnboarding.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("onboardingAfterRegistration", false));
    }

    /** Opened for a result, the sign-in hands the caller's action back with RESULT_OK instead of opening a screen. */
    @Test
    public void openedForResultReturnsTheAction() throws Exception {
        AppConfig.putValue("opened_for_result", true);
        AuthorizationActivity activity = AuthScreens.signInWithLink("alice", new Intent().putExtra("actionValue", "vote:1001")).get();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("vote:1001", shadowOf(activity).getResultIntent().getStringExtra("actionValue"));
    }

    /**
     * The onboarding's email step takes an email or a username; Next stays disabled (half faded) for anything else. Back (the
     * screen's back arrow) returns to the onboarding.
     */
    @Test
    public void emailStepTakesAnEmailOrAUsername() throws Exception {
        AuthorizationActivity activity = AuthScreens.open(null).get();
        MagicLinkFragment magic = AuthScreens.continueWithEmail(activity);
        String[][] cases = {{"al", "0.5"}, {"alice", "1.0"}, {"alice@example.com", "1.0"}, {"alice@", "0.5"}, {"no spaces@example.com", "0.5"},
                {"_alice", "0.5"}, {"al.ice-2", "1.0"}};
        for (String[] c : cases) {
            AuthScreens.type(magic, R.id.magic_link_email_edit_text, c[0]);
            assertEquals(c[0], Float.parseFloat(c[1]), magic.requireView().findViewById(R.id.magic_link_next).getAlpha(), 0f);
        }

        magic.requireView().findViewById(R.id.magic_link_back).performClick();
        AuthScreens.pause(300);
        assertNull(AuthScreens.magicLink(activity));
        assertTrue(activity.findViewById(R.id.join_now_button).isShown());
        assertFalse(activity.isFinishing());
    }

    /** PKCE: the challenge is the unpadded base64url SHA-256 of the verifier (RFC 7636's example), and verifiers are fresh. */
    @Test
    public void pkceChallengeIsS256OfTheVerifier() {
        PkceHelper pkce = new PkceHelper();
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", pkce.generateCodeChallenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
        String verifier = pkce.generateCodeVerifier();
        assertTrue(verifier, verifier.matches("[A-Za-z0-9_-]{43}"));
        assertNotSame(verifier, pkce.generateCodeVerifier());
        assertFalse(verifier.equals(pkce.generateCodeVerifier()));
    }

    /**
     * Facebook and Google sign in through their SDKs: without Google Play services Google says so, and Facebook's own login
     * screen opens; cancelled there, nobody is signed in. A Google account whose email has an account not linked to Google yet
     * gets the link screen, and linking signs that account in.
     */
    @Test
    public void socialSignInGoesThroughTheSdks() throws Exception {
        AuthorizationActivity activity = AuthScreens.open(null).get();
        AuthScreens.sheet(activity).findViewById(R.id.onboarding_create_account_button).performClick();
        AuthScreens.pause(300);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts(alert).toString(), dialogTexts(alert).contains(activity.getString(R.string.google_play_services_missing)));
        alert.dismiss();

        AuthScreens.sheet(activity).findViewById(R.id.onboarding_skip_button).performClick();
        AuthScreens.pause(300);
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertNotNull(facebook);
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        shadowOf(activity).receiveResult(facebook, Activity.RESULT_CANCELED, null);
        AuthScreens.pause(300);
        assertNull(AppPreferences.authKey);
        assertFalse(activity.isFinishing());

        // A Google account linked to no account: the stand-in's error shows as a toast over the onboarding.
        activity.loginOrRegisterGoogle(new FacebookGoogleUser("g-x", "X", "nobody@example.com", "", "google-token-nobody"), false);
        assertTrue(TestEvlaroApplication.runUntil(() -> "No account is linked to this google login.".equals(ShadowToast.getTextOfLatestToast()),
                AuthScreens.WAIT));

        // alice's Google account, as the Google SDK hands it on once the sign-in's email check found her account.
        activity.loginOrRegisterGoogle(new FacebookGoogleUser("g-alice", "Alice", "alice@example.com", "", "google-token-alice"), false);
        assertTrue(TestEvlaroApplication.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("NeedLinkFragment") != null,
                AuthScreens.WAIT));
        AuthScreens.pause(300);
        assertTrue(visibleTexts(activity).toString(), visibleTexts(activity).containsAll(List.of("alice", "alice@example.com")));
        assertNull(AppPreferences.authKey);
        AuthScreens.tap(activity.findViewById(R.id.link_accounts_layout));
        assertTrue(TestEvlaroApplication.runUntil(() -> AppPreferences.authKey != null, AuthScreens.WAIT));
        assertEquals("alice", AppPreferences.user.getName());
        assertEquals("google-token-alice", TestEvlaroApplication.server().store().rows("users", "id", 1).get(0).get("google").getAsString());
    }

    /** The Google sign-in screen backed out of (no result data): the sign-in stays open. */
    @Test
    public void googleSignInBackedOutOfStaysOpen() throws Exception {
        AuthorizationActivity activity = AuthScreens.open(null).get();
        activity.onActivityResult(45433, Activity.RESULT_CANCELED, null);
        AuthScreens.pause(300);
        assertFalse(activity.isFinishing());
    }

    /** The onboarding closed while it changes slides: its animations end without the screen. */
    @Test
    public void onboardingClosedMidSlideEndsQuietly() throws Exception {
        ActivityController<AuthorizationActivity> controller = AuthScreens.open(null);
        AuthScreens.pause(600);
        ((OnboardingFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.primary_fragment)).showSlide(1);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static List<String> dialogTexts(Dialog dialog) {
        List<String> texts = new java.util.ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(android.view.View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText() != null) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
