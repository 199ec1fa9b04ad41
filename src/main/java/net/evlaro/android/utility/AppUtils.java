/*
 * Collects the app's static helpers and shared state on top of the inherited EvlaroUtils helpers.
 * Most methods are thin wrappers or pure string, URL and number checks. Others read or write
 * AppConfig, AppPreferences or the default shared preferences. The static flags, the requestInfo
 * map and the adViews registry are process-wide state shared by every caller. initialize should
 * run before anything that needs an application context, and prepareScreenRequest fills
 * requestInfo before a sticky screen request sends it.
 */
package net.evlaro.android.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdUtil;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Transformation;

import net.evlaro.android.R;
import net.evlaro.android.ads.model.AdLoadOptions;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.Deal;

import org.xmlpull.v1.XmlPullParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the newer screens. The helpers that EvlaroUtils already holds (dpToPx, hideKeyboard,
 * fromJson, toJson, getTimestampToken, createOkDialog, checkNetworkAndWarn, showAuthError,
 * formatTimestamp, getVersionName, getDeviceId, refreshAttributionId, ...) are reached through this
 * class by inheritance; only what EvlaroUtils lacks is written here.
 */
public class AppUtils extends EvlaroUtils {
    /**
     * Log tag; parseXmlMap logs its failures under it.
     */
    private static final String TAG = AppUtils.class.getName();
    public static final String EXTRA_FORCE_AUTHORIZATION = "force_authorization";

    /**
     * Process-wide flags; nothing in this class reads them, so their meaning comes from the
     * screens that set them.
     */
    public static boolean isLaunching;
    public static boolean isLaunched;
    public static boolean inBackground;
    public static boolean onboardingVisible;
    public static boolean isAuthorizationActive;
    public static boolean isSessionExpired;
    /**
     * Starts true; any other code may switch it off.
     */
    public static boolean trackUserInteraction = true;
    public static Context context;
    /** Device and app facts sent with sticky screen requests (as JSON). */
    public static Map<String, Object> requestInfo = new LinkedHashMap<>();
    public static int stickyScreenState;
    /**
     * Banners keyed by ad unit id. The weak references do not keep a view alive, so an entry's
     * get() may return null once the view is collected.
     */
    private static final Map<String, WeakReference<AdManagerAdView>> adViews = new HashMap<>();

    /**
     * Image transformations aliased from the inherited ones, so screens pick one by purpose rather
     * than by shape.
     */
    public static final Transformation adscanTransform = borderedRoundTransformation;
    public static final Transformation adscanTransformMidnight = whiteRoundTransformation;
    public static final Transformation dealImageTransform = noOpTransformation;
    public static final Transformation dealImageTransformMidnight = roundTransformation;
    public static final Transformation avatarTransformation = circleTransformation;
    public static final Transformation imageTransformation = roundTransformation;
    public static final Transformation previewImageTransform = noOpTransformation;

    /**
     * Keeps both the context passed in and its application context, so the stored context lasts as
     * long as the caller's.
     */
    public static void initialize(Context ctx) {
        context = ctx;
        setAppContext(ctx.getApplicationContext());
    }

    /** Starts (or continues) the reporting session and marks the user active now. */
    public static void initSession() {
        getOrCreateSessionId();
        saveLastActivityTime();
    }

    /** Reports the app open (and the EU check that rides on it) for this launch. */
    public static void initTracking() {
        sendAppOpen();
    }

    /** Work left for the next launch: the push settings sync that failed last time. */
    public static void runPendingTask() {
        // Runs only while AppConfig still asks for a push settings sync and an application context
        // is set; otherwise the request stays pending.
        if (AppConfig.needsPushServerSync && appContext != null) {
            syncNotificationSettings(appContext);
        }
    }

    /** A boolean stored in AppConfig under the key; false when absent or not a boolean. */
    public static boolean getFlag(String key) {
        Object value = AppConfig.all().get(key);
        // The instanceof test covers both a missing key and a value of another type, so a stored
        // "true" string gives false.
        return value instanceof Boolean && (Boolean) value;
    }

    /** True when the time (ms) stored in AppConfig under the key is less than days old. */
    public static boolean isWithinDays(String key, int days) {
        Object value = AppConfig.all().get(key);
        if (!(value instanceof Long)) {
            return false;
        }
        // The 24L makes the product a long, so a large day count does not overflow an int. For
        // days = 7 the limit is 604,800,000 ms, and a time stored 3 days ago (259,200,000 ms)
        // gives true. A stored time in the future gives a negative difference, which also counts
        // as within.
        return System.currentTimeMillis() - (Long) value < days * 24L * 60 * 60 * 1000;
    }

