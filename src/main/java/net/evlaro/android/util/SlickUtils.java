/*
 * Static helpers used by the older screens and tasks, and the request helpers build on each other.
 * generateAPIBuilder adds device, version and optional credential parameters to a method's URL.
 * computeApiURL maps that URL onto the configured host. generatePostEntity starts a multipart body
 * carrying the same credentials. sendPushSettings combines all three for the push calls and
 * records success in SlickPreferences. The date helpers parse API timestamps with Joda-Time and
 * fall back to the raw text when parsing fails.
 */
package net.evlaro.android.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.quaderix.fastlibrary.util.FastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

import net.evlaro.android.LoginActivity;
import net.evlaro.android.R;
import net.evlaro.android.task.SlickRequest;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

/**
 * Helpers of the old (Slick) screens and tasks: string arrays for SQL arguments, API URLs and
 * credentials, dates, device and push registration.
 */
public class SlickUtils {
    private static final String TAG = "SlickUtils";

    /**
     * Returned by getMapType. NONE means neither an Amazon device nor Play services.
     */
    public enum MAP_TYPE { NONE, GMAPS, AMAZON }

    public enum PUSH_LIBRARY { NONE, GOOGLE, AMAZON }

    /**
     * Turns ints into decimal strings in order, since SQL selection arguments must be strings. For
     * example, (3, -1) gives {"3", "-1"}, and no arguments give an empty array.
     */
    public static String[] i2StrA(int... values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) out[i] = Integer.toString(values[i]);
        return out;
    }

    /**
     * Same as i2StrA for longs. For example, 10000000000L gives "10000000000" without overflow.
     */
    public static String[] l2StrA(long... values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) out[i] = Long.toString(values[i]);
        return out;
    }

    /**
     * The positive button opens LoginActivity with the same context, and cancel only dismisses.
     * The context must be able to show a dialog, such as an activity.
     */
    public static void displayLoginAlert(final Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.user_login_required)
                .setPositiveButton(R.string.slick_menu_login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(context, LoginActivity.class));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void startUrlIntent(Context context, String url) {
        FastUtils.startUrlIntent(context, url);
    }

    public static void launchExternalApp(Context context, Intent intent) {
        // Only a missing target activity is caught and logged, so the call returns quietly when
        // nothing handles the intent. Other exceptions still propagate.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "App not installed: " + intent.getComponent());
        }
    }

    public static void sendTraceReport(Throwable t) {
        // Only writes the throwable to the log at error level.
        Log.e(TAG, "Trace report", t);
    }

    /** Kindle devices use Amazon maps, devices with Play services Google maps, others none. */
    public static MAP_TYPE getMapType(Context context) {
        // The manufacturer check runs first, so an Amazon device gets AMAZON even when Play
        // services are available.
        if ("Amazon".equalsIgnoreCase(Build.MANUFACTURER)) return MAP_TYPE.AMAZON;
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS ? MAP_TYPE.GMAPS : MAP_TYPE.NONE;
    }

    public static PUSH_LIBRARY getPushLibrary(Context context) {
        // Same order and same test as getMapType, so a device's push library always matches its
        // map type.
        if ("Amazon".equalsIgnoreCase(Build.MANUFACTURER)) return PUSH_LIBRARY.AMAZON;
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS ? PUSH_LIBRARY.GOOGLE : PUSH_LIBRARY.NONE;
    }

    public static String getDeviceType() {
        return "android";
    }

    public static String getDefaultUserAgent() {
        String agent = System.getProperty("http.agent");
        // Falls back to "Android" plus the OS release when the system property is unset.
        return agent != null ? agent : "Android " + Build.VERSION.RELEASE;
    }

    /** ANDROID_ID, or a random id kept in the preferences where the device has none. */
    public static String getUID(ContentResolver resolver) {
        String id = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        // A missing or empty ANDROID_ID, or the one fixed value compared here, counts as no id and
        // falls through to the stored fallback.
        if (id != null && id.length() > 0 && !"9774d56d682e549c".equals(id)) return id;
        // A random UUID is stored only when no fallback exists yet. The method then returns
        // whatever SlickPreferences.fallback_uuid holds.
        if (SlickPreferences.fallback_uuid == null) SlickPreferences.setString(SlickPreferences.FALLBACK_UUID, UUID.randomUUID().toString());
        return SlickPreferences.fallback_uuid;
    }

    public static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each of the 20 digest bytes becomes two lowercase hex digits; %02x turns a negative
            // byte such as -1 into "ff". The result is therefore always 40 characters long.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /** "<unix seconds>-sha1(seconds + salt)", the time token every API call carries. */
    public static String timestampToken() {
        // Whole seconds, truncated. For example, 1234567 ms gives "1234".
        String seconds = Long.toString(System.currentTimeMillis() / 1000);
        // The same seconds string appears in clear text and inside the hash, with the fixed salt
        // appended before hashing.
        return seconds + "-" + sha1(seconds + "TOKEN_SALT_PLACEHOLDER");
    }

    /** An API URL of the old API for one method, e.g. "logout" gives .../api/1/logout.json. */
    public static Uri.Builder generateAPIBuilder(String method, boolean credentials) {
        // Reads the stored API key and auth key at call time, so each call uses the current
        // session.
        return generateAPIBuilder(method, credentials, SlickPreferences.evlaro_api_key, SlickPreferences.account_authkey);
    }

    public static Uri.Builder generateAPIBuilder(String method, boolean credentials, String apiKey, String authKey) {
        // Every URL carries the device type and the app version code, with or without credentials.
        // appendQueryParameter encodes each value.
        Uri.Builder builder = Uri.parse(SlickRequest.apiUrl(method)).buildUpon()
                .appendQueryParameter("appdevice", getDeviceType())
                .appendQueryParameter("appversion", Integer.toString(SlickPreferences.app_version_code));
        if (credentials) {
            // Each key is added only when present. tstoken is added whenever credentials is true,
            // so a signed-out call still carries a time token.
            if (apiKey != null) builder.appendQueryParameter("apikey", apiKey);
            if (authKey != null) builder.appendQueryParameter("auth_token", authKey);
            builder.appendQueryParameter("tstoken", timestampToken());
        }
        return builder;
    }

    public static Uri.Builder generateAPIBuilderWithCredentials(String method) {
        return generateAPIBuilder(method, true);
    }

    /** The credentials of the signed-in user as the first parts of a multipart POST. */
    public static MultipartEntity generatePostEntity() throws UnsupportedEncodingException {
        MultipartEntity entity = new MultipartEntity();
        // Applies the same rules as the credential query parameters, but as form parts. Absent
        // keys are left out and tstoken is always added.
        if (SlickPreferences.evlaro_api_key != null) entity.addPart("apikey", new StringBody(SlickPreferences.evlaro_api_key));
        if (SlickPreferences.account_authkey != null) entity.addPart("auth_token", new StringBody(SlickPreferences.account_authkey));
        entity.addPart("tstoken", new StringBody(timestampToken()));
        return entity;
    }

    /** The builder's URL with the API host replaced by the configured one. */
    public static URI computeApiURL(Uri.Builder builder) {
        // SlickRequest.mapApiUrl rewrites the host of the built string. URI.create throws
        // IllegalArgumentException if the result is malformed.
        return URI.create(SlickRequest.mapApiUrl(builder.build().toString()));
    }

    public static String getErrorMessage(int code) {
        // Only codes 7 and 21 have messages. Any other code, such as 42, gives "API error 42".
        switch (code) {
            case 7:
                return "User already exists";
            case 21:
                return "User does not exist";
            default:
                return "API error " + code;
        }
    }

    public static String getMessageTypeFromId(int what) {
        // Maps numeric message ids to names for logging. Ids outside this list give "UNKNOWN".
        switch (what) {
            case 753: return "TASK_STARTED";
            case 754: return "TASK_PROGRESS";
            case 755: return "TASK_SUCCESS";
            case 756: return "TASK_FAILED";
            case 807: return "API_KEY";
            case 808: return "LOGOUT";
            case 813: return "NEW_THREAD";
            case 815: return "NEW_POST";
            case 822: return "PUSH_REGISTER";
            case 823: return "PUSH_UPDATE";
            case 826: return "UPDATE_CHECK";
            default: return "UNKNOWN";
        }
    }

    /** Parses an API date such as 2014-05-01T12:00:00-0500. */
    public static DateTime convertAPIDate(String date) {
        // The regex puts a colon into a trailing four-digit offset, so -0500 becomes -05:00.
        // withOffsetParsed keeps that offset in the result rather than the default zone. A
        // malformed string throws IllegalArgumentException, and null throws NullPointerException.
        return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(date.replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2"));
    }

    /** "5 minutes ago" for recent dates, the date otherwise. */
    public static String recentDate(String apiDate) {
        try {
            // Measures the span to now with minutes as the smallest unit. Any parse failure,
            // including a null argument, is caught and the input is returned unchanged.
            return DateUtils.getRelativeTimeSpanString(convertAPIDate(apiDate).getMillis(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (RuntimeException e) {
            return apiDate;
        }
    }

    public static String timeSince(String apiDate) {
        // Same result as recentDate.
        return recentDate(apiDate);
    }

    public static String shortDateTime(String apiDate) {
        try {
            // Shows month/day and 12-hour time with US AM/PM markers. toDate drops the parsed
            // offset, so the time appears in the device's default zone.
            return new SimpleDateFormat("M/d h:mm a", Locale.US).format(convertAPIDate(apiDate).toDate());
        } catch (RuntimeException e) {
            return apiDate;
        }
    }

    public static void registerPushID(ContentResolver resolver, String pushId, boolean frontpage, boolean alerts) {
        // Only a confirmed success stores the registered version and the flag. On failure both
        // keep their previous values.
        if (sendPushSettings("pushnotificationsave", resolver, pushId, frontpage, alerts)) {
            SlickPreferences.setInt(SlickPreferences.PUSH_REGISTERED_VERSION, SlickPreferences.app_version_code);
            SlickPreferences.setBoolean(SlickPreferences.PUSH_REGISTERED, true);
        }
    }

    public static void unregisterPushID(ContentResolver resolver) {
        // Sends the push id stored in preferences. The registered flag is cleared only when the
        // server reports success.
        if (sendPushSettings("pushnotificationunregister", resolver, SlickPreferences.push_id, false, false))
            SlickPreferences.setBoolean(SlickPreferences.PUSH_REGISTERED, false);
    }

    public static void updatePushPreferences(ContentResolver resolver, boolean frontpage, boolean alerts, String pushId) {
        // The outcome is ignored, so nothing is stored either way.
        sendPushSettings("pushnotificationupdate", resolver, pushId, frontpage, alerts);
    }

    private static boolean sendPushSettings(String method, ContentResolver resolver, String pushId, boolean frontpage, boolean alerts) {
        try {
            // The body starts with the credentials from generatePostEntity, while the URL below is
            // built without them.
            MultipartEntity post = generatePostEntity();
            // The device token part is left out when null, but deviceid is always sent.
            if (pushId != null) post.addPart("devicetoken", new StringBody(pushId));
            post.addPart("deviceid", new StringBody(getUID(resolver)));
            // Booleans are sent as "1" or "0".
            post.addPart("fp", new StringBody(frontpage ? "1" : "0"));
            post.addPart("dealalerts", new StringBody(alerts ? "1" : "0"));
            post.addPart("devicetype", new StringBody(getDeviceType()));
            JSONObject result = SlickNetwork.post(computeApiURL(generateAPIBuilder(method, false)), post);
            // Success requires a JSON reply whose status equals "success" in any letter case. A
            // missing status gives an empty string from optString and counts as failure.
            return result != null && "success".equalsIgnoreCase(result.optString("status"));
        } catch (Exception e) {
            Log.e(TAG, method + " failed", e);
            return false;
        }
    }
}
