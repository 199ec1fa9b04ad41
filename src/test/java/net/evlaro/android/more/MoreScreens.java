package net.evlaro.android.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.more.login.LoginActivity;
import net.evlaro.android.utility.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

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
        LoginActivity login = startLogin();
        login.findViewById(R.id.log_in_layout).performClick();
        settle(login);
        ((TextView) login.findViewById(R.id.email_address_edit)).setText(user);
        ((TextView) login.findViewById(R.id.password_edit)).setText(password);
        login.findViewById(R.id.login_layout).performClick();
        assertTrue("signed in as " + user, runUntil(() -> AppPreferences.authKey != null, WAIT));
        return login;
    }

    static LoginActivity startLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(context, LoginActivity.class)).setup().get();
        settle(login);
        return login;
    }

    /**
     * NavigationPage opened as a push's "Settings" action opens it: the "launch_screen" extra names
     * the screen's index in R.array.navigation_fragments (4 more, 5 settings, 6 the about pages...).
     */
    static NavigationPage open(int launchScreen) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, NavigationPage.class).setAction("launch_screen").putExtra("launch_screen", launchScreen);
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
}
