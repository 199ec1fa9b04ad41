/*
 * Sets up process-wide state when the app starts. The order is dependency injection, preferences
 * and config, notification channels, then, unless analytics is disabled, an install key, crash and
 * analytics SDKs and install-attribution listeners, and last the shared typefaces. Attribution
 * arrives asynchronously from AppsFlyer, Kochava and Facebook deferred app links. The AppsFlyer
 * callback sets static flags such as attributionReceived, isFirstLaunch and deepLinkUrl, and the
 * callbacks store values such as installation_source and campaign_id in AppConfig or
 * AppPreferences for later readers. registerInstall tells the server about the install and
 * reportAdvertisingId sends the advertising ID; their responses only set success flags. Static
 * accessors share one API client, the event context and the font holders with the rest of the app.
 */
package net.evlaro.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import androidx.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;

import com.adobe.mobile.Config;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.heapanalytics.android.Heap;
import com.kochava.android.tracker.Feature;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.taplytics.sdk.Taplytics;
import com.rallelio.sdk.Button;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasActivityInjector;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.concurrency.AsyncTask;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import net.evlaro.android.deals.details.component.DaggerDealDetailComponent;
import net.evlaro.android.model.ApiResponse;
import net.evlaro.android.model.TrackInstall;
import net.evlaro.android.analytics.AnalyticsManager;
import net.evlaro.android.analytics.AnalyticsProvider;
import net.evlaro.android.services.ApiClient;
import net.evlaro.android.services.RetrofitFactory;
import net.evlaro.android.targeting.CustomTargeting;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.services.EvlaroApiServices;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

import retrofit2.Call;
import retrofit2.Response;

/**
 * HasActivityInjector lets dagger.android ask this application for activityInjector when an
 * activity starts, and that field is filled only after initDagger has run in onCreate.
 */
public class EvlaroApplication extends SlickApplication implements HasActivityInjector {
    private static final String logTag = EvlaroApplication.class.getName();
    /**
     * These SDK handles are set only in onCreate and only when analytics is enabled; otherwise
     * they stay null.
     */
    public static GoogleAnalytics googleAnalytics;
    public static Tracker tracker;
    public static Feature kochavaTracker;
    public static FirebaseAnalytics firebaseAnalytics;
    /**
     * Set from the af_dp key of AppsFlyer conversion data and returned by getStoredValue; it stays
     * empty when no such key arrives.
     */
    public static String deepLinkUrl = "";
    /**
     * Sent with the first-launch attribution event, and only when a deep link arrived; it starts
     * true and nothing in this class changes it.
     */
    public static boolean didProcessLink = true;
    /**
     * Set true in onCreate when trackFreshInstall is on. AppsFlyer's is_first_launch value
     * overwrites it when that key arrives, and it gates both the splash wait and the first-launch
     * event.
     */
    public static boolean isFirstLaunch = false;
    /**
     * Becomes true once AppsFlyer conversion data succeeds, which ends the splash wait; nothing
     * here sets it back to false.
     */
    public static boolean attributionReceived = false;
    /**
     * Set true once the deferred app link fetch completes, whether or not it found a link.
     */
    public static boolean facebookLinkReceived = false;
    /**
     * First install time in whole seconds, set by registerInstall; it stays 0 if the package
     * lookup fails before the first assignment.
     */
    int installDateline;
    @Inject
    DispatchingAndroidInjector<Activity> activityInjector;
    /**
     * Milliseconds at which AppsFlyer tracking started and at which conversion data arrived; the
     * first-launch event reports their difference as duration.
     */
    private long startTime;
    private long attributionTime;
    /**
     * Signed token that registerInstall sends; it keeps its previous value, empty at first, if
     * signing or the package lookup throws.
     */
    String jwtToken = "";
    /**
     * These five fields carry AppsFlyer conversion values from the key loop to the
     * installation_source decision. A key missing from a later payload keeps its earlier value.
     */
    private String afStatus = "";
    private String mediaSource = "";
    private String campaignId = "";
    private String campaign = "";
    private String isFacebook = "0";
    /**
     * Static so that reportAdvertisingId can run without an instance; it is null until onCreate
     * sets it.
     */
    private static Context appContext;
    /** The application object, set first thing in onCreate. */
    public static EvlaroApplication instance;
    /** Start of this process (ms), the zero point of the screen load timings. */
    public static long appStartTime = System.currentTimeMillis();
    /**
     * The one Retrofit 2 API client; the other names are those the screens use for it.
     */
    public static final ApiClient apiClient = new ApiClient();
    public static final ApiClient api = apiClient;
    public static final ApiClient apiProvider = apiClient;
    public static final ApiClient apiComponent = apiClient;
    public static final AnalyticsManager analyticsManager = new AnalyticsManager().addProvider(new AnalyticsProvider("Audigent"));
    public static CustomTargeting customTargeting = new CustomTargeting();
    /**
     * Refers to the same Tracker as tracker once onCreate sets both.
     */
    public static Tracker googleTracker;
    public static final Fonts fonts = new Fonts();
    /**
     * Defaults to true so the first-launch splash wait applies; setHasStoredValue(false) makes
     * shouldAnimateSplash false even before attribution arrives.
     */
    private static boolean hasStoredValue = true;

