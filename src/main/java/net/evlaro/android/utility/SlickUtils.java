/*
 * Gives EvlaroUtils helpers and transformations a second set of names, so each call here behaves
 * the same as the inherited helper it forwards to. The static date formats hold no logic; callers
 * pass them into the two formatting methods.
 */
package net.evlaro.android.utility;

import android.content.ContentResolver;
import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Transformation;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The middle-generation name of EvlaroUtils' helpers: each member here is an EvlaroUtils helper
 * under the name the older adapters call.
 */
public class SlickUtils extends EvlaroUtils {
    /**
     * These are the inherited transformation objects themselves, not new ones.
     */
    public static final Transformation ROUNDED_TRANSFORMATION = roundTransformation;
    public static final Transformation NO_TRANSFORMATION = noOpTransformation;
    /**
     * Locale.ENGLISH keeps month names such as "Mar" in English whatever the device language is.
     */
    public static final SimpleDateFormat sDateFormatOut = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
    public static final SimpleDateFormat shortDateFormatOut = new SimpleDateFormat("M/d/yy", Locale.ENGLISH);
    public static final SimpleDateFormat dateFormatAlt = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.ENGLISH);
    public static final SimpleDateFormat dateFormatOutAlt = new SimpleDateFormat("MMM d, h:mm a", Locale.ENGLISH);

    public static MaterialDialog.Builder getMaterialDesignAlert(Context context, String title, String message) {
        return createOkDialog(context, title, message);
    }

    /**
     * formatTimePosted and formatTimePostedAlt differ only in the helper they call, formatDealDate
     * or formatApiDate, so a date string may parse with one and not the other.
     */
    public static String formatTimePosted(String timePosted, SimpleDateFormat format) {
        return formatDealDate(timePosted, format);
    }

    public static String formatTimePostedAlt(String timePosted, SimpleDateFormat format) {
        return formatApiDate(timePosted, format);
    }

    public static String formatPostedTimeAgo(String timePosted) {
        return timeAgoFromString(timePosted);
    }

    public static String formatPrice(String price) {
        return prefixDollar(price);
    }

    /**
     * reputation2KStr and replies1KStr both use formatCountK, so reputation and reply counts are
     * shortened the same way.
     */
    public static String reputation2KStr(int reputation) {
        return formatCountK(reputation);
    }

    public static String replies1KStr(int replies) {
        return formatCountK(replies);
    }

    public static Object convertStringToObject(String json, Class classOfObject) {
        return fromJson(json, classOfObject);
    }

    public static String convertObjectToString(Object object, Class classOfObject) {
        return toJson(object, classOfObject);
    }

    public static String getUID(ContentResolver contentResolver) {
        return getDeviceId(contentResolver);
    }

    public static String getDefaultUserAgent() {
        return getUserAgent();
    }
}
