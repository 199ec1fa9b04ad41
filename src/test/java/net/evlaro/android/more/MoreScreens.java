package net.evlaro.android.more;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.more.login.LoginActivity;
import net.evlaro.android.utility.AppPreferences;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static net.evlaro.android.TestEvlaroApplication.settle;
import static org.junit.Assert.assertTrue;

/** The steps the more-area tests share: signing in through the login screen and opening NavigationPage's screens. */
final class MoreScreens {

    static final Duration WAIT = Duration.ofSeconds(15);

    private MoreScreens() {
    }

    /** Signs in on LoginActivity as a user does: join screen → "Log in" → name and password → Log in. */
    static LoginActivity signIn(String user, String password) throws Exception {
        return signIn(user, password, new Intent());
    }

    /** The same, on LoginActivity opened with the opener's extras (a checkout's "IsCheckout"). */
    static LoginActivity signIn(String user, String password, Intent extras) throws Exception {
        LoginActivity login = startLogin(extras);
        login.findViewById(R.id.log_in_layout).performClick();
        settle(login);
        ((TextView) login.findViewById(R.id.email_address_edit)).setText(user);
        ((TextView) login.findViewById(R.id.password_edit)).setText(password);
        login.findViewById(R.id.login_layout).performClick();
        assertTrue("signed in as " + user, runUntil(() -> AppPreferences.authKey != null, WAIT));
        return login;
    }

    static LoginActivity startLogin() throws Exception {
        return startLogin(new Intent());
    }

    static LoginActivity startLogin(Intent extras) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, extras.setClass(context, LoginActivity.class)).setup().get();
        settle(login);
        return login;
    }

    /**
     * NavigationPage opened as a push's "Settings" action opens it: the "launch_screen" extra names
     * the screen's index in R.array.navigation_fragments (4 more, 5 settings, 6 the about pages...);
     * -1 opens it on its first tab.
     */
    static NavigationPage open(int launchScreen) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, NavigationPage.class);
        if (launchScreen >= 0) {
            intent.setAction("launch_screen").putExtra("launch_screen", launchScreen);
        }
        NavigationPage page = Robolectric.buildActivity(NavigationPage.class, intent).setup().get();
        settle(page);
        return page;
    }

    static void tap(Activity activity, int id) throws Exception {
        View view = activity.findViewById(id);
        assertTrue("view " + activity.getResources().getResourceEntryName(id) + " shown", view != null && view.isShown());
        view.performClick();
        settle(activity);
    }

    /** Taps a button of the MaterialDialog on top (the app's confirmations). */
    static void confirm(Activity activity, DialogAction button) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof MaterialDialog && dialog.isShowing());
        ((MaterialDialog) dialog).getActionButton(button).performClick();
        settle(activity);
    }

    /**
     * Calls the API server stand-in directly (path and query after "api/3/", form body when post is
     * not null) and answers the body: how a test reads back what the app stored, or adds data.
     */
    static String api(String path, String post) {
        try {
            return call(path, post);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static String call(String path, String post) throws java.io.IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestEvlaroApplication.server().baseUrl() + "api/3/" + path).openConnection();
        if (post != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(post.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** The texts shown under view (shown text views, in layout order). */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view != null && view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
                texts.add(((TextView) view).getText().toString().trim());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
