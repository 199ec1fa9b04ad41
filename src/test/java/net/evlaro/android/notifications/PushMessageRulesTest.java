/*
 * Feeds RemoteMessages built with PushMessageTest.message to a fresh GCMListenerService per test,
 * then reads the outcome from Robolectric's shadow NotificationManager and from AppPreferences.
 * Front-page pushes are looked up under id 22, deal alerts under tag urlId and id 23, and quotes
 * under tag urlId and id 24. The combining tests turn combining on first, fire the combined
 * notification's deleteIntent, and idle the main looper so the broadcast is delivered before
 * frontpageCount is read.
 */
package net.evlaro.android.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import net.evlaro.android.EvlaroLauncher;
import net.evlaro.android.utility.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

import static net.evlaro.android.notifications.PushMessageTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the push notifications rest on: front-page pushes combine until the combined
 * notification is dismissed, a repeated push is dropped, a kind the user switched off shows
 * nothing, and a push that says the session ended signs the user out.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageRulesTest {

    /**
     * Set up again before each test, so each test starts from its own service and shadow.
     */
    private Context context;
    private GCMListenerService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // setupService runs the service's creation steps, so onMessageReceived can be called on it
        // directly.
        service = Robolectric.setupService(GCMListenerService.class);
        notifications = shadowOf(context.getSystemService(NotificationManager.class));
    }

    /**
     * Reads the title extra; a notification with no title makes this throw NullPointerException.
     */
    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void frontPagePushesCombineUntilTheNotificationIsDismissed() throws Exception {
        // Combining is turned on for this test before any push arrives.
        AppPreferences.setBoolean("evlaro_fp_notifications_combine", true);

        service.onMessageReceived(message("1", "isfrontpage", "true", "title", "Laptop", "message", "Acme laptop $499",
                "url", "evlaro://thread/1001", "urlId", "2001"));
        assertEquals("Laptop", title(notifications.getNotification(22)));
        // frontpageCount counts the pushes folded into id 22 since the last dismissal.
        assertEquals(1, AppPreferences.frontpageCount);

        service.onMessageReceived(message("2", "isfrontpage", "true", "title", "Blender", "message", "HomeMart blender $29",
                "url", "evlaro://thread/1002", "urlId", "2002"));
        Notification combined = notifications.getNotification(22);
        // With two pushes the title becomes the count, and the text lines list the newest push
        // first.
        assertEquals("2 new Frontpage deals", title(combined));
        assertEquals(Arrays.asList("HomeMart blender $29", "Acme laptop $499"),
                Arrays.asList(Arrays.stream(combined.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)).map(CharSequence::toString).toArray()));
        // One notification in all: the second push replaced the first under id 22 instead of
        // adding one.
        assertEquals(1, notifications.size());

        // Dismissing it sends its delete broadcast to NotificationTracker, which starts the count again.
        combined.deleteIntent.send();
        // Idling delivers the pending delete broadcast; until it runs, the count would still read
        // 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppPreferences.frontpageCount);

        service.onMessageReceived(message("3", "isfrontpage", "true", "title", "Jacket", "message", "Threadline jacket $59",
                "url", "evlaro://thread/1003", "urlId", "2003"));
        // With the count back at 0, the next front-page push shows alone under its own title.
        assertEquals("Jacket", title(notifications.getNotification(22)));
    }

    /**
     * A deal alert posted between the combined notification and its dismissal must not keep the
     * dismissal from resetting the count.
     */
    @Test
    public void aDealAlertDoesNotStopTheFrontPageDismissalFromResettingTheCount() throws Exception {
        AppPreferences.setBoolean("evlaro_fp_notifications_combine", true);
        service.onMessageReceived(message("10", "isfrontpage", "true", "title", "Laptop", "message", "Acme laptop $499",
                "url", "evlaro://thread/1001", "urlId", "2011"));
        service.onMessageReceived(message("11", "isfrontpage", "true", "title", "Blender", "message", "HomeMart blender $29",
                "url", "evlaro://thread/1002", "urlId", "2012"));
        Notification combined = notifications.getNotification(22);
        service.onMessageReceived(message("12", "isdealalert", "true", "title", "TV", "message", "m", "url", "evlaro://thread/1007", "urlId", "3013"));

        combined.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppPreferences.frontpageCount);
    }

    @Test
    public void aRepeatedPushIsDroppedButForumQuotesAlwaysShow() {
        // Two deal alerts share urlId 3001: the second is dropped, so the first title stays under
        // that tag.
        service.onMessageReceived(message("4", "isdealalert", "true", "title", "First", "message", "m", "url", "evlaro://thread/1004", "urlId", "3001"));
        service.onMessageReceived(message("5", "isdealalert", "true", "title", "Again", "message", "m", "url", "evlaro://thread/1004", "urlId", "3001"));
        assertEquals("First", title(notifications.getNotification("3001", 23)));

        // Quotes with a repeated urlId replace the shown notification, so the newer title is the
        // one read back.
        service.onMessageReceived(message("6", "isquote", "true", "title", "Quoted", "message", "m", "url", "evlaro://thread/1005", "urlId", "3002"));
        service.onMessageReceived(message("7", "isquote", "true", "title", "Quoted again", "message", "m", "url", "evlaro://thread/1005", "urlId", "3002"));
        assertEquals("Quoted again", title(notifications.getNotification("3002", 24)));
    }

    @Test
    public void aKindSwitchedOffShowsNothing() {
        // With deal alerts switched off, nothing is posted under that tag; the flag is set back to
        // true at the end.
        AppPreferences.setBoolean("evlaro_alert_notifications", false);
        service.onMessageReceived(message("8", "isdealalert", "true", "title", "Off", "message", "m", "url", "evlaro://thread/1006", "urlId", "4001"));
        assertNull(notifications.getNotification("4001", 23));
        AppPreferences.setBoolean("evlaro_alert_notifications", true);
    }

    @Test
    public void aPushThatEndsTheSessionSignsOutAndOpensTheLauncher() {
        // A stored session key gives the push a session to end.
        AppPreferences.setString("evlaro_account_authkey", "tok-1-test");
        service.onMessageReceived(message("9", "authenticated", "false", "title", "", "message", ""));

        assertNull(AppPreferences.authKey);
        // The launcher is started from the application context, so the application's shadow holds
        // the intent.
        assertEquals(EvlaroLauncher.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // A session-ending push posts no notification of its own.
        assertEquals(0, notifications.size());
    }
}
