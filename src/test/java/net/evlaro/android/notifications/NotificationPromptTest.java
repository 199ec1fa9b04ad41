/*
 * Checks that EvlaroLauncher requests POST_NOTIFICATIONS for a signed-in user whose setup is
 * complete while notifications are disabled, and that a second launch straight after requests
 * nothing. The account comes from a real sign-in on the test server through
 * PushRegistrationTest.signIn and is stored as the app stores its user.
 */
package net.evlaro.android.notifications;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;

import com.google.gson.Gson;

import net.evlaro.android.EvlaroLauncher;
import net.evlaro.android.model.User;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * With notifications off, the launcher asks a signed-in, set-up user to turn them on, and asks
 * again only after 30 days.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationPromptTest {

    @Test
    public void theLauncherAsksOnceForNotifications() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The server's login answer is parsed as a User and stored under the account key, so the
        // launcher sees a signed-in user.
        User alice = new Gson().fromJson(PushRegistrationTest.signIn("alice", "alice123"), User.class);
        AppPreferences.setObject("evlaro_account_user", alice, User.class);
        AppConfig.putValue(AppConfig.setupCompleteKey, true);
        // Notifications must be reported off, or there would be nothing to ask for.
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);

        ShadowActivity first = shadowOf(Robolectric.buildActivity(EvlaroLauncher.class).setup().get());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, first.getLastRequestedPermission().requestedPermissions);

        // Launched straight after the first, well inside the 30-day wait, so no request is
        // expected.
        ShadowActivity second = shadowOf(Robolectric.buildActivity(EvlaroLauncher.class).setup().get());
        assertNull(second.getLastRequestedPermission());
    }
}
