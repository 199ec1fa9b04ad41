/*
 * Drives the receiver's push-message path by calling onReceive directly with a RECEIVE intent,
 * then checks both effects. One notification is posted through the shadowed NotificationManager,
 * carrying the message's title and link. A status event for the message id must also reach the
 * test server. The notification is checked as soon as onReceive returns, while the server report
 * is polled for up to ten seconds.
 */
package net.evlaro.android.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;

import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.util.SlickPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old GCM path: a message broadcast shows its notification and tells the server that the
 * message arrived.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMReceiverTest {

    @Test
    public void gcmMessageShowsItsNotificationAndReportsItArrived() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Set before the broadcast so the result does not depend on whatever value this preference
        // already held.
        SlickPreferences.setBoolean("evlaro_alert_notifications", true);
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("isdealalert", "true").putExtra("title", "Deal alert: blender")
                .putExtra("message", "HomeMart blender $29").putExtra("url", "evlaro://thread/1002")
                .putExtra("messageid", "8801");

        // A fresh receiver is called on the test thread, with no broadcast dispatch, so anything
        // it posts synchronously is visible right after this line.
        new GCMReceiver().onReceive(context, message);

        List<Notification> shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        // Exactly one notification means the message was not shown twice.
        assertEquals(1, shown.size());
        assertEquals("Deal alert: blender", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification's tap intent must carry the message's url extra as its data.
        assertEquals("evlaro://thread/1002", shadowOf(shown.get(0).contentIntent).getSavedIntent().getDataString());

        // The report is not there yet when onReceive returns, so rows are re-queried until one
        // with messageid 8801 appears or ten seconds pass.
        assertTrue(TestEvlaroApplication.runUntil(() -> !TestEvlaroApplication.server().store()
                .rows("events", "messageid", "8801").isEmpty(), Duration.ofSeconds(10)));
        JsonObject ping = TestEvlaroApplication.server().store().rows("events", "messageid", "8801").get(0);
        assertEquals("pushnotification_message_status", ping.get("name").getAsString());
        assertEquals("received", ping.get("status").getAsString());
    }
}
