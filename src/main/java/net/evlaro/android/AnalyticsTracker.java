/*
 * Sends app analytics: page views and actions go to the Analytics library through trackState and
 * trackAction, some events also go to Heap and AppsFlyer, and deep-link attribution parameters are
 * posted to the app's API through Retrofit. Page helpers build "omn."-keyed maps and funnel them
 * through trackState, which remembers the last non-search page in lastPageData so trackBackArrow
 * can replay it. Every non-null map reaching trackAction or trackState first gets the shared auth,
 * install, experiment and campaign fields from addCommonData. buildTrackingUrl rewrites outclick
 * URLs to carry attr_track metadata and an adobeRef id, and trackOutclick sends that same id with
 * the outclick event. State lives in public static fields, so callers must set currentPage,
 * searchMethod and authActionSource before the calls that read them.
 */
package net.evlaro.android;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.taplytics.sdk.Taplytics;
import com.taplytics.sdk.TaplyticsRunningExperimentsListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.evlaro.android.model.ApiResponse;
import net.evlaro.android.model.Deal;
import net.evlaro.android.services.RetrofitFactory;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.services.EvlaroApiServices;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.AppSettings;
import net.evlaro.android.utility.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All members are static, so the class is used without creating instances and its fields act as
 * process-wide state.
 */
public class AnalyticsTracker {

    private static final String logTag = AnalyticsTracker.class.getName();
    public static boolean loggingEnabled = false;
    /**
     * Read by buildTrackingUrl: the value "search" adds search metadata, and "Frontpage" adds the
     * sticky-deal test for sticky deals.
     */
    public static String currentPage = "unknown";
    public static String currentSection = "unknown";
    /**
     * Written into outclick URLs as "Meta:Search:<value>" when the current page is the search
     * page.
     */
    public static String searchMethod = "text";
    public static int eventCount = 0;
    public static boolean debugEnabled = false;
    public static int sessionCount = 0;
    public static String referrerSource = "unknown";
    public static boolean pushEnabled = false;
    public static boolean inAppBrowserActive = false;
    public static int pageChangeTrigger = -1;
    /**
     * Set by trackState to the very map it was given, so it also holds the fields trackState adds
     * afterwards. trackBackArrow replays it.
     */
    public static Map<String, Object> lastPageData;
    //used to remember the source of the auth event beginning
    public static String authActionSource;
    public static int featuredPageNum = 1;
    public static int frontpagePageNum = 1;
    public static int popularPageNum = 1;
    public static boolean skipPageSelectedEvent = false;

    /**
     * Filled lazily by trackHeapEvent and sent with every Heap event. Because keys are only added
     * when missing, the first apiKey value stays for the life of the process.
     */
    private static Map<String, String> globalParams = new HashMap<String, String>();
    /**
     * Order matters: trackDeepLink gives each of these 16 names one colon-separated slot, in this
     * order, while recordAttribution uses them as a filter.
     */
    private static final String[] attributionParams = new String[]{"utm_medium", "utm_source", "utm_campaign", "utm_content", "utm_term", "gclid", "referrerid", "v", "sdxt01", "sdxt02", "sdxt03", "sdxt04", "sdxt05", "sdxt06", "sdxt07", "referrer"};

    /**
     * Mutates the caller's map in place rather than copying it, so callers that keep the map see
     * the added keys.
     */
    private static void addCommonData(Map<String, Object> data) {
        data.put("omn.auth_state", AppPreferences.analyticsAuthState);

        // The auth method is only meaningful for signed-in states, so it is skipped for anonymous
        // users.
        if (!AppPreferences.analyticsAuthState.equals("anonymous"))
            data.put("omn.authMethod", AppPreferences.analyticsAuthMethod);

        data.put("omn.mobileApp", 1);
        // "false" marks an organic install and "payload" marks an attributed one with network
        // details. Any other value adds no install fields at all.
        if (AppPreferences.kochavaAttrType.equals("false")) {
            data.put("omn.organicInstall", "yes");
        } else if (AppPreferences.kochavaAttrType.equals("payload")) {
            data.put("omn.organicInstall", "no");
            data.put("omn.network", AppPreferences.kochavaNetwork);
            data.put("omn.site", AppPreferences.kochavaSite);
            data.put("omn.date", AppPreferences.kochavaDate);
            data.put("omn.creativeId", AppPreferences.kochavaCreativeId);
        }
        // Added only when at least one experiment is reported, so events never carry an empty
        // activeTests value.
        String runningExperiments = getActiveTests();
        if (!runningExperiments.isEmpty()) {
            data.put("omn.activeTests", runningExperiments);
        }

        // Campaign data is skipped when empty or equal to the organic placeholder, so only real
        // campaigns are reported.
        if (!AppPreferences.campaignData.equals("Organic|||") && !AppPreferences.campaignData.equals("")) {
            Log.i(logTag, "OMN_APP_CAMPAIGN = " + AppPreferences.campaignData);
            data.put("omn.appcampaign", AppPreferences.campaignData);
        }
    }

