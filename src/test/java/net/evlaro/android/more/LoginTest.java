/*
 * Exercises LoginActivity and its fragments by typing into fields and tapping layouts through
 * MoreScreens. Each test checks the visible texts, AppPreferences (authKey and user), and the
 * server's users and events rows. A successful sign-in finishes the activity, and the test reads
 * the next activity from the shadow's started-activity queue. Passing IsCheckout and threadId
 * routes sign-in into CheckoutActivity's password update, which the last two tests build and drive
 * themselves.
 */
package net.evlaro.android.more;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import net.evlaro.android.CheckoutActivity;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.more.login.ForgotPasswordFragment;
import net.evlaro.android.more.login.LoginActivity;
import net.evlaro.android.more.login.LoginFragment;
import net.evlaro.android.utility.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static net.evlaro.android.TestEvlaroApplication.settle;
import static net.evlaro.android.TestEvlaroApplication.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login stack (more.login.LoginActivity and its fragments) against the stand-in's users:
 * logging in, wrong credentials, registering, forgot password, Facebook and Google sign-in (their
 * SDKs can't sign in here) and updating the password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class LoginTest {

    @Test
    public void loggingInWithNameAndPasswordOpensTheAppSignedIn() throws Exception {
        // MoreScreens.signIn returns the LoginActivity it used, so the test can inspect its finish
        // and the next intent.
        LoginActivity login = MoreScreens.signIn("alice", "alice123");

        assertEquals("alice", AppPreferences.user.getName());
        assertTrue(runUntil(login::isFinishing, MoreScreens.WAIT));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(NavigationPage.class.getName(), next.getComponent().getClassName());
        // The stored key is a live session on the server.
        assertTrue(MoreScreens.api("userinfo.json?auth_token=" + AppPreferences.authKey, null).contains("\"name\":\"alice\""));
    }

    @Test
    public void wrongPasswordAndUnknownNameAreShownAndNobodyIsSignedIn() throws Exception {
        LoginActivity login = openLoginForm();
        // The same form is reused for each attempt, and each error text is awaited before the next
        // submit.
        submit(login, "alice", "not-her-password");
        assertTrue(runUntil(() -> visibleTexts(login).contains("The username or password is not correct."), MoreScreens.WAIT));

        // An unknown username and an unknown email address each get their own message.
        submit(login, "nobody", "whatever1");
        assertTrue(runUntil(() -> visibleTexts(login).contains("No account uses this username."), MoreScreens.WAIT));
        submit(login, "nobody@example.com", "whatever1");
        assertTrue(runUntil(() -> visibleTexts(login).contains("No account uses this email address."), MoreScreens.WAIT));
        assertNull(AppPreferences.authKey);
    }

    @Test
    public void joiningWithEmailCreatesTheAccountAndSignsIn() throws Exception {
        // Joining starts from the first screen without tapping Log in, since join_now_layout and
        // both fields are there.
        LoginActivity login = MoreScreens.startLogin();
        int users = TestEvlaroApplication.server().store().count("users");
        ((TextView) login.findViewById(R.id.email_address_edit)).setText("dora@example.com");
        ((TextView) login.findViewById(R.id.password_edit)).setText("Dora1234!");
        MoreScreens.tap(login, R.id.join_now_layout);

        // The auth key appears once the server has registered and signed in the new account; only
        // then is the user count compared.
        assertTrue(runUntil(() -> AppPreferences.authKey != null, MoreScreens.WAIT));
        assertEquals(users + 1, TestEvlaroApplication.server().store().count("users"));
        assertEquals("dora@example.com", AppPreferences.user.getEmail());
        assertTrue(runUntil(login::isFinishing, MoreScreens.WAIT));
    }

    @Test
    public void joiningWithAPasswordBreakingTheRulesCreatesNoAccount() throws Exception {
        LoginActivity login = MoreScreens.startLogin();
        ((TextView) login.findViewById(R.id.email_address_edit)).setText("erin@example.com");
        ((TextView) login.findViewById(R.id.password_edit)).setText("abcd efgh");
        MoreScreens.tap(login, R.id.join_now_layout);

        // The message is checked without polling, so it must already show right after the tap. The
        // store has no row for the email, and no key is set.
        assertTrue(visibleTexts(login).toString(), visibleTexts(login).contains("Password requirements\nUpper and lower case letters and a number"));
        assertTrue(TestEvlaroApplication.server().store().rows("users", "email", "erin@example.com").isEmpty());
        assertNull(AppPreferences.authKey);
    }

    @Test
    public void forgotPasswordSendsTheResetEmail() throws Exception {
        LoginActivity login = openLoginForm();
        MoreScreens.tap(login, R.id.password_forgot);
        // Forgot password swaps the fragment in the same login_fragment container.
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.login_fragment) instanceof ForgotPasswordFragment);

        ((TextView) login.findViewById(R.id.email_address_edit)).setText("nobody@example.com");
        MoreScreens.tap(login, R.id.reset_password);
        assertTrue(runUntil(() -> visibleTexts(login).contains("No account uses that email address."), MoreScreens.WAIT));

        // Reset requests are stored as events named passwordreset, so one more such event shows
        // the server handled alice's request.
        int resets = TestEvlaroApplication.server().store().rows("events", "name", "passwordreset").size();
        ((TextView) login.findViewById(R.id.email_address_edit)).setText("alice@example.com");
        MoreScreens.tap(login, R.id.reset_password);
        assertTrue(runUntil(() -> TestEvlaroApplication.server().store().rows("events", "name", "passwordreset").size() == resets + 1, MoreScreens.WAIT));
        // The confirmation dialog comes after the reply, so the test waits for it before reading
        // its text.
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog, MoreScreens.WAIT));
        assertEquals("We sent a link to reset your password to alice@example.com.",
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        // Confirming finishes the activity straight away; isFinishing is checked without waiting.
        MoreScreens.confirm(login, DialogAction.POSITIVE);
        assertTrue(login.isFinishing());
    }

    @Test
    public void facebookAndGoogleSignInReportNotSignedIn() throws Exception {
        LoginActivity login = openLoginForm();

        // Facebook's login screen opens; it closes without a sign-in, and the login form is back.
        MoreScreens.tap(login, R.id.with_facebook_layout);
        // The Facebook tap starts Facebook's own activity for a result; the test answers it as
        // cancelled.
        Intent facebook = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        shadowOf(login).receiveResult(facebook, Activity.RESULT_CANCELED, null);
        settle(login);
        // Either no dialog was shown or none still is, so nothing is left open after the cancel.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.login_fragment) instanceof LoginFragment);

        // Google sign-in needs Play services, which the device doesn't have.
        MoreScreens.tap(login, R.id.with_google_layout);
        // The dialog text is read right after the tap, without polling.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Google sign-in needs Google Play services, which this device does not have.", dialog.getContentView().getText().toString());
        assertNull(AppPreferences.authKey);
    }

    @Test
    public void updatingThePasswordChangesItOnTheServer() throws Exception {
        // carol must change her password: signing in from a checkout goes on to the password update.
        LoginActivity login = MoreScreens.signIn("carol", "carol123", new Intent().putExtra("IsCheckout", true).putExtra("threadId", 1010));
        assertTrue(runUntil(login::isFinishing, MoreScreens.WAIT));
        // The next activity is the checkout itself, started with IsUpdatePassword set because
        // carol must change her password.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("IsUpdatePassword", false));
        // Builds CheckoutActivity from the started intent, so the update form runs with the extras
        // login passed.
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
        settle(checkout);
        ((TextView) checkout.findViewById(R.id.current_password)).setText("carol123");
        ((TextView) checkout.findViewById(R.id.new_password)).setText("Carol2024x");
        ((TextView) checkout.findViewById(R.id.confirm_password)).setText("Carol2024x");
        // The fragment's Update button (the activity's own layout has a frame of the same id).
        ((View) checkout.findViewById(R.id.update).getParent()).performClick();

        // Polls a fresh login with the new password until the server accepts it; then the old one
        // must be rejected.
        assertTrue(runUntil(() -> MoreScreens.api("login.json", "user=carol&pass=Carol2024x").contains("\"status\":\"success\""), MoreScreens.WAIT));
        assertTrue(MoreScreens.api("login.json", "user=carol&pass=carol123").contains("Invalid username or password"));
        // Changed, it is no longer asked for.
        assertTrue(MoreScreens.api("login.json", "user=carol&pass=Carol2024x").contains("\"changePassword\":false"));
        // Sets carol's password back to carol123 with the session key, so the server again accepts
        // the password the other tests sign in with.
        MoreScreens.api("updatepassword.json", "currentPassword=Carol2024x&newPassword=carol123&auth_token=" + AppPreferences.authKey);
    }

    @Test
    public void aNewPasswordBreakingTheRulesIsNotSent() throws Exception {
        LoginActivity login = MoreScreens.signIn("carol", "carol123", new Intent().putExtra("IsCheckout", true).putExtra("threadId", 1010));
        assertTrue(runUntil(login::isFinishing, MoreScreens.WAIT));
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        settle(checkout);
        ((TextView) checkout.findViewById(R.id.current_password)).setText("carol123");
        ((TextView) checkout.findViewById(R.id.new_password)).setText("abcd efgh");
        ((TextView) checkout.findViewById(R.id.confirm_password)).setText("abcd efgh");
        ((View) checkout.findViewById(R.id.update).getParent()).performClick();
        // Settles before checking, so any request started by the tap has run. The old password
        // still signing in shows it was not changed.
        settle(checkout);

        assertTrue(MoreScreens.api("login.json", "user=carol&pass=carol123").contains("\"status\":\"success\""));
    }

    /**
     * Starts login and taps Log in. The null check comes before the type check, so a missing
     * fragment fails on its own assertion.
     */
    private static LoginActivity openLoginForm() throws Exception {
        LoginActivity login = MoreScreens.startLogin();
        MoreScreens.tap(login, R.id.log_in_layout);
        assertNotNull(login.getSupportFragmentManager().findFragmentById(R.id.login_fragment));
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.login_fragment) instanceof LoginFragment);
        return login;
    }

    /**
     * Fills both fields and taps Log in without waiting, so callers poll for the outcome.
     */
    private static void submit(LoginActivity login, String user, String password) throws Exception {
        ((TextView) login.findViewById(R.id.email_address_edit)).setText(user);
        ((TextView) login.findViewById(R.id.password_edit)).setText(password);
        MoreScreens.tap(login, R.id.login_layout);
    }
}
