/*
 * Builds a RemoteMessage as the messaging host delivers it and hands it to GCMListenerService. The
 * test then follows the posted notification's content intent through the package manager into a
 * real NavigationPage, to check that it opens the deal the push named.
 */
package net.evlaro.android.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.deals.DealDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A deal-alert push, handed to the messaging service as the host hands it, shows a notification
 * whose tap opens that deal in NavigationPage.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /**
     * Fills the data bundle from alternating key and value pairs plus the message id; an odd count
     * throws ArrayIndexOutOfBoundsException, because the last key has no value.
     */
    static RemoteMessage message(String id, String... keysAndValues) {
        Bundle data = new Bundle();
        data.putString("google.message_id", id);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    @Test
    public void dealAlertPushShowsANotificationWhoseTapOpensTheDeal() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GCMListenerService service = Robolectric.setupService(GCMListenerService.class);

        service.onMessageReceived(message("9001", "isdealalert", "true", "title", "Deal alert: laptop",
                "message", "Acme 15-inch Laptop 16GB/512GB", "url", "evlaro://thread/1001", "urlId", "1001", "dcId", "1"));

        // Deal alerts are posted under their urlId as tag and id 23.
        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getNotification("1001", 23);
        assertNotNull(shown);
        assertEquals("Deal alert: laptop", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification must use the deal-alerts channel, not a default one.
        assertEquals("2_neo_deal_alerts", shown.getChannelId());

        // getSavedIntent returns the intent inside the PendingIntent, which is then resolved as
        // any launch would be.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        ResolveInfo target = context.getPackageManager().resolveActivity(tap, 0);
        assertNotNull("nothing takes the notification's link", target);
        assertEquals(NavigationPage.class.getName(), target.activityInfo.name);
        // The resolved class is set on a copy of the tap's intent, so Robolectric builds that
        // activity with the push's link.
        NavigationPage page = Robolectric.buildActivity(NavigationPage.class,
                new Intent(tap).setClassName(context, target.activityInfo.name)).setup().get();
        TestEvlaroApplication.settle(page);

        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof DealDetailFragment);
        // The opened deal's thread id must match the 1001 the push carried.
        assertEquals(1001, ((DealDetailFragment) page.getTopFragment()).getmDeal().getThreadId());
    }
}