    /**
     * Sends the action to Heap together with the shared apiKey and platform params.
     */
    public static void trackHeapEvent(String action) {
        if (!globalParams.containsKey("apiKey"))
            globalParams.put("apiKey", AppSettings.apiKey);

        if (!globalParams.containsKey("platform"))
            globalParams.put("platform", "android");

        com.heapanalytics.android.Heap.track(action, globalParams);
    }

    /**
     * Builds a "name:variation" list joined by "|". For example, experiments {A: v1, B: ctrl} give
     * "A:v1|B:ctrl". Experiments whose name contains "explicit onboarding" in any case are left
     * out unless explicitOnboardingEnabled is set.
     */
    public static String getActiveTests() {
        final StringBuilder names = new StringBuilder();
        Taplytics.getRunningExperimentsAndVariations(new TaplyticsRunningExperimentsListener() {
            @Override
            public void runningExperimentsAndVariation(Map<String, String> result) {
                for (String key : result.keySet()) {
                    if (AppSettings.explicitOnboardingEnabled || !key.toLowerCase().contains("explicit onboarding")) {
                        names.append(key);
                        names.append(":");
                        names.append(result.get(key));
                        names.append("|");
                    }
                }
            }
        });

        if (names.length() > 0) {
            // Each entry ends with "|", so dropping the last character leaves separators only
            // between entries.
            names.deleteCharAt(names.length() - 1); // remove trailing separator
        }
        return names.toString();
    }

    /**
     * Entry point for action events. The map is mutated before it is sent.
     */
    public static void trackAction(String action, Map<String, Object> data) {
        if (data != null) {
            // Copies omn.products and omn.serializedevent into the "&&products" and "&&events"
            // keys and keeps the originals. A null map is passed on as is, with no common data.
            if (data.get("omn.products") != null) {
                data.put("&&products", data.get("omn.products"));
            }
            if (data.get("omn.serializedevent") != null) {
                data.put("&&events", data.get("omn.serializedevent"));
            }
            addCommonData(data);
            Analytics.trackAction(action, data);
        } else {
            Analytics.trackAction(action, data);
        }
    }

    public static void trackState(String state, Map<String, Object> data) {
        if (data != null) {
            // A page is remembered for back-arrow replay only if it has a site section other than
            // Search or SearchLandingPage, and its origin is either absent or not "search". Pages
            // without omn.siteSection are never remembered.
            if (data.containsKey("omn.siteSection") && !data.get("omn.siteSection").equals("Search") && !data.get("omn.siteSection").equals("SearchLandingPage")) {
                if (!data.containsKey("origin")) {
                    AnalyticsTracker.lastPageData = data;
                } else {
                    if (!data.get("origin").equals("search")) {
                        AnalyticsTracker.lastPageData = data;
                    }
                }
            }
            if (data.get("omn.products") != null) {
                data.put("&&products", data.get("omn.products"));
            }
                if (data.get("omn.serializedevent") != null) {
                    data.put("&&events", data.get("omn.serializedevent"));
                }
            addCommonData(data);
            // origin only steers the remember-or-not decision above and is stripped from the map
            // before it is sent.
            if (data.containsKey("origin")) {
                data.remove("origin");
            }
            Analytics.trackState(state, data);
        } else {
            Analytics.trackState(state, data);
        }
    }