    /**
     * api(), apiService() and getApiService() all return the service of the one shared client, so
     * a service installed through setApiService is seen by all three and by every alias field.
     */
    public static EvlaroApiServices api() {
        return apiClient.getService();
    }

    public static EvlaroApiServices apiService() {
        return apiClient.getService();
    }

    public static EvlaroApiServices getApiService() {
        return apiClient.getService();
    }

    public static void setApiService(EvlaroApiServices service) {
        apiClient.setService(service);
    }

    /** Where the current sign-in was started from (sent as actionSource). */
    public static String getActionSource() {
        return AnalyticsTracker.authActionSource != null ? AnalyticsTracker.authActionSource : "unknown";
    }

    /**
     * The splash waits (animated) on a first launch until AppsFlyer's conversion data arrives,
     * since it may carry a deferred deep link.
     */
    public static boolean shouldAnimateSplash() {
        return isFirstLaunch && !attributionReceived && hasStoredValue;
    }

    /** The deferred deep link that attribution delivered, "" when none. */
    public static String getStoredValue() {
        return deepLinkUrl;
    }

    public static void setHasStoredValue(boolean value) {
        hasStoredValue = value;
    }

    /** Device, app and user facts sent with each analytics event. */
    public static JSONObject getEventContext(Application application, Context context) {
        // If a put throws, the fields added before it are kept and the partly filled object is
        // still returned.
        JSONObject eventContext = new JSONObject();
        try {
            eventContext.put("app", application.getPackageName());
            eventContext.put("appVersion", AppPreferences.versionName);
            eventContext.put("os", "android " + android.os.Build.VERSION.RELEASE);
            eventContext.put("device", android.os.Build.MODEL);
            eventContext.put("locale", context.getResources().getConfiguration().locale.toString());
            eventContext.put("apiKey", AppConfig.apiKey);
            eventContext.put("userId", AppConfig.userId);
            eventContext.put("sessionId", AppPreferences.getReportingSessionUuid());
        } catch (JSONException e) {
            Log.e(logTag, e.toString());
        }
        return eventContext;
    }

    @Override
    public AndroidInjector<Activity> activityInjector() {
        return getActivityInjector();
    }

    /**
     * Static holders filled by loadFonts; the capitalised names refer to the same Typeface objects
     * as the camel-case ones.
     */
    public static class Fonts {
        public static Typeface openSansRegular;
        public static Typeface openSansBold;
        public static Typeface openSansItalic;
        public static Typeface openSansSemibold;
        public static Typeface openSansSemiboldItalic;
        public static Typeface robotoLight;
        public static Typeface robotoBold;
        public static Typeface robotoRegular;
        public static Typeface sdGlobal;
        public static Typeface OpenSans_Regular;
        public static Typeface OpenSans_Bold;
        public static Typeface OpenSans_Italic;
        public static Typeface OpenSans_Semibold;
        public static Typeface OpenSans_SemiboldItalic;
        public static Typeface Roboto_Bold;
    }

    /** The two weights of the sign-in screens. */
    public static class AppFonts {
        public static Typeface regular;
        public static Typeface bold;
    }

