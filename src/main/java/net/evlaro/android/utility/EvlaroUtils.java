/*
 * Static helpers shared across the app: keyboard and unit conversion, date and count formatting,
 * device identity and signed timestamp tokens, notification channel checks with push-server sync,
 * and small per-user histories saved as Java-serialized files in app storage. Remote-config
 * variables fill the static banner and top-deals fields through the apply*Config and load*Config
 * methods. createHeroBanner, createCategoriesBanner and createAnnouncementBar then read those
 * fields, so the matching check*Variant call should come first. The GDPR, network-error and
 * what's-new modals each keep one static Dialog, and network callbacks close and rebuild that
 * dialog through the static gdprState field. Search history is kept as a JSON list in AppConfig,
 * and the gradient image transformations need setAppContext to have run first.
 */
package net.evlaro.android.utility;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.fragment.app.Fragment;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.heapanalytics.android.internal.HeapInternal;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.newrelic.agent.android.NewRelic;
import com.squareup.picasso.Transformation;
import com.taplytics.sdk.TaplyticsVar;
import com.taplytics.sdk.TaplyticsVarListener;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.BlackFridayActivity;
import net.evlaro.android.CyberWeekActivity;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.EvlaroLauncher;
import net.evlaro.android.WebviewActivity;
import net.evlaro.android.categories.CategoriesFragment;
import net.evlaro.android.deals.DealsFragment;
import net.evlaro.android.model.ApiResponse;
import net.evlaro.android.model.AppOpen;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.CategoryPreferences;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.DealAlert;
import net.evlaro.android.model.DealAlerts;
import net.evlaro.android.model.SearchCategory;
import net.evlaro.android.model.SearchHistory;
import net.evlaro.android.model.StickyDeal;
import net.evlaro.android.model.User;
import net.evlaro.android.more.login.LoginActivity;
import net.evlaro.android.services.RetrofitFactory;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.services.EvlaroApiServices;

import okhttp3.RequestBody;

import okio.Buffer;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.json.JSONObject;

import retrofit.RetrofitError;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every member is static, so all fields below are process-wide state shared by every screen that
 * calls in, and a value set by one caller is what the next caller sees.
 */
public class EvlaroUtils {
    private static final String TAG = EvlaroUtils.class.getName();
    /**
     * Read by GradientTransformation and GradientRoundTransformation to turn dp into pixels; it
     * stays null until setAppContext runs, so that call must come before those transformations are
     * used.
     */
    public static Context appContext;
    /**
     * Per-banner on/off switches taken from the "android" key of each remote config; each
     * check*Variant call resets its switch to false before re-applying the config.
     */
    private static boolean heroBannerAndroid = false;
    private static boolean announcementAndroid = false;
    private static boolean categoriesBannerAndroid = false;
    /**
     * Reassigned every time a banner or the announcement bar is built; the touch listeners read it
     * when the finger lifts, and a true value keeps the link inside the hosting fragment instead
     * of opening a separate activity.
     */
    private static TaplyticsVar<Boolean> preBlackFridayVar;
    /**
     * Default banner values used until a remote config supplies replacements;
     * createAnnouncementBar appends a query parameter to announcementUrl itself, not to a copy.
     */
    private static String announcementUrl = "https://www.site.example/blackfriday/webview/comingsoon_banner.php";
    private static String heroBannerUrl = "http://banner.example";
    private static String announcementLink = ApiConstants.promoLink;
    private static String heroBannerLink = ApiConstants.promoLink;
    private static String categoriesBannerUrl = "http://banner.example";
    private static String categoriesBannerLink = ApiConstants.promoLink;
    /**
     * Tracking ids are spliced into analytics action names such as "HeroBanner:<id>:Tap", and they
     * are also sent to the opened screen as the ReferenceString extra.
     */
    private static String announcementTrackingId = "PreBlackFriday";
    private static String heroTrackingId = "PreBlackFriday";
    private static String categoriesTrackingId = "PreBlackFriday";
    /**
     * Background colours are hex digits without a leading '#'; the banner builders prefix '#'
     * before Color.parseColor, so "EDEDED" becomes "#EDEDED".
     */
    private static String announcementBackground = "EDEDED";
    private static String heroBackground = "EDEDED";
    private static String categoriesBackground = "EDEDED";
    /**
     * When false, the banner is built without a close button, so the user cannot dismiss it.
     */
    private static boolean heroAllowClose = true;
    private static boolean categoriesAllowClose = true;
    /**
     * Each remote-config listener stores its JSON here; both stay null until that listener has run
     * at least once.
     */
    private static JSONObject topDealsParams;
    private static JSONObject adscanParams;

    public static boolean unusedFlag = false;

    /**
     * Top-deals settings, overwritten by loadTopDealsConfig from the keys minprice, limit,
     * show_bar and since whenever those keys can be read.
     */
    public static int minPrice = 0;
    public static int topDealsLimit = 15;
    public static boolean showTopDealsBar = false;
    public static int sinceHours = 48;

    // Adscan params
    public static boolean adscanAndroid = false;
    /**
     * Adscan settings, overwritten by loadAdscanConfig from the keys android, limit, adscanType
     * and sort.
     */
    public static int adscanLimit = 5;
    public static String adscanSort = "featured";
    public static String adscanType;

    public static int pageOffset = 0;
    public static int retryLimit = 5;

    /**
     * One-based row numbers that isAdPosition treats as ads; they are public and mutable, and
     * resetAdPositions puts back these starting values.
     */
    public static int adPositionOne = 7;
    public static int adPositionTwo = 16;
    public static int adPositionThree = 25;
    public static int adPositionFour = 34;
    public static int adPositionFive = 43;
    public static int searchAdPosition = 7;
    /**
     * One instance of each modal is kept; the show methods reuse it only when its owner activity
     * is the activity now asking, and otherwise build a new one.
     */
    private static Dialog gdprDialog;
    private static Dialog whatsNewDialog;
    private static Dialog networkErrorDialog;

    /**
     * Intent extra key that openLoginScreen sets to true on the login intent.
     */
    public static String forcedLogoutExtra = "forced_logout";

    /**
     * Created on first use in showWhatsNewModal and reused after that.
     */
    private static FirebaseFirestore firestore = null;

    /*
    Tracking lists
     */
    public static ArrayList<String> mediaSources;
    /**
     * Filled from string-array resources by loadTrackingLists; isTrackedSource iterates both
     * lists, so loadTrackingLists must run first.
     */
    public static ArrayList<String> campaigns;
    /**
     * Set to true at the end of logout and cleared by restartApp.
     */
    public static boolean loggedOut = false;
    /**
     * Shared by showGdprModal, its button handlers and the confirmEuStatus callbacks; it outlives
     * any one dialog, so a rebuilt modal opens in whatever state the last callback left.
     */
    private static int gdprState = 0;
    /*
    States:
    0: Before UI is shown (confirm)
    1: Initial confirm modal (logged in)
    2: Confirming with API (spinner and disabling)
    3: Shown warning (logged in)
    4: Shown warning (logged out)
    5: Shown error
     */
    private static boolean euConfirmed = false;
    /**
     * In-memory copy of the sticky-deals file, filled on the first getStickyDeals call;
     * saveStickyDeals writes only the file and leaves this field as it is.
     */
    private static Map<Integer, StickyDeal> stickyDeals;

    /**
     * Drops the fraction when it is zero, so 2.0 prints as "2" and 2.5 as "2.5"; formatShortCount
     * uses it.
     */
    public static DecimalFormat oneDecimalFormat = new DecimalFormat("#.#");