    /**
     * Tags lifecycle data with the same mobileApp flag that addCommonData puts on other events.
     */
    public static void collectLifecycle(Activity activity) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("omn.mobileApp", 1);
        Config.collectLifecycleData(activity, data);
    }

    public static void trackDealsPage(String pageName, String origin, int pageNum) {
        String fixedOrigin = origin;
        // Any push-prefixed origin on the Frontpage is reported as "pushOther"; for example,
        // "pushDaily" becomes "pushOther". Other pages keep their origin unchanged.
        if (pageName.equals("Frontpage") && origin.startsWith("push")) {
            fixedOrigin = "pushOther";
        }

        HashMap<String, Object> payload = new HashMap<>();
        payload.put("omn.pageName", "App:Deals:" + pageName);
        payload.put("omn.siteSection", "Deals");
        // origin is consumed by trackState to decide on lastPageData and is not sent.
        payload.put("origin", fixedOrigin);
        payload.put("omn.pageNum", pageNum);

        trackState("App:Deals:" + pageName, payload);
    }

    /**
     * Expects data to hold "originalURL", which it removes. A 32-character hex ref id, made from a
     * UUID with its four hyphens removed, goes both into the returned URL and into the event, so
     * the click and the event can be matched. The AppsFlyer event is sent only when a context is
     * given.
     */
    public static String trackOutclick(Map<String, Object> data, Context context, String testStatus, Deal deal) {
        String url = (String) data.get("originalURL");
        data.remove("originalURL");
        String adobeRefId = UUID.randomUUID().toString().replaceAll("-", "");
        if (context != null) {
            com.appsflyer.AppsFlyerLib.getInstance().trackEvent(context, "outclicks", null);
        }

        String trackedUrl = buildTrackingUrl(url, adobeRefId, testStatus, deal);
        data.put("omn.adobeRefId", adobeRefId);
        trackAction("Product Outclick", data);
        return trackedUrl;
    }

    /**
     * For a URL already built with a ref id: it sends the outclick event with that id and does not
     * touch any URL.
     */
    public static void trackOutclickWithRef(Map<String, Object> data, String adobeRefId) {
        data.remove("originalURL");
        data.put("omn.adobeRefId", adobeRefId);
        trackAction("Product Outclick", data);
    }

    public static String buildTrackingUrl(String url, String adobeRefId, String testStatus, Deal deal) {
        String urlTrackingParams = "";
        if (testStatus != null) {
            int startIndex = url.indexOf("attr_track=");
            if (startIndex > 0) {
                int andIndex = url.indexOf("&", startIndex);
                String params = "";
                // Checkout metadata: a deal counts as displayed when checkout is forced or when
                // either new-user or returning-user checkout applies.
                if (deal != null) {
                    if (!deal.isCheckout()) {
                        params += "Meta:Checkout:not eligible|";
                        params += "Meta:CheckoutDisplayed:False|";
                    } else {
                        params += "Meta:Checkout:eligible|";
                        if (deal.isCheckoutForced() || AppUtils.isCheckoutNewUser() || AppUtils.isCheckoutReturningUser()) {
                            params += "Meta:CheckoutDisplayed:True|";
                        } else {
                            params += "Meta:CheckoutDisplayed:False|";
                        }
                    }
                }
                if (andIndex > 0) {
                    // Inserted at the "&" that ends the attr_track value, joined by a comma, so
                    // the test data becomes part of that one parameter.
                    url = new StringBuffer(url).insert(andIndex, "," +params+ "Test:" + testStatus).toString();
                } else {
                    // When attr_track is the last parameter the test status is appended directly, and
                    // the checkout meta values built above are not added on this path.
                    url += ",Test:" + testStatus;
                }
            } else {
                // No attr_track in the url, so a new parameter is built and later appended or
                // inserted with adobeRef.
                urlTrackingParams = "attr_track=";
                String params = "";
                if (deal != null) {
                    if (!deal.isCheckout()) {
                        params += "Meta:Checkout:not eligible|";
                        params += "Meta:CheckoutDisplayed:False|";
                    } else {
                        params += "Meta:Checkout:eligible|";
                        if (deal.isCheckoutForced() || AppUtils.isCheckoutNewUser() || AppUtils.isCheckoutReturningUser()) {
                            params += "Meta:CheckoutDisplayed:True|";
                        } else {
                            params += "Meta:CheckoutDisplayed:False|";
                        }
                    }
                }
                urlTrackingParams += params + "Test:" + testStatus;
            }
        }

        if (currentPage == "search") {
            if (!url.contains("attr_track=") && !urlTrackingParams.contains("attr_track=")) {
                urlTrackingParams += "attr_track=";
            }
            // With no test status and no attr_track in the url nothing has been written yet, so no
            // leading "|" separator is needed; otherwise "|" separates it from the existing value.
            if (testStatus == null && !url.contains("attr_track=")) {
                urlTrackingParams += "Meta:Search:" + searchMethod;
            } else {
                urlTrackingParams += "|Meta:Search:" + searchMethod;
            }
        }
        // Sticky deals on the Frontpage report the spaced-stickies test arm, "SpacedStickies" or
        // "Control", chosen by AppSettings.spacedStickiesEnabled.
        if (currentPage.equals("Frontpage") && deal != null && deal.isSticky()) {
            if (!url.contains("attr_track=") && !urlTrackingParams.contains("attr_track=")) {
                urlTrackingParams += "attr_track=";
            }
            if (AppSettings.spacedStickiesEnabled) {
                if (testStatus == null) {
                    urlTrackingParams += "Test:SpacedStickies:SpacedStickies";
                } else {
                    urlTrackingParams += "|Test:SpacedStickies:SpacedStickies";
                }
            } else {
                if (testStatus == null) {
                    urlTrackingParams += "Test:SpacedStickies:Control";
                } else {
                    urlTrackingParams += "|Test:SpacedStickies:Control";
                }
            }
        }
        // adobeRef is always added, even when no test, search or sticky data was written.
        urlTrackingParams = urlTrackingParams + "&adobeRef=" + adobeRefId;
        int adobeParam = url.indexOf("u2=");
        if (adobeParam > 0) {
            // the tracking params go in front of the "u2=" parameter
            url = new StringBuffer(url).insert(adobeParam, urlTrackingParams + "&").toString();
        } else {
            // Starts the query with "?" only when the url has none after its first character;
            // otherwise it uses "&".
            if (url.indexOf('?') > 0) {
                url = url + "&" + urlTrackingParams;
            } else {
                url = url + "?" + urlTrackingParams;
            }
        }
        // Collapses the doubled "&" left by joining an empty or "&"-led fragment. Turning "&|"
        // into "|" keeps a "|"-led fragment part of the previous value instead of starting a new
        // parameter.
        return url.replaceAll("&&", "&").replace("&|", "|");
    }

    /**
     * No omn.siteSection is set, so these pages never become lastPageData.
     */
    public static void trackAppPage(String pageName) {
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("omn.pageName", "App:" + pageName);
        trackState("App:" + pageName, payload);
    }

    /**
     * A section of "Search" or "SearchLandingPage" keeps the page out of back-arrow replay.
     */
    public static void trackSectionPage(String pageName, String section) {
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("omn.pageName", "App:" + section + ":" + pageName);
        payload.put("omn.siteSection", section);
        trackState("App:" + section + ":" + pageName, payload);
    }

    /**
     * Writes the page name and section into the caller's map, which is then mutated further by
     * trackState.
     */
    public static void trackSectionPageWithData(String pageName, String section, HashMap<String, Object> payload) {
        payload.put("omn.pageName", "App:" + section + ":" + pageName);
        payload.put("omn.siteSection", section);
        trackState("App:" + section + ":" + pageName, payload);
    }

    /**
     * Returns an empty map when no auth source was recorded, so success events then carry no
     * source or attempt method.
     */
    public static HashMap<String, Object> createAuthParams(String authMethod) {

        HashMap<String, Object> authData = new HashMap<>();
        if (authActionSource != null) {
            authData.put("omn.actionsource", authActionSource);
            authData.put("omn.auth.attemptMethod", authMethod);
        }
        return authData;
    }

    /**
     * With no remembered page it falls back to the Frontpage at frontpagePageNum with origin
     * "backArrow". Otherwise it re-sends the stored map under its own page name.
     */
    public static void trackBackArrow() {
        if (lastPageData == null) {
            trackDealsPage("Frontpage", "backArrow", frontpagePageNum);
        } else {
            Map<String, Object> data = lastPageData;
            if (data != null && data.containsKey("omn.pageName")) {
                if (data.containsKey("origin")) {
                    data.put("origin", "backArrow");
                }
                trackState(data.get("omn.pageName").toString(), data);
            }
        }
    }

    /**
     * Codes: 0 login, 1 register, 2 account linked, 3 login marked as smartlock. Any other code
     * sends nothing but still runs the reset below.
     */
    public static void trackAuthSuccess(int trackingAction, String authMethod) {

        HashMap<String, Object> successData = createAuthParams(authMethod);

        switch (trackingAction) {
            case 0:
                successData.put("omn.loginSuccess", 1);
                trackAction("LoginSuccess", successData);
                break;
            case 1:
                successData.put("omn.registerSuccess", 1);
                trackAction("RegisterSuccess", successData);
                break;
            case 2:
                successData.put("omn.accountLinkedSuccess", 1);
                trackAction("AccountLinkedSuccess", successData);
                break;
            case 3:
                successData.put("omn.loginSuccess", 1);
                successData.put("omn.smartlock", 1);
                trackAction("LoginSuccess", successData);
                break;
        }
        // The stored flag and the auth source are cleared after every call, so the next auth flow
        // must set authActionSource again.
        AppSettings.putBoolean("last_reporting_report_success", false);
        authActionSource = null;
    }

    public static void trackSearch(String searchTerm, boolean voice) {
        HashMap<String, Object> successData = new HashMap<>();
        successData.put("omn.searchTerm", searchTerm);
        successData.put("omn.searchSuccess", 1);
        // The method value is capitalised here ("Voice" or "Text"), unlike the lowercase
        // searchMethod field.
        if (voice) {
            successData.put("omn.search.method", "Voice");
        } else {
            successData.put("omn.search.method", "Text");
        }
        trackAction("SearchSuccess", successData);
    }

    public static void trackThreadAction(int threadId, String pageName, String actionType, String actionName) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("omn.threadId", threadId);
        data.put("omn.pageName", pageName);
        // actionType is used as the key of a counter set to 1, so callers pass the full metric
        // name.
        data.put(actionType, 1);
        trackAction(actionName, data);
    }

    /**
     * The empty map still passes through trackAction, so the event carries the common data.
     */
    public static void logAction(String actionName) {
        HashMap<String, Object> data = new HashMap<>();
        Log.d(logTag, "actionName = " + actionName);
        trackAction(actionName, data);
    }

    public static void trackShareCompleted(int threadId, String pageName, String shareType) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("omn.threadId", threadId);
        data.put("omn.pageName", pageName);
        data.put("omn.inApp.shareType", shareType);
        data.put("omn.inApp.shareCompletedEvent", 1);
        trackAction("In App Browser Share Completed", data);
    }

    public static void trackDeepLink(String url, boolean isPush) {
        Uri uri = Uri.parse(url);
        Set<String> params = uri.getQueryParameterNames();

        // Attribution is posted separately, and only when it carries utm_source or utm_medium.
        recordAttribution(uri);

        String campaign = "";
        // Each attribution param fills one slot, empty when absent. For example, only
        // utm_source=mail gives ":mail" followed by 14 more colons, 15 colons in all.
        for (int i = 0; i < attributionParams.length; i++) {
            if (params.contains(attributionParams[i])) {
                campaign += uri.getQueryParameter(attributionParams[i]);
            }
            if (i != attributionParams.length - 1)
                campaign += ":";
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("omn.campaign", campaign);
        if (isPush) {
            data.put("omn.pushnotification.tap", 1);
            trackAction("PushNotification:Tap", data);
        } else {
            trackAction("DeepLink:Open", data);
        }

    }

    /**
     * The action name is "type:section:name"; for example, ("Share", "Tap", "Deals") gives
     * "Tap:Deals:Share".
     */
    public static void trackNamedEvent(String name, String type, String section, HashMap<String, Object> data) {

        trackAction(type + ":" + section + ":" + name, data);
    }

    public static void trackDealAlertSettings() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("omn.notifications.dealalerts.settings", 1);
        trackAction("Deal Alert Notifications Settings", data);
    }

    public static void trackFrontpageSettings() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("omn.notifications.frontpage.settings", 1);
        trackAction("Frontpage Notifications Settings", data);
    }

    /**
     * Keeps only the listed attribution params from the uri and adds app and device fields before
     * posting them asynchronously. The response is only logged, and nothing is retried on failure.
     */
    public static void recordAttribution(Uri data) {
        Log.d(logTag, "recordAttributionData()...");

        Map<String, String> params = new HashMap<>();
        // add query params that we care about to the message
        Set<String> queryParams = data.getQueryParameterNames();
        for (int i = 0; i < attributionParams.length; i++) {
            if (queryParams.contains(attributionParams[i])) {
                params.put(attributionParams[i], data.getQueryParameter(attributionParams[i]));
            }
        }
        // nothing to record without a utm source or medium
        if (!params.containsKey("utm_source") && !params.containsKey("utm_medium")) {
            return;
        }

        // add the app and device values to the params
        params.put("apikey", ServiceHelper.getServiceUrl());
        params.put("tstoken", AppUtils.getTimestampToken());
        params.put("appdevice", "android");
        params.put("appversion", ServiceHelper.getVersionCode());
        params.put("attribution_uuid", AppUtils.refreshAttributionId());
        EvlaroApiServices evlaroApiServices = RetrofitFactory.createService(EvlaroApiServices.class);
        evlaroApiServices.recordAttribution(params).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                Log.v(logTag, "onResponse code: " + response.code());
                if (response.isSuccessful()) {
                    ApiResponse apiResponse = response.body();
                    Log.d(logTag, "apiResponse: " + apiResponse.getStatus());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Log.d(logTag, "onFailure message: " + t.getLocalizedMessage());
            }
        });

    }

}