    /** The typefaces of the newer screens by role. */
    public static class Typefaces {
        /**
         * The many role names share four typefaces that loadFonts assigns: regular roles get
         * OpenSans Regular, medium roles OpenSans Semibold, bold roles OpenSans Bold, and light
         * gets Roboto Light.
         */
        public static Typeface regular, body, bodyFont, bodyTypeface, primary, hint, caption, messageFont, menuFont,
                menuItemFont, advertiserTypeface;
        public static Typeface medium, title, titleFont, heading, header, headerFont, headlineTypeface, tabFont,
                labelTypeface, adLabelTypeface, menuHeaderFont;
        public static Typeface bold, button, buttonFont, modalButton;
        public static Typeface light;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initDagger();
        // Preferences and config are initialized before any later step reads fields from
        // AppPreferences or AppConfig.
        AppPreferences.initialize(this);
        AppConfig.initialize(this);
        net.evlaro.android.utility.SlickPreferences.init(this);
        EvlaroUtils.setAppContext(getApplicationContext());
        // Notifications are posted to these channels (GCMListenerService); they must exist first.
        EvlaroUtils.createNotificationChannel(getString(R.string.notifications_channel_id_frontpage), "Frontpage deals", "Frontpage deal notifications", this);
        EvlaroUtils.createNotificationChannel(getString(R.string.notifications_channel_id_deal_alerts), "Deal alerts", "Deal alert notifications", this);
        EvlaroUtils.createNotificationChannel(getString(R.string.notifications_channel_id_forum_notifications), "Forums", "Forum notifications", this);
        // appContext must be set before the package checks and reportAdvertisingId below use it.
        appContext = getApplicationContext();

