/*
 * Handles incoming push broadcasts. For a data message, it uses the extras and the notification
 * preferences to choose between a frontpage notification (single or combined) and a deal-alert
 * notification, then pings the server with the message id. Frontpage state is a count and a list
 * of recent titles that the frontpage methods write back to SlickPreferences after building each
 * note. The show methods are static synchronized, so they run one at a time, and they share
 * createNotification for icons and tap and dismiss intents. Send errors are only logged.
 */
package net.evlaro.android.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.quaderix.fastlibrary.request.FastVolley;

import java.util.ArrayList;

import net.evlaro.android.MainActivity;
import net.evlaro.android.R;
import net.evlaro.android.request.PushPingRequest;
import net.evlaro.android.util.SlickPreferences;

public class GCMReceiver extends BroadcastReceiver {

    private static final int MAX_FP_COUNT = 4; //number of earlier frontpage deal titles kept and shown in the combined notification

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);
        // Missing or empty extras, or an empty message type, are ignored.
        if (extras != null && !extras.isEmpty() && !TextUtils.isEmpty(messageType)) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                try {
                    // A message flagged as both types is shown as frontpage only while frontpage
                    // notifications are on. Otherwise it can still fall through to the deal-alert
                    // branch.
                    if (isFrontpageNotification(extras) && SlickPreferences.frontpage_notifications) {
                        // Combining starts only once a frontpage note has been counted. The first
                        // one goes to showFrontpageNotification, which sets the count to 1.
                        if (SlickPreferences.frontpage_notifications_combine && SlickPreferences.frontpage_notification_count > 0) {
                            showCombinedFrontpageNotification(context, extras);
                        } else {
                            showFrontpageNotification(context, extras);
                        }
                    } else if (isDealAlertNotification(extras) && SlickPreferences.alert_notifications) {
                        showBasicNotification(context, extras);
                    }
                    // The ping is sent for any data message with a positive id, whether or not a
                    // note was shown.
                    long messageId = parseMessageId(extras);
                    if(messageId > 0){
                        // The request queue may not be set up when this receiver runs, so it is
                        // initialised before the request is queued.
                        if(!FastVolley.isAvailable())
                            FastVolley.init(context.getApplicationContext(), 5 * 1024 * 1024, 40 * 1024 * 1024, null);

                        FastVolley.queueRequest(new PushPingRequest(messageId, true, null).build());
                    }
                } catch (RuntimeException re) {
                    // Runtime failures while building or posting are printed and swallowed, so one
                    // bad message does not stop the receiver.
                    re.printStackTrace();
                }
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.e("PUSH", "Send Message Failed: " + extras.toString());
            }
        }
    }

    private static long parseMessageId(Bundle extras){
        String mId = extras.getString("messageid");
        // Only a non-empty, all-digit string is parsed; anything else gives 0, which callers treat
        // as no id. For example, "123" gives 123 and "12a" gives 0.
        return !TextUtils.isEmpty(mId) && TextUtils.isDigitsOnly(mId) ? Long.parseLong(mId) : 0;
    }

    private static boolean isFrontpageNotification(Bundle extras) {
        // The value must be "true" in any letter case. A missing key gives null, which compares as
        // false.
        return "true".equalsIgnoreCase(extras.getString("isfrontpage"));
    }

    private static boolean isDealAlertNotification(Bundle extras) {
        return "true".equalsIgnoreCase(extras.getString("isdealalert"));
    }

    private static synchronized void showBasicNotification(Context context, Bundle extras) {
        //create the notification payload
        String noteTitle = extras.getString("title");
        if(TextUtils.isEmpty(noteTitle))
            noteTitle = "Evlaro";
        String noteMessage = extras.getString("message");
        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(extras.getString("url")));
        urlIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        long messageId = parseMessageId(extras);
        if(messageId > 0)
            urlIntent.putExtra("messageid", messageId);
        Intent cancelIntent = new Intent("net.evlaro.android.notification.CANCELLED");
        // Each deal alert gets a new id, so earlier alerts stay instead of being replaced.
        int noteId = SlickPreferences.generateNotificationId();

        NotificationCompat.Builder note = createNotification(context, noteTitle, noteMessage, urlIntent, cancelIntent);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(noteId, note.build());
    }

    private static synchronized void showFrontpageNotification(Context context, Bundle extras) {
        // Sets the count to 1 so the next frontpage message can combine with this one.
        SlickPreferences.setInt("evlaro_push_frontpagecount", 1);

        //create the notification payload
        String noteTitle = extras.getString("title");
        if(TextUtils.isEmpty(noteTitle))
            noteTitle = "Evlaro";
        String noteMessage = extras.getString("message");
        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(extras.getString("url")));
        urlIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        long messageId = parseMessageId(extras);
        if(messageId > 0)
            urlIntent.putExtra("messageid", messageId);
        Intent cancelIntent = new Intent("net.evlaro.android.notification.CANCELLED");
        // When combining is on, the fixed id 22 lets the later combined note replace this one.
        // Otherwise each note stands alone.
        int noteId = SlickPreferences.frontpage_notifications_combine ? 22 : SlickPreferences.generateNotificationId();

        NotificationCompat.Builder note = createNotification(context, noteTitle, noteMessage, urlIntent, cancelIntent);

        // Stores this message as the newest recent title, for later inbox lines.
        addFrontpageTitle(noteMessage);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(noteId, note.build());
    }

    private static synchronized void showCombinedFrontpageNotification(Context context, Bundle extras) {
        // The count includes this message. For example, with 2 stored, the title reads 3 followed
        // by the suffix.
        int fpNoteCount =  SlickPreferences.frontpage_notification_count + 1;
        String fpMessage = extras.getString("message");

        //create the notification payload
        String noteTitle = fpNoteCount + " " + context.getString(R.string.push_new_frontpage_title_suffix);
        String noteMessage = context.getString(R.string.push_new_frontpage_collapsed_message);
        // Tapping opens MainActivity with the fp extra rather than a single deal URL.
        Intent urlIntent = new Intent(context, MainActivity.class);
        urlIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        urlIntent.putExtra("fp", true);
        long messageId = parseMessageId(extras);
        if(messageId > 0)
            urlIntent.putExtra("messageid", messageId);
        Intent cancelIntent = new Intent("net.evlaro.android.notification.CANCELLED");
        // Marks the dismiss broadcast as coming from a frontpage note.
        cancelIntent.putExtra("isfrontpage", true);

        NotificationCompat.Builder note = createNotification(context, noteTitle, noteMessage, urlIntent, cancelIntent);

        NotificationCompat.InboxStyle noteInboxStyle = new NotificationCompat.InboxStyle(note);
        noteInboxStyle.setSummaryText(noteMessage);


        //add deal titles for inbox-capable devices
        if (fpNoteCount > 1 && SlickPreferences.frontpage_recentlist != null) {
            //make a copy so we don't accidentally make changes
            ArrayList<String> recent = new ArrayList<String>(SlickPreferences.frontpage_recentlist);
            // This message comes first, then earlier titles limited by MAX_FP_COUNT and by the
            // previous count. For example, with a previous count of 2 and five stored titles, it
            // adds this message plus two.
            noteInboxStyle.addLine(fpMessage);
            for (int i = 0; i < recent.size() && i < MAX_FP_COUNT && i < SlickPreferences.frontpage_notification_count; i++) {
                noteInboxStyle.addLine(recent.get(i));
            }
        }

        // The count and the list are saved only after the lines are added, so the loop above reads
        // only earlier titles.
        SlickPreferences.setInt("evlaro_push_frontpagecount", fpNoteCount);

        addFrontpageTitle(fpMessage);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id 22 as a single note posted while combining, so this one replaces it.
        manager.notify(22, noteInboxStyle.build());
    }

    private static void addFrontpageTitle(String title){
        // The new title goes first, followed by up to MAX_FP_COUNT older ones, so the saved list
        // holds at most five titles.
        ArrayList<String> recentList = new ArrayList<String>();
        recentList.add(title);
        if(SlickPreferences.frontpage_recentlist != null && SlickPreferences.frontpage_recentlist.size() > 0){
            ArrayList<String> recent = new ArrayList<String>(SlickPreferences.frontpage_recentlist); //make a copy
            if(recent.size() > MAX_FP_COUNT) {
                recentList.addAll(recent.subList(0, MAX_FP_COUNT));
            }else if(recent.size() > 0){
                recentList.addAll(recent);
            }
        }
        SlickPreferences.setStringList("evlaro_push_frontpagerecent", recentList);
    }

    private static NotificationCompat.Builder createNotification(Context context, String title, String message, Intent target, Intent cancel){
        NotificationCompat.Builder note = new NotificationCompat.Builder(context);
        // Lollipop and later get the notification icon; older versions get the launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            note.setSmallIcon(R.drawable.ic_notify);
        } else {
            note.setSmallIcon(R.drawable.ic_launcher);
        }
        note.setContentTitle(title);
        note.setContentText(message);
        note.setAutoCancel(true);
        note.setLargeIcon(BitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.ic_launcher));
        // FLAG_CANCEL_CURRENT cancels any matching pending intent first, so the new extras such as
        // messageid are the ones delivered.
        PendingIntent urlIntent = PendingIntent.getActivity(context, 0, target,
                PendingIntent.FLAG_CANCEL_CURRENT);
        note.setContentIntent(urlIntent);
        PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 0, cancel,
                PendingIntent.FLAG_CANCEL_CURRENT);
        note.setDeleteIntent(deleteIntent);
        return note;
    }
}
