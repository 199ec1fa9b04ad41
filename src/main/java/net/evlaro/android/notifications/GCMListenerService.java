/*
 * Receives Firebase data messages, picks one handler from flags in the payload and posts a system
 * notification, skipping repeats of the same deal tag seen within the last hour. onMessageReceived
 * logs the user out on an unauthenticated payload. Otherwise it routes to the combined or the
 * single frontpage handler, or to the shared handler used for deal alerts, Black Friday and Cyber
 * Monday links and forum quotes. Each handler reads the urlId tag, asks isDuplicate, then builds a
 * plain or rich builder; both builders download an optional image on the calling thread. The
 * static recentPushTimes map is shared by every instance, and the frontpage handlers keep a
 * running count and a list of recent messages in AppPreferences, which NotificationTracker resets
 * when it gets an intent with the isfrontpage extra.
 */
package net.evlaro.android.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroLauncher;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

public class GCMListenerService extends FirebaseMessagingService
{
    /**
     * Maps each notification tag (the payload's urlId) to the time in milliseconds it was last
     * received. Because it is static it outlives a single service instance, and pruneRecentPushes
     * removes entries older than one hour.
     */
    private static ConcurrentHashMap<String, Long> recentPushTimes = new ConcurrentHashMap<String, Long>();
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because broadcastMessage needs it; a service's onCreate always runs before any
        // message callback.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Subscribes to the new_deals topic every time the service is created; messages sent to
        // that topic arrive through onMessageReceived like any other.
        FirebaseMessaging.getInstance().subscribeToTopic("new_deals");
    }

    // stores the message followed by at most 4 previous frontpage messages
    private void addRecentFrontpageMessage(String message){
        // The new message goes first, then at most four earlier ones, so the stored list never
        // exceeds five. Example: previous [a,b,c,d,e] gives [new,a,b,c,d]; previous [a,b] gives
        // [new,a,b].
        ArrayList<String> newRecents = new ArrayList<String>();
        newRecents.add(message);
        if(AppPreferences.pushRecentFrontpageIds!=null && AppPreferences.pushRecentFrontpageIds.size()>0) {
            ArrayList<String> previous = new ArrayList<String>(AppPreferences.pushRecentFrontpageIds);
            if(previous.size()>4) {
                newRecents.addAll(previous.subList(0, 4));
            }else if(previous.size()>0) {
                newRecents.addAll(previous);
            }
        }

        // Only the preference key is written here; showFrontpageNotification reads
        // AppPreferences.pushRecentFrontpageIds when it builds the inbox lines of the next
        // combined notification.
        AppPreferences.setStringList("evlaro_push_frontpagerecent", newRecents);
    }

    /**
     * A flag counts only when its value equals true ignoring case, for example TRUE or True; an
     * absent key or any other value gives false. isDealAlert and isQuote follow the same rule.
     */
    private boolean isFrontpage(RemoteMessage message){
        String isfrontpage = message.getData().get("isfrontpage");
        return isfrontpage != null ? "true".equalsIgnoreCase(isfrontpage) : false;
    }

    private boolean isDealAlert(RemoteMessage message){
        String isdealalert = message.getData().get("isdealalert");
        return isdealalert != null ? "true".equalsIgnoreCase(isdealalert) : false;
    }
    private boolean isQuote(RemoteMessage message){
        String isQuote = message.getData().get("isquote");
        return isQuote != null ? "true".equalsIgnoreCase(isQuote) : false;
    }
    /**
     * Matches on the prefix of the url value, and isCyberMonday works the same way with its own
     * prefix; a message without a url key never matches.
     */
    private boolean isBlackFriday(RemoteMessage message){
        return message.getData().containsKey("url") && message.getData().get("url").toString().startsWith("evlaro://blackfriday/");
    }

    /**
     * Searches the text of the whole data map for authenticated=false rather than reading one key,
     * so it is true whenever any entry renders that way.
     */
    private boolean isUnauthenticated(RemoteMessage message){
        return message.getData().toString().contains("authenticated=false");
    }

    private boolean isCyberMonday(RemoteMessage message){
        return message.getData().containsKey("url") && message.getData().get("url").toString().startsWith("evlaro://cybermonday/");
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Returns without showing anything when there is no message or no data map.
        if(null == remoteMessage || null == remoteMessage.getData()){
            return;
        }

        Log.d("GCMListenerService", "onMessageReceived , data: {" + remoteMessage.getData().toString() + "}");

        // Runs independently of the routing below. When the map's string form contains title=,
        // message=} (an empty title followed by an empty message closing the map text) and the
        // user is still authenticated, the raw text is sent as a local broadcast.
        if( remoteMessage.getData().toString().contains("title=, message=}") && !isUnauthenticated(remoteMessage)){

            broadcastMessage(remoteMessage.getData().toString());
        }

        if(isUnauthenticated(remoteMessage)){
            // Logout takes priority over every notification type. NEW_TASK is required to start an
            // activity from a service context, and CLEAR_TOP brings the launcher back over
            // existing activities.
            EvlaroUtils.logout(this);

            Intent logoutIntent = new Intent(getBaseContext(), EvlaroLauncher.class);
            logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(logoutIntent);
        }
        else if(isFrontpage(remoteMessage) && AppPreferences.frontpageNotifications) {
            // Frontpage pushes combine only when the user enabled combining and a frontpage
            // notification is already counted; otherwise the simple handler shows it and sets the
            // count to 1. Example: with combining on and a count of 0 the push is shown simply,
            // and the next push finds a count of 1 and combines.
            if (AppPreferences.frontpageNotificationsCombine && AppPreferences.frontpageCount>0){
                showFrontpageNotification(remoteMessage, 22);
            }else {
                showFrontpageNotificationSimple(remoteMessage, 22);
            }
        }
        else if(isDealAlert(remoteMessage) && AppPreferences.alertNotifications){
            showDealAlertNotification(remoteMessage, 23, getString(R.string.notifications_channel_id_deal_alerts));
        }
        else if(isBlackFriday(remoteMessage) || isCyberMonday(remoteMessage)) {
            showDealAlertNotification(remoteMessage, 23, getString(R.string.notifications_channel_id_frontpage));
        }
        else if(isQuote(remoteMessage) && AppPreferences.forumNotifications) {
            showDealAlertNotification(remoteMessage, 24, getString(R.string.notifications_channel_id_forum_notifications));
        }
    }

    /**
     * Returns the Firebase message id as a number only when it is non-empty and all digits;
     * otherwise it returns 0, which callers treat as no id and leave out of the intent extras.
     */
    private static long getMessageId(RemoteMessage message) {
        long messageId = 0;
        String idString = message.getMessageId();
        if (!TextUtils.isEmpty(idString) && TextUtils.isDigitsOnly(idString)) {
            messageId = Long.parseLong(idString);
        }
        return messageId;
    }

    /**
     * Shared by deal alerts, Black Friday and Cyber Monday links (type 23) and forum quotes (type
     * 24). It reads title, message, url and urlId from the data, falling back to the title Evlaro
     * when the title is empty.
     */
    private void showDealAlertNotification(RemoteMessage message, int type, String channelId) {
        Map<String, String> data = message.getData();
        String title = data.get("title").toString();
        if (TextUtils.isEmpty(title)) {
            title = "Evlaro";
        }
        String alertMessage = data.get("message").toString();
        Intent i;
        // Tapping opens the payload url through ACTION_VIEW, so whichever activity handles that
        // URI receives messageid, fromPush and pushType.
        i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("url").toString()));
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        long messageId = getMessageId(message);
        if (messageId > 0) {
            i.putExtra("messageid", messageId);
        }
        i.putExtra("fromPush", true);
        i.putExtra("pushType", "pushDealAlert");

        // This delete intent carries no isfrontpage extra, so NotificationTracker leaves the
        // frontpage count and list alone when it receives it.
        Intent intent = new Intent("net.evlaro.android.notifications.CANCELLED");

        String tag = data.get("urlId").toString();
        // The duplicate check runs before anything is built. It also stamps the tag, so a repeat
        // within the hour refreshes the timestamp even though nothing is shown.
        if (!isDuplicate(tag, message, type)) {
            String imageUrl = null;
            if (data.containsKey("imageurl")) {
                imageUrl = data.get("imageurl").toString();
            }

            int dealAlertId = 0;
            if (data.get("dcId") != null) {
                // When present, dcId must be an integer string; it is passed to the settings
                // intent, and 0 means none.
                dealAlertId = Integer.valueOf(data.get("dcId"));
            }

            Log.d("GCMListenerService", "showBasicNotification - dealalertid: " + dealAlertId);

            PendingIntent settingsPendingIntent = createSettingsPendingIntent(tag, type, dealAlertId);

            NotificationCompat.Builder mBuilder = null;
            // Only type 23 can get the rich layout, which wires the settings PendingIntent to its
            // own settings view. Forum quotes always get the plain builder with settings added as
            // an action button.
            if (AppConfig.richNotificationsEnabled && type == 23) {
                mBuilder = buildRichNotification(getApplicationContext(), title, alertMessage, i, intent, imageUrl, channelId, data, settingsPendingIntent, "Deal Alert Settings");
            } else {
                mBuilder = buildNotification(getApplicationContext(), title, alertMessage, i, intent, imageUrl, channelId);
                mBuilder.addAction(R.drawable.ic_notifications_cog, "Deal Alert Settings", settingsPendingIntent);
            }
            mBuilder.setAutoCancel(true);

            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Posted under tag and type, so alerts for different urlIds coexist and a later push
            // with the same urlId and type replaces the earlier one.
            mNotificationManager.notify(tag, type, mBuilder.build());
        }
    }

    /**
     * Builds the combined frontpage notification: the title counts the frontpage pushes and the
     * inbox lists the newest message followed by earlier ones. The caller takes this path only
     * when frontpageCount is above 0, so fpCount is at least 2 here. Example: a stored count of 2
     * gives the title 3 followed by the suffix string.
     */
    private void showFrontpageNotification(RemoteMessage message, int type){
        int fpCount = AppPreferences.frontpageCount;
        ++fpCount;
        Map<String, String> data = message.getData();
        String resultMessage = data.get("message").toString();
        String title = fpCount + " " + getApplicationContext().getString(R.string.push_new_frontpage_title_suffix);
        String collapsedMessage = getApplicationContext().getString(R.string.push_new_frontpage_collapsed_message);

        Intent i = new Intent(getApplicationContext(), NavigationPage.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("fp", true);
        // The tap opens NavigationPage rather than the deal url, and the last url is passed with
        // &utm_content=combined appended as is.
        i.putExtra("last_fp", data.get("url").toString()+"&utm_content=combined");

        long messageId = getMessageId(message);
        if(messageId>0) {
            i.putExtra("messageid", messageId);
        }

        String tag = data.get("urlId").toString();
        if (!isDuplicate(tag, message, type)) {
            i.putExtra("pushType", "pushFrontpage");

            Intent intent = new Intent("net.evlaro.android.notifications.CANCELLED");
            // This extra is the one NotificationTracker checks before it resets the frontpage
            // count and the recent list.
            intent.putExtra("isfrontpage", true);

            String imageUrl = null;
            if (data.containsKey("imageurl")) {
                imageUrl = data.get("imageurl").toString();
            }

            // The collapsed text, not the incoming message, becomes the content text; the message
            // itself appears only as an inbox line.
            NotificationCompat.Builder mBuilder = buildNotification(getApplicationContext(), title, collapsedMessage, i, intent, imageUrl, getString(R.string.notifications_channel_id_frontpage));

            PendingIntent settingsPendingIntent = createSettingsPendingIntent(tag, type, 0);

            mBuilder.addAction(R.drawable.ic_notifications_cog, "Notification Settings", settingsPendingIntent);
            mBuilder.setAutoCancel(true);

            // Constructing InboxStyle with the builder makes it the builder's style, replacing the
            // BigTextStyle set in buildNotification.
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(mBuilder);

            inboxStyle.setSummaryText(collapsedMessage);

            if (fpCount > 1 && AppPreferences.pushRecentFrontpageIds!=null) {
                ArrayList<String> previous = new ArrayList<String>(AppPreferences.pushRecentFrontpageIds);

                inboxStyle.addLine(resultMessage);
                // Adds at most four earlier lines, also bounded by the list size and by the count
                // stored before this push. Example: a stored count of 2 and five saved messages
                // gives the new message plus two earlier lines.
                for (int idx=0; idx<previous.size() && idx<4 && idx<AppPreferences.frontpageCount; idx++){
                    inboxStyle.addLine(previous.get(idx));
                }
            }

            //save latest notification
            AppPreferences.setInt("evlaro_push_frontpagecount", fpCount);
            // Count and list are saved after the lines are built, so the inbox reads the previous
            // list and the new message is only stored for the next combined notification.
            addRecentFrontpageMessage(resultMessage);

            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Posted with id 22 and no tag, so each combined notification replaces the previous
            // one, including a simple frontpage notification posted under id 22 while combining is
            // on.
            mNotificationManager.notify(22, inboxStyle.build());
        }
    }

    /**
     * Builds the intent behind the settings action, which opens NavigationPage with the
     * launch_screen action and passes the type, tag and dcId. Type 22 sets launch_screen to 5,
     * type 23 sets it to 55, and any other type sets it to -1.
     */
    private PendingIntent createSettingsPendingIntent(String tag, int type, int dealAlertId) {
        Intent settingsIntent = new Intent(getApplicationContext(), NavigationPage.class);
        int extra = -1;
        if (type == 22) {
            extra = 5;
        }else if (type == 23) {
            extra = 55;
        }
        settingsIntent.setAction("launch_screen");
        settingsIntent.putExtra("launch_screen", extra);
        settingsIntent.putExtra("notificationType", type);
        settingsIntent.putExtra("notificationTag", tag);
        settingsIntent.putExtra("dcId", dealAlertId);

        android.util.Log.d("GCMListenerService", "settingsPendingIntent: { extra:" + extra +", type:" + type + ", tag:" + tag + ", dealalertId:" + dealAlertId + "}");

        // The request code is the low 28 bits of the current time, always a non-negative int from
        // 0 to 268,435,455. Each notification therefore normally gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier settings action.
        int uniqueCode = (int)(System.currentTimeMillis() & 0xfffffff);
        PendingIntent settingsPendingIntent = PendingIntent.getActivity(getApplicationContext(), uniqueCode, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return settingsPendingIntent;
    }

    /**
     * Shows one frontpage deal like a deal alert but on the frontpage channel. It sets the stored
     * count to 1 before the duplicate check, so the count is set even for a duplicate, and the
     * next push combines if combining is enabled.
     */
    private void showFrontpageNotificationSimple(RemoteMessage message, int type){
        Map<String, String> data = message.getData();

        AppPreferences.setInt("evlaro_push_frontpagecount", 1);

        String title = data.get("title").toString();
        if(TextUtils.isEmpty(title)) {
            title = "Evlaro";
        }
        String alertMessage = data.get("message").toString();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("url").toString()));
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        long messageId = getMessageId(message);
        if(messageId>0) {
            i.putExtra("messageid", messageId);
        }

        String tag = data.get("urlId").toString();
        if (!isDuplicate(tag, message, type)) {
            i.putExtra("pushType", "pushFrontpage");

            Intent intent = new Intent("net.evlaro.android.notifications.CANCELLED");

            String imageUrl = null;
            if (data.containsKey("imageurl")) {
                imageUrl = data.get("imageurl").toString();
            }

            PendingIntent settingsPendingIntent = createSettingsPendingIntent(tag, type, 0);

            NotificationCompat.Builder mBuilder = null;

            // Here the rich layout depends only on the global flag, whereas the deal-alert handler
            // also requires type 23.
            if(AppConfig.richNotificationsEnabled) {
                mBuilder = buildRichNotification(getApplicationContext(), title, alertMessage, i, intent, imageUrl, getString(R.string.notifications_channel_id_frontpage), data, settingsPendingIntent, "Notification Settings");
            }else{
                mBuilder = buildNotification(getApplicationContext(), title, alertMessage, i, intent, imageUrl, getString(R.string.notifications_channel_id_frontpage));

                mBuilder.addAction(R.drawable.ic_notifications_cog, "Notification Settings", settingsPendingIntent);
            }

            // The message is recorded whether or not combining is on, so a later combined
            // notification lists it as an earlier line.
            addRecentFrontpageMessage(alertMessage);

            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // With combining on it uses id 22 and no tag, the slot the combined notification later
            // replaces; otherwise tag and type keep each deal as a separate notification.
            if(AppPreferences.frontpageNotificationsCombine) {
                mNotificationManager.notify(22, mBuilder.build());
            }else{
                mNotificationManager.notify(tag, type, mBuilder.build());
            }
        }
    }

    private static NotificationCompat.Builder buildNotification(Context context, String title, String message, Intent i, Intent intent, String imageUrl, String channelId){
        NotificationCompat.Builder mBuilder = null;

        // From Android O a channel id is required, so the builder takes one there; older versions
        // use the constructor without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(context, channelId);
        } else {
            mBuilder = new NotificationCompat.Builder(context);
        }

        mBuilder.setSmallIcon(R.drawable.ic_sd_notifications_white);

        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setAutoCancel(true);

        // Sound and vibration are OR-ed into one defaults mask, while lights are set separately
        // with a fixed color, 1000 ms on and 1000 ms off. Example: sound on and vibrate off gives
        // DEFAULT_SOUND alone.
        int pushOptions = 0;
        if(AppConfig.notificationSound){
            pushOptions |= Notification.DEFAULT_SOUND;
        }
        if(AppConfig.notificationVibrate){
            pushOptions |= Notification.DEFAULT_VIBRATE ;
        }

        if(AppConfig.notificationLight) {
            mBuilder.setLights(Color.argb(255, 0, 114, 188), 1000, 1000);
        }
        mBuilder.setDefaults(pushOptions);

        // Request code 0 with FLAG_CANCEL_CURRENT replaces any existing PendingIntent whose intent
        // matches by action, data and component (extras are ignored), so the tap carries this
        // push's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i,PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);

        Bitmap remote_picture = null;

        // The image is fetched synchronously on the calling thread. Any IOException, including a
        // MalformedURLException from a bad URL, is printed and the notification is shown without a
        // large icon, and finally closes the stream and connection on both paths.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            URLConnection conn = null;
            InputStream is = null;
            try {
                URL ulrn = new URL(imageUrl);

                conn = HttpInstrumentation.openConnection(ulrn.openConnection());
                is = conn.getInputStream();
                remote_picture = BitmapFactoryInstrumentation.decodeStream(is);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                closeImageConnection(is, conn);
            }

            if (null != remote_picture) {
                mBuilder.setLargeIcon(remote_picture);
            }
        }

        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        // The delete intent is the cancel broadcast; frontpage cancels use their own request code so
        // other notifications do not cancel them.
        mBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, intent.hasExtra("isfrontpage") ? 1 : 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        return mBuilder;
    }

    /**
     * Same setup as buildNotification, but the expanded view is the custom rich layout filled from
     * payload fields, with the settings PendingIntent attached to the layout's settings area
     * instead of an action button.
     */
    private static NotificationCompat.Builder buildRichNotification(Context context, String title, String message, Intent i, Intent intent, String imageUrl, String channelId, Map<String, String> payload, PendingIntent settingsPendingIntent, String settingLabel){
        NotificationCompat.Builder mBuilder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(context, channelId);
        } else {
            mBuilder = new NotificationCompat.Builder(context);
        }
        mBuilder.setSmallIcon(R.drawable.ic_sd_notifications_white);

        //set message that will be shown in the notification area
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setAutoCancel(true);

        //set sound, vibration, etc
        int pushOptions = 0;
        if(AppConfig.notificationSound){
            pushOptions |= Notification.DEFAULT_SOUND;
        }
        if(AppConfig.notificationVibrate){
            pushOptions |= Notification.DEFAULT_VIBRATE ;
        }

        if(AppConfig.notificationLight) {
            mBuilder.setLights(Color.argb(255, 0, 114, 188), 1000, 1000);
        }
        mBuilder.setDefaults(pushOptions);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i,PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);

        //create custom expanded layout of notification
        RemoteViews richExpandedLayout = new RemoteViews(context.getPackageName(), R.layout.rich_push_notification_expanded);
        Bitmap remote_picture = null;

        if (imageUrl != null && !imageUrl.isEmpty()) {
            URLConnection conn = null;
            InputStream is = null;
            try {
                URL ulrn = new URL(imageUrl);

                conn = HttpInstrumentation.openConnection(ulrn.openConnection());
                is = conn.getInputStream();
                remote_picture = BitmapFactoryInstrumentation.decodeStream(is);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                closeImageConnection(is, conn);
            }

            if (null != remote_picture) {
                // A failed or absent download leaves the layout's image view as the layout defines
                // it.
                richExpandedLayout.setImageViewBitmap(R.id.notification_image, remote_picture);
            }
        }

        // removes price, savings info from the message if notification is for frontpage
        String isFrontpage = payload.get("isfrontpage");
        String threadType = payload.get("threadType");
        String price = payload.get("price");
        String listPrice = payload.get("listPrice");
        String extraText = payload.get("extraText");
        String score = payload.get("score");
        String isFire = payload.get("isFire");
        // For frontpage payloads (isfrontpage true or threadType fp), each removal deletes the
        // last occurrence of a space plus the value. Example: message Blue kettle $20 Free ship,
        // with extraText Free ship and price $20, becomes Blue kettle $20 and then Blue kettle. A
        // value not found after a space leaves the message unchanged.
        if ((!TextUtils.isEmpty(isFrontpage) && isFrontpage.equalsIgnoreCase("true")) || (!TextUtils.isEmpty(threadType) && threadType.equalsIgnoreCase("fp"))) {
            if (!TextUtils.isEmpty(extraText)) {
                int extraTextIndex = message.lastIndexOf(" " + extraText);
                if (extraTextIndex > -1) {
                    message = message.substring(0, extraTextIndex) + message.substring(extraTextIndex + extraText.length() + 1);
                }
            }
            if (!TextUtils.isEmpty(price)) {
                int extraTextIndex = message.lastIndexOf(" " + price);
                if (extraTextIndex > -1) {
                    message = message.substring(0, extraTextIndex) + message.substring(extraTextIndex + price.length() + 1);
                }
            }
        }

        //set data on to custom layout
        richExpandedLayout.setTextViewText(R.id.notification_title, message);
        // Each optional field is either filled or set to GONE, which takes no space, so the layout
        // closes up around missing values. The list price is struck through by setting the paint
        // flag with setInt.
        if (!TextUtils.isEmpty(price)) {
            richExpandedLayout.setTextViewText(R.id.notification_price, price);
        }else{
            richExpandedLayout.setViewVisibility(R.id.notification_price, View.GONE);
        }
        if (!TextUtils.isEmpty(listPrice)) {
            richExpandedLayout.setTextViewText(R.id.notification_list_price, listPrice);
            richExpandedLayout.setInt(R.id.notification_list_price, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG);
            richExpandedLayout.setTextViewText(R.id.notification_list_price, listPrice);
        }else{
            richExpandedLayout.setViewVisibility(R.id.notification_list_price, View.GONE);
        }
        if (!TextUtils.isEmpty(extraText)) {
            richExpandedLayout.setTextViewText(R.id.notification_extra_text, payload.get("extraText"));
        }else{
            richExpandedLayout.setViewVisibility(R.id.notification_extra_text, View.GONE);
        }

        // show score, hide if empty or not integer
        if (!TextUtils.isEmpty(score)){
            // Positive scores show with a plus sign and green styling, zero shows plain, and
            // negative scores show red. Example: 12 gives +12 in green and -3 gives -3 in red; a
            // non-integer such as 4.5 hides both the score and its label.
            try {
                int scoreValue = Integer.parseInt(score);
                if (scoreValue > 0) {
                    richExpandedLayout.setTextViewText(R.id.notification_score, "+"+score);
                    richExpandedLayout.setInt(R.id.notification_score, "setTextColor", ContextCompat.getColor(context, R.color.deal_score_green_font));
                    richExpandedLayout.setInt(R.id.notification_score, "setBackgroundResource", R.drawable.rounded_corners_deal_score_green);
                }else{
                    richExpandedLayout.setTextViewText(R.id.notification_score, score);
                    if (scoreValue != 0) {
                        richExpandedLayout.setInt(R.id.notification_score, "setTextColor", ContextCompat.getColor(context, R.color.deal_score_red_font));
                        richExpandedLayout.setInt(R.id.notification_score, "setBackgroundResource", R.drawable.rounded_corners_deal_score_red);
                    }
                }
            }catch (NumberFormatException e) {
                richExpandedLayout.setViewVisibility(R.id.notification_score, View.GONE);
                richExpandedLayout.setViewVisibility(R.id.notification_score_label, View.GONE);
            }
        }else {
            richExpandedLayout.setViewVisibility(R.id.notification_score, View.GONE);
            richExpandedLayout.setViewVisibility(R.id.notification_score_label, View.GONE);
        }

        // show fire icon if isFire = 1
        if (TextUtils.isEmpty(isFire) || !isFire.equals("1")){
            richExpandedLayout.setViewVisibility(R.id.notification_fire_icon, View.GONE);
        }

        // label of the settings action
        richExpandedLayout.setTextViewText(R.id.notification_settings_label, settingLabel);

        // set date and notification alert type on header of expanded notification
        String time = new SimpleDateFormat("hh:mm a").format(new Date());
        // The header reads Frontpage only when isfrontpage is true, so a payload marked only by
        // threadType fp still gets the Deal Alert header. The time uses a 12-hour clock with
        // AM/PM, for example 03:07 PM, in the default locale and time zone.
        if (!TextUtils.isEmpty(isFrontpage) && isFrontpage.equalsIgnoreCase("true")) {
            richExpandedLayout.setTextViewText(R.id.notification_header, "Frontpage Notification \u2022 " + time);
        }else{
            richExpandedLayout.setTextViewText(R.id.notification_header, "Deal Alert Notification \u2022 " + time);
        }
        richExpandedLayout.setOnClickPendingIntent(R.id.notification_settings_layout, settingsPendingIntent);

        // attach custom expanded layout to notification
        mBuilder.setCustomBigContentView(richExpandedLayout);

        // Unlike buildNotification, this cancel broadcast always uses request code 0, whether or
        // not the intent carries isfrontpage.
        mBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        return mBuilder;
    }

    /**
     * Closes the stream first, then disconnects HTTP connections only; a failed close is printed
     * and does not stop the disconnect. Null arguments are skipped, since instanceof is false for
     * null.
     */
    private static void closeImageConnection(InputStream is, URLConnection conn) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (conn instanceof HttpURLConnection) {
            ((HttpURLConnection) conn).disconnect();
        }
    }

    /**
     * Returns true when the tag was seen within the last hour. Tag 0 and type 24 bypass the check
     * and are never recorded. Otherwise the lookup happens before the timestamp is updated, so a
     * first arrival returns false, and a repeat returns true, refreshes the time and is reported
     * as a New Relic Duplicate Notification event with the type name, message id, tag and message
     * text.
     */
    private static boolean isDuplicate(String tag, RemoteMessage message, int type) {
        boolean result = false;

        if (!tag.equals("0") && type != 24) {
            result = recentPushTimes.containsKey(tag);
            long currentTime = System.currentTimeMillis();
            recentPushTimes.put(tag, currentTime);
            pruneRecentPushes();

            if (result) {
                Map<String, Object> eventAttributes = new HashMap<String, Object>();
                eventAttributes.put("Api key", AppConfig.apiKey);
                eventAttributes.put("Alert type", getAlertTypeName(type));
                eventAttributes.put("Msg id", getMessageId(message));
                eventAttributes.put("Url id", tag);
                eventAttributes.put("Message", message.getData().get("message").toString());
                NewRelic.recordEvent("Duplicate Notification", eventAttributes);
            }
        }

        return result;
    }

    /**
     * These names are used only in the duplicate event; any type other than 22, 23 or 24 maps to
     * Other.
     */
    private static String getAlertTypeName(int type) {
        String name="";
        switch (type) {
            case 22:
                name = "FrontPage";
                break;
            case 23:
                name = "Deal Alert";
                break;
            case 24:
                name = "Forum Quote";
                break;
            default:
                name = "Other";
        }
        return name;
    }

    /**
     * Removes entries older than 1000 * 60 * 60 ms, which is 3,600,000 ms or one hour. Example: an
     * entry stamped 61 minutes ago is removed, while one stamped 59 minutes ago stays and still
     * marks its tag as a duplicate.
     */
    private static void pruneRecentPushes() {
        long currentTime = System.currentTimeMillis();

        Iterator<Map.Entry<String, Long>> iterator = recentPushTimes.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, Long> entry = iterator.next();
            long duration = currentTime - entry.getValue();
            if (duration > 1000 * 60 * 60) {
                iterator.remove();
            }
        }
    }

    // sends the message payload as a local broadcast
    private void broadcastMessage(String alertMessage){
        // A local broadcast is delivered only within this app; the extra is added only when the
        // text is non-null.
        Intent intent = new Intent("com.service.result");
        if (alertMessage != null) {
            intent.putExtra("com.service.message", alertMessage);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}