    /**
     * Shared SimpleDateFormat instances carry mutable parse state, so each one gives reliable
     * results only when used from one thread at a time; the formats without a Locale follow the
     * device's default locale.
     */
    public static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("EEE, MMM d", Locale.ENGLISH);
    public static final SimpleDateFormat dayMonthLongFormat = new SimpleDateFormat("EEEE, MMMM d", Locale.ENGLISH);
    public static final SimpleDateFormat monthDayYearFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);
    public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("M-d-yyyy");
    public static final SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("h:mm a");
    /**
     * Z expects a numeric zone offset such as +0000, so parsing needs the full timestamp including
     * offset, as in "yyyy-MM-ddTHH:mm:ss+0000".
     */
    public static final SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    public static final SimpleDateFormat slashDateFormat = new SimpleDateFormat("MM/dd/yyyy");
    public static final SimpleDateFormat hour12Format = new SimpleDateFormat("hh:mm a");

    public static String dateFormatPattern = "MMM d, yyyy";
    /**
     * Built once from dateFormatPattern when the class loads; changing dateFormatPattern
     * afterwards does not change this formatter, which formatTimestamp uses.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);

    /**
     * Shows up the soft keyboard
     *
     * @param context - current context
     */
    public static void showKeyboard(final Context context) {
        if (context != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // toggleSoftInput flips the keyboard state, so calling this while the keyboard is
                // already showing hides it.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    /**
     * Hides the keyboard
     *
     * @param context - current context
     * @param editText - edit text field
     */
    public static void hideKeyboard(final Context context, final View editText) {
        if (context != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null && editText != null) {
                // Any view attached to the target window will do, because the window token, not
                // the view itself, identifies the keyboard's owner.
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Returns null both for a null string and for any parse failure, since every exception is
     * swallowed; callers must null-check and cast the result to the class they passed.
     */
    public static Object fromJson(final String json, final Class classOfObject) {
        Object object = null;
        if (json != null) {
            try {
                final Gson gson = new Gson();
                object = gson.fromJson(json, classOfObject);
            } catch (final Exception ignored) {}
        }

        return object;
    }

    public static boolean isAdPosition(final int position) {
        boolean isAdPosition;
        // The position is zero-based here, so the ad positions are compared against position + 1.
        // With adPositionOne 7, index 6 is an ad position.
        final int rowNumber = position + 1;
        if (rowNumber == adPositionOne || rowNumber == adPositionTwo || rowNumber == adPositionThree ||
                rowNumber == adPositionFour || rowNumber == adPositionFive) {
            isAdPosition = true;
        } else {
            isAdPosition = false;
        }

        return isAdPosition;
    }

    /**
     * Stores a reference to the application's context we can use it as needed.
     *
     * @param context - current context
     */
    public static void setAppContext(final Context context) {
        appContext = context;
    }

    /**
     * Gson writes the object using its runtime type; the class argument plays no part in the
     * output.
     */
    public static String toJson(final Object object, final Class classOfObject) {
        final Gson gson = new Gson();
        return gson.toJson(object);
    }

    /**
     * Truncates instead of rounding: 10 dp at density 2.625 is 26.25 px and returns 26.
     */
    public static int dpToPx(final Context context, final int dp) {
        final double scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    /**
     * Builds a string shaped like the platform's default Dalvik user agent, for example
     * "Dalvik/2.1.0 (Linux; U; Android 9; ModelX Build/ABC123)".
     */
    public static String getUserAgent() {
        String version;
        final StringBuilder result = new StringBuilder(64);
        result.append("Dalvik/");
        result.append(System.getProperty("java.vm.version"));
        result.append(" (Linux; U; Android ");

        version = Build.VERSION.RELEASE;
        // An empty release string is replaced by "1.0" so the version slot is never blank.
        result.append(version.length() > 0 ? version : "1.0");

        // add the model for the release build
        if ("REL".equals(Build.VERSION.CODENAME)) {
            final String model = Build.MODEL;
            if (model.length() > 0) {
                result.append("; ");
                result.append(model);
            }
        }
        final String id = Build.ID;
        if (id.length() > 0) {
            result.append(" Build/");
            result.append(id);
        }
        result.append(")");
        return result.toString();
    }

    /**
     * Only exact matches of the four standard densities map to buckets 1 to 4; any other dpi, such
     * as 120, 420 or 640, falls to 5.
     */
    public static int getDensityBucket(final Context context) {
        final int densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        switch (densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM:
                return 1;
            case DisplayMetrics.DENSITY_HIGH:
                return 2;
            case DisplayMetrics.DENSITY_XHIGH:
                return 3;
            case DisplayMetrics.DENSITY_XXHIGH:
                return 4;
            default:
                return 5;
        }
    }

    /**
     * Rounds the display width in pixels up to the next bucket: 800 becomes 1080, and anything
     * wider than 1080, such as 1440, is reported as 1280.
     */
    public static int getScreenWidthBucket(final Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        if (width <= 480) {
            width = 480;
        } else if (width <= 720) {
            width = 720;
        } else if (width <= 1080) {
            width = 1080;
        } else {
            width = 1280;
        }

        return width;
    }

    /**
     * Returns the current time in seconds...as a string
     *
     * @return time in the form of a string
     */
    public static String getUnixTimestamp() {
        return Long.toString(System.currentTimeMillis() / 1000);
    }

    public static File getCacheDirectory(final Activity activity) {
        // The external cache directory can be null when shared storage is not available, and
        // callers receive that null.
        return activity.getExternalCacheDir();
    }

    /**
     * Returns the builder, not a shown dialog, so the caller must call show(); the only button is
     * a green OK with no click action.
     */
    public static MaterialDialog.Builder createOkDialog(final Context context, final String title, final String message) {
        return new MaterialDialog.Builder(context).title(title).content(message).positiveText(R.string.ok)
                .positiveColor(ContextCompat.getColor(context, R.color.material_design_green));
    }

    public static MaterialDialog.Builder createLogoutDialog(final Context context, final String title, final String message, final String action) {
        return new MaterialDialog.Builder(context).title(title).content(message).positiveText(R.string.ok)
                .positiveColor(ContextCompat.getColor(context, R.color.material_design_green)).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(final MaterialDialog dialog, final DialogAction which) {
                        // A switch on a String needs a non-null action; only "logout" does extra
                        // work, and any other value just closes the dialog.
                        switch (action) {
                            case "logout":
                                // logout runs before the login screen opens, so the stored
                                // credentials are already cleared when LoginActivity starts.
                                logout(context);
                                openLoginScreen(context);
                                break;
                        }
                    }
                });
    }

    /**
     * Returns a signed token for the current unix timestamp.
     *
     * @return - unix timestamp signed with an app api key
     */
    public static String getTimestampToken() {
        // The result reads "<seconds>-<hash>", for example "1700000000-" followed by 40 lowercase
        // hex digits, and it changes every second.
        return signToken(getUnixTimestamp());
    }

    /**
     * Sign a string timestamp and return a token
     *
     * @return - sign a time stamp
     */
    public static String signToken(final String timestamp) {
        // The hash covers the timestamp joined to a fixed suffix, so a receiver that knows the
        // suffix can recompute the hash and compare.
        return timestamp + "-" + sha1Hex(timestamp + "TOKEN_SALT_PLACEHOLDER");
    }

    public static int getVersionCode(final Activity activity) {
        int versionCode;
        try {
            final PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            // A failed package lookup yields 0 here, while getAppVersion(Context) falls back to 1
            // in the same case.
            versionCode = 0;
        }

        return versionCode;
    }

    public static String getVersionName(final Activity activity) {
        // Stays "" on lookup failure; showWhatsNewModal uses this value in both the modal title
        // and the document id it fetches.
        String versionName = "";
        try {
            final PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
        }

        return versionName;
    }

    /**
     * Returns a 16 digit hex string of the user device ID, falling back to a stored or newly
     * generated random ID when ANDROID_ID is missing or malformed.
     *
     * @param cResolver content resolver
     * @return 16 digit hex string
     */
    public static String getDeviceId(final ContentResolver cResolver) {
        // Java assertions are disabled unless explicitly turned on, so a null resolver is not
        // normally stopped by this line.
        assert (cResolver != null);
        String androidId = Settings.Secure.getString(cResolver, Settings.Secure.ANDROID_ID);
        // ANDROID_ID is accepted only when it is exactly 16 characters; anything else goes through
        // the fallback.
        if (androidId == null || androidId.length() != 16) {
            if (!TextUtils.isEmpty(AppPreferences.fallbackUuid) && AppPreferences.fallbackUuid.length() == 16) {
                androidId = AppPreferences.fallbackUuid;
            } else {
                UUID uuid = UUID.randomUUID();
                // The upper 64 bits of a random UUID, printed as 16 uppercase hex digits with
                // leading zeros kept, so the fallback has the same length as a normal ANDROID_ID.
                androidId = String.format("%016X", uuid.getMostSignificantBits());
                Log.e("getUID", "Generated Fallback UUID: " + androidId);
                // Saved under "fallback_uuid" so later calls reuse this id instead of generating a
                // new one.
                AppPreferences.setString("fallback_uuid", androidId);
            }
        }

        return androidId;
    }

    public static boolean isKeyboardShown(final View rootView) {
        // Treats the keyboard as open when the view is below 85% of its root's height; for
        // example, 1200 of 1920 is 62.5%, which returns true.
        return (((double) rootView.getHeight()) / rootView.getRootView().getHeight()) * 100 < 85;
    }

    public static double pxToDp(final Context context, final double px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns the hex encoded SHA-1 of the given string.
     *
     * @param value - string to hash
     * @return hex encoded hash
     */
    public static String sha1Hex(final String value) {
        // String.getBytes uses the platform charset, which is UTF-8 on Android; Hex.encodeHex
        // gives lowercase digits, so the result is always 40 characters.
        return new String(Hex.encodeHex(DigestUtils.sha1(value.getBytes())));
    }

    /**
     * Only 1, 21 and 31 take "st", 2 and 22 take "nd", and 3 and 23 take "rd"; every other value,
     * including 11, 12 and 13, gets "th".
     */
    public static String ordinalSuffix(final int date) {
        String ordinal = "th";
        switch (date) {
            case 1:
            case 21:
            case 31:
                ordinal = "st";
                break;
            case 2:
            case 22:
                ordinal = "nd";
                break;
            case 3:
            case 23:
                ordinal = "rd";
                break;
        }
        return ordinal;
    }

    public static String formatDealDate(final String dateString, final SimpleDateFormat dateFormatType) {
        Date date = null;
        final String prettyDateString;

        // Strings shorter than ten characters skip parsing and fall through to today's date.
        if (dateString != null && dateString.length() >= 10) {
            String monthDateString;
            try {
                // The first ten characters must be yyyy-MM-dd; characters 8 and 9 hold the day, so
                // a day of "22" appends "nd" to the formatted output.
                monthDateString = dateString.substring(0, 10);
                date = isoDateFormat.parse(monthDateString);
                String ordinalDay = dateString.substring(8, 10);
                final int day = Integer.valueOf(ordinalDay);

                // The suffix is added after the whole formatted string, so it lands next to the
                // day only for patterns that end with the day, such as dayMonthFormat.
                prettyDateString = dateFormatType.format(date) + ordinalSuffix(day);
                return prettyDateString;
            } catch (final ParseException ex) {
                Log.e(TAG, ex.toString());
            } catch (final Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        // Any parse or number failure ends here, and the current date is formatted without an
        // ordinal suffix.
        return dateFormatType.format(new Date());
    }

    public static String formatApiDate(final String dateString, final SimpleDateFormat dateFormatType) {
        Date date = null;
        final String prettyDateString;

        if (dateString != null && dateString.length() >= 10) {
            try {
                // Unlike formatDealDate, the whole string is parsed, so the time and zone offset
                // must also match apiDateFormat; any failure returns today's date.
                date = apiDateFormat.parse(dateString);
                prettyDateString = dateFormatType.format(date);
                return prettyDateString;
            } catch (final ParseException ex) {
                Log.e(TAG, ex.toString());
            } catch (final Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        return dateFormatType.format(new Date());
    }

    public static String formatTimestamp(final long timestamp) {
        final Calendar calendar = Calendar.getInstance();
        // The argument is in seconds and is multiplied by 1000 because Calendar works in
        // milliseconds.
        calendar.setTimeInMillis(timestamp * 1000);
        return dateFormat.format(calendar.getTime());
    }

    public static boolean isWithinMinutes(final Long postTime, final int minutes) {
        boolean isWithinMinutes = false;
        if (postTime != null) {
            // postTime is in milliseconds, as the DateTime(long) constructor expects.
            final DateTime joda_Posted_At_Date = new DateTime(postTime);
            final DateTime joda_Current_Date = new DateTime();
            final Period period = new Period(joda_Posted_At_Date, joda_Current_Date, PeriodType.minutes());
            // Period counts whole minutes only, so a post 90 seconds old counts as 1 minute; a
            // future time gives a negative count and also passes.
            if (period.getMinutes() <= minutes) {
                isWithinMinutes = true;
            }
        }
        return isWithinMinutes;
    }

    public static long parseApiDate(final String publishedAt) {
        long timestamp = 0;

        if (publishedAt != null) {
            try {
                final Date date = apiDateFormat.parse(publishedAt);
                // Returns seconds, not milliseconds; a null or unparseable value yields 0.
                timestamp = date.getTime() / 1000L;
            } catch (final ParseException ex) {
                Log.e(TAG, ex.toString());
            }
        }

        return timestamp;
    }

    public static String formatCompactNumber(final int number) {
        final DecimalFormat format;
        // The test is strictly greater than 1000, so 1000 prints as "1000" while 1500 prints as
        // "1.5K".
        if (number > 1000) {
            format = new DecimalFormat("#.#");
            return format.format((double) number / 1000) + "K";
        }
        return String.valueOf(number);
    }

    public static String formatCountK(final int number) {
        final String numberString;
        // Values from 1000 up are divided by 1000 and cut, not rounded, to one decimal: 1999 gives
        // 1.999 and prints as "1.9K".
        if (number >= 1000) {
            final DecimalFormat format = new DecimalFormat(".#");
            format.setRoundingMode(RoundingMode.DOWN);
            numberString = format.format((double) number / 1000) + "K";
        } else {
            numberString = String.valueOf(number);
        }
        return numberString;
    }

    public static String prefixDollar(final String price) {
        String dollarPrice = null;

        if (price != null) {
            // A "$" is added only when the text parses as a float: "12.99" becomes "$12.99",
            // "Free" stays "Free", and null returns null.
            if (!price.startsWith("$")) {
                try {
                    Float.valueOf(price);
                    dollarPrice = "$" + price;
                } catch (java.lang.NumberFormatException nfe) {
                    dollarPrice = price;
                }
            } else {
                dollarPrice = price;
            }
        }

        return dollarPrice;
    }

    /**
     * Picks the largest unit with a non-zero whole count: 25 hours ago has diffDays 1 and returns
     * "1 Day Ago", 90 minutes ago returns "1 Hour Ago", and future times fall through to "A Little
     * While Ago".
     */
    public static String timeAgoFromString(final String dateString) {
        String timeAgo = null;
        try {
            Long timeStamp = apiDateFormat.parse(dateString).getTime();
            final long diff = System.currentTimeMillis() - timeStamp;
            final long diffMinutes = diff / (60 * 1000);
            final long diffHours = diff / (60 * 60 * 1000);
            final long diffDays = diff / (24 * 60 * 60 * 1000);

            if (diffDays > 0) {
                if (diffDays == 1) {
                    timeAgo = "1 Day Ago";
                } else {
                    // Day counts pass through formatThousands, so 1500 days reads "1,500 Days
                    // Ago"; hour and minute counts have no grouping.
                    timeAgo = EvlaroUtils.formatThousands(diffDays) + " Days Ago";
                }
            } else if (diffHours > 0) {
                if (diffHours == 1) {
                    timeAgo = "1 Hour Ago";
                } else {
                    timeAgo = diffHours + " Hours Ago";
                }
            } else if (diffMinutes > 0) {
                if (diffMinutes == 1) {
                    timeAgo = "1 Minute Ago";
                } else {
                    timeAgo = diffMinutes + " Minutes Ago";
                }
            } else {
                timeAgo = "A Little While Ago";
            }
        } catch (final ParseException ex) {
            Log.e(TAG, ex.toString());
            timeAgo = "A Little While Ago";
        }

        return timeAgo;
    }

    /**
     * Same wording as timeAgoFromString, but it takes seconds and catches every exception instead
     * of only ParseException.
     */
    public static String timeAgo(final long timestamp) {
        String timeAgo = null;
        try {
            final long diff = System.currentTimeMillis() - (timestamp * 1000);
            final long diffMinutes = diff / (60 * 1000);
            final long diffHours = diff / (60 * 60 * 1000);
            final long diffDays = diff / (24 * 60 * 60 * 1000);

            if (diffDays > 0) {
                if (diffDays == 1) {
                    timeAgo = "1 Day Ago";
                } else {
                    timeAgo = EvlaroUtils.formatThousands(diffDays) + " Days Ago";
                }
            } else if (diffHours > 0) {
                if (diffHours == 1) {
                    timeAgo = "1 Hour Ago";
                } else {
                    timeAgo = diffHours + " Hours Ago";
                }
            } else if (diffMinutes > 0) {
                if (diffMinutes == 1) {
                    timeAgo = "1 Minute Ago";
                } else {
                    timeAgo = diffMinutes + " Minutes Ago";
                }
            } else {
                timeAgo = "A Little While Ago";
            }
        } catch (final Exception ex) {
            Log.e(TAG, ex.toString());
            timeAgo = "A Little While Ago";
        }

        return timeAgo;
    }

    /**
     * Compact form of the same logic; anything under a minute, and a parse failure, both read "1m
     * ago".
     */
    public static String timeAgoShort(final String dateString) {
        String timeAgo;
        try {
            final Long timeStamp = apiDateFormat.parse(dateString).getTime();
            final long diff = System.currentTimeMillis() - timeStamp;
            final long diffMinutes = diff / (60 * 1000);
            final long diffHours = diff / (60 * 60 * 1000);
            final long diffDays = diff / (24 * 60 * 60 * 1000);

            if (diffDays > 0) {
                if (diffDays == 1) {
                    timeAgo = "1d ago";
                } else {
                    timeAgo = diffDays + "d ago";
                }
            } else if (diffHours > 0) {
                if (diffHours == 1) {
                    timeAgo = "1h ago";
                } else {
                    timeAgo = diffHours + "h ago";
                }
            } else if (diffMinutes > 0) {
                if (diffMinutes == 1) {
                    timeAgo = "1m ago";
                } else {
                    timeAgo = diffMinutes + "m ago";
                }
            } else {
                timeAgo = "1m ago";
            }
        } catch (final ParseException ex) {
            Log.e(TAG, ex.toString());
            timeAgo = "1m ago";
        }

        return timeAgo;
    }

    public static String nullToEmpty(final String stringValue) {
        return stringValue == null ? "" : stringValue;
    }

    /**
     * From Android O the answer comes from the deal-alert notification channel; before that, the
     * stored preference is used as it is.
     */
    public static boolean isDealAlertsEnabled(final Context context) {
        boolean dealAlertEnabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dealAlertEnabled = isChannelEnabled("2_neo_deal_alerts", context);
        } else {
            dealAlertEnabled = AppPreferences.alertNotifications;
        }
        return dealAlertEnabled;
    }

    public static boolean isFrontpageNotificationsEnabled(final Context context) {
        // Starts true, so on older releases any failure in the reflective lookup below reports
        // notifications as enabled.
        boolean frontpageEnabled = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            frontpageEnabled = isChannelEnabled("1_neo_fp_notifications", context);
        } else {
            // Before O there is no public API, so query the notification app op via reflection
            try {
                final AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                final ApplicationInfo appInfo = context.getApplicationInfo();

                final String pkg = context.getApplicationContext().getPackageName();
                final int uid = appInfo.uid;

                Class<?> appOpsClass;
                appOpsClass = Class.forName(AppOpsManager.class.getName());

                final Method checkOp = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                final Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                // OP_POST_NOTIFICATION is a static field, so the argument passed to get is ignored
                // and the op code is read directly.
                final int value = (Integer) opPostNotificationValue.get(Integer.class);
                // The op check uses the app's own uid and package, and only MODE_ALLOWED counts as
                // enabled.
                frontpageEnabled = ((Integer) checkOp.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, e.toString());
            } catch (NoSuchMethodException e) {
                Log.e(TAG, e.toString());
            } catch (NoSuchFieldException e) {
                Log.e(TAG, e.toString());
            } catch (InvocationTargetException e) {
                Log.e(TAG, e.toString());
            } catch (IllegalAccessException e) {
                Log.e(TAG, e.toString());
            } catch (Error e) {
                Log.e(TAG, e.toString());
            }
        }
        return frontpageEnabled;
    }

    /**
     * Does nothing before Android O; when a channel with this id already exists, Android keeps the
     * user's importance, light and vibration choices and only updates name and description.
     */
    public static void createNotificationChannel(String id, String name,
                                                  String description, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            channel.setLightColor(Color.argb(255, 0, 114, 188));
            channel.enableVibration(true);
            channel.enableLights(true);
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void deleteNotificationChannel(String id, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            notificationManager.deleteNotificationChannel(id);
        }
    }

    /**
     * Returns true on releases before O; from O on, turning off all of the app's notifications or
     * setting this channel's importance to none both report false.
     */
    public static boolean isChannelEnabled(String channelId, Context context) {
        boolean channelEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    context.getSystemService(NotificationManager.class);
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            if (!notificationManagerCompat.areNotificationsEnabled()) {
                channelEnabled = false;
            } else {
                NotificationChannel channel = mNotificationManager.getNotificationChannel(channelId);
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    channelEnabled = false;
                }
            }
        }
        return channelEnabled;
    }

    /**
     * Stores each channel's current state in preferences whenever it differs from the saved value
     * and raises the needs_push_server_sync flag, then tries to push the saved settings to the
     * server.
     */
    public static void syncNotificationSettings(Context context) {
        String frontpageId = context.getString(R.string.notifications_channel_id_frontpage);
        String dealAlertsId = context.getString(R.string.notifications_channel_id_deal_alerts);
        String forumId = context.getString(R.string.notifications_channel_id_forum_notifications);
        boolean frontpageEnabled = isChannelEnabled(frontpageId, context);
        boolean dealAlertsEnabled = isChannelEnabled(dealAlertsId, context);
        boolean forumEnabled = isChannelEnabled(forumId, context);

        if (AppPreferences.frontpageNotifications != frontpageEnabled) {
            AppConfig.setBoolean("needs_push_server_sync", true);
            AppPreferences.setBoolean("evlaro_fp_notifications", frontpageEnabled);
        }
        if (AppPreferences.alertNotifications != dealAlertsEnabled) {
            AppConfig.setBoolean("needs_push_server_sync", true);
            AppPreferences.setBoolean("evlaro_alert_notifications", dealAlertsEnabled);
        }
        if (AppPreferences.forumNotifications != forumEnabled) {
            AppConfig.setBoolean("needs_push_server_sync", true);
            AppPreferences.setBoolean("evlaro_forum_notifications", forumEnabled);
        }

        // The flag stays set after a failed or non-success response, so the next call sends the
        // settings again.
        if (AppConfig.needsPushServerSync) {
            // Nothing is sent without both a push id and an auth key, and the flag stays raised
            // until a later call can send.
            if (!TextUtils.isEmpty(AppPreferences.pushId) && !TextUtils.isEmpty(AppPreferences.authKey)) {
                int frontpageMode;
                int dealAlertFlag;
                int forumFlag;
                dealAlertFlag = AppPreferences.alertNotifications ? 1 : 0;
                forumFlag = AppPreferences.forumNotifications ? 1 : 0;
                // Frontpage notifications are sent as a mode value taken from AppPreferences, not
                // as the 0 or 1 flag the other two use.
                frontpageMode = AppPreferences.frontpageNotifications ? AppPreferences.fireDeals : AppPreferences.modeNone;

                ServiceHelper.getService().pushNotificationAuthenticated(AppPreferences.deviceId, AppPreferences.pushId,
                        frontpageMode, dealAlertFlag, forumFlag, AppPreferences.authKey, ServiceHelper.getServiceUrl(), EvlaroUtils
                                .getTimestampToken(), "android", ServiceHelper.getVersionCode(), new retrofit.Callback<BaseModel>() {
                            @Override
                            public void success(final BaseModel model, final retrofit.client.Response response) {
                                if (model != null) {
                                    final String status = model.getStatus();
                                    if ("success".equals(status)) {
                                        // Only a "success" status clears the flag; the failure
                                        // callback leaves it set.
                                        AppConfig.setBoolean("needs_push_server_sync", false);
                                    }
                                }
                            }

                            @Override
                            public void failure(final RetrofitError error) {

                            }
                        });
            }
        }
    }

    /**
     * The read list maps an insertion index to a thread id; a deal whose thread id is already
     * present is not added again, and a missing file starts an empty map.
     */
    public static void markDealRead(final Context context, final Deal deal) {
        Map<Integer, Integer> readDeals = loadReadUnreadList(context);
        if (readDeals == null) {
            readDeals = new HashMap<>();
        }
        if (deal != null && !readDeals.containsValue(deal.getThreadId())) {
            // The new entry's key is the current size, so a list with keys 0 to 2 stores the next
            // thread id under key 3.
            readDeals.put(readDeals.size(), deal.getThreadId());
            saveReadUnreadList(context, readDeals);
        }
    }

    public static void saveReadUnreadList(final Context context, final Map<Integer, Integer> readDealsList) {
        final FileOutputStream fos;
        try {
            // The file name carries the current user's id; if AppPreferences.user is null the
            // lookup throws, the catch swallows it, and nothing is written.
            fos = context.openFileOutput("read_unread_list" + AppPreferences.user.getId(), Context.MODE_PRIVATE);

            final ObjectOutputStream oos = new ObjectOutputStream(fos);

            // Above 10000 entries, keys 0 through 999 are removed from the caller's map before
            // writing, which under markDealRead's numbering are the oldest reads.
            if (readDealsList.size() > 10000) {
                for (int i = 0; i < 1000; i++) {
                    readDealsList.remove(i);
                }
            }

            oos.writeObject(readDealsList);
            oos.close();
            fos.close();
        } catch (final Exception ignore) {}
    }

    public static Map<Integer, Integer> loadReadUnreadList(final Context context) {
        Map<Integer, Integer> readDealIds;

        try {
            final FileInputStream fis;
            fis = context.openFileInput("read_unread_list" + AppPreferences.user.getId());
            final ObjectInputStream ois = new ObjectInputStream(fis);

            // The cast is unchecked; a missing file or any read error returns null, so callers
            // must handle null.
            readDealIds = (Map<Integer, Integer>) ois.readObject();

            ois.close();
            fis.close();
            return readDealIds;
        } catch (final Exception ignore) {
            return null;
        }
    }

    /**
     * Writes two files in one call: every alert's lowercased keywords keyed by list position, then
     * the tag ids of the category-only alerts.
     */
    public static void saveDealAlertKeywords(final Context context, final DealAlerts dealAlertsObject) {
        final Map<Integer, String> dealAlertsList = new HashMap<>();
        for (int n = 0; n < dealAlertsObject.getDealAlerts().size(); n++) {
            dealAlertsList.put(n, dealAlertsObject.getDealAlerts().get(n).getKeywords().toLowerCase());
        }

        saveDealAlerts(context, dealAlertsList);

        // Repeat for Categories alerts
        final Map<Integer, String> categoriesAlertsList = new HashMap<>();
        for (int n = 0; n < dealAlertsObject.getDealAlerts().size(); n++) {
            final DealAlert dealAlert = dealAlertsObject.getDealAlerts().get(n);

            // An alert counts as category-only when it has no brands, no stores and empty
            // keywords, and exactly one forum id equal to 9 and exactly one category.
            if ((dealAlert.getBrands() == null || dealAlert.getBrands().isEmpty()) &&
                    (dealAlert.getStores() == null || dealAlert.getStores().isEmpty()) &&
                    TextUtils.isEmpty(dealAlert.getKeywords()) && dealAlert.getForumId() != null &&
                    !dealAlert.getForumId().isEmpty() && dealAlert.getForumId().size() == 1 &&
                    dealAlert.getForumId().get(0) == 9 && dealAlert.getCategories() != null &&
                    !dealAlert.getCategories().isEmpty() && dealAlert.getCategories().size() == 1) {
                // Keys run 0, 1, 2 over the matches only, so they do not line up with positions in
                // the full alert list.
                categoriesAlertsList.put(categoriesAlertsList.size(), String.valueOf(dealAlertsObject.getDealAlerts().get(n).getCategories()
                        .get(0).getTagId()));
            }
        }

        saveCategoryAlerts(context, categoriesAlertsList);
    }

    public static void saveDealAlerts(final Context context, final Map<Integer, String> dealAlertsList) {
        final FileOutputStream fos;
        try {
            // Uses a fixed file name without the user id, unlike the read, sticky and
            // thread-history files.
            fos = context.openFileOutput("deal_alerts_list", Context.MODE_PRIVATE);

            final ObjectOutputStream oos = new ObjectOutputStream(fos);

            oos.writeObject(dealAlertsList);
            oos.close();
            fos.close();
        } catch (final Exception ignore) {}
    }

    public static Map<Integer, String> loadDealAlerts(final Context context) {
        Map<Integer, String> dealAlertsList;

        try {
            final FileInputStream fis;
            fis = context.openFileInput("deal_alerts_list");
            final ObjectInputStream ois = new ObjectInputStream(fis);

            dealAlertsList = (Map<Integer, String>) ois.readObject();

            ois.close();
            fis.close();
            return dealAlertsList;
        } catch (final Exception ignore) {}

        // Returns null on any failure, whereas loadCategoryAlerts and loadFavoriteCategories
        // return empty collections.
        return null;
    }

    public static void saveStickyDeals(final Context context, final Map<Integer, StickyDeal> stickyDeals) {
        final FileOutputStream fos;
        try {
            fos = context.openFileOutput("sticky_deals_record" + AppPreferences.user.getId(), Context.MODE_PRIVATE);

            final ObjectOutputStream oos = new ObjectOutputStream(fos);

            oos.writeObject(stickyDeals);
            oos.close();
            fos.close();
        } catch (final Exception ignore) {}
    }

    public static Map<Integer, StickyDeal> getStickyDeals(final Context context) {
        // Loads at most once per process; after the first call the cached map is returned without
        // reading the file, and a failed load leaves an empty map cached.
        if (stickyDeals == null) {
            try {
                final FileInputStream fis;
                fis = context.openFileInput("sticky_deals_record" + AppPreferences.user.getId());
                final ObjectInputStream ois = new ObjectInputStream(fis);

                final Map<Integer, StickyDeal> stickyDealsList = (Map<Integer, StickyDeal>) ois.readObject();

                ois.close();
                fis.close();
                stickyDeals = stickyDealsList;
            } catch (final Exception ignore) {
                stickyDeals = new HashMap<>();
            }
        }
        return stickyDeals;
    }

    public static void saveFavoriteCategories(final Context context, final Set<Integer> favoriteCategories) {
        final FileOutputStream fos;
        try {
            fos = context.openFileOutput("favorite_categories_list", Context.MODE_PRIVATE);

            final ObjectOutputStream oos = new ObjectOutputStream(fos);

            oos.writeObject(favoriteCategories);
            oos.close();
            fos.close();
        } catch (final Exception ignore) {}
    }

    public static Set<Integer> loadFavoriteCategories(final Context context) {
        Set<Integer> favoriteCategories;

        try {
            final FileInputStream fis;
            fis = context.openFileInput("favorite_categories_list");
            final ObjectInputStream ois = new ObjectInputStream(fis);

            favoriteCategories = (Set<Integer>) ois.readObject();

            ois.close();
            fis.close();
            return favoriteCategories;
        } catch (final Exception ignore) {
            // A missing or unreadable file gives an empty set, so callers never receive null here.
            favoriteCategories = new HashSet<Integer>();
        }

        return favoriteCategories;
    }

    public static void saveCategoryAlerts(final Context context, final Map<Integer, String> categoryAlertsList) {
        final FileOutputStream fos;
        try {
            fos = context.openFileOutput("category_alerts_list", Context.MODE_PRIVATE);

            final ObjectOutputStream oos = new ObjectOutputStream(fos);

            oos.writeObject(categoryAlertsList);
            oos.close();
            fos.close();
        } catch (final Exception ignore) {}
    }

    public static Map<Integer, String> loadCategoryAlerts(final Context context) {
        Map<Integer, String> categoryAlertsList;

        try {
            final FileInputStream fis;
            fis = context.openFileInput("category_alerts_list");
            final ObjectInputStream ois = new ObjectInputStream(fis);

            categoryAlertsList = (Map<Integer, String>) ois.readObject();

            ois.close();
            fis.close();
            return categoryAlertsList;
        } catch (final Exception ignore) {
            categoryAlertsList = new HashMap<Integer, String>();
        }

        return categoryAlertsList;
    }

    /**
     * Always returns true; the remote value reaches the app only through the listener, which
     * stores it under should_show_frontpage_preference_tool_tip for later reads.
     */
    public static boolean showFrontpageTooltip(final Context context) {
        TaplyticsVar<Boolean> frontpageToolTip = new TaplyticsVar<>("shouldShowFrontpagePreferenceTooltip",
                false, new TaplyticsVarListener() {
            @Override
            public void variableUpdated(Object o) {
                Log.d(TAG, "(inner) showPersonalizedFrontpageToolTipBanner: " + o);
                AppPreferences.setBoolean("should_show_frontpage_preference_tool_tip", (Boolean) o);
            }
        });
        Log.d(TAG, "(outer) showPersonalizedFrontpageToolTipBanner: " + frontpageToolTip.get());
        return true;
    }

    public static void fetchCategoryPreferences() {
        EvlaroApiServices evlaroApiServices = RetrofitFactory.createService(EvlaroApiServices.class);
        Map<String, String> params = new HashMap<>();
        params.put("apikey", ServiceHelper.getServiceUrl());
        params.put("appdevice", "android");
        params.put("appversion", ServiceHelper.getVersionCode());
        params.put("tstoken", getTimestampToken());
        params.put("auth_token", AppPreferences.authKey);
        params.put("tstoken", getTimestampToken());

        // Refreshes the inactivity timestamp before the request, which keeps getOrCreateSessionId
        // and getAttributionId from treating the session as expired.
        saveLastActivityTime();
        final Call<CategoryPreferences> call = evlaroApiServices.getCategoryPreferences(params);
        call.enqueue(new Callback<CategoryPreferences>() {
            @Override
            public void onResponse(Call<CategoryPreferences> call, Response<CategoryPreferences> response) {
                Log.v(TAG, "onResponse code: " + response.code());
                if (response.isSuccessful()) {
                    CategoryPreferences preferences = response.body();
                    Log.d(TAG, "CategoryPreferences: \n" + response.raw());

                    // The personalized_frontpage flag becomes true when any likes or dislikes list
                    // in the response is non-empty.
                    AppPreferences.setBoolean("personalized_frontpage", EvlaroUtils.hasPreferences(preferences));
                } else {
                    // Non-2xx responses only log the message and error body; the stored flag keeps
                    // its previous value.
                    String errorMessage = response.message() + " - " + response.errorBody();
                    Log.v(TAG, errorMessage);
                    Crashlytics.log(errorMessage);
                }
            }

            @Override
            public void onFailure(Call<CategoryPreferences> call, Throwable t) {
                Log.v(TAG, t.getLocalizedMessage());
                Crashlytics.log(t.getLocalizedMessage());
                Crashlytics.logException(t);
            }
        });
    }

    /**
     * && binds tighter than ||, so each group reads as "section present and its likes or dislikes
     * non-empty", and the three groups are OR-ed; a response with one store dislike returns true.
     */
    public static boolean hasPreferences(CategoryPreferences preferences) {
        return (preferences.getCategories() != null) && ((preferences.getCategories().getLikes() != null && preferences.getCategories().getLikes().size() > 0) ||
                (preferences.getCategories().getDislikes() != null && preferences.getCategories().getDislikes().size() > 0)) ||
                (preferences.getStores() != null) && ((preferences.getStores().getLikes() != null && preferences.getStores().getLikes().size() > 0) ||
                (preferences.getStores().getDislikes() != null && preferences.getStores().getDislikes().size() > 0)) ||
                (preferences.getBrands() != null) && ((preferences.getBrands().getLikes() != null && preferences.getBrands().getLikes().size() > 0) ||
                (preferences.getBrands().getDislikes() != null && preferences.getBrands().getDislikes().size() > 0));
    }

    /**
     * Returns true only when the remote config enables Android, the network check passes and
     * desiredVariant is 0; for example, a desiredVariant of 1 always returns false.
     */
    public static boolean checkAnnouncementVariant(final int desiredVariant, final String variantName, final Context context) {
        announcementAndroid = false;
        final TaplyticsVar<JSONObject> configFile = new TaplyticsVar<>(variantName, new JSONObject(), new TaplyticsVarListener() {
            @Override
            public void variableUpdated(final Object taplyticsVar) {
                applyAnnouncementConfig((JSONObject) taplyticsVar);
            }
        });

        if (configFile != null) {
            // The current value is applied right away, because the listener fires only when the
            // remote value changes later.
            applyAnnouncementConfig(configFile.get());
        }
        // checkNetworkAndWarn can show an error dialog and send a one-time report as side effects,
        // and while offline it forces the banner off.
        if (!checkNetworkAndWarn(context)) {
            announcementAndroid = false;
        }
        if (announcementAndroid) {
            return desiredVariant == 0;
        } else {
            return false;
        }
    }

    /**
     * Each key sits in its own try block, so a missing or mistyped key leaves only that field at
     * its previous value; a JSON null in background_color arrives as the text "null", which the
     * bar builder skips.
     */
    private static void applyAnnouncementConfig(final JSONObject jsonObject) {
        try {
            announcementUrl = jsonObject.getString("url") == null ? announcementUrl : jsonObject.getString("url");
        } catch (final Exception e) {/* Fall back to default URL */}
        try {
            announcementLink = jsonObject.getString("link") == null ? announcementLink : jsonObject.getString("link");
        } catch (final Exception e) {/* Fall back to default link */}
        try {
            announcementAndroid = jsonObject.getBoolean("android");
        } catch (final Exception e) {/* Fall back to default */}
        try {
            announcementBackground = jsonObject.getString("background_color");
        } catch (final Exception e) {/* Fall back to default */}
        try {
            announcementTrackingId = jsonObject.getString("trackingId");
        } catch (final Exception e) {/* Fall back to default */}
    }

    /**
     * The listener stores the remote JSON, and the reads below use whatever adscanParams holds at
     * that moment.
     */
    public static void loadAdscanConfig() {
        new TaplyticsVar<>("showAdscanBanner", new JSONObject(), new TaplyticsVarListener() {
            @Override
            public void variableUpdated(final Object taplyticsVar) {
                adscanParams = (JSONObject) taplyticsVar;
            }
        });

        // If the listener has not run yet, adscanParams is null and each read throws inside its
        // try, so every adscan field keeps its previous value until a later call.
        try {
            adscanAndroid = adscanParams.getBoolean("android");
        } catch (final Exception e) {/* Fall back to default */}
        try {
            adscanLimit = adscanParams.getInt("limit");
        } catch (final Exception e) {
        }
        try {
            adscanType = adscanParams.getString("adscanType");
        } catch (final Exception e) {/* Fall back to default */}
        try {
            adscanSort = adscanParams.getString("sort");
        } catch (final Exception e) {
        }
    }

    /**
     * Works the same way as loadAdscanConfig: until the listener has stored topDealsParams, the
     * four reads fail quietly and the defaults stay.
     */
    public static void loadTopDealsConfig() {
        new TaplyticsVar<>("topDealsParams", new JSONObject(), new TaplyticsVarListener() {
            @Override
            public void variableUpdated(final Object taplyticsVar) {
                topDealsParams = (JSONObject) taplyticsVar;
            }
        });

        try {
            minPrice = topDealsParams.getInt("minprice");
        } catch (final Exception e) {
        }

        try {
            topDealsLimit = topDealsParams.getInt("limit");
        } catch (final Exception e) {
        }

        try {
            showTopDealsBar = topDealsParams.getBoolean("show_bar");
        } catch (final Exception e) {
        }

        try {
            sinceHours = topDealsParams.getInt("since");
        } catch (final Exception e) {
        }
    }

    /**
     * Hero config keys are url, link, allow_close, android, background_color and trackingId; each
     * one is applied independently.
     */
    private static void applyHeroConfig(final JSONObject jsonObject) {
        try {
            heroBannerUrl = jsonObject.getString("url") == null ? heroBannerUrl : jsonObject.getString("url");
        } catch (final Exception e) {
            /* Fall back to default URL */
        }
        try {
            heroBannerLink = jsonObject.getString("link") == null ? heroBannerLink : jsonObject.getString("link");
        } catch (final Exception e) {/* Fall back to default link */}
        try {
            heroAllowClose = jsonObject.getBoolean("allow_close");
        } catch (final Exception e) {/* Fall back to default */}
        try {
            heroBannerAndroid = jsonObject.getBoolean("android");
        } catch (final Exception e) {/* Fall back to default */}
        try {
            heroBackground = jsonObject.getString("background_color");
        } catch (final Exception e) {/* Fall back to default */}
        try {
            heroTrackingId = jsonObject.getString("trackingId");
        } catch (final Exception e) {/* Fall back to default */}
    }

    /**
     * Reads the same keys as the hero config into the categories fields.
     */
    private static void applyCategoriesConfig(final JSONObject jsonObject) {
        try {
            categoriesBannerUrl = jsonObject.getString("url") == null ? heroBannerUrl : jsonObject.getString("url");
        } catch (final Exception e) {
            /* Fall back to default URL */
        }
        try {
            categoriesBannerLink = jsonObject.getString("link") == null ? heroBannerLink : jsonObject.getString("link");
        } catch (final Exception e) {/* Fall back to default link */}
        try {
            categoriesAllowClose = jsonObject.getBoolean("allow_close");
        } catch (final Exception e) {/* Fall back to default */}
        try {
            categoriesBannerAndroid = jsonObject.getBoolean("android");
        } catch (final Exception e) {/* Fall back to default */}
        try {
            categoriesBackground = jsonObject.getString("background_color");
        } catch (final Exception e) {/* Fall back to default */}
        try {
            categoriesTrackingId = jsonObject.getString("trackingId");
        } catch (final Exception e) {/* Fall back to default */}
    }

    /**
     * Starts at class-load time, so the offline dialog stays suppressed for the first 15 seconds
     * after this class loads.
     */
    private static long lastNetworkErrorTime = System.currentTimeMillis();
    /**
     * Ensures reportNetworkError is sent at most once per process.
     */
    private static boolean networkErrorReported = false;

    private static boolean isRecentNetworkError() {
        // The 15 000 ms window keeps repeated connectivity checks from stacking error dialogs.
        return (System.currentTimeMillis() - lastNetworkErrorTime) <= 15_000;
    }

    public static boolean checkNetworkAndWarn(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        final boolean connected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        if (!connected && !isRecentNetworkError()) {
            final MaterialDialog.Builder errorDialog = createOkDialog(context, context.getResources().getString(R.string.loading_error),
                    context.getResources().getString(R.string.retrieving_deals_network_error));
            errorDialog.show();
            lastNetworkErrorTime = System.currentTimeMillis();
        }
        // On the first call in a process the report goes out whether or not the device is
        // connected; the report carries a connectivity field recording which.
        if (!networkErrorReported) {
            reportNetworkError(context, null);
            networkErrorReported = true;
        }
        return connected;
    }

    public static void openLoginScreen(final Context context) {
        final Intent originalIntent = new Intent(context, LoginActivity.class);
        originalIntent.putExtra(EvlaroUtils.forcedLogoutExtra, true);
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context such as the
        // application context.
        originalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(originalIntent);
    }

    /**
     * Logs the user out of the service and clears the stored account data.
     *
     * @param context - current context
     */
    public static void logout(final Context context) {
        Log.i(TAG, "Logging out...");
        // Runs first so the server logout request is built while the stored auth key is still in
        // place.
        logUserOut();
        LoginManager.getInstance().logOut();
        AppPreferences.setObject("evlaro_account_user", null, User.class);
        AppPreferences.setString("evlaro_account_authkey", null);
        AppPreferences.setString("analytics_auth_state", "anonymous");
        AppPreferences.setString("analytics_auth_method", "unknown");
        AppPreferences.setBoolean("evlaro_midnight_theme", false);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().
                requestIdToken("GOOGLE_WEB_CLIENT_ID_PLACEHOLDER").build();
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).
                addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
        // Google sign-out needs a connected client, so it runs in onConnected after the
        // asynchronous connect below, and the client disconnects when done.
        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                Auth.GoogleSignInApi.signOut(googleApiClient);
                googleApiClient.disconnect();
            }

            @Override
            public void onConnectionSuspended(int cause) {
                googleApiClient.disconnect();
            }
        });
        googleApiClient.connect();
        AppPreferences.setBoolean("registrationComplete", false);
        AppPreferences.setDouble("evlaro_account_user_latitude", -1.0);
        AppPreferences.setDouble("evlaro_account_user_longitude", -1.0);
        // The push unregister request goes out after the account preferences above have been
        // reset; its result is not checked.
        unregisterPush();
        AnalyticsTracker.eventCount = 2;
        loggedOut = true;
    }

    public static void showAuthError(final Context context) {
        final MaterialDialog.Builder errorDialog = createLogoutDialog(context, context.getResources().getString(R.string.authentication_error),
                context.getResources().getString(R.string.authentication_reauthenticate_message), "logout");
        errorDialog.show();
    }

    public static void restartApp(final Activity activity) {
        loggedOut = false;
        final Intent intent = new Intent(activity, EvlaroLauncher.class);
        // The current activity finishes and the launcher starts fresh, so the app comes back up
        // from its entry screen.
        activity.finish();
        activity.startActivity(intent);
    }

    private static void unregisterPush() {
        Log.d(TAG, "unregisterPush");
        // Skipped when no push id was ever stored, since there is nothing to unregister.
        if (AppPreferences.pushId != null && !AppPreferences.pushId.isEmpty()) {
            ServiceHelper.getService().pushNotificationUnregister(AppPreferences.deviceId, AppPreferences.pushId,
                    AppPreferences.authKey, ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(),
                    new retrofit.Callback<BaseModel>() {
                        @Override
                        public void success(final BaseModel model, final retrofit.client.Response response) {
                        }

                        @Override
                        public void failure(final RetrofitError error) {
                        }
                    });
        }
    }

    public static void logUserOut() {
        Log.d(TAG, "logUserOutOfService");

        // Fire-and-forget: both callbacks are empty, so a failed server logout is not retried or
        // reported.
        ServiceHelper.getService().logout(AppPreferences.authKey, ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(), "android", ServiceHelper
                .getVersionCode(), new retrofit.Callback<BaseModel>() {
            @Override
            public void success(final BaseModel model, final retrofit.client.Response response) {
            }

            @Override
            public void failure(final RetrofitError error) {
            }
        });
    }

    /**
     * These literals must match the field initialisers of adPositionOne..adPositionFive above.
     * Otherwise a reset gives different ad positions from a fresh start.
     */
    public static void resetAdPositions() {
        adPositionOne = 7;
        adPositionTwo = 16;
        adPositionThree = 25;
        adPositionFour = 34;
        adPositionFive = 43;
    }

    public static boolean isCheckoutReturningUser() {
        // Each call builds a fresh remote variable and returns its current value, false by
        // default; the empty listener means a later update is seen only on the next call.
        final TaplyticsVar<Boolean> isReturningUser = new TaplyticsVar<>("androidSDCheckoutReturningUsersVariant", false, new TaplyticsVarListener() {
            @Override
            public void variableUpdated(final Object o) {
            }
        });
        return isReturningUser.get();
    }

    public static boolean isCheckoutNewUser() {
        final TaplyticsVar<Boolean> isNewUser = new TaplyticsVar<>("androidSDCheckoutNewUsersVariant", false, new TaplyticsVarListener() {
            @Override
            public void variableUpdated(final Object o) {
            }
        });
        return isNewUser.get();
    }

    public static boolean isAppToAppEnabled() {
        final TaplyticsVar<Boolean> useAppToAppVar = new TaplyticsVar<>("useAppToApp", false, new TaplyticsVarListener() {
            @Override
            public void variableUpdated(final Object o) {
            }
        });
        return useAppToAppVar.get();
    }

    public static void setTextViewTypeface(final View root, final int textViewId, final Typeface typeface) {
        // Assumes the id exists under root and is a TextView; a missing id gives null.
        final TextView textView = (TextView) root.findViewById(textViewId);
        textView.setTypeface(typeface);
    }

    public static RelativeLayout createHeroBanner(final Context context, final DealsFragment dealsFragment, final String referenceString) {
        RelativeLayout.LayoutParams params;

        final RelativeLayout heroBannerLayout = new RelativeLayout(context);
        final RecyclerView.LayoutParams bannerLayout = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        heroBannerLayout.setLayoutParams(bannerLayout);
        preBlackFridayVar = new TaplyticsVar<>("isPreBlackFriday", true, new TaplyticsVarListener() {
            @Override
            public void variableUpdated(final Object taplyticsVar) {
            }
        });

        // A new banner URL clears an earlier dismissal, so a fresh banner shows even to users who
        // closed the previous one.
        if (!heroBannerUrl.equals(AppConfig.previousHeroBannerUrl)) {
            AppConfig.setBoolean("disable_hero_banner", false);
            AppConfig.setString("previous_hero_banner_url", heroBannerUrl);
        }
        if (AppConfig.heroBannerDisabled) {
            // A dismissed banner stays in the list with zero height instead of being removed, so
            // the list's positions do not shift.
            final RecyclerView.LayoutParams headerLayout = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
            heroBannerLayout.setLayoutParams(headerLayout);
        } else {
            final RecyclerView.LayoutParams defaultLayout = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            heroBannerLayout.setLayoutParams(defaultLayout);

            // The WebView is fixed at 110 dp high.
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(context, 110));

            final WebView heroWebView = new WebView(context);
            heroBannerLayout.addView(heroWebView);

            // Close button
            if (heroAllowClose) {
                final ViewGroup.LayoutParams buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                final ImageView closeButton = new ImageView(context);
                ((RelativeLayout.LayoutParams) buttonParams).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ((RelativeLayout.LayoutParams) buttonParams).setMargins(0, EvlaroUtils.dpToPx(context, 10),
                        EvlaroUtils.dpToPx(context, 10), 0);
                // Padding is in raw pixels, and the extra left and bottom padding widen the close
                // button's tap area toward the banner.
                closeButton.setPadding(50, 10, 10, 50);
                closeButton.setLayoutParams(buttonParams);
                closeButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_close));
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        HeapInternal.captureClick(view);
                        // Log the event to analytics
                        AnalyticsTracker.logAction("HeroBanner:" + heroTrackingId + ":Closed");
                        // Collapses the banner at once and persists the dismissal, so later builds
                        // take the zero-height branch until the URL changes.
                        final LinearLayout.LayoutParams headerLayout = new LinearLayout.LayoutParams(LinearLayout
                                .LayoutParams.WRAP_CONTENT, 0);
                        heroBannerLayout.setLayoutParams(headerLayout);
                        AppConfig.setBoolean("disable_hero_banner", true);
                    }
                });

                heroBannerLayout.addView(closeButton);
            }

            // Webview Setup
            final WebSettings settings = heroWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            heroWebView.setLayoutParams(params);
            heroWebView.getSettings().setUseWideViewPort(true);
            heroWebView.getSettings().setLoadWithOverviewMode(true);
            heroWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            heroWebView.loadUrl(heroBannerUrl);
            // A background of "null", which is how a JSON null arrives from the config, keeps the
            // WebView's default background.
            if (heroBackground != null && !heroBackground.equals("null")) {
                heroWebView.setBackgroundColor(Color.parseColor("#" + heroBackground));
            }
            heroWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View view, final MotionEvent motionEvent) {
                    // Acts on the lift of the finger; returning false lets the WebView still
                    // handle the same touch itself.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_UP:
                            AnalyticsTracker.logAction("HeroBanner:" + heroTrackingId + ":Tap");
                            // Routing order: the pre-Black-Friday flag keeps the link inside the
                            // fragment, then a link containing the cyber-week keyword opens
                            // CyberWeekActivity, and anything else opens BlackFridayActivity.
                            if (preBlackFridayVar.get()) {
                                dealsFragment.showWebView(heroBannerLink, referenceString, heroTrackingId);
                            } else if (heroBannerLink.toLowerCase().contains(ApiConstants.cyberWeekKeyword)) {
                                // Cyber Week re-scope specific
                                final Intent intent = new Intent(context, CyberWeekActivity.class);
                                // Starting for a result means the context must be a
                                // NavigationPage; request code 2 is shared by all three banners.
                                intent.putExtra("CyberWeekLink", heroBannerLink);
                                intent.putExtra("ReferenceString", heroTrackingId);
                                ((NavigationPage) context).startActivityForResult(intent, 2);
                            } else {
                                // Black Friday specific
                                final Intent intent = new Intent(context, BlackFridayActivity.class);
                                intent.putExtra("BlackFridayLink", heroBannerLink);
                                intent.putExtra("ReferenceString", heroTrackingId);
                                ((NavigationPage) context).startActivityForResult(intent, 2);
                            }
                            break;
                    }
                    return false;
                }
            });
        }
        return heroBannerLayout;
    }

    /**
     * Same construction and routing as createHeroBanner, but using the categories fields, the
     * categories dismissal flags and categoriesFragment.showBlackFridayPage.
     */
    public static RelativeLayout createCategoriesBanner(final Context context, final CategoriesFragment categoriesFragment, final String referenceString) {
        RelativeLayout.LayoutParams params;
        final RelativeLayout categoriesBannerLayout = new RelativeLayout(context);
        RecyclerView.LayoutParams bannerLayout = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                .WRAP_CONTENT);
        categoriesBannerLayout.setLayoutParams(bannerLayout);

        // The dismissal is reset only when the stored previous URL differs, which makes a new
        // campaign URL show the banner again.
        if (!categoriesBannerUrl.equals(AppConfig.previousCategoriesBannerUrl)) {
            AppConfig.setBoolean("disable_categories_banner", false);
            AppConfig.setString("previous_categories_banner_url", categoriesBannerUrl);
        }
        preBlackFridayVar = new TaplyticsVar<>("isPreBlackFriday", true, new TaplyticsVarListener() {
            @Override
            public void variableUpdated(final Object taplyticsVar) {
            }
        });

        if (AppConfig.categoriesBannerDisabled) {
            final RecyclerView.LayoutParams headerLayout = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
            categoriesBannerLayout.setLayoutParams(headerLayout);
        } else {
            final RecyclerView.LayoutParams defaultLayout = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            categoriesBannerLayout.setLayoutParams(defaultLayout);

            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(context, 110));

            final WebView categoriesWebView = new WebView(context);
            categoriesBannerLayout.addView(categoriesWebView);

            // Close button
            if (categoriesAllowClose) {
                final ViewGroup.LayoutParams buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                final ImageView closeButton = new ImageView(context);
                ((RelativeLayout.LayoutParams) buttonParams).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ((RelativeLayout.LayoutParams) buttonParams).setMargins(0, EvlaroUtils.dpToPx(context, 10),
                        EvlaroUtils.dpToPx(context, 10), 0);
                closeButton.setPadding(50, 10, 10, 50);
                closeButton.setLayoutParams(buttonParams);
                closeButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_close));
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        HeapInternal.captureClick(view);
                        // Log the event to analytics
                        AnalyticsTracker.logAction("Categories:CategoriesList:" + categoriesTrackingId + ":Closed");
                        final LinearLayout.LayoutParams headerLayout = new LinearLayout.LayoutParams(LinearLayout
                                .LayoutParams.WRAP_CONTENT, 0);
                        categoriesBannerLayout.setLayoutParams(headerLayout);
                        AppConfig.setBoolean("disable_categories_banner", true);
                    }
                });
                categoriesBannerLayout.addView(closeButton);
            }

            // Webview Setup
            final WebSettings settings = categoriesWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            categoriesWebView.setLayoutParams(params);
            categoriesWebView.getSettings().setUseWideViewPort(true);
            categoriesWebView.getSettings().setLoadWithOverviewMode(true);
            categoriesWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            categoriesWebView.loadUrl(categoriesBannerUrl);
            if (categoriesBackground != null && !categoriesBackground.equals("null")) {
                categoriesWebView.setBackgroundColor(Color.parseColor("#" + categoriesBackground));
            }
            categoriesWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View view, final MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        // Like the hero banner, this reacts on ACTION_UP, when the finger
                        // lifts.
                        case MotionEvent.ACTION_UP:
                            AnalyticsTracker.logAction("Categories:CategoriesList:" + categoriesTrackingId + ":Tap");
                            if (preBlackFridayVar.get()) {
                                categoriesFragment.showBlackFridayPage(categoriesBannerLink, referenceString, categoriesTrackingId);
                            }
                            else if (categoriesBannerLink.toLowerCase().contains(ApiConstants.cyberWeekKeyword)) {
                                // Cyber Week re-scope specific
                                final Intent intent = new Intent(context, CyberWeekActivity.class);
                                intent.putExtra("CyberWeekLink", categoriesBannerLink);
                                intent.putExtra("ReferenceString", categoriesTrackingId);
                                ((NavigationPage) context).startActivityForResult(intent, 2);
                            } else {
                                // Black Friday specific
                                final Intent intent = new Intent(context, BlackFridayActivity.class);
                                intent.putExtra("BlackFridayLink", categoriesBannerLink);
                                intent.putExtra("ReferenceString", categoriesTrackingId);
                                ((NavigationPage) context).startActivityForResult(intent, 2);
                            }
                            break;
                    }
                    return false;
                }
            });
        }
        return categoriesBannerLayout;
    }

    public static WebView createAnnouncementBar(final Context context, final DealsFragment dealsFragment, final String referenceString) {
        // The bar is a bare WebView fixed at 55 dp high, with no close button and no dismissal
        // state.
        final RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(context, 55));
        final WebView announcementBar = new WebView(context);
        // Webview Setup
        final WebSettings settings = announcementBar.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        announcementBar.setLayoutParams(params);
        announcementBar.getSettings().setUseWideViewPort(true);
        announcementBar.getSettings().setLoadWithOverviewMode(true);
        announcementBar.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        preBlackFridayVar = new TaplyticsVar<>("isPreBlackFriday", true, new TaplyticsVarListener() {
            @Override
            public void variableUpdated(final Object taplyticsVar) {
            }
        });

        if (AppPreferences.midnightTheme) {
            // The parameter is appended to the static announcementUrl itself, so the field then
            // holds the changed URL.
            announcementUrl += "&midnight=1";
        }
        announcementBar.loadUrl(announcementUrl);
        if (announcementBackground != null && !announcementBackground.equals("null")) {
            announcementBar.setBackgroundColor(Color.parseColor("#" + announcementBackground));
        }
        announcementBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        AnalyticsTracker.logAction("AnnouncementBar:" + announcementTrackingId + ":Tap");
                        // A tracking id containing "primeday" is checked before the
                        // pre-Black-Friday flag, so it always opens WebviewActivity with the
                        // announcement link.
                        if (announcementTrackingId.toLowerCase().contains("primeday")) {
                            // Prime Day specific
                            final Intent intent = new Intent(context, WebviewActivity.class);
                            intent.putExtra("WebviewUrl", announcementLink);
                            intent.putExtra("ReferenceString", announcementTrackingId);
                            ((NavigationPage) context).startActivityForResult(intent, 2);
                        } else if (preBlackFridayVar.get()) {
                            dealsFragment.showWebView(announcementLink, referenceString, announcementTrackingId);
                        } else if (announcementLink.toLowerCase().contains(ApiConstants.cyberWeekKeyword)) {
                            // Cyber Week re-scope specific
                            final Intent intent = new Intent(context, CyberWeekActivity.class);
                            intent.putExtra("CyberWeekLink", announcementLink);
                            intent.putExtra("ReferenceString", announcementTrackingId);
                            ((NavigationPage) context).startActivityForResult(intent, 2);

                        } else {
                            // Black Friday specific
                            final Intent intent = new Intent(context, BlackFridayActivity.class);
                            intent.putExtra("BlackFridayLink", announcementLink);
                            intent.putExtra("ReferenceString", announcementTrackingId);
                            ((NavigationPage) context).startActivityForResult(intent, 2);
                        }
                        break;
                }
                return false;
            }
        });
        return announcementBar;
    }

    /**
     * Works like checkAnnouncementVariant: the switch is reset, the current remote value is
     * applied, and a failed network check forces false.
     */
    public static boolean checkHeroBannerVariant(final int desiredVariant, final String variantName, final Context context) {
        heroBannerAndroid = false;
        final TaplyticsVar<JSONObject> configFile = new TaplyticsVar<>(variantName, new JSONObject(), new TaplyticsVarListener() {
            @Override
            public void variableUpdated(final Object taplyticsVar) {
                applyHeroConfig((JSONObject) taplyticsVar);
            }
        });

        if (configFile != null) {
            applyHeroConfig(configFile.get());
        }
        if (!checkNetworkAndWarn(context)) {
            heroBannerAndroid = false;
        }
        if (heroBannerAndroid) {
            return desiredVariant == 0;
        } else {
            return false;
        }
    }

    public static void recordThreadView(final BaseModel model, final Context context) {
        LinkedHashMap<Integer, BaseModel> viewedThreads = loadThreadHistory(context);

        // With no saved history the map starts empty and drops its oldest entry as soon as it
        // grows past 100.
        if (viewedThreads == null) {
            // Keeps only the 100 most recently viewed threads
            viewedThreads = new LinkedHashMap<Integer, BaseModel>(101, 0.75F, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry eldest) {
                    return size() > 100;
                }
            };
        }

        // A model that is neither a Thread nor a Deal is recorded under id 0, so every such model
        // shares that single slot.
        int threadId = 0;
        if (model instanceof net.evlaro.android.model.Thread) {
            threadId = ((net.evlaro.android.model.Thread) model).getThreadId();
        }
        if (model instanceof Deal) {
            threadId = ((Deal) model).getThreadId();
        }

        if (!viewedThreads.containsKey(threadId)) {
            viewedThreads.put(threadId, model);
        } else {
            // Removing first moves a re-viewed thread to the newest end, so it is the last to be
            // dropped by the size limit.
            viewedThreads.remove(threadId);
            viewedThreads.put(threadId, model);
        }
        saveThreadHistory(context, viewedThreads);
    }

    public static void saveThreadHistory(final Context context, final LinkedHashMap<Integer, BaseModel> viewedThreads) {
        final FileOutputStream fos;
        try {
            fos = context.openFileOutput("thread_view_history" + AppPreferences.user.getId(), Context.MODE_PRIVATE);

            final ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(viewedThreads);
            oos.close();
            fos.close();

        } catch (final Exception ignore) {
        }
    }

    public static LinkedHashMap<Integer, BaseModel> loadThreadHistory(final Context context) {
        final FileInputStream fis;
        LinkedHashMap<Integer, BaseModel> viewedThreads;
        try {
            fis = context.openFileInput("thread_view_history" + AppPreferences.user.getId());
            final ObjectInputStream ois = new ObjectInputStream(fis);

            viewedThreads = (LinkedHashMap<Integer, BaseModel>) ois.readObject();

            ois.close();
            fis.close();

        } catch (final Exception ignore) {
            // Any failure, including a missing file, returns null, which recordThreadView treats
            // as empty history.
            viewedThreads = null;
        }
        return viewedThreads;
    }

    public static <T> List<T> parseJsonList(final String json, final Class<T> classOfT) {

        List<T> parsedObjects = new ArrayList<>();
        try {
            Gson mGsonBuilder = new Gson();
            // A non-array or null input throws and yields an empty list; if an element fails
            // partway, the elements parsed before it are kept.
            JsonArray array = new JsonParser().parse(json).getAsJsonArray();
            for (JsonElement jsonElement : array) {
                T parsedObject = mGsonBuilder.fromJson(jsonElement, classOfT);
                parsedObjects.add(parsedObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parsedObjects;
    }

    public static List<SearchHistory> getSearchHistory() {
        List<SearchHistory> searchHistoryEntries = null;
        // Returns null when nothing is stored, and an empty list when the stored JSON cannot be
        // parsed.
        if (AppConfig.searchHistoryJson != null) {
            searchHistoryEntries = parseJsonList(AppConfig.searchHistoryJson, SearchHistory.class);
        }
        return searchHistoryEntries;
    }

    public static void showSearchHistory(final LinearLayout searchHistoryListLayout, final
    LayoutInflater inflater, final net.evlaro.android.search.SearchBarController searchBarController, final boolean pullToRefresh) {
        AnalyticsTracker.trackHeapEvent("Show Search History");
        // The list is rebuilt from scratch each time, so rows never pile up across calls.
        searchHistoryListLayout.removeAllViews();
        Gson gson = new Gson();
        final List<SearchHistory> searchHistoryEntries = getSearchHistory();
        int position = 0;
        if (searchHistoryEntries != null) {
            for (SearchHistory searchHistoryEntry : searchHistoryEntries) {
                // Each row receives its index and the same list object, which its delete and tap
                // handlers change in place.
                addSearchHistoryRow(inflater, searchHistoryListLayout, searchHistoryEntry, searchBarController, searchHistoryEntries, position, gson,
                        pullToRefresh);
                position++;
            }

            // Clear Search History Button
            final View clearSearchHistory = inflater.inflate(R.layout.clear_search_history, null);
            clearSearchHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HeapInternal.captureClick(v);
                    AppConfig.setString("search_history_json", null);
                    searchHistoryListLayout.removeAllViews();
                }
            });

            // The clear button appears only when there is at least one entry; clicking it stores
            // null, which makes getSearchHistory return null.
            if (searchHistoryEntries.size() > 0) {
                searchHistoryListLayout.addView(clearSearchHistory);
            }
        }
    }

    public static void addSearchHistoryRow(final LayoutInflater inflater, final LinearLayout searchHistoryListLayout, final SearchHistory
            searchHistoryEntry, final net.evlaro.android.search.SearchBarController searchBarController, final List<SearchHistory>
                                                   searchHistoryEntries, final int position, final Gson gson, final boolean pullToRefresh) {
        View historyRow = inflater.inflate(R.layout.auto_suggest_search_row, null);

        final TextView textTitle = (TextView) historyRow.findViewById(R.id.auto_suggest_title);
        final ImageView imgIcon = (ImageView) historyRow.findViewById(R.id.auto_suggest_icon);
        final TextView textStickyType = (TextView) historyRow.findViewById(R.id.auto_suggest_sticky);
        final TextView textDescription = (TextView) historyRow.findViewById(R.id.auto_suggest_description);
        final ImageView btnDeleteKeyword = (ImageView) historyRow.findViewById(R.id.delete_keyword);
        final View dividerLine = historyRow.findViewById(R.id.divider_line);

        // The first row hides its top divider unless the list is shown under pull-to-refresh.
        if (position == 0 && !pullToRefresh) {
            dividerLine.setVisibility(View.GONE);
        }

        btnDeleteKeyword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HeapInternal.captureClick(view);
                // After removing and saving, the whole list is re-rendered so every remaining row
                // gets its new index.
                searchHistoryEntries.remove(position);
                AppConfig.setString("search_history_json", gson.toJson(searchHistoryEntries));
                showSearchHistory(searchHistoryListLayout, inflater, searchBarController, pullToRefresh);
            }
        });

        textTitle.setText(searchHistoryEntry.getKeyword());
        imgIcon.setImageResource(R.drawable.icn_history);
        textStickyType.setText(searchHistoryEntry.getType());
        btnDeleteKeyword.setVisibility(View.VISIBLE);

        // Category entries show the category name and, when present, its path as a second line;
        // keyword entries show only the keyword, centred vertically.
        if (searchHistoryEntry.getType().equals("Category")) {
            textTitle.setText(searchHistoryEntry.getSearchCategory().getName());
            if (!TextUtils.isEmpty(searchHistoryEntry.getSearchCategory().getPath())) {
                textDescription.setText(searchHistoryEntry.getSearchCategory().getPath());
            } else {
                textDescription.setVisibility(View.GONE);
                textTitle.setGravity(Gravity.CENTER_VERTICAL);
            }
        } else {
            textDescription.setVisibility(View.GONE);
            textTitle.setGravity(Gravity.CENTER_VERTICAL);
        }

        historyRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HeapInternal.captureClick(view);
                AnalyticsTracker.trackHeapEvent("Tap on Search History Item");

                if (searchHistoryEntry.getType().equals("Category")) {
                    searchBarController.sendSearchQuery(searchHistoryEntry.getSearchCategory().getName(), false, false);
                } else {
                    searchBarController.sendSearchQuery(searchHistoryEntry.getKeyword(), false, false);
                }

                // Moves the tapped entry to the front and saves the list, so the most recent
                // search comes first next time.
                searchHistoryEntries.add(0, searchHistoryEntries.remove(position));
                AppConfig.setString("search_history_json", gson.toJson(searchHistoryEntries));
            }
        });

        searchHistoryListLayout.addView(historyRow);
    }

    public static void recordSearch(final String searchKeyword, String searchType, final int categoryId, final String categoryPath) {

        Gson gson = new Gson();
        final List<SearchHistory> searchHistoryEntries = getSearchHistory();
        boolean haveHit = false;
        int hitIndex = 0;

        if (searchHistoryEntries != null) {
            for (int i = 0; i < searchHistoryEntries.size(); i++) {
                SearchHistory searchHistory = searchHistoryEntries.get(i);
                // Matching ignores case and checks both the keyword and the category name; the
                // loop keeps going, so with two matches only the later index is removed.
                if (searchHistory.getKeyword() != null && searchHistory.getKeyword().equalsIgnoreCase(searchKeyword)) {
                    hitIndex = i;
                    haveHit = true;
                }

                if ((searchHistory.getSearchCategory() != null && searchHistory.getSearchCategory().getName() != null) && searchHistory
                        .getSearchCategory().getName().equalsIgnoreCase(searchKeyword)) {
                    hitIndex = i;
                    haveHit = true;
                }
            }

            if (haveHit) {
                searchHistoryEntries.remove(hitIndex);
                AppConfig.setString("search_history_json", gson.toJson(searchHistoryEntries));
            }
        }

        SearchHistory searchHistory = buildSearchHistory(searchKeyword, searchType, categoryId, categoryPath);

        // With no stored history, a new one-entry list is started; otherwise the entry goes to the
        // front of the existing list.
        if (searchHistoryEntries == null) {
            List<SearchHistory> tempEntries = new ArrayList<>();
            tempEntries.add(searchHistory);
            AppConfig.setString("search_history_json", gson.toJson(tempEntries));
        } else {
            searchHistoryEntries.add(0, searchHistory);
            AppConfig.setString("search_history_json", gson.toJson(searchHistoryEntries));
        }
    }

    public static SearchHistory buildSearchHistory(final String searchKeyword, final String searchType, final int categoryId, final String categoryPath) {
        SearchHistory searchHistory = new SearchHistory();
        searchHistory.setType(searchType);
        // Only the exact type "Keyword" stores a keyword; any other type is stored as a category
        // with the given id, name and path.
        if (searchType.equals("Keyword")) {
            searchHistory.setKeyword(searchKeyword);
        } else {
            SearchCategory searchCategory = new SearchCategory();
            searchCategory.setId(categoryId);
            searchCategory.setName(searchKeyword);
            searchCategory.setPath(categoryPath);
            searchHistory.setSearchCategory(searchCategory);
        }
        return searchHistory;
    }

    public static void addSearchEntry(final String searchKeyword, String searchType, final int categoryId, final String categoryPath) {
        recordSearch(searchKeyword, searchType, categoryId, categoryPath);
    }

    public static boolean checkCategoriesBannerVariant(final int desiredVariant, final String variantName, final Context context) {
        categoriesBannerAndroid = false;
        final TaplyticsVar<JSONObject> configFile = new TaplyticsVar<>(variantName, new JSONObject(), new TaplyticsVarListener() {
            @Override
            public void variableUpdated(final Object taplyticsVar) {
                applyCategoriesConfig((JSONObject) taplyticsVar);
            }
        });

        if (configFile != null) {
            applyCategoriesConfig(configFile.get());
        }
        if (!checkNetworkAndWarn(context)) {
            categoriesBannerAndroid = false;
        }
        if (categoriesBannerAndroid) {
            return desiredVariant == 0;
        } else {
            return false;
        }
    }

    public static void loadTrackingLists(Context context) {
        String[] mediaSourceArray;
        String[] campaignsArray;

        mediaSourceArray = context.getResources().getStringArray(R.array.MediaSource);
        // Copied into ArrayLists so the fields hold modifiable lists detached from the resource
        // arrays.
        mediaSources = new ArrayList<>(Arrays.asList(mediaSourceArray));
        campaignsArray = context.getResources().getStringArray(R.array.Campaigns);
        campaigns = new ArrayList<>(Arrays.asList(campaignsArray));
    }

    public static boolean isTrackedSource(String mediaSource, String campaign) {
        // Media sources are checked before campaigns, and both comparisons ignore case; a match in
        // either list is enough.
        for (String trackedMediaSource : mediaSources) {
            if (mediaSource.equalsIgnoreCase(trackedMediaSource)) {
                return true;
            }
        }

        for (String trackedCampaign : campaigns) {
            if (campaign.equalsIgnoreCase(trackedCampaign)) {
                return true;
            }
        }
        return false;
    }

    public static void setDrawableColor(final Drawable drawable, final int color) {
        if (drawable != null) {
            // A ShapeDrawable is coloured through its Paint; any drawable that is not one of these
            // three types is left unchanged.
            if (drawable instanceof ShapeDrawable) {
                ((ShapeDrawable) drawable).getPaint().setColor(color);
            } else if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable).setColor(color);
            } else if (drawable instanceof ColorDrawable) {
                ((ColorDrawable) drawable).setColor(color);
            }
        }
    }

    public static void showGdprModal(final Activity activity) {
        // An existing dialog is reused only when its owner is this same activity, because a dialog
        // tied to another activity cannot show over this one.
        if (gdprDialog != null && gdprDialog.getOwnerActivity() != null && gdprDialog.getOwnerActivity() == activity) {
            gdprDialog.show();
        } else {
            gdprDialog = new Dialog(activity);
            gdprDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            gdprDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The modal cannot be cancelled, so it closes only through its buttons or the
            // confirmEuStatus callbacks.
            gdprDialog.setCancelable(false);
            gdprDialog.setOwnerActivity(activity);
            final View dialogViewLayout = activity.getLayoutInflater().inflate(R.layout.gdpr_modal, null);
            final TextView titleText = (TextView) dialogViewLayout.findViewById(R.id.modal_title_text);
            final TextView contentText = (TextView) dialogViewLayout.findViewById(R.id.modal_content_text);
            final TextView topButton = (TextView) dialogViewLayout.findViewById(R.id.modal_top_button);
            final TextView bottomButton = (TextView) dialogViewLayout.findViewById(R.id.modal_bottom_button);
            final ImageView modalImage = (ImageView) dialogViewLayout.findViewById(R.id.modal_image);
            final ProgressBar spinner = (ProgressBar) dialogViewLayout.findViewById(R.id.spinner);

            titleText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
            contentText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
            topButton.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
            bottomButton.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

            // The opening view depends on gdprState; state 0 keeps the layout's built-in texts,
            // and state 2 re-sends the pending request and shows only the spinner.
            switch (gdprState) {
                case 1:
                    modalImage.setImageResource(R.drawable.sorry_character);
                    titleText.setText(R.string.gdpr_modal_title_2_logged_in);
                    contentText.setText(R.string.gdpr_modal_body_2);
                    topButton.setText(R.string.is_eea_user);
                    bottomButton.setText(R.string.is_not_eea_user);
                    break;
                case 2:
                    confirmEuStatus();
                    spinner.setVisibility(View.VISIBLE);
                    modalImage.setVisibility(View.GONE);
                    titleText.setVisibility(View.GONE);
                    contentText.setVisibility(View.GONE);
                    topButton.setVisibility(View.GONE);
                    bottomButton.setVisibility(View.GONE);
                    break;
                case 3:
                    titleText.setText(R.string.account_info_removed);
                    contentText.setText(R.string.gdpr_modal_body_3);
                    topButton.setText(R.string.launch_mobile_site);
                    bottomButton.setVisibility(View.GONE);
                    modalImage.setImageResource(R.drawable.sad_deal_tag);
                    topButton.getBackground().clearColorFilter();
                    break;
                case 4:
                    modalImage.setImageResource(R.drawable.sad_deal_tag);
                    titleText.setText(R.string.gdpr_modal_title_2_logged_out);
                    contentText.setText(R.string.gdpr_modal_body_3);
                    topButton.setText(R.string.launch_mobile_site);
                    bottomButton.setVisibility(View.GONE);
                    break;
                case 5:
                    titleText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
                    contentText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
                    topButton.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
                    bottomButton.setVisibility(View.GONE);
                    titleText.setText(R.string.network_issue);
                    contentText.setText(R.string.check_connection);
                    modalImage.setImageResource(R.drawable.notification_icon);
                    topButton.setText(R.string.retry);
                    break;
                default:
                    break;
            }

            topButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    HeapInternal.captureClick(view);
                    if (gdprDialog != null) {
                        switch (gdprState) {
                            case 0:
                                // In state 0, signed-in users (device id, api key and auth key all
                                // present) see a second confirmation and move to state 1, while
                                // everyone else is sent straight to the server.
                                modalImage.setImageResource(R.drawable.sorry_character);
                                if (!TextUtils.isEmpty(AppPreferences.deviceId) && !TextUtils.isEmpty(AppConfig.apiKey)
                                        && !TextUtils.isEmpty(AppPreferences.authKey)) {
                                    // Logged in users confirm once more before the request is sent
                                    titleText.setText(R.string.gdpr_modal_title_2_logged_in);
                                    contentText.setText(R.string.gdpr_modal_body_2);
                                    topButton.setText(R.string.is_eea_user);
                                    bottomButton.setText(R.string.is_not_eea_user);
                                    gdprState = 1;
                                    return;
                                }
                                euConfirmed = true;
                                confirmEuStatus();
                                spinner.setVisibility(View.VISIBLE);
                                modalImage.setVisibility(View.GONE);
                                titleText.setVisibility(View.GONE);
                                contentText.setVisibility(View.GONE);
                                topButton.setVisibility(View.GONE);
                                bottomButton.setVisibility(View.GONE);
                                gdprState = 2;
                                return;
                            // State 1 confirms EU status, state 5 retries with the answer already
                            // recorded, and both fall through to send the request.
                            case 1:
                                euConfirmed = true;
                                break;
                            case 5:
                                break;
                            default:
                                // Send the user to the mobile site and close the app
                                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiConstants.mobileSiteUrl));
                                activity.startActivity(intent);
                                activity.finishAffinity();
                                android.os.Process.killProcess(android.os.Process.myPid());
                                return;
                        }
                        confirmEuStatus();
                        spinner.setVisibility(View.VISIBLE);
                        modalImage.setVisibility(View.GONE);
                        titleText.setVisibility(View.GONE);
                        contentText.setVisibility(View.GONE);
                        topButton.setVisibility(View.GONE);
                        bottomButton.setVisibility(View.GONE);
                        gdprState = 2;
                    }
                }
            });

            bottomButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    HeapInternal.captureClick(view);
                    // The bottom button always answers "not in the EEA" and sends that answer; a
                    // successful reply closes the modal and clears the EU prompt.
                    euConfirmed = false;
                    confirmEuStatus();
                    spinner.setVisibility(View.VISIBLE);
                    modalImage.setVisibility(View.GONE);
                    titleText.setVisibility(View.GONE);
                    contentText.setVisibility(View.GONE);
                    topButton.setVisibility(View.GONE);
                    bottomButton.setVisibility(View.GONE);
                    gdprState = 2;
                }
            });

            if (dialogViewLayout != null) {
                gdprDialog.setContentView(dialogViewLayout);
                gdprDialog.show();
            }
        }
    }

    public static void resizeWhatsNewModal(final Activity activity, final int orientation) {
        if (whatsNewDialog != null && whatsNewDialog.getOwnerActivity() != null && whatsNewDialog.getOwnerActivity() == activity
                && whatsNewDialog.isShowing()) {
            // The dialog takes 90% of the screen width and 90% of the height in landscape or 65%
            // otherwise; on a 1080 × 1920 portrait screen that is 972 × 1248.
            final int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.90);
            final int height = orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.90)
                    : (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.65);
            whatsNewDialog.getWindow().setLayout(width, height);
        }
    }

    public static void showWhatsNewModal(final Activity activity) {
        // Reuses the dialog only for the same activity; otherwise it fetches the release notes
        // first and builds the dialog only after they arrive.
        if (whatsNewDialog != null && whatsNewDialog.getOwnerActivity() != null && whatsNewDialog.getOwnerActivity() == activity) {
            whatsNewDialog.show();
        } else {
            final View whatsNewModalView = activity.getLayoutInflater().inflate(R.layout.whats_new_modal, null);
            final TextView titleText = (TextView) whatsNewModalView.findViewById(R.id.modal_title_text);
            final TextView gotItText = (TextView) whatsNewModalView.findViewById(R.id.modal_got_it_button);
            final LinearLayout whatsNewLayout = (LinearLayout) whatsNewModalView.findViewById(R.id.whats_new_layout);

            titleText.setText(titleText.getText() + " " + getVersionName(activity));

            if (firestore == null) {
                firestore = FirebaseFirestore.getInstance();
            }

            // The document id joins version name and code, so name N and code C read "vN(C)"; it
            // must match the id stored in the AndroidWhatsNew collection exactly.
            firestore.collection("AndroidWhatsNew").document("v" + getVersionName(activity) + "("+ getVersionCode(activity) + ")").get().addOnCompleteListener(
                    new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    whatsNewDialog = new Dialog(activity);
                                    whatsNewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    whatsNewDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    whatsNewDialog.setOwnerActivity(activity);
                                    // Cancelling the dialog, like tapping the got-it button,
                                    // records this version as last_install_version.
                                    whatsNewDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            AppConfig.setString("last_install_version", "v" + EvlaroUtils.getVersionName(activity) + "(" + EvlaroUtils.getVersionCode(activity) + ")");
                                        }
                                    });
                                    // A document without a Changes list creates the dialog but
                                    // never shows it.
                                    ArrayList<String> changes = (ArrayList<String>) document.getData().get("Changes");
                                    if (changes != null) {
                                        for (String change : changes) {
                                            addWhatsNewRow(activity, whatsNewLayout, change);
                                        }
                                        // The owner check runs inside the asynchronous callback,
                                        // so a dialog whose activity has gone is not shown.
                                        if (whatsNewModalView != null && whatsNewDialog.getOwnerActivity() != null && whatsNewDialog.getOwnerActivity() == activity) {
                                            final int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.90);
                                            final int height = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.65);
                                            whatsNewDialog.setContentView(whatsNewModalView);
                                            // show can throw if the activity has finished in the
                                            // meantime; the exception is ignored.
                                            try {
                                                whatsNewDialog.show();
                                            } catch (Exception ex) {
                                            }
                                            whatsNewDialog.getWindow().setLayout(width, height);
                                        }
                                    }
                                } else {
                                    Log.d(TAG, "No such document");
                                }
                            } else {
                                Log.d(TAG, "get failed with ", task.getException());
                            }
                        }
                    });

            titleText.setTypeface(EvlaroApplication.Fonts.openSansRegular);
            gotItText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

            // The listener is attached before the dialog exists and reads whatsNewDialog only when
            // clicked, which by then holds the dialog built in the callback.
            gotItText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    HeapInternal.captureClick(view);
                    whatsNewDialog.dismiss();
                    AppConfig.setString("last_install_version", "v" + getVersionName(activity) + "(" + getVersionCode(activity) + ")");
                }
            });
        }
    }

    private static void addWhatsNewRow(final Activity activity, final LinearLayout whatsNewLayout, final String changeText) {
        View changeRow = activity.getLayoutInflater().inflate(R.layout.whats_new_row, null);

        final TextView textChange = (TextView) changeRow.findViewById(R.id.whats_new_text);
        final ImageView changeBullet = (ImageView) changeRow.findViewById(R.id.bullet);

        // The midnight theme swaps in a white bullet so it stays visible on the dark background.
        if (AppPreferences.midnightTheme) {
            changeBullet.setImageResource(R.drawable.bullet_white);
        } else {
            changeBullet.setImageResource(R.drawable.bullet);
        }

        textChange.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        textChange.setText(changeText);

        whatsNewLayout.addView(changeRow);
    }

    public static void showNetworkErrorModal(final Activity activity) {
        if (networkErrorDialog != null && networkErrorDialog.getOwnerActivity() != null && networkErrorDialog.getOwnerActivity() == activity) {
            networkErrorDialog.show();
        } else {
            networkErrorDialog = new Dialog(activity);
            networkErrorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            networkErrorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            networkErrorDialog.setCancelable(false);
            networkErrorDialog.setOwnerActivity(activity);
            // Reuses the GDPR modal layout, showing the network-issue text with a single retry
            // button.
            final View dialogViewLayout = activity.getLayoutInflater().inflate(R.layout.gdpr_modal, null);
            final TextView titleText = (TextView) dialogViewLayout.findViewById(R.id.modal_title_text);
            final TextView contentText = (TextView) dialogViewLayout.findViewById(R.id.modal_content_text);
            final TextView topButton = (TextView) dialogViewLayout.findViewById(R.id.modal_top_button);
            final TextView bottomButton = (TextView) dialogViewLayout.findViewById(R.id.modal_bottom_button);
            final ImageView modalImage = (ImageView) dialogViewLayout.findViewById(R.id.modal_image);
            final ProgressBar spinner = (ProgressBar) dialogViewLayout.findViewById(R.id.spinner);

            titleText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
            contentText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
            topButton.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

            bottomButton.setVisibility(View.GONE);

            titleText.setText(R.string.network_issue);
            contentText.setText(R.string.check_connection);
            modalImage.setImageResource(R.drawable.notification_icon);
            topButton.setText(R.string.retry);
            topButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    HeapInternal.captureClick(view);
                    // Retry hides the content and shows the spinner; sendAppOpen then closes this
                    // dialog and, on failure, rebuilds it.
                    titleText.setVisibility(View.GONE);
                    contentText.setVisibility(View.GONE);
                    topButton.setVisibility(View.GONE);
                    modalImage.setVisibility(View.GONE);
                    spinner.setVisibility(View.VISIBLE);
                    sendAppOpen();
                }
            });

            if (dialogViewLayout != null) {
                networkErrorDialog.setContentView(dialogViewLayout);
                networkErrorDialog.show();
            }
        }
    }

    public static void sendAppOpen() {
        String jwt = "";
        try {
            // An HS256 token carrying the api key claim; UTF-8 is always available, so the catch
            // is not expected to run.
            jwt = Jwts.builder()
                    .setHeaderParam("alg", "HS256")
                    .setHeaderParam("typ", "JWT")
                    .claim("apikey", AppConfig.apiKey)
                    .signWith(SignatureAlgorithm.HS256, "JWT_SECRET_PLACEHOLDER".getBytes("UTF-8"))
                    .compact();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ServiceHelper.getService().appOpen(AppConfig.apiKey, AppPreferences.deviceId, getTimestampToken(), "android", ServiceHelper.getVersionCode(),
                ServiceHelper.getVersionCode(), jwt, new retrofit.Callback<AppOpen>() {
                    @Override
                    public void success(final AppOpen model, final retrofit.client.Response response) {
                        if (model != null && "success".equals(model.getStatus())) {
                            AppConfig.setBoolean("show_retry_app_open_prompt", false);
                            Activity activity = null;
                            // The owner activity is taken from the error dialog only when that
                            // dialog was showing, and only then can the GDPR modal follow.
                            if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
                                networkErrorDialog.dismiss();
                                activity = networkErrorDialog.getOwnerActivity();
                            }
                            // The EU check runs once: needs_eu_check is cleared after the first
                            // successful app-open whether or not the address is in the EU.
                            if (AppConfig.needsEuCheck) {
                                if (model.getIp().isEu()) {
                                    AppConfig.setBoolean("show_eu_prompt", true);
                                    if (activity != null) {
                                        showGdprModal(activity);
                                    }
                                }
                                AppConfig.setBoolean("needs_eu_check", false);
                            }
                        } else {
                            AppConfig.setBoolean("show_retry_app_open_prompt", true);
                            Activity activity = null;
                            if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
                                networkErrorDialog.dismiss();
                                activity = networkErrorDialog.getOwnerActivity();
                            }
                            // Clearing the field makes showNetworkErrorModal build a fresh dialog
                            // instead of re-showing the one just dismissed.
                            networkErrorDialog = null;
                            if (activity != null) {
                                showNetworkErrorModal(activity);
                            }
                        }
                    }

                    @Override
                    public void failure(final RetrofitError error) {
                        AppConfig.setBoolean("show_retry_app_open_prompt", true);
                        Activity activity = null;
                        if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
                            networkErrorDialog.dismiss();
                            activity = networkErrorDialog.getOwnerActivity();
                        }
                        networkErrorDialog = null;
                        if (activity != null) {
                            showNetworkErrorModal(activity);
                        }
                    }
                });
    }

    public static void confirmEuStatus() {
        Map<String, String> params = new HashMap<>();
        params.put("apikey", ServiceHelper.getServiceUrl());
        params.put("tstoken", getTimestampToken());
        params.put("appdevice", "android");
        params.put("appversion", ServiceHelper.getVersionCode());
        String jwt = "";
        try {
            // The token adds the user's EU answer and the device id to the api key claim, so the
            // server receives all three in one signed value.
            jwt = Jwts.builder()
                    .setHeaderParam("alg", "HS256")
                    .setHeaderParam("typ", "JWT")
                    .claim("apikey", AppConfig.apiKey)
                    .claim("eu_confirmed", euConfirmed)
                    .claim("device_id", AppPreferences.deviceId)
                    .signWith(SignatureAlgorithm.HS256, "JWT_SECRET_PLACEHOLDER".getBytes("UTF-8"))
                    .compact();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("jwt", jwt);

        // The same three-field test as showGdprModal decides between the anonymous and the
        // signed-in endpoint.
        if (TextUtils.isEmpty(AppPreferences.deviceId) || TextUtils.isEmpty(AppConfig.apiKey) || TextUtils.isEmpty(AppPreferences.authKey)) {
            // Non-logged in
            ServiceHelper.getService().euConfirmed(AppConfig.apiKey, getTimestampToken(), "android", ServiceHelper.getVersionCode(),
                    ServiceHelper.getVersionCode(), jwt, new retrofit.Callback<ApiResponse>() {
                        @Override
                        public void success(final ApiResponse model, final retrofit.client.Response response) {
                            // Every branch acts only while the GDPR dialog is showing: it
                            // dismisses the dialog, clears the field, and reopens the modal in the
                            // new state for the same activity.
                            if (model != null && "success".equals(model.getStatus())) {
                                if (gdprDialog != null && gdprDialog.isShowing()) {
                                    Activity activity = gdprDialog.getOwnerActivity();
                                    gdprDialog.dismiss();
                                    gdprDialog = null;

                                    if (euConfirmed) {
                                        AppConfig.setBoolean("is_eu", true);
                                        // An EU answer moves an anonymous user to state 4 and a
                                        // signed-in user to state 3, and both states show only the
                                        // mobile-site exit.
                                        gdprState = 4;
                                        if (activity != null) {
                                            showGdprModal(activity);
                                        }
                                    } else {
                                        AppConfig.setBoolean("is_eu", false);
                                        AppConfig.setBoolean("show_eu_prompt", false);
                                        gdprState = 0;
                                    }
                                }
                            } else {
                                // A non-success reply, like a network failure, moves to state 5,
                                // which reopens the modal with a retry button.
                                gdprState = 5;
                                if (gdprDialog != null && gdprDialog.isShowing()) {
                                    Activity activity = gdprDialog.getOwnerActivity();
                                    gdprDialog.dismiss();
                                    gdprDialog = null;
                                    if (activity != null) {
                                        showGdprModal(activity);
                                    }
                                }
                            }
                        }

                        @Override
                        public void failure(final RetrofitError error) {
                            gdprState = 5;
                            if (gdprDialog != null && gdprDialog.isShowing()) {
                                Activity activity = gdprDialog.getOwnerActivity();
                                gdprDialog.dismiss();
                                gdprDialog = null;
                                if (activity != null) {
                                    showGdprModal(activity);
                                }
                            }
                        }
                    });
        } else {
            // Logged-in check - different user method
            ServiceHelper.getService().
                    euConfirmedAuthenticated(AppConfig.apiKey, AppPreferences.authKey, getTimestampToken(), "android", ServiceHelper
                                    .getVersionCode(), ServiceHelper.getVersionCode(), jwt,
                            new retrofit.Callback<ApiResponse>() {
                                @Override
                                public void success(final ApiResponse model, final retrofit.client.Response response) {
                                    if (model != null && "success".equals(model.getStatus())) {
                                        if (gdprDialog != null && gdprDialog.isShowing()) {
                                            Activity activity = gdprDialog.getOwnerActivity();
                                            gdprDialog.dismiss();
                                            gdprDialog = null;

                                            if (euConfirmed) {
                                                AppConfig.setBoolean("is_eu", true);
                                                gdprState = 3;
                                                if (activity != null) {
                                                    showGdprModal(activity);
                                                }
                                            } else {
                                                AppConfig.setBoolean("is_eu", false);
                                                AppConfig.setBoolean("show_eu_prompt", false);
                                                gdprState = 0;
                                            }
                                        }
                                    } else {
                                        gdprState = 5;
                                        if (gdprDialog != null && gdprDialog.isShowing()) {
                                            Activity activity = gdprDialog.getOwnerActivity();
                                            gdprDialog.dismiss();
                                            gdprDialog = null;
                                            if (activity != null) {
                                                showGdprModal(activity);
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void failure(final RetrofitError error) {
                                    gdprState = 5;
                                    if (gdprDialog != null && gdprDialog.isShowing()) {
                                        Activity activity = gdprDialog.getOwnerActivity();
                                        gdprDialog.dismiss();
                                        gdprDialog = null;
                                        if (activity != null) {
                                            showGdprModal(activity);
                                        }
                                    }
                                }
                            });
        }
    }

    public static String readRequestBody(final RequestBody request) {
        String body;
        try {
            Buffer buffer = new Buffer();
            // The body is copied into an okio Buffer and read as UTF-8; a null body or an
            // IOException gives "".
            if (request != null) {
                request.writeTo(buffer);
                body = buffer.readUtf8();
            } else {
                body = "";
            }
        } catch (IOException e) {
            body = "";
        }
        return body;
    }

    private static boolean isSessionExpired() {
        final long lastSessionTime = AppPreferences.getInactivityTimeStamp();
        final long currentTime = System.currentTimeMillis();
        final long sessionExpiryWindow = InactivityMonitor.TIMEOUT_MILLIS;
        // A session counts as expired when more than TIMEOUT_MILLIS have passed since the last
        // saved activity time.
        return currentTime - lastSessionTime > sessionExpiryWindow;
    }

    public static void saveLastActivityTime() {
        AppPreferences.setInactivityTimeStamp(System.currentTimeMillis());
    }

    private static String generateUuid() {
        // A random UUID with its dashes removed, which leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getOrCreateSessionId() {
        String sessionId = AppPreferences.getReportingSessionUuid();
        // A new session id also resets the attribution id to "0"; this method does not refresh the
        // activity time, so saveLastActivityTime must be called for the session to stay alive.
        if (isSessionExpired() || sessionId == null) {
            sessionId = generateUuid();
            AppPreferences.setReportingSessionUuid(sessionId);
            AppPreferences.setAttributionUuid("0");
        }
        return sessionId;
    }

    public static String refreshAttributionId() {
        // Each call replaces the stored attribution id with a new random one and returns it.
        String attributionId = generateUuid();
        AppPreferences.setAttributionUuid(attributionId);
        return attributionId;
    }

    /**
     * After expiry this reports "0" and also clears the stored attribution id. It does not refresh
     * the inactivity timestamp, so it keeps reporting "0" until saveLastActivityTime runs.
     */
    public static String getAttributionId() {
        String attributionId;
        if (isSessionExpired()) {
            AppPreferences.setAttributionUuid("0");
            attributionId = "0";
        } else {
            attributionId = AppPreferences.getAttributionUuid();
        }
        return attributionId;
    }

    public static void reportNetworkError(final Context context, final RetrofitError retrofitError) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        final boolean connected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        // The event attributes combine stored identifiers with the live network state;
        // retrofitError and the network fields are added only when present.
        Map<String, Object> valuesMap = new HashMap<>();
        valuesMap.put("deviceId", AppPreferences.deviceId);
        valuesMap.put("userAgent", AppPreferences.userAgent);
        valuesMap.put("versionCode", String.valueOf(AppPreferences.versionCode));
        // The apiKey attribute is a fixed label, not the app's real key.
        valuesMap.put("apiKey", "app_api_key");
        valuesMap.put("userName", AppPreferences.accountUsername);
        if (retrofitError != null) {
            valuesMap.put("retrofitError", retrofitError.getKind());
        }
        valuesMap.put("connectivity", String.valueOf(connected));
        if (activeNetworkInfo != null) {
            valuesMap.put("networkType", activeNetworkInfo.getType());
            valuesMap.put("networkState", activeNetworkInfo.getDetailedState());
            valuesMap.put("detail", activeNetworkInfo.toString());
        }
        // The timestamp is passed in seconds because formatFullDate multiplies by 1000.
        valuesMap.put("timeStamp", formatFullDate(System.currentTimeMillis() / 1000L));
        valuesMap.put("className", context.getApplicationInfo().className);
        Log.d(TAG, "send Event to New Relic: " + valuesMap.toString());
        NewRelic.recordEvent("Network Error", valuesMap);
    }

    /**
     * Sends the same attributes as reportNetworkError under a different event name.
     */
    public static void reportBlankScreen(final Context context, final RetrofitError retrofitError) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        final boolean connected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

        Map<String, Object> valuesMap = new HashMap<>();
        valuesMap.put("deviceId", AppPreferences.deviceId);
        valuesMap.put("userAgent", AppPreferences.userAgent);
        valuesMap.put("versionCode", String.valueOf(AppPreferences.versionCode));
        valuesMap.put("apiKey", "app_api_key");
        valuesMap.put("userName", AppPreferences.accountUsername);
        if (retrofitError != null) {
            valuesMap.put("retrofitError", retrofitError.getKind());
        }
        valuesMap.put("connectivity", String.valueOf(connected));
        if (activeNetworkInfo != null) {
            valuesMap.put("networkType", activeNetworkInfo.getType());
            valuesMap.put("networkState", activeNetworkInfo.getDetailedState());
            valuesMap.put("detail", activeNetworkInfo.toString());
        }
        valuesMap.put("timeStamp", formatFullDate(System.currentTimeMillis() / 1000L));
        valuesMap.put("className", context.getApplicationInfo().className);
        Log.d(TAG, "send Event to New Relic: " + valuesMap.toString());
        NewRelic.recordEvent("Frontpage Blank Screen", valuesMap);
    }

    /**
     * Check if fragment view is visible.
     *
     * @return - current visibility state
     */
    public static boolean isFragmentVisible(Fragment fragment) {
        final View fragmentView = fragment.getView();
        final Rect currentViewBounds = new Rect();
        // getGlobalVisibleRect returns false when the view is fully clipped or not attached, so
        // partly visible still counts as visible.
        return fragmentView != null && fragmentView.getGlobalVisibleRect(currentViewBounds);
    }

    /*
    Theme customisation
     */

    public static void themeSearchBar(final Context context, final SearchView searchView) {
        // The search view's inner views are framework-internal, so they are found by resource name
        // through getIdentifier instead of by R ids.
        final View searchPlate = searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_bar", null, null));
        final TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.list_title, typedValue, true);
        int color = typedValue.data;

        if ((!AppPreferences.midnightTheme)) {
        }
        if (AppPreferences.midnightTheme) {
            // The search bar background is dark grey in both themes, a lighter shade with midnight
            // on; the text is white either way.
            searchPlate.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_44));
        } else {
            searchPlate.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_33));
        }
        final TextView searchText = (TextView) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
        if (searchText != null) {
            searchText.setTextColor(Color.WHITE);
            searchText.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
            searchText.setHintTextColor(ContextCompat.getColor(context, R.color.grey_99));
        }

        final View search_plate = searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null));
        if (search_plate != null) {
            search_plate.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        }

        // The edit frame gets the rounded background while the plate above was made transparent,
        // so only the rounded shape shows.
        final View holder = searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_edit_frame", null, null));
        holder.setBackgroundResource(R.drawable.rounded_corners);
    }

    public static void themeSearchView(final SearchView searchView, Context context) {
        final TextView search_txt = (TextView) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
        if (AppPreferences.midnightTheme) {
            search_txt.setTextColor(Color.WHITE);
            searchView.setBackgroundResource(R.drawable.rounded_search_input_grey_midnight);
        } else {
            searchView.setBackgroundResource(R.drawable.rounded_search_input_grey);
        }

        // The view is expanded and kept expanded with the submit button hidden; clearFocus runs
        // last so the field starts without focus.
        searchView.setIconified(false);
        searchView.setSubmitButtonEnabled(false);
        searchView.setIconifiedByDefault(false);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(context.getString(R.string.search_hint));
        final ImageView searchIcon = (ImageView) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null));
        searchIcon.setImageResource(R.drawable.icn_search_preference_center);

        final View search_plate = searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null));
        if (search_plate != null) {
            search_plate.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        }

        searchView.clearFocus();
    }

    public static void replaceSearchCloseIcon(final SearchView mSearchView) {
        try {
            // The close button has no public accessor, so the private field is read by reflection;
            // if that fails, both icons stay as they were.
            Field searchField = SearchView.class.getDeclaredField("mCloseButton");
            searchField.setAccessible(true);
            ImageView mCloseButton = (ImageView) searchField.get(mSearchView);
            mCloseButton.setImageResource(R.drawable.ic_close);
            final ImageView searchIcon = (ImageView) mSearchView.findViewById(mSearchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null));
            searchIcon.setImageResource(R.drawable.ic_search_mag_grey);
        } catch (NoSuchFieldException e) {
            Log.e("SearchView", e.getMessage(), e);
        } catch (IllegalAccessException e) {
            Log.e("SearchView", e.getMessage(), e);
        }
    }

    /**
     * Format Full Date
     *
     * @param timeStamp - unix time in seconds
     * @return - Full date as a string
     */
    public static String formatFullDate(final long timeStamp) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp * 1000);
        // Formats as full month name, two-digit day and year, then "at" and a 12-hour time with AM
        // or PM, ending in a trailing space.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM dd, yyyy 'at' h:mm a ", Locale.ENGLISH);
        return simpleDateFormat.format(calendar.getTime());
    }

    public static String formatThousands(long number) {
        // Adds grouping separators, so 1234567 becomes "1,234,567".
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        return formatter.format(number);
    }

    /**
     * Rounded corner transformation -- package up to apply to Picasso request with
     * .transform(roundedCornerTransformation)
     */
    public static final Transformation roundedCornerTransformation = new Transformation() {

        @Override
        public Bitmap transform(Bitmap source) {
            // The output keeps the source size and clips it to a rectangle with 15 px corners.
            int size = source.getWidth();
            int height = source.getHeight();

            Bitmap output = Bitmap.createBitmap(size, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

            RectF rectF = new RectF(0, 0, size, height);
            float radius = 15f;

            canvas.drawRoundRect(rectF, radius, radius, paint);

            // Picasso expects a transformation that returns a new bitmap to recycle the source, so
            // the source must not be used after this.
            source.recycle();

            return output;
        }

        @Override
        public String key() {
            // Picasso caches results by this key, so two transformations with the same key would
            // share cached images.
            return "RoundedCornerPicassoTransformation - radius: [25], margin: [0]";
        }
    };

    /**
     * Built once when the class loads; the builder takes corner radius and border width in dp and
     * converts them for each image.
     */
    public static final Transformation borderedRoundTransformation = new RoundedTransformationBuilder().borderColor(Color.parseColor("#383838"))
            .borderWidthDp(2).cornerRadiusDp(6).oval(false).build();
    public static final Transformation whiteRoundTransformation = new RoundedTransformationBuilder().borderColor(Color.WHITE)
            .borderWidthDp(4).cornerRadiusDp(2).oval(false).build();
    public static final Transformation borderedSmallRoundTransformation = new RoundedTransformationBuilder().borderColor(Color.parseColor("#383838"))
            .borderWidthDp(2).cornerRadiusDp(3).oval(false).build();
    public static final Transformation roundTransformation = new RoundedTransformationBuilder().cornerRadiusDp(6).oval(false).build();
    public static final Transformation gradientTransformation = new GradientTransformation();
    public static final Transformation gradientRoundTransformation = new GradientRoundTransformation();
    public static final Transformation roundRadius35Transformation = new RoundedTransformationBuilder().cornerRadiusDp(35).oval(false).build();
    public static final Transformation circleTransformation = new RoundedTransformationBuilder().cornerRadiusDp(35).oval(true).build();
    public static final Transformation blueBorderTransformation = new RoundedTransformationBuilder().borderColor(Color.parseColor("#0072bc"))
            .borderWidthDp(1).cornerRadiusDp(35).oval(false).build();
    public static final Transformation roundRadius35PlainTransformation = new RoundedTransformationBuilder().cornerRadiusDp(35).oval(false).build();
    public static final Transformation round2Transformation = new RoundedTransformationBuilder().cornerRadiusDp(2).oval(false).build();
    public static final Transformation noOpTransformation = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            // Returns the same bitmap, so nothing is recycled; the distinct key keeps its cache
            // entries apart from other transformations.
            return source;
        }
        @Override
        public String key() {
            return "df[r=0,m=0]";
        }
    };
    /**
     * Darkens the lower half of an image with a black-to-clear gradient and rounds the corners by
     * 4 dp.
     */
    public static class GradientTransformation implements Transformation {
        int startColor = Color.argb(230, 0, 0, 0);
        int endColor = 0;

        @Override
        public String key() {
            return "Gradient";
        }

        @Override
        public Bitmap transform(Bitmap bitmap) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // A mutable copy is needed because a Canvas can only draw on a mutable bitmap; the
            // original is recycled after drawing.
            Bitmap overlay = bitmap.copy(bitmap.getConfig(), true);
            Canvas canvas = new Canvas(overlay);

            // The gradient runs from nearly opaque black at the bottom edge to clear at
            // mid-height; CLAMP keeps everything above mid-height clear.
            LinearGradient gradient = new LinearGradient(width / 2, height, width / 2, height / 2, startColor, endColor, Shader.TileMode.CLAMP);

            Paint paint = new Paint(Paint.DITHER_FLAG);
            paint.setShader(null);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            paint.setShader(gradient);

            canvas.drawPaint(paint);
            bitmap.recycle();

            // Uses appContext for density, so setAppContext must already have run.
            return RoundedDrawable.fromBitmap(overlay).setCornerRadius((float) dpToPx(appContext, 4)).setOval(false).toBitmap();
        }
    }

    /**
     * Same gradient as GradientTransformation, plus a thin grey border around the rounded image.
     */
    public static class GradientRoundTransformation implements Transformation {
        int startColor = Color.argb(230, 0, 0, 0);
        int endColor = 0;

        @Override
        public String key() {
            return "Gradient";
        }

        @Override
        public Bitmap transform(Bitmap bitmap) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap overlay = bitmap.copy(bitmap.getConfig(), true);
            Canvas canvas = new Canvas(overlay);

            LinearGradient gradient = new LinearGradient(width / 2, height, width / 2, height / 2, startColor, endColor, Shader.TileMode.CLAMP);

            Paint paint = new Paint(Paint.DITHER_FLAG);
            paint.setShader(null);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            paint.setShader(gradient);

            canvas.drawPaint(paint);
            bitmap.recycle();

            // The border width is integer half of 1 dp in pixels: density 2 gives 1 px, while
            // density 1.5 gives 1 / 2 = 0, so no border is drawn.
            return RoundedDrawable.fromBitmap(overlay).setCornerRadius((float) dpToPx(appContext, 4))
                    .setBorderColor(appContext.getResources().getColor(R.color.grey_51)).setBorderWidth(EvlaroUtils.dpToPx(appContext, 1) / 2).setOval(false).toBitmap();
        }
    }

    public static boolean restartPending;
    public static final Transformation readBorderTransformation = borderedRoundTransformation;

    public static String stripHtmlTags(final String html) {
        // Removes only opening and closing anchor tags; every other tag stays in place.
        return stripAnchorTags(html);
    }

    public static String formatCount(final int number) {
        return formatCountK(number);
    }

    public static int getAppVersion(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to 1 when the package lookup fails, unlike getVersionCode's 0.
            return 1;
        }
    }

    /** The "appversion" value the API calls carry (ServiceHelper's version code). */
    public static String getAppVersion() {
        return ServiceHelper.getAppVersion();
    }

    /** Whether an account or login prompt raised elsewhere still waits to be shown over view's screen. */
    public static boolean needsPrompt(final View view) {
        return view != null && (AppConfig.pendingAccountPrompt || AppConfig.pendingLoginPrompt);
    }

    /** Shows the waiting prompt, the account prompt before the login prompt (as SearchActivity does). */
    public static void showPrompt(final Activity activity) {
        // When both flags are set, only the account prompt is shown; both prompts open the login
        // screen.
        if (AppConfig.pendingAccountPrompt) {
            showAccountPrompt(activity);
        } else if (AppConfig.pendingLoginPrompt) {
            showLoginPrompt(activity);
        }
    }

    public static File getDiskCacheDir(final Context context) {
        // Points to a "search" folder inside the internal cache; the folder is not created here.
        return new File(context.getCacheDir(), "search");
    }

    public static String serializeObject(final Object object, final Class classOfObject) {
        return toJson(object, classOfObject);
    }

    public static Object deserializeObject(final String json, final Class classOfObject) {
        return fromJson(json, classOfObject);
    }

    public static MaterialDialog.Builder buildAlertDialog(final Context context, final String title, final String message) {
        return createOkDialog(context, title, message);
    }

    /** The server refused the auth token: the user is told and sent to log in again. */
    public static void handleInvalidAuth(final Context context) {
        if (context != null) showAuthError(context);
    }

    public static void logoutUser(final Context context) {
        logout(context);
    }

    public static void showLoginPrompt(final Context context) {
        openLoginScreen(context);
    }

    public static void showAccountPrompt(final Context context) {
        openLoginScreen(context);
    }

    public static String stripAnchorTags(final String html) {
        // \b stops tags such as <abbr> from matching, so "<a href=x>Deal</a>" becomes "Deal" while
        // the link text is kept.
        return Pattern.compile("</?a\\b[^>]*>").matcher(html).replaceAll("");
    }

    public static String codePointToString(final int codePoint) {
        // A code point above 0xFFFF, such as 0x1F600, becomes a two-char surrogate pair.
        return new String(Character.toChars(codePoint));
    }

    public static String formatShortCount(final int number) {
        // Strictly above 1000 it divides by 1000 with one optional decimal, so 2500 gives "2.5K"
        // while 1000 stays "1000".
        return number > 1000 ? oneDecimalFormat.format(number / 1000.0) + "K" : String.valueOf(number);
    }

    /**
     * Grows the touch area of a view by the given amount of dp on every side.
     */
    public static void expandTouchArea(final Context context, final View view, final int extraDp) {
        // The parent must be a View that has already been attached, because the touch delegate is
        // installed on it.
        final View parent = (View) view.getParent();
        final int extraPx = dpToPx(context, extraDp);
        final Rect hitRect = new Rect();
        // Posting waits until the view has been laid out, so getHitRect returns real bounds in the
        // parent's coordinates.
        parent.post(new Runnable() {
            @Override
            public void run() {
                view.getHitRect(hitRect);
                hitRect.top = hitRect.top - extraPx;
                hitRect.left = hitRect.left - extraPx;
                hitRect.right = hitRect.right + extraPx;
                hitRect.bottom = hitRect.bottom + extraPx;
                // A parent holds only one TouchDelegate, so expanding a second child of the same
                // parent replaces the first child's enlarged area.
                parent.setTouchDelegate(new TouchDelegate(hitRect, view));
            }
        });
    }

    @SuppressWarnings("deprecation")
    public static void loadArticleHtml(final WebView webView, final String contents, final int colorBLight, final int colorBDark) {
        if (AppPreferences.midnightTheme) {
            // Base64 encoding keeps characters such as '#' and '%' in the article HTML from being
            // misread by loadData.
            webView.loadData(Base64.encodeToString(("<html><head>" +
                            "<script src=\"https://www.site.example/scripts/bundles/article.mobile.js?5338\" async crossorigin=\"anonymous\"></script>" +
                            "<link rel=\"stylesheet\" type=\"text/css\" " +
                            "href=\"https://www.site.example/min/?g=css&style=14&n=m3CMSArticle,articleEmbeddedContent\">" +
                            "<style>img{max-width: 100%; width:auto; height: auto;}</style></head>" +
                            "<body style=\"margin: 0; padding: 0\">" +
                            "<div style=\"color:#EEEEEE\">" +
                            "<style>a:link {color: #00aeef; text-decoration:none;}</style>" +
                            contents +
                            "</div></body></html>").getBytes(), Base64.DEFAULT), "text/html", "base64");
            // A colour of 0 means "leave the background as it is", so fully transparent black
            // cannot be chosen through this parameter.
            if (colorBDark != 0) {
                webView.setBackgroundColor(colorBDark);
            }
        } else {
            webView.loadData(Base64.encodeToString(("<html><head>" +
                            "<script src=\"https://www.site.example/scripts/bundles/article.mobile.js?5338\" async crossorigin=\"anonymous\"></script>" +
                            "<link rel=\"stylesheet\" type=\"text/css\" " +
                            "href=\"https://www.site.example/min/?g=css&style=14&n=m3CMSArticle,articleEmbeddedContent\">" +
                            "<style>img{max-width: 100%; width:auto; height: auto;}</style></head>" +
                            "<body style=\"margin: 0; padding: 0\">" +
                            "<div style=\"color:#333333\">" +
                            "<style>a:link {color: #0072bc; text-decoration:none;}</style>" +
                            contents +
                            "</div></body></html>").getBytes(), Base64.DEFAULT), "text/html", "base64");
            if (colorBLight != 0) {
                webView.setBackgroundColor(colorBLight);
            }
        }
    }
}
