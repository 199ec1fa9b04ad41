/*
 * Sends app analytics events and user-profile updates through two channels. Named events and
 * screen views go to the Segment `Analytics` client as `Props` maps, and per-user counters and
 * properties go straight to a `MixpanelAPI` instance. All state is static and shared across calls:
 * the current view origin, a category name, prepared session and vote data, and a three-slot flag
 * array. Together these decide whether a view is attributed to a push notification. `onCreate`
 * must run before any method that touches `mixpanel`, and `prepareSessionStart` or `prepareVote`
 * must run before `trackSessionStart` or `trackVote` will report anything.
 */
package net.evlaro.android.analytics;

import android.content.Context;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.segment.android.Analytics;
import io.segment.android.models.Props;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import net.evlaro.android.R;
import net.evlaro.android.util.SlickPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class MixPanelHelper {

    public static final String TAG = MixPanelHelper.class.getName();

    public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

    /**
     * Internal origin codes stored in `viewOrigin`; `getViewOrigin` maps codes 1 to 5 back to the
     * matching tab names below, and 6 or any other value to "Other".
     */
    public static final int VIEW_ORIGIN_FRONTPAGE_DEALS_ID = 1;
    public static final int VIEW_ORIGIN_LOCAL_DEALS_ID = 2;
    public static final int VIEW_ORIGIN_POPULAR_DEALS_ID = 3;
    public static final int VIEW_ORIGIN_HOT_DEALS_ID = 4;
    public static final int VIEW_ORIGIN_COUPONS_ID = 5;
    public static final int VIEW_ORIGIN_OTHERS_ID = 6;
    public static final String FRONTPAGE_DEALS_TAB_NAME = "Frontpage Deals";
    public static final String LOCAL_DEALS_TAB_NAME = "Local Deals";
    public static final String POPULAR_DEALS_TAB_NAME = "Popular Deals";
    public static final String HOT_DEALS_TAB_NAME = "Hot Deals";
    public static final String COUPONS_TAB_NAME = "Coupons";
    public static final String BLACK_FRIDAY_TAB_NAME = "Black Friday";
    public static final String CATEGORIES_TAB_NAME = "Categories";
    public static final String REMINDERS_TAB_NAME = "Reminders";
    public static final String FAVORITES_TAB_NAME = "Favorites";
    public static final String DEAL_ALERTS_TAB_NAME = "Deal Alerts";
    public static final String FORUMS_TAB_NAME = "Forums";
    public static final String SETTINGS_TAB_NAME = "Settings";
    public static final String LOGIN_TAB_NAME = "Login";
    public static final String GIVE_FEEDBACK_TAB_NAME = "Give Feedback";
    public static final String RATE_APP_TAB_NAME = "Rate this App";
    public static final String OTHER_TAB_NAME = "Other";

    public static final String SOURCE_DEFAULT = "Default";
    public static final String SOURCE_MANUAL = "Manual";

    /**
     * Null until `onCreate` runs, so every method that calls `mixpanel` throws
     * NullPointerException if used earlier.
     */
    private static MixpanelAPI mixpanel = null;
    private static VotingHelper votingHelper;
    private static SessionStartHelper sessionStartHelper;
    /**
     * Indexes into `pushNotificationEvents`; each names the event type whose first occurrence is
     * recorded after opening from a notification.
     */
    public static final int PUSH_NOTIFICATION_EVENT_SESSION_START = 0;
    public static final int PUSH_NOTIFICATION_EVENT_VIEW_MENU_TAB = 1;
    public static final int PUSH_NOTIFICATION_EVENT_VIEW_THREAD_DETAILS = 2;
    /**
     * Set by callers when the app is opened from a notification. It drives the "viewSource" and
     * "pushNotification" properties and is turned off by `updatePushNotificationFlags` or by the
     * comment, vote, coupon and category trackers.
     */
    public static boolean openedFromPushNotification = false;
    /**
     * One slot per `PUSH_NOTIFICATION_EVENT_*` constant; its length must match those constants or
     * `updatePushNotificationFlags` indexes out of range.
     */
    private static boolean[] pushNotificationEvents = new boolean[]{false, false, false};

    /**
     * Starts at 0, which matches no case in `getViewOrigin`, so reports say "Other" until a
     * `setViewOrigin` overload runs.
     */
    private static int viewOrigin ;
    /**
     * Appended to Mixpanel counter names; if `setViewOriginCategory` has not run, string
     * concatenation appends the text "null".
     */
    private static String viewOriginCategory;
    /**
     * Read once from a string resource and later sent as the Mixpanel push registration id in
     * `trackSessionStart`.
     */
    private static String gcm_id;
    private static Context appContext;

    //MixPanelHelper Static object must be initiated in App onCreate()
    public static void onCreate (final Context context) {

        // Starts the Segment client that `sentTrackEvent` and `trackViewScreen` rely on.
        Analytics.onCreate(context);

        appContext = context;

        mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);

        gcm_id = context.getString(R.string.gcm_id);

        Log.d(TAG, "MixPanelHelper init , getContext()");
    }

    public static void trackViewScreen(String className) {
        trackViewScreen(className, null);
    }

    public static void trackViewScreen(String className, Props props) {
        // Screen names are prefixed with "[GA] ", so a class named "DealList" is reported as "[GA]
        // DealList"; `props` may be null when called through the one-argument overload.
        Analytics.screen("[GA] " + className, props);
    }

    /**
     * Single funnel for named events; they go to Segment, not to `mixpanel`, which only receives
     * people properties and counters here.
     */
    private static void sentTrackEvent(String event, Props properties) {
        Analytics.track(event, properties);
    }


    public static void trackViewMenuTab(String tabName, String section) {
        Log.d(TAG, "MixPanelHelper - trackViewMenuTab()...");

        // Run before building props so that a repeated menu-tab event has already cleared
        // `openedFromPushNotification` and is reported as "Manual".
        updatePushNotificationFlags(PUSH_NOTIFICATION_EVENT_VIEW_MENU_TAB);

        double loadTime = getLoadTime();

        // `section` must be non-null or this throws; when the section is "Hot Deals" the origin
        // comes from the section, otherwise `tabName` is mapped by name.
        if (section.equals(HOT_DEALS_TAB_NAME)) {
            setViewOrigin(HOT_DEALS_TAB_NAME); // make 'Hot deals' as origin tab
        } else {
            setViewOrigin(tabName);
        }

        Log.d(TAG, "MixPanelHelper - sessionStartHelper != null : " + String.valueOf(sessionStartHelper != null));

        Props props = new Props();

        props.put("loadTime", loadTime);
        props.put("tabName", tabName);
        props.put("sectionName", section);
        // Inverted mapping: a notification-driven view is labelled "Default", a user-driven one
        // "Manual".
        props.put("viewSource", openedFromPushNotification ? SOURCE_DEFAULT : SOURCE_MANUAL);

        sentTrackEvent("View Menu Tab", props);
    }

    /**
     * Attribution stays with the notification only while each event type occurs at most once.
     * Trace: after opening from a push, a session start sets slot 0 and a tab view sets slot 1,
     * and both stay attributed. A second tab view finds slot 1 already set, so the flag drops to
     * false and all slots clear. When `openedFromPushNotification` is false the method does
     * nothing.
     */
    private static void updatePushNotificationFlags(int event) {
        if (openedFromPushNotification) {
            if (!pushNotificationEvents[event] ) {
                // First occurrence of this event since opening from a notification
                Log.d(TAG, "MixPanelHelper - pushNotificationEvents["+ event + "] = true");
                pushNotificationEvents[event] = true;
            } else {
                // Event repeated: the session is no longer attributed to the notification
                Log.d(TAG, "MixPanelHelper - openedFromPushNotification = FALSE!!!");
                openedFromPushNotification = false;
                clearPushNotificationFlags();
            }
        }
    }

    /**
     * Resets every slot so a later notification open starts counting from scratch.
     */
    public static void clearPushNotificationFlags() {
        Log.d(TAG, "MixPanelHelper - clearPushNotificationFlags()");
        for (int i = 0; i < pushNotificationEvents.length; i++) {
            pushNotificationEvents[i] = false;
        }
    }

    /**
     * Sends "View Thread Details" and then bumps Mixpanel people counters. `threadType` is turned
     * into a title by `getThreadTypeTitle` and tested with `isDeal` to pick which per-category
     * counter to raise.
     */
    public static void trackViewThreadDetails(boolean dealAlert, String timePosted, String threadID, String dealName, int threadType, boolean fireDeal, boolean isCategory, int dealScore) {
        Log.d(TAG, "MixPanelHelper - trackViewThreadDetails()...");

        updatePushNotificationFlags(PUSH_NOTIFICATION_EVENT_VIEW_THREAD_DETAILS);

        Props props = new Props();

        props.put("viewSource", openedFromPushNotification ? SOURCE_DEFAULT : SOURCE_MANUAL);
        props.put("dealAlert", dealAlert ? "Yes" : "No");
        props.put("timePosted", timePosted);
        props.put("pushNotification", openedFromPushNotification ? "Yes" : "No");
        props.put("threadID", threadID);
        props.put("dealName", dealName);
        props.put("threadType", getThreadTypeTitle(threadType));
        props.put("fireDeal", fireDeal ? "Yes" : "No");
        props.put("dealScore", dealScore);
        // A notification-driven view always reports origin "Other", whatever tab was last set.
        props.put("viewOrigin", openedFromPushNotification ? OTHER_TAB_NAME : getViewOrigin());

        sentTrackEvent("View Thread Details", props);

        // The counter name keeps its trailing ": " with nothing after it, which keeps it distinct
        // from the per-category names built below.
        mixpanel.getPeople().increment("Count of Threads Viewed: ", 1);

        // Only category views raise a per-category counter; deal types (per `isDeal`) and other
        // types use separate name prefixes, and non-category views raise neither.
        if (isDeal(threadType) && isCategory) {
            mixpanel.getPeople().increment("Count of Deals Viewed: " + viewOriginCategory , 1);
        } else if (!isDeal(threadType) && isCategory) {
            mixpanel.getPeople().increment("Count of Threads Viewed: " + viewOriginCategory , 1);
        }
    }

    /**
     * Stores session data for a later `trackSessionStart` and identifies the Mixpanel user by
     * `auuid` right away; the ad id, market and campaign source, and load time are kept but not
     * sent by `trackSessionStart`.
     */
    public static void prepareSessionStart(String userId, String auuid, String apiKey, String adv_id, String marketSrc, String campaignSrc, String campaign, double loadTime) {
        Log.d(TAG, "MixPanelHelper - prepareSessionStart()...");

        sessionStartHelper = new SessionStartHelper(userId, auuid, apiKey, adv_id, marketSrc, campaignSrc, campaign, loadTime);

        mixpanel.identify(sessionStartHelper.auuid);
    }

    public static void trackSessionStart() {
        Log.d(TAG, "MixPanelHelper - trackSessionStart()...");

        // Without a prior `prepareSessionStart` call the whole session event is skipped silently,
        // including the push-flag update.
        if (sessionStartHelper != null) {

            double loadTime = getLoadTime();

            updatePushNotificationFlags(PUSH_NOTIFICATION_EVENT_SESSION_START);

            try {
                Props props = new Props();

                props.put("loadTime", loadTime);
                props.put("PushNotification", openedFromPushNotification ? "Yes" : "No");

                sentTrackEvent("Session Start", props);

                // These values become Mixpanel super properties, which Mixpanel attaches to its
                // own later events, and are also written to the people profile below.
                JSONObject superParams = new JSONObject();
                superParams.put("SD_UserID", sessionStartHelper.userId);
                superParams.put("SD_AUUID", sessionStartHelper.auuid);
                superParams.put("ApiKey", sessionStartHelper.apiKey);
                superParams.put("pushNotificationState", SlickPreferences.push_enabled ? "Yes" : "No");

                mixpanel.registerSuperProperties(superParams);
                // People updates are identified by `auuid` before the push id and properties are
                // set, so they land on the same profile as `prepareSessionStart` used.
                mixpanel.getPeople().identify(sessionStartHelper.auuid);
                mixpanel.getPeople().setPushRegistrationId(gcm_id); // Set Google token to MixPanel
                mixpanel.getPeople().set(superParams);

                mixpanel.getPeople().set("Campaign Name",sessionStartHelper.campaign);
                mixpanel.getPeople().set("LastAppOpen", getFormattedDate(new Date()));
                mixpanel.getPeople().increment("AppOpenCount" , 1);
            } catch (JSONException e) {
                Log.e(TAG, "" + e.getMessage());
            }
        }
    }


    public static void trackViewStoreCuponDetails(String storeID, String storeName, String couponID, String couponText) {
        Log.d(TAG, "MixPanelHelper - trackViewStoreCuponDetails()...");

        // Coupon views share the menu-tab slot, so a coupon view after a tab view in a
        // notification session counts as a repeat.
        updatePushNotificationFlags(PUSH_NOTIFICATION_EVENT_VIEW_MENU_TAB);

        Props props = new Props();

        props.put("storeID", storeID);
        props.put("storeName", storeName);
        props.put("couponID", couponID);
        props.put("couponName", couponText);
        props.put("viewSource", openedFromPushNotification ? SOURCE_DEFAULT : SOURCE_MANUAL);

        sentTrackEvent("View Store Coupon Details", props);

        // Attribution ends after this event whether or not the flag update already cleared it.
        openedFromPushNotification = false;
    }

    public static void trackViewCategoryDetails(int categoryID, String categoryName) {
        Log.d(TAG, "MixPanelHelper - trackViewCategoryDetails()...");

        // Category views also share the menu-tab slot before attribution is turned off at the end.
        updatePushNotificationFlags(PUSH_NOTIFICATION_EVENT_VIEW_MENU_TAB);

        Props props = new Props();

        props.put("viewSource", openedFromPushNotification ? SOURCE_DEFAULT : SOURCE_MANUAL);
        props.put("categoryID", categoryID);
        props.put("categoryName" , categoryName);

        sentTrackEvent("View Category Details", props);

        openedFromPushNotification = false;
    }


    /**
     * Unlike the view trackers, this does not touch the push flags, so it reports whatever
     * attribution is current. The per-category counter is raised for any category outclick, deal
     * or not.
     */
    public static void trackOutclick(boolean fireDeal, boolean buyButton, boolean dealAlert, boolean isCategory, String threadID, int threadType) {
        Log.d(TAG, "MixPanelHelper - trackOutclick()...");

        Props props = new Props();

        props.put("fireDeal", fireDeal ? "Yes" : "No");
        props.put("buyButton", buyButton ? "Yes" : "No");
        props.put("dealAlert", dealAlert ? "Yes" : "No");
        props.put("pushNotification" , openedFromPushNotification ? "Yes" : "No");
        props.put("threadID", threadID);
        props.put("threadType", getThreadTypeTitle(threadType));
        props.put("viewOrigin", openedFromPushNotification ? OTHER_TAB_NAME : getViewOrigin());

        sentTrackEvent("Outclick", props);

        Log.d(TAG, "MixPanelHelper - Count of Outclicks: +1");
        mixpanel.getPeople().increment("Count of Outclicks: ", 1);

        // Logged only; the deal check does not affect which counters are raised here.
        Log.d(TAG, "MixPanelHelper - isDeal(threadType) : " + String.valueOf(isDeal(threadType)));

        if (isCategory) {
            Log.d(TAG, "MixPanelHelper - Count of Outclicks: " + viewOriginCategory + " +1");
            mixpanel.getPeople().increment("Count of Outclicks: " + viewOriginCategory, 1);
        }
    }

    public static void trackComment(boolean fireDeal, int threadType, boolean frontpageDeal, String threadID) {
        Log.d(TAG, "MixPanelHelper - trackComment()...");

        Props props = new Props();

        props.put("fireDeal", fireDeal ? "Yes" : "No");
        props.put("threadType", getThreadTypeTitle(threadType));
        props.put("frontpageDeal", frontpageDeal ? "Yes" : "No");
        props.put("threadID", threadID);

        sentTrackEvent("Comment", props);

        // No push-flag update is made; a comment simply ends notification attribution.
        openedFromPushNotification = false;
    }


    /**
     * Stores the vote details until `trackVote` sends them; a second call before `trackVote`
     * replaces the first.
     */
    public static void prepareVote(String voteType, boolean fireDeal, int threadType, boolean frontpageDeal, String threadID) {
        votingHelper = new VotingHelper(voteType, fireDeal, threadType, frontpageDeal, threadID);
        votingHelper.voteFlag = true;
    }


    public static void trackVote() {
        // `voteFlag` makes each prepared vote report at most once: it is cleared after sending, so
        // repeat calls do nothing until `prepareVote` runs again.
        if (votingHelper != null && votingHelper.voteFlag) {

            Log.d(TAG, "MixPanelHelper - trackVote()...");

            Props props = new Props();

            props.put("voteType", votingHelper.voteType);
            props.put("fireDeal", votingHelper.fireDeal ? "Yes" : "No");
            props.put("threadType", getThreadTypeTitle(votingHelper.threadType));
            props.put("frontpageDeal", votingHelper.frontpageDeal ? "Yes" : "No");
            props.put("threadID", votingHelper.threadId);

            sentTrackEvent("Vote", props);

            votingHelper.voteFlag = false;
            openedFromPushNotification = false;
        }
    }

    // Track Account Login
    public static void trackAccountLogin(String method, String username, String email) {

        Log.d(TAG, "MixPanelHelper - trackAccountLogin()...");

        Props props = new Props();

        props.put("authMethod" , method);

        // Both "email" and Mixpanel's reserved "$email" property receive the same address; the
        // people updates are queued before the Segment event is sent.
        mixpanel.getPeople().set("usernameSD", username); // Write to MixPanel People
        mixpanel.getPeople().set("email", email); // Write to MixPanel People
        mixpanel.getPeople().set("$email", email); // Write to MixPanel People

        sentTrackEvent("Account Login", props);
    }

    /**
     * Track Account Registration
     */
    public static void trackSignUp(String method) {
        Log.d(TAG, "MixPanelHelper - trackSignUp()...");
        Props props = new Props();

        props.put("signupMethod", method);

        sentTrackEvent("Account Sign up", props);
    }

    public static void trackViewOnBoarding(String pageName) {
        Log.d(TAG, "MixPanelHelper - trackViewOnBoarding()...");
        Props props = new Props();

        props.put("page", pageName);

        sentTrackEvent("View On-boarding", props);
    }

    public static void trackRegister(String authMethod) {
        Log.d(TAG, "MixPanelHelper - trackRegister()...");
        Props props = new Props();

        props.put("method", authMethod);

        sentTrackEvent("Register", props);
    }


    /**
     * These three trackers send an event with no properties, passing null through to
     * `Analytics.track`.
     */
    public static void trackViewRegistrationScreen() {
        Log.d(TAG, "MixPanelHelper - trackViewRegistrationScreen()...");
        sentTrackEvent("View Registration Screen", null);
    }

    public static void trackEmailLogin() {
        Log.d(TAG, "MixPanelHelper - trackEmailLogin()...");
        sentTrackEvent("Email Login", null);
    }

    public static void trackWhyRegister() {
        Log.d(TAG, "MixPanelHelper - trackWhyRegister()...");
        sentTrackEvent("Why Register?", null);
    }

    /**
     * Holds one pending vote between `prepareVote` and `trackVote`; `voteFlag` is the only field
     * changed after construction.
     */
    private static class VotingHelper {
        public String voteType;
        public boolean fireDeal;
        public int threadType;
        public boolean frontpageDeal;
        public String threadId;
        public boolean voteFlag = false;

        public VotingHelper(String voteType, boolean fireDeal, int threadType, boolean frontpageDeal, String threadID) {
            this.voteType = voteType;
            this.fireDeal = fireDeal;
            this.threadType = threadType;
            this.frontpageDeal = frontpageDeal;
            this.threadId = threadID;
        }
    }

    /**
     * Plain holder filled by `prepareSessionStart`; only `userId`, `auuid`, `apiKey` and
     * `campaign` are read by `trackSessionStart`.
     */
    private static class SessionStartHelper {
        String userId;
        String auuid;
        String apiKey;
        String advId;
        String marketSrc;
        String campaignSrc;
        String campaign;
        double loadTime;

        private SessionStartHelper(String userId, String auuid, String apiKey, String adv_id, String marketSrc, String campaignSrc, String campaign, double loadTime) {
            this.userId = userId;
            this.auuid = auuid;
            this.apiKey = apiKey;
            this.advId = adv_id;
            this.marketSrc = marketSrc;
            this.campaignSrc = campaignSrc;
            this.campaign = campaign;
            this.loadTime = loadTime;
        }
    }

    /**
     * A new formatter is created per call, using the default locale and time zone, giving day
     * name, two-digit day, month abbreviation, year, 24-hour time and zone.
     */
    private static String getFormattedDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z");
        return sdf.format(date);
    }

    public static String getViewOrigin() {
        switch (viewOrigin) {
            case VIEW_ORIGIN_FRONTPAGE_DEALS_ID:
                return FRONTPAGE_DEALS_TAB_NAME;
            case VIEW_ORIGIN_LOCAL_DEALS_ID:
                return LOCAL_DEALS_TAB_NAME;
            case VIEW_ORIGIN_POPULAR_DEALS_ID:
                return POPULAR_DEALS_TAB_NAME;
            case VIEW_ORIGIN_HOT_DEALS_ID:
                return HOT_DEALS_TAB_NAME;
            case VIEW_ORIGIN_COUPONS_ID:
                return COUPONS_TAB_NAME;
            default:
                return OTHER_TAB_NAME;
        }
    }

    /**
     * Maps a category id to an origin code: 950, 951, 952, 956 and 972 pick Frontpage, Local,
     * Popular, Hot Deals and Coupons, and any other id gives code 6, reported as "Other".
     */
    public static void setViewOrigin(int categoryId) {
        switch (categoryId) {
            case 950 : viewOrigin = VIEW_ORIGIN_FRONTPAGE_DEALS_ID; break;
            case 951 : viewOrigin = VIEW_ORIGIN_LOCAL_DEALS_ID; break;
            case 952 : viewOrigin = VIEW_ORIGIN_POPULAR_DEALS_ID; break;
            case 956 : viewOrigin = VIEW_ORIGIN_HOT_DEALS_ID; break;
            case 972 : viewOrigin = VIEW_ORIGIN_COUPONS_ID; break;
            default:  viewOrigin = VIEW_ORIGIN_OTHERS_ID;
        }

        Log.d(TAG, "MixPanelHelper - setViewOrigin(id) categoryId: " + categoryId);
        Log.d(TAG, "MixPanelHelper - setViewOrigin(id) viewOrigin: " + viewOrigin);
    }

    /**
     * Exact, case-sensitive match against the tab-name constants; `tabName` must be non-null, and
     * an unknown name such as "Forums" gives code 6.
     */
    public static void setViewOrigin(String tabName) {
        if (tabName.equals(FRONTPAGE_DEALS_TAB_NAME)) {
            viewOrigin = VIEW_ORIGIN_FRONTPAGE_DEALS_ID;
        } else
        if (tabName.equals(LOCAL_DEALS_TAB_NAME)) {
            viewOrigin = VIEW_ORIGIN_LOCAL_DEALS_ID;
        } else
        if (tabName.equals(POPULAR_DEALS_TAB_NAME)) {
            viewOrigin = VIEW_ORIGIN_POPULAR_DEALS_ID;
        } else
        if (tabName.equals(HOT_DEALS_TAB_NAME)) {
            viewOrigin = VIEW_ORIGIN_HOT_DEALS_ID;
        } else
        if (tabName.equals(COUPONS_TAB_NAME)) {
            viewOrigin = VIEW_ORIGIN_COUPONS_ID;
        } else {
            viewOrigin = VIEW_ORIGIN_OTHERS_ID;
        }

        Log.d(TAG, "MixPanelHelper - setViewOrigin(String) origin: " + tabName);
        Log.d(TAG, "MixPanelHelper - setViewOrigin(String) viewOrigin: " + viewOrigin);
    }

    /**
     * Uses the same ids as `setViewOrigin(int)`, but 9 also maps to "Hot Deals", so both 956 and 9
     * give that title.
     */
    public static String getThreadTypeTitle(int threadType) {
        switch (threadType ) {
            case 950: return FRONTPAGE_DEALS_TAB_NAME;
            case 951: return LOCAL_DEALS_TAB_NAME;
            case 952: return POPULAR_DEALS_TAB_NAME;
            case 956:
            case 9: return HOT_DEALS_TAB_NAME;
            case 972 : return COUPONS_TAB_NAME;
            default: return OTHER_TAB_NAME;
        }
    }

    /**
     * True only for 950 and 967; the tracking methods here take their own `isCategory` flag rather
     * than calling this.
     */
    public static boolean isCategory (int threadType) {
        switch (threadType) {
            case 950:
            case 967:
                return true;
            default:
                return false;
        }
    }

    /**
     * Deal types are 950, 951, 952, 956 and 9; 972 (Coupons) and any other value count as non-deal
     * in `trackViewThreadDetails`.
     */
    public static boolean isDeal (int threadType) {
        switch (threadType) {
            case 950:
            case 952:
            case 951:
            case 956:
            case 9: return true;
            default:
                return false;
        }
    }

    /**
     * Sets the suffix used by the per-category counters in `trackViewThreadDetails` and
     * `trackOutclick`; it is kept until the next call.
     */
    public static void setViewOriginCategory(String categoryName) {
        Log.d(TAG, "MixPanelHelper - setViewOrigin() , categoryName: " + categoryName);
        viewOriginCategory = categoryName;
    }


    private static double getLoadTime() {
        Random rand = new Random(System.currentTimeMillis());
        double d = rand.nextDouble() + 1;
        return Math.sin(d);
    }

    /**
     * Forces Mixpanel to send its queued people updates and events now; Segment events are not
     * flushed here.
     */
    public static void flushEvents() {
        mixpanel.flush();
    }
}
