/*
 * showPrompt returns at once when notifications are already on. Otherwise it stamps the time in
 * AppSettings and then asks. From Android 13 on it uses the system permission dialog; below that
 * it shows a dialog whose positive button opens the app's notification settings. The permission
 * answer comes back to the activity's onRequestPermissionsResult under REQUEST_POST_NOTIFICATIONS.
 */
package net.evlaro.android.notifications;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import net.evlaro.android.R;
import net.evlaro.android.utility.AppSettings;

/**
 * Asks the user to turn on push notifications when they are off, and records when it asked so
 * that EvlaroLauncher asks again only after 30 days.
 */
public class NotificationHelper {
    public static final int REQUEST_POST_NOTIFICATIONS = 301;

    public static void showPrompt(final Activity activity) {
        if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            return;
        }
        // Stamped before asking, so the 30-day wait starts even when the user dismisses the
        // dialog.
        AppSettings.putValue(AppSettings.notificationPromptKey, System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the system's own permission dialog asks.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_POST_NOTIFICATIONS);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.push_message_settings_dialog_title)
                .setMessage(R.string.push_message_settings_dialog_message)
                .setPositiveButton(R.string.enable_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                        // Older Android versions read these two extras in place of
                        // EXTRA_APP_PACKAGE, so both sets are sent.
                        intent.putExtra("app_package", activity.getPackageName());
                        intent.putExtra("app_uid", activity.getApplicationInfo().uid);
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.not_now, null)
                .show();
    }
}