        // With analytics disabled, none of the SDKs start and the API token is not
        // set here.
        if (!AppConfig.disableAnalytics) {
            Fabric.with(this, new Crashlytics());
            // An install key is created only when AppConfig has none. A key held in AppPreferences
            // is moved into AppConfig and cleared from AppPreferences, and its register-success
            // flag moves with it. With no key in either store, a random UUID becomes the key.
            if (TextUtils.isEmpty(AppConfig.apiToken)) {
                if (!TextUtils.isEmpty(AppPreferences.apiKey)) {
                    AppConfig.putValue("evlaro_api_key", AppPreferences.apiKey);
                    AppPreferences.setString("evlaro_api_key", "");
                    if (AppPreferences.lastApiRegisterSuccess) {
                        AppConfig.putValue("install_track_success", true);
                        AppPreferences.setBoolean("last_api_register_success", false);
                    }
                } else {
                    AppConfig.putValue("evlaro_api_key", UUID.randomUUID().toString());
                }
            }
            // Reads AppConfig.apiToken after the block above; the same value identifies the
            // install to NewRelic, Kochava, AppsFlyer and Button further down.
            Crashlytics.setUserIdentifier(AppConfig.apiToken);

            NewRelic.withApplicationToken("YOUR_NEW_RELIC_APP_TOKEN").start(this);
            NewRelic.setAttribute("apikey", AppConfig.apiToken);
            Heap.init(getApplicationContext(), "YOUR_HEAP_APP_ID");
            Heap.track("App Launch", null);
            // Staging builds load the alternate Adobe Mobile config from assets; if the asset
            // cannot be opened, the default config stays in use.
            if (AppConfig.useStagingConfig) {
                try {
                    Config.overrideConfigStream(getAssets().open("Staging-test-ADBMobileConfig.json"));
                } catch (IOException e) {
                }
            }
            Config.setContext(this.getApplicationContext());
            AnalyticsTracker.loggingEnabled = true;

            // On a fresh install, markFirstLaunch runs when firstLaunchMenu is set or when the
            // package has never been updated (firstInstallTime equals lastUpdateTime). Either way
            // fresh_install is then stored as false.
            if (AppConfig.trackFreshInstall) {
                isFirstLaunch = true;

                if (AppPreferences.firstLaunchMenu) {
                    markFirstLaunch();
                } else {
                    try {
                        if (appContext.getPackageManager().getPackageInfo(getPackageName(),0).firstInstallTime
                                == appContext.getPackageManager().getPackageInfo(getPackageName(),0).lastUpdateTime) {
                            markFirstLaunch();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AppConfig.putValue("fresh_install", false);
            }
            FacebookSdk.sdkInitialize(getApplicationContext());
            googleAnalytics = GoogleAnalytics.getInstance(this);
            // Google Analytics hits are dispatched every 1800 seconds, which is 30 minutes.
            googleAnalytics.setLocalDispatchPeriod(1800);
            tracker = googleAnalytics.newTracker(getResources().getString(R.string.google_analytics_id));
            tracker.enableAdvertisingIdCollection(true);
            googleTracker = tracker;

            FlurryAgent.setLogEnabled(false);
            FlurryAgent.init(this, getResources().getString(R.string.flurry_api_id));
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);

            // The handler is registered before the Feature tracker is created below. It passes the
            // attributionData string from each message to handleKochavaAttribution.
            Feature.setAttributionHandler(new Handler() {
                @Override
                public void handleMessage(Message message) {
                    String attributionData = message.getData().getString("attributionData");
                    Log.d(logTag, "Kochava Callback");
                    handleKochavaAttribution(attributionData);
                }
            });

            //Create component info map and include any desired special features.
            HashMap<String, Object> kochavaParams = new HashMap<String, Object>();
            kochavaParams.put("kochava_app_id", getResources().getString(R.string.kochava_api_id));
            kochavaParams.put("request_attribution", true);
            // The identity link is added only when an install key exists, and device_id only when
            // a device ID is known.
            if (!TextUtils.isEmpty(AppConfig.apiToken)) {
                HashMap<String, Object> identityLink = new HashMap<String, Object>();
                identityLink.put("api_token", AppConfig.apiToken);
                if (!TextUtils.isEmpty(AppPreferences.deviceId)) {
                    identityLink.put("device_id", AppPreferences.deviceId);
                }
                kochavaParams.put("identity_link", identityLink);
            }

            EvlaroUtils.loadTrackingLists(this.getApplicationContext());

            //Start the Kochava tracker.
            kochavaTracker = new Feature(this, kochavaParams);

            // "empty" means no Kochava result has been stored yet; the cached value from
            // Feature.getAttributionData() is processed at once instead of waiting for the callback.
            if (AppPreferences.kochavaAttrType.equals("empty")) {
                handleKochavaAttribution(Feature.getAttributionData());
            }


            // The device ID and customer ID are set before startTracking so that tracking starts
            // with them.
            AppsFlyerLib.getInstance().setAndroidIdData(AppPreferences.deviceId);
            AppsFlyerLib.getInstance().setDebugLog(false);
            if (!TextUtils.isEmpty(AppConfig.apiToken)) {
                AppsFlyerLib.getInstance().setCustomerUserId(AppConfig.apiToken);
            }
            AppsFlyerLib.getInstance().startTracking(this, getResources().getString(R.string.appsflyer_api_key));
            // Taken right after startTracking; the first-launch event reports attributionTime
            // minus this value as duration.
            startTime = new Date().getTime();

            AppsFlyerLib.getInstance().registerConversionListener(this, new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> data) {
                    // Values become strings, with null kept as null, so that the switch below can
                    // store them in the String fields.
                    Map<String, String> conversionData = new HashMap<>();
                    for (Map.Entry<String, Object> entry : data.entrySet()) {
                        conversionData.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
                    }
                    // Only the seven listed keys are kept. Because is_first_launch overwrites
                    // isFirstLaunch, AppsFlyer reporting a repeat launch turns off the event below
                    // and the splash wait.
                    for (String attrName : conversionData.keySet()) {
                        switch (attrName) {
                            case "af_status":
                                afStatus = conversionData.get(attrName);
                                break;
                            case "media_source":
                                mediaSource = conversionData.get(attrName);
                                break;
                            case "campaign_id":
                                campaignId = conversionData.get(attrName);
                                break;
                            case "campaign":
                                campaign = conversionData.get(attrName);
                                break;
                            case "is_first_launch":
                                isFirstLaunch = Boolean.parseBoolean(conversionData.get(attrName));
                                break;
                            case "af_dp":
                                deepLinkUrl = conversionData.get(attrName);
                                break;
                            case "is_fb":
                                isFacebook = conversionData.get(attrName);
                                break;

                            default:
                                break;
                        }
                    }

                    attributionTime = new Date().getTime();
                    // From here on shouldAnimateSplash returns false.
                    attributionReceived = true;

                    // Example: tracking started at 1,000 ms and data arrived at 3,500 ms, giving a
                    // duration of 2500. The deep link fields are added only when af_dp gave a
                    // non-empty link.
                    if (isFirstLaunch) {
                        try {
                            JSONObject eventObject = new JSONObject();
                            eventObject.put("duration", attributionTime - startTime);
                            eventObject.put("appsflyerId", AppsFlyerLib.getInstance().getAppsFlyerUID(EvlaroApplication.this));
                            if (!TextUtils.isEmpty(deepLinkUrl)) {
                                eventObject.put("deeplinkUrl", deepLinkUrl);
                                eventObject.put("didProcessLink", didProcessLink);
                            }
                            EvlaroApiServices service = RetrofitFactory.createService(EvlaroApiServices.class);
                            Map<String, String> eventOptions = new HashMap<>();
                            eventOptions.put("apikey", ServiceHelper.getServiceUrl());
                            eventOptions.put("tstoken", EvlaroUtils.getTimestampToken());
                            eventOptions.put("appdevice", "android");
                            eventOptions.put("appversion", ServiceHelper.getVersionCode());
                            eventOptions.put("json_data", String.valueOf(eventObject));
                            eventOptions.put("event_name", "firstLaunchAppsflyerResponse");

                            Call<ApiResponse> call = service.eventTrack(eventOptions);
                            // The response is not used, and the event is sent once with no retry.
                            call.enqueue(new retrofit2.Callback<ApiResponse>() {
                                @Override
                                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                                }

                                @Override
                                public void onFailure(Call<ApiResponse> call, Throwable t) {
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Example: status Non-organic, source s, campaign id 7 and campaign c give
                    // "Non-organic|s|7|c", which is stored as appsflyer_campaign_data.
                    String attributionValue = afStatus + "|" + mediaSource + "|" + campaignId + "|" + campaign;
                    Log.i(logTag, "isFacebook = " + isFacebook + ", attributionValue=" + attributionValue);
                    // A non-organic install from a source that isTrackedSource does not match is
                    // credited to Facebook when is_fb is "1" and to AppsFlyer otherwise. An
                    // Organic status, compared without case, or a matched source stores null
                    // instead.
                    if (!EvlaroUtils.isTrackedSource(mediaSource, campaign) && !afStatus.equalsIgnoreCase("Organic")) {
                        if (isFacebook.equals("1")) {
                            AppConfig.putValue("installation_source", "Facebook");
                        } else {
                            AppConfig.putValue("installation_source", "AppsFlyer");
                        }
                    } else {
                        AppConfig.putValue("installation_source", (String) null);
                    }

                    // campaign_id is written even when installation_source was cleared. The
                    // Facebook app link callback below also writes both keys, so whichever
                    // callback finishes last decides them.
                    AppConfig.putValue("campaign_id", campaignId);
                    AppPreferences.setString("appsflyer_campaign_data", attributionValue);
                }

                @Override
                public void onConversionDataFail(String errorMessage) {
                    Log.d("AppsFlyer_4.8.8", "error getting conversion data: " + errorMessage);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> conversionData) {
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    Log.d("AppsFlyer_4.8.8", "error getting conversion data: " + errorMessage);
                }
            });

            // A deferred link with a target URI sets installation_source to Facebook and replaces
            // campaign_id and deferred_deep_link. facebookLinkReceived is set whether or not a
            // link was found.
            AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
                @Override
                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                    if (appLinkData != null && appLinkData.getTargetUri() != null) {
                        AppConfig.putValue("installation_source", "Facebook");
                        AppConfig.putValue("campaign_id", appLinkData.getRef());
                        AppConfig.putValue("deferred_deep_link", appLinkData.getTargetUri().toString());
                    }
                    facebookLinkReceived = true;
                }
            });

            //Start the Button SDK
            Button.getButton(this).start();
            // A null key skips the identifier, but an empty key is still passed.
            if (AppConfig.apiToken != null) {
                Button.getButton(this).setUserIdentifier(AppConfig.apiToken);
            }

            // Example: an open 7.5 days after installTime (10800 minutes) is outside 60*24*7 =
            // 10080 minutes but inside 11520, so 7_day_opens is sent and seven_day_track is stored
            // as false.
            if (AppConfig.sevenDayTrackEnabled && !EvlaroUtils.isWithinMinutes(AppConfig.installTime, 60 * 24 * 7) && EvlaroUtils.isWithinMinutes(AppConfig.installTime, 60 * 24 * 8)) {
                AppsFlyerLib.getInstance().trackEvent(appContext, "7_day_opens", null);
                AppConfig.putValue("seven_day_track", false);
            }

            // The request time is stored before the call, whether or not the call succeeds.
            if (!AppConfig.skipApiRegister) {
                AppPreferences.setLong("last_api_register_request", new Date().getTime());
                registerInstall(AppPreferences.deviceId, AppConfig.apiToken);
            }

             if (!AppConfig.skipReporting) {
                 reportAdvertisingId();
             }

            Taplytics.startTaplytics(this, getResources().getString(R.string.taplytics_api_key));
        }

        EvlaroApplication.this.loadFonts();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install needs the base context that super attaches, and it runs before onCreate
        // so that classes in secondary dex files can load.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * The JWT claims read AppConfig.apiToken and AppPreferences.deviceId directly, while the
     * register call uses the parameters; the caller passes both from those same fields.
     */
    private void registerInstall(String deviceId, String apiToken) {
        String appsFlyerDeviceId = "";
        try {
            JwtBuilder jwtBuilder = Jwts.builder()
                    .setHeaderParam("alg", "HS256")
                    .setHeaderParam("typ", "JWT");

            // firstInstallTime is in milliseconds, so 1,600,000,000,123 becomes 1,600,000,000
            // seconds. If the lookup throws, installDateline keeps its earlier value (0 at first)
            // and jwtToken is not replaced.
            installDateline = (int) (getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime / 1000);
            jwtToken = jwtBuilder.claim("apikey", AppConfig.apiToken)
                    .claim("deviceid", AppPreferences.deviceId)
                    .claim("external_installid", AppsFlyerLib.getInstance().getAppsFlyerUID(this))
                    .claim("installed_dateline", installDateline)
                    .claim("app_version", String.valueOf(AppPreferences.versionCode))
                    .claim("appdevice", "android")
                    .signWith(SignatureAlgorithm.HS256, "YOUR_JWT_SIGNING_SECRET".getBytes("UTF-8"))
                    .compact();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The request is still sent after a failure above, carrying whatever token and install
        // date the fields held.
        appsFlyerDeviceId = AppsFlyerLib.getInstance().getAttributionId(this);

        ServiceHelper.getService().registerDevice(apiToken,
                deviceId,
                EvlaroUtils.getTimestampToken(),
                "android",
                ServiceHelper.getVersionCode(),
                ServiceHelper.getVersionName(),
                ServiceHelper.getVersionCode(),
                appsFlyerDeviceId,
                AppsFlyerLib.getInstance().getAppsFlyerUID(this),
                installDateline,
                jwtToken,
                new retrofit.Callback() {
                    @Override
                    public void success(Object o, retrofit.client.Response response) {
                        onTrackInstallResponse((TrackInstall) o, response);
                    }

                    public void onTrackInstallResponse(TrackInstall trackInstall, retrofit.client.Response response) {
                        // Only a response whose status equals "success" sets
                        // install_track_success. A null body, any other status or a failure leaves
                        // it unchanged, and nothing is retried.
                        if (trackInstall != null && "success".equals(trackInstall.getStatus())) {
                            AppConfig.putValue("install_track_success", true);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
    }

    /**
     * Loads the shared typefaces once into static fields. This runs at the end of onCreate,
     * whether or not analytics is enabled.
     */
    private void loadFonts() {
        EvlaroApplication.Fonts.openSansRegular = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
        EvlaroApplication.Fonts.openSansBold = Typeface.createFromAsset(getAssets(), "OpenSans-Bold.ttf");
        EvlaroApplication.Fonts.openSansItalic = Typeface.createFromAsset(getAssets(), "OpenSans-Italic.ttf");
        EvlaroApplication.Fonts.openSansSemibold = Typeface.createFromAsset(getAssets(), "OpenSans-Semibold.ttf");
        EvlaroApplication.Fonts.openSansSemiboldItalic = Typeface.createFromAsset(getAssets(), "OpenSans-SemiboldItalic.ttf");
        EvlaroApplication.Fonts.robotoLight = Typeface.createFromAsset(getAssets(), "Roboto/Roboto-Light.ttf");
        EvlaroApplication.Fonts.robotoBold = Typeface.createFromAsset(getAssets(), "Roboto/Roboto-Bold.ttf");
        EvlaroApplication.Fonts.robotoRegular = Typeface.createFromAsset(getAssets(), "Roboto/Roboto-Regular.ttf");
        EvlaroApplication.Fonts.sdGlobal = Typeface.createFromAsset(getAssets(), "sd-global.ttf");
        Fonts.OpenSans_Regular = Fonts.openSansRegular;
        Fonts.OpenSans_Bold = Fonts.openSansBold;
        Fonts.OpenSans_Italic = Fonts.openSansItalic;
        Fonts.OpenSans_Semibold = Fonts.openSansSemibold;
        Fonts.OpenSans_SemiboldItalic = Fonts.openSansSemiboldItalic;
        Fonts.Roboto_Bold = Fonts.robotoBold;
        AppFonts.regular = Fonts.openSansRegular;
        AppFonts.bold = Fonts.openSansBold;
        Typefaces.regular = Typefaces.body = Typefaces.bodyFont = Typefaces.bodyTypeface = Typefaces.primary = Typefaces.hint
                = Typefaces.caption = Typefaces.messageFont = Typefaces.menuFont = Typefaces.menuItemFont
                = Typefaces.advertiserTypeface = Fonts.openSansRegular;
        Typefaces.medium = Typefaces.title = Typefaces.titleFont = Typefaces.heading = Typefaces.header = Typefaces.headerFont
                = Typefaces.headlineTypeface = Typefaces.tabFont = Typefaces.labelTypeface = Typefaces.adLabelTypeface
                = Typefaces.menuHeaderFont = Fonts.openSansSemibold;
        Typefaces.bold = Typefaces.button = Typefaces.buttonFont = Typefaces.modalButton = Fonts.openSansBold;
        Typefaces.light = Fonts.robotoLight;
    }

    /**
     * Null or empty input stores nothing. The literal "false" records kochava_attr_type as false.
     * Anything else is parsed as JSON, and on success its fields are stored with type payload.
     */
    private void handleKochavaAttribution(String attr) {
        String kochavaNetwork;
        String kochavaSite;
        String kochavaCreativeID = null;
        String kochavaInstallDate;

        Log.d(logTag, "Processing Kochava");
        if (attr != null && !attr.isEmpty()) {
            if (attr.equals("false")) {
                AppPreferences.setString("kochava_attr_type", "false");
            } else {
                try {
                    JSONObject attributionData = JSONObjectInstrumentation.init(attr);
                    kochavaNetwork = attributionData.has("network") ? attributionData.get("network").toString() : null;
                    kochavaSite = attributionData.has("site") ? attributionData.get("site").toString() : null;
                    kochavaInstallDate = attributionData.has("date") ? attributionData.get("date").toString() : null;
                    // If click exists but has no meta object, getJSONObject throws and the catch
                    // runs. Then none of network, site or date is stored, and the type is not set
                    // to payload.
                    if (attributionData.has("click")) {
                        JSONObject meta = attributionData.getJSONObject("click").getJSONObject("meta");
                        if (meta.has("original_request")) {
                            String originalRequest = meta.get("original_request").toString();
                            int tokenIndex = originalRequest.indexOf("creative_id=");
                            if (tokenIndex >= 0) {
                                // The creative ID runs up to the next "&". Without one, it runs
                                // to the end of the request:
                                // "a?creative_id=42x" yields "42x".
                                int stopIndex = originalRequest.indexOf("&", tokenIndex + "creative_id=".length());
                                if (stopIndex < 0) {
                                    stopIndex = originalRequest.length();
                                }
                                kochavaCreativeID = originalRequest.substring(tokenIndex + "creative_id=".length(), stopIndex);
                                AppPreferences.setString("kochava_creative_id", kochavaCreativeID);
                            }
                        }
                    }

                    Log.d(logTag, "Kochava Marketing Source: " + kochavaNetwork);
                    Log.d(logTag, "Kochava Campaign Name: " + kochavaSite);
                    Log.d(logTag, "Kochava Install Date: " + kochavaInstallDate);
                    Log.d(logTag, "Kochava Creative ID: " + kochavaCreativeID);

                    // Keys missing from the payload are passed on as null.
                    AppPreferences.setString("kochava_network", kochavaNetwork);
                    AppPreferences.setString("kochava_site", kochavaSite);
                    AppPreferences.setString("kochava_date", kochavaInstallDate);
                    AppPreferences.setString("kochava_attr_type", "payload");
                } catch (JSONException e) {
                    Log.e(logTag, e.toString());
                }
            }
        }
    }

    public static void reportAdvertisingId() {
        // The report time is stored before the lookup, so it marks an attempt rather than a
        // success.
        AppConfig.putValue("last_reporting_report_time", new Date().getTime());

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Each of the three lookup failures leaves adInfo null. getId then throws
                // NullPointerException, which is caught, so the report goes out with a null
                // advertising ID.
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String advertisingId = null;
                try {
                    advertisingId = adInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                return advertisingId;
            }

            @Override
            protected void onPostExecute(String result) {
                // A signed-in user, meaning a non-null user with a positive id and a non-empty
                // authKey, gets the logged-in report with that id; anyone else gets the anonymous
                // one.
                if (AppPreferences.user != null && AppPreferences.user.getId() > 0 && !TextUtils.isEmpty(AppPreferences.authKey)) {
                    reportLoggedInInfo(result);
                } else {
                    reportAnonymousInfo(result);
                }
            }
        }.execute();
    }

    /**
     * Both report variants send AppConfig.apiToken in two argument positions. Any success callback
     * sets last_reporting_report_success whatever the body holds, and a failure leaves it
     * unchanged.
     */
    private static void reportAnonymousInfo(String advertisingId) {
        ServiceHelper.getService().reportingInfo(ServiceHelper.getServiceUrl(),
                EvlaroUtils.getTimestampToken(),
                "android",
                AppConfig.apiToken,
                AppConfig.apiToken,
                AppPreferences.deviceId,
                advertisingId,
                AppPreferences.pushId,
                ServiceHelper.getVersionCode(),
                new retrofit.Callback() {

                    @Override
                    public void success(Object o, retrofit.client.Response response) {
                        onReportingResponse((ApiResponse) o, response);
                    }

                    public void onReportingResponse(ApiResponse apiResponse, retrofit.client.Response response) {
                        AppConfig.putValue("last_reporting_report_success", true);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
    }

    private static void reportLoggedInInfo(String advertisingId) {
        ServiceHelper.getService().reportingInfoLoggedIn(ServiceHelper.getServiceUrl(),
                AppPreferences.authKey,
                EvlaroUtils.getTimestampToken(),
                "android",
                AppConfig.apiToken,
                AppConfig.apiToken,
                AppPreferences.deviceId,
                advertisingId,
                AppPreferences.pushId,
                Integer.toString(AppPreferences.user.getId()),
                ServiceHelper.getVersionCode(),
                new retrofit.Callback() {

                    @Override
                    public void success(Object o, retrofit.client.Response response) {
                        onReportingResponse((ApiResponse) o, response);
                    }

                    public void onReportingResponse(ApiResponse apiResponse, retrofit.client.Response response) {
                        AppConfig.putValue("last_reporting_report_success", true);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
    }

    private void markFirstLaunch() {
        AppConfig.putValue("first_launch_time", new Date().getTime());
        AppConfig.putValue("seven_day_track", true);
    }

    /**
     * Logs on every call and returns null until initDagger has injected the field.
     */
    public DispatchingAndroidInjector<Activity> getActivityInjector() {
        Log.d(logTag, "dagger -> activityInjector: return dispatchingAndroidInjector");
        return activityInjector;
    }

    private void initDagger() {
        Log.d(logTag, "dagger -> initDagger: DaggerAppComponent.builder().application(this).build().inject(this)");

        DaggerDealDetailComponent
                .builder()
                .application(this)
                .build()
                .inject(this);
    }
}