    public static boolean hasValue(String value) {
        // Trimming first makes a string of only white space count as having no value.
        return value != null && !TextUtils.isEmpty(value.trim());
    }

    public static boolean hasText(String value) {
        return hasValue(value);
    }

    public static boolean isLoggedIn() {
        // Logged in means only that the stored auth key is not blank; the key is not checked with
        // the server.
        return hasValue(AppPreferences.authKey);
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getDeviceInfo() {
        return "(Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }

    public static void showKeyboard(Context ctx, View view) {
        // A null view is ignored. Focus is requested first so the soft keyboard opens for this
        // view.
        if (view == null) return;
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * createAlert, createDialog and createAlertDialog all return the same OK dialog builder, which
     * the caller still has to show.
     */
    public static MaterialDialog.Builder createAlert(Context ctx, String title, String message) {
        return createOkDialog(ctx, title, message);
    }

    public static MaterialDialog.Builder createDialog(Context ctx, String title, String message) {
        return createOkDialog(ctx, title, message);
    }

    public static MaterialDialog.Builder createAlertDialog(Context ctx, String title, String message) {
        return createOkDialog(ctx, title, message);
    }

    public static void handleInvalidAuthToken(Context ctx) {
        handleInvalidAuth(ctx);
    }

    public static void showScreenError(Context ctx) {
        if (ctx != null) {
            // A null context shows nothing.
            Toast.makeText(ctx, ctx.getString(R.string.thread_retrieve_error_message), Toast.LENGTH_LONG).show();
        }
    }

    public static void resetSessionTimer(Activity activity) {
        saveLastActivityTime();
    }

    public static void resetInactivityTimer(Activity activity) {
        InactivityMonitor.resetInactivityTimer(activity);
    }

    public static void onUserInteraction(Activity activity) {
        // The session time is always refreshed, while the inactivity timer is only reset when
        // tracking is on. When that timer has run out, resetting it also renews the session id.
        resetSessionTimer(activity);
        if (InactivityMonitor.inactivityTracking) {
            InactivityMonitor.resetInactivityTimer(activity);
        }
    }

    public static String getTimeAgo(String date) {
        return timeAgoFromString(date);
    }

    public static String getTimeAgo(long timestamp) {
        return timeAgo(timestamp);
    }

    public static int getScaledWidth(Context ctx, int percent) {
        // The multiplication comes before the division, so 1080 px at 33% gives 35640 / 100 = 356;
        // the integer division drops the remainder.
        return ctx.getResources().getDisplayMetrics().widthPixels * percent / 100;
    }

    /** Counts words separated by white space. */
    public static int wordCount(String text) {
        // A null or blank text has no words. Trimming keeps leading white space from producing an
        // empty first token, so "  a b\tc " counts 3.
        if (text == null || text.trim().isEmpty()) return 0;
        return text.trim().split("\\s+").length;
    }

    /** Length of the text without white space. */
    public static int contentLength(String text) {
        // Every white space character is removed, so "a b\nc" gives 3.
        return text == null ? 0 : text.replaceAll("\\s", "").length();
    }

    public static boolean isNumeric(String text) {
        if (text == null || text.isEmpty()) return false;
        try {
            // "$" and "," are stripped before parsing, so "$1,299.99" is numeric. Anything
            // Double.parseDouble accepts also passes, such as "1e3".
            Double.parseDouble(text.replace("$", "").replace(",", ""));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** A price of at most two decimals, e.g. "12", "12.5", "$1,299.99". */
    public static boolean isValidPrice(String price) {
        // "12.345" fails because of its three decimals, and ".5" fails because at least one digit
        // must come before the point.
        return price != null && price.replace("$", "").replace(",", "").trim().matches("\\d+(\\.\\d{1,2})?");
    }

    /** The first http(s) URL in shared text, or the text itself when it holds none. */
    public static String filterSharedTextForUrls(String text) {
        if (text == null) return null;
        Matcher matcher = Pattern.compile("https?://\\S+").matcher(text);
        // The match runs to the next white space character, so punctuation right after a link
        // stays part of it.
        return matcher.find() ? matcher.group() : text;
    }

    public static String normalizeImageUrl(String url) {
        if (url == null) return null;
        String trimmed = url.trim();
        // A protocol-relative URL starting with "//" gets "https:" in front; anything else is only
        // trimmed.
        return trimmed.startsWith("//") ? "https:" + trimmed : trimmed;
    }

    public static String toAbsoluteUrl(String url) {
        String normalized = normalizeImageUrl(url);
        // Anything starting with "http" is returned as is. Other paths are joined to mainSiteUrl
        // after one leading "/" is dropped, so "/img/a.png" and "img/a.png" give the same result.
        if (normalized == null || normalized.startsWith("http")) return normalized;
        return ApiConstants.mainSiteUrl + (normalized.startsWith("/") ? normalized.substring(1) : normalized);
    }

    public static String imageUrlForUpload(String url) {
        return toAbsoluteUrl(url);
    }

    /** One entry of the images array of a posted deal. */
    public static JsonObject toImagesJson(String url) {
        JsonObject image = new JsonObject();
        image.addProperty("url", imageUrlForUpload(url));
        return image;
    }

    /** Ad targeting values are lower case with spaces and punctuation replaced by "_". */
    public static String toTargetingValue(String value) {
        if (value == null) return "";
        // Lower-cases with the default locale, then turns each run of other characters into one
        // "_". "Home & Garden!" becomes "home_garden_", and non-ASCII letters are replaced too.
        return value.trim().toLowerCase().replaceAll("[^a-z0-9]+", "_");
    }

    public static List<String> toTargetingValues(List<String> values) {
        List<String> result = new ArrayList<>();
        // A null list gives an empty list.
        if (values != null) {
            for (String value : values) result.add(toTargetingValue(value));
        }
        return result;
    }

    /** The URL the server calls back when the deal's buy link is clicked. */
    public static String getClickCallbackUrl(Deal deal) {
        if (deal == null) return "";
        return ApiConfig.baseUrl + "click/" + deal.getThreadId();
    }

    public static void onThreadOpened(BaseModel thread, Context ctx) {
        recordThreadView(thread, ctx);
    }

    /** The forums a deal alert watches, as its analytics event carries them ("ForumId": "9, 12"). */
    public static void addForumData(List<Integer> forumIds, Bundle params) {
        if (forumIds != null && !forumIds.isEmpty()) {
            // [9, 12] gives "9, 12". A null or empty list leaves the key out of the bundle
            // altogether.
            params.putString("ForumId", TextUtils.join(", ", forumIds));
        }
    }

    public static void prepareScreenRequest(Context ctx) {
        // Writes into the shared requestInfo, overwriting earlier values. screenwidth is added
        // only when a context is given, so a null context keeps whatever width is already there.
        requestInfo.put("appversion", AppPreferences.versionName);
        requestInfo.put("appdevice", "android");
        requestInfo.put("osversion", Build.VERSION.RELEASE);
        if (ctx != null) {
            requestInfo.put("screenwidth", ctx.getResources().getDisplayMetrics().widthPixels);
        }
    }

    public static void clearHeaderCache() {
        // Empties requestInfo; the next request carries no device facts until prepareScreenRequest
        // or reloadHeaders fills it again.
        requestInfo.clear();
    }

    public static void reloadHeaders() {
        prepareScreenRequest(appContext);
    }

    // Maps of id -> name kept as JSON in the default preferences (stores, categories with alerts).
    public static Map<Integer, String> getStoredMap(Context ctx, String key) {
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        // A missing key gives a null string, which Gson turns into null, and that becomes an empty
        // map. The TypeToken makes Gson parse the JSON keys back into Integer, and the
        // LinkedHashMap keeps the stored order.
        Map<Integer, String> map = new Gson().fromJson(prefs.getString(key, null), new TypeToken<LinkedHashMap<Integer, String>>() {}.getType());
        return map == null ? new LinkedHashMap<Integer, String>() : map;
    }

    public static void saveStoredMap(Context ctx, Map<Integer, String> map, String key) {
        // commit writes at once on the calling thread, so a read right after sees the new map.
        android.preference.PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext())
                .edit().putString(key, new Gson().toJson(map)).commit();
    }

    public static Map<Integer, String> getIntStringMap(Context ctx, String key) {
        return getStoredMap(ctx, key);
    }

    public static void saveIntStringMap(Context ctx, Map<Integer, String> map, String key) {
        saveStoredMap(ctx, map, key);
    }

    /** The category preferences as id -> "like"/"neutral"/"dislike". */
    public static Map<Integer, String> getCategoryPreferences(Context ctx) {
        return getStoredMap(ctx, "category_preferences_map");
    }

    public static Set<Integer> getOnboardingSelections(Context ctx) {
        // Only the keys count as selections; the stored values are ignored.
        Set<Integer> selections = new LinkedHashSet<>(getStoredMap(ctx, "onboarding_selections").keySet());
        return selections;
    }

    public static void saveOnboardingSelections(Context ctx, Collection<Integer> selections) {
        Map<Integer, String> map = new LinkedHashMap<>();
        if (selections != null) {
            // Each id maps to "selected", so duplicate ids collapse into one entry.
            for (Integer id : selections) map.put(id, "selected");
        }
        saveStoredMap(ctx, map, "onboarding_selections");
    }

    /** Reads an XML map resource: &lt;map&gt;&lt;entry key="..."&gt;value&lt;/entry&gt;&lt;/map&gt;. */
    public static Map<String, String> parseXmlMap(Context ctx, int xmlId) {
        Map<String, String> map = new HashMap<>();
        try {
            XmlResourceParser parser = ctx.getResources().getXml(xmlId);
            String key = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // An entry start tag records its key, and the next text event becomes that key's
                // value. Until some text arrives, the key stays pending.
                if (event == XmlPullParser.START_TAG && "entry".equals(parser.getName())) {
                    key = parser.getAttributeValue(null, "key");
                } else if (event == XmlPullParser.TEXT && key != null) {
                    // A repeated key overwrites the earlier value.
                    map.put(key, parser.getText());
                    key = null;
                }
                event = parser.next();
            }
            parser.close();
        } catch (Exception e) {
            // On any failure the entries read so far are still returned.
            Log.e(TAG, "parseXmlMap: " + e);
        }
        return map;
    }

    /** Keeps the banner for the ad unit so it can be found again, and sets it up. */
    public static void registerAdView(String adUnitId, WeakReference<AdManagerAdView> adView, AdSize[] sizes, int position) {
        // Registering a unit id again replaces the earlier view for it.
        adViews.put(adUnitId, adView);
        setupAdManagerAdView(adUnitId, adView, sizes, position);
    }

    public static void setupAdManagerAdView(String adUnitId, WeakReference<AdManagerAdView> adView, AdSize[] sizes, int position) {
        AdManagerAdView view = adView == null ? null : adView.get();
        // A null or cleared reference makes setup a no-op.
        if (view == null) return;
        view.setAdUnitId(adUnitId);
        // A null or empty size array falls back to a single standard banner.
        view.setAdSizes(sizes != null && sizes.length > 0 ? sizes : new AdSize[]{AdSize.BANNER});
    }

    /**
     * Loads an Ad Manager ad with the app's targeting (version, campaign, source, format) plus the
     * header-bidding response when there is one.
     */
    public static void loadDfpAd(DTBAdResponse bidResponse, String appVersion, AdLoader loader, String category,
                                 String subCategory, String brand, String pageType, boolean isFrontpage, String tag,
                                 String format, int position, int page, AdLoadOptions options) {
        // Without a loader, nothing is requested.
        if (loader == null) return;
        // With a bid response, the builder starts from the one DTBAdUtil creates from that
        // response; otherwise it starts from a plain builder. The five keys are always set, and a
        // missing source is sent as "organic".
        AdManagerAdRequest.Builder builder = (bidResponse != null
                ? DTBAdUtil.INSTANCE.createAdManagerAdRequestBuilder(bidResponse) : new AdManagerAdRequest.Builder())
                .addCustomTargeting("appversion", appVersion)
                .addCustomTargeting("source", AppConfig.source != null ? AppConfig.source : "organic")
                .addCustomTargeting("fp", isFrontpage ? "1" : "0")
                .addCustomTargeting("pos", String.valueOf(position))
                .addCustomTargeting("page", String.valueOf(page));
        // The optional keys are added only when non-null. tag and format go out as given, while
        // cat, scat, brand and ptype pass through toTargetingValue.
        if (AppConfig.campaignId != null) builder.addCustomTargeting("campaignid", AppConfig.campaignId);
        if (tag != null) builder.addCustomTargeting("tag", tag);
        if (format != null) builder.addCustomTargeting("format", format);
        if (category != null) builder.addCustomTargeting("cat", toTargetingValue(category));
        if (subCategory != null) builder.addCustomTargeting("scat", toTargetingValue(subCategory));
        if (brand != null) builder.addCustomTargeting("brand", toTargetingValue(brand));
        if (pageType != null) builder.addCustomTargeting("ptype", toTargetingValue(pageType));
        // Options are applied after all the built-in targeting, just before the request is built.
        if (options != null) options.apply(builder);
        loader.loadAd(builder.build());
    }
}
