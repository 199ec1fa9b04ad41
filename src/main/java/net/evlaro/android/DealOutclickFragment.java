/*
 * Turns a click on a deal or coupon link into an action that leaves the app, and keeps static deal
 * caches that every instance of this class shares. Each lookup method builds an OutclickData with
 * a fresh tracking id and analytics context, sends the shared static options map to the
 * outclick-info service, and stores the returned strategies on that OutclickData.
 * outClickStrategyParsing then takes strategies from the front of the list one at a time: button
 * SDK, checkout activity, app-to-app or redirect. A strategy it can't use passes control to the
 * next one, and an exhausted or absent list ends in selectBrowserExperience, which picks an
 * external or in-app browser.
 */
package net.evlaro.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.taplytics.sdk.CodeBlockListener;
import com.taplytics.sdk.Taplytics;
import com.taplytics.sdk.TaplyticsVar;
import com.taplytics.sdk.TaplyticsVarListener;
import com.rallelio.sdk.Button;
import com.rallelio.sdk.models.AppAction;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.evlaro.android.deals.DealDetailFragment;
import net.evlaro.android.deals.details.NewDealDetailFragment;
import net.evlaro.android.model.Coupon;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Deals;
import net.evlaro.android.model.NoData;
import net.evlaro.android.model.OutclickInfoResponse;
import net.evlaro.android.model.OutclickStrategy;
import net.evlaro.android.services.RetrofitFactory;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.services.EvlaroApiServices;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.OutclickData;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment base type that deal detail screens build on: the outclick code either treats this
 * instance as a DealDetailFragment or casts its parent fragment to one, so it must be one of the
 * two.
 */
@Instrumented
public class DealOutclickFragment extends BaseFragment implements AppPreferences.PreferenceChangeListener, TraceFieldInterface {

    /**
     * Full class name; besides logging it prefixes the bundle keys read in onViewStateRestored,
     * for example TAG + "_featuredDeals".
     */
    private static final String TAG = DealOutclickFragment.class.getName();
    /**
     * Attached to a WebView, this client intercepts each link the page tries to load and starts an
     * outclick lookup for it; returning true tells the WebView not to navigate to the URL itself.
     */
    protected WebViewClient OverLoadedWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "OverLoadedWebViewClient - parse url: " + url);
            view.getSettings().setDomStorageEnabled(true);
            // The parent must be a DealDetailFragment, and a NewDealDetailFragment when the new
            // detail screen flag is on, or these casts throw ClassCastException.
            DealDetailFragment fragment = (DealDetailFragment) getParentFragment();
            DealDetailFragment newFragment = AppConfig.newDealDetailEnabled ? (NewDealDetailFragment) getParentFragment() : fragment;
            // Fragment.toString begins with the class's simple name, so a subclass whose name
            // contains "Editor" reports "editorsNotes" and every other class reports "wiki".
            String outClickSourceRef = DealOutclickFragment.this.toString().contains("Editor") ? "editorsNotes" : "wiki";
            doGetOutClickInfo(url, outClickSourceRef, newFragment.getmDeal());
            return true;
        }
    };
    /**
     * Request code for the CheckoutActivity launch in outClickStrategyParsing; the result returns
     * to onActivityResult carrying this value.
     */
    public static final int CHECKOUT_RESULT_CODE = 10;
    /**
     * Cache keys accepted by addDealsToCache and addDealsCollectionToCache; both methods ignore
     * any other key.
     */
    protected static final String POPULAR_DEALS = "PopularDeals";
    protected static final String FEATURED_DEALS = "FeautredDeals";
    protected static final String FRONTPAGE_DEALS = "FrontpageDeals";
    protected static final String LOCAL_DEALS = "LocalDeals";
    protected static long popularDealsTTL;
    protected static long featuredDealsTTL;
    protected static long frontpageDealsTTL;
    protected static long localDealsTTL;
    /**
     * Static, so a cached Deals object is shared by all instances and subclasses and outlives any
     * single fragment; onViewStateRestored replaces it.
     */
    protected static Deals popularDeals;
    protected static Deals featuredDeals;
    protected static Deals frontpageDeals;
    protected static Deals localDeals;
    /**
     * One map shared by every instance and every request. The static block seeds it, and each
     * lookup overwrites the entries it sets, so values from an earlier request stay until they are
     * replaced.
     */
    private static Map<String, String> options = new HashMap();
    private Fragment parentFragment;
    /**
     * Free-form payload set by whoever creates the fragment; swapNoData stores a NoData object
     * here.
     */
    private Object objectValue;
    private Object customObject;
    /**
     * Created lazily by showLoadingProgressDialog and reused after that.
     */
    private ProgressDialog progressDialog;
    /**
     * Set to true only by the remote code block in selectBrowserExperience and never reset here,
     * so once true it stays true for this instance.
     */
    private boolean useInAppBrowser = false;

    /**
     * Appends to a cache that already exists; if nothing has been stored for the key yet, the
     * items are dropped. For example, key "PopularDeals" while popularDeals is null does nothing.
     * A null key or collection returns at once.
     */
    protected void addDealsCollectionToCache(String key, Collection deal) {
        Log.d(TAG, "addDealsCollectionToCache - key: " + key);

        if (deal == null || key == null) {
            return;
        }

        if (key.equals(FRONTPAGE_DEALS) && frontpageDeals != null) {
            frontpageDeals.getDeals().addAll(deal);
        } else if (key.equals(POPULAR_DEALS) && popularDeals != null) {
            popularDeals.getDeals().addAll(deal);
        } else if (key.equals(FEATURED_DEALS) && featuredDeals != null) {
            featuredDeals.getDeals().addAll(deal);
        } else if (key.equals(LOCAL_DEALS) && localDeals != null) {
            localDeals.getDeals().addAll(deal);
        }
    }

    /**
     * Replaces the whole cache for the key, and obj must be a Deals or the cast throws. Unlike the
     * collection variant, key is not null-checked, so callers must pass a non-null key.
     */
    protected void addDealsToCache(String key, Object obj, Class clazz) {
        Log.d(TAG, "addDealsToCache - key: " + key);

        if (key.equals(FRONTPAGE_DEALS)) {
            frontpageDeals = (Deals) obj;
        } else if (key.equals(POPULAR_DEALS)) {
            popularDeals = (Deals) obj;
        } else if (key.equals(FEATURED_DEALS)) {
            featuredDeals = (Deals) obj;
        } else if (key.equals(LOCAL_DEALS)) {
            localDeals = (Deals) obj;
        }
    }

    /**
     * Any exception from dismiss is discarded, so callers can invoke this at any point in the
     * lifecycle without a guard.
     */
    public void dismissProgressDialog() {
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {
        }

    }

    public Object getObjectValue() {
        return this.objectValue;
    }

    public Object getCustomObject() {
        return this.customObject;
    }

    public void setCustomObject(Object customObject) {
        this.customObject = customObject;
    }

    public Fragment getParent() {
        return this.parentFragment;
    }

    /**
     * These hooks do nothing by default; subclasses override the ones they need.
     */
    public void invalidateChild() {
    }

    public void onKeyPress(int keyCode, KeyEvent event) {
    }

    public void onBackPressed() {
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Log.d(TAG, "onViewStateRestored");
        super.onViewStateRestored(savedInstanceState);
        // A key missing from the bundle yields null, which clears that cache rather than keeping
        // its old contents.
        if (savedInstanceState != null) {
            featuredDeals = (Deals) savedInstanceState.getSerializable(TAG + "_featuredDeals");
            frontpageDeals = (Deals) savedInstanceState.getSerializable(TAG + "_frontpageDeals");
            popularDeals = (Deals) savedInstanceState.getSerializable(TAG + "_popularDeals");
            localDeals = (Deals) savedInstanceState.getSerializable(TAG + "_localDeals");
        }

    }

    @Override
    public void onPreferenceChange() {
    }

    public void setParent(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    public void setObjectValue(Object objectValue) {
        this.objectValue = objectValue;
    }

    /**
     * Creates the dialog once and reuses it; with no activity on the first call, progressDialog
     * stays null and nothing is shown.
     */
    public void showLoadingProgressDialog(String message) {
        if (progressDialog == null && getActivity() != null) {
            progressDialog = new ProgressDialog(getActivity());
            this.progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if (progressDialog == null) {
            return;
        }

        progressDialog.setMessage(message);

        progressDialog.show();
    }

    /**
     * Creates the no-data screen by reflection, so the named class must be a DealOutclickFragment
     * subclass with a public no-argument constructor. Any failure is logged and the current view
     * stays, including the NullPointerException thrown when no activity is attached.
     */
    protected void swapNoData(DealOutclickFragment currentFragment, NoData noData) {
        String noDataClassName = "net.evlaro.android.utility.NoDataFragment";
        Log.d(TAG, "swapNoData");

        try {
            Class noDataClass = Class.forName(noDataClassName);
            DealOutclickFragment fragment = (DealOutclickFragment) noDataClass.newInstance();
            fragment.setParent(currentFragment);
            fragment.setObjectValue(noData);
            FragmentTransaction ft = this.getActivity().getSupportFragmentManager().beginTransaction();
            // A positive container id from the NoData is used directly. Zero or a negative value,
            // for example 0, falls back to the default tab container.
            if (noData.getTabFragment() > 0) {
                ft.replace(noData.getTabFragment(), fragment);
            } else {
                ft.replace(R.id.tab_fragment, fragment);
            }

            // Allowing state loss lets the swap run after the activity has saved its state, but
            // the swap is then not restored if the activity is recreated.
            ft.commitAllowingStateLoss();
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.toString());
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.toString());
        } catch (java.lang.InstantiationException e) {
            Log.e(TAG, e.toString());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Tries to hand the URL to the Button SDK. On every path that doesn't invoke an action (no
     * action available, malformed URL or any exception) it calls outClickStrategyParsing, so the
     * next strategy is tried.
     */
    private void openMerchantUrlWithButton(final OutclickData data, final String url, final String publisherReference) {
        try {
            Log.d(TAG, "openMerchantUrlWithButton: " + url);
            Log.d(TAG, "publisherReference: " + publisherReference);
            URL targetUrl = new URL(url);

            if (Button.getButton(getActivity()).canGetAction(targetUrl)) {
                Button.getButton(getActivity()).getAction(targetUrl, publisherReference, new Button.ActionListener() {
                    @Override
                    public void onAction(AppAction appAction) {


                        // The context data is copied so the target tag added here stays out of the
                        // map held by data.
                        Map<String, Object> outClickContextData = new HashMap<>(data.getContextData());
                        outClickContextData.put("omn.outclickTarget", "Button");

                        // The search method is tagged only when the current section is search.
                        if (AnalyticsTracker.currentSection == "search") {
                            outClickContextData.put("omn.search.method", AnalyticsTracker.searchMethod);
                        }

                        // The tracking id is meant for one use. The first outclick tracked from
                        // this data reports with it and clears it, and any later outclick from the
                        // same data goes through the plain trackOutclick call.
                        if (!data.getOutclickId().isEmpty()) {
                            AnalyticsTracker.trackOutclickWithRef(outClickContextData, data.getOutclickId());
                            data.setOutclickId("");
                        } else {
                            AnalyticsTracker.trackOutclick(outClickContextData, getContext(), getInAppBrowserStatus(), data.getDeal());
                        }
                        Log.d(TAG, "onAction: ");

                        // Tracking happens before the action runs, so the outclick is recorded
                        // even if invoking the action leaves the app.
                        appAction.invokeAction(getActivity());
                    }

                    @Override
                    public void onNoAction() {
                        String logMsg = getActivity().getResources().getString(R.string.button_url_not_supported) + url;
                        Log.d(TAG, logMsg);
                        Crashlytics.log(logMsg);
                        outClickStrategyParsing(data);
                    }
                });
            } else {
                String logMsg = getResources().getString(R.string.button_url_not_supported) + url;
                Log.d(TAG, logMsg);
                Crashlytics.log(logMsg);
                outClickStrategyParsing(data);
            }
        } catch (MalformedURLException e) {

            e.printStackTrace();
            outClickStrategyParsing(data);
        } catch (IllegalStateException e) {
            Log.e(TAG, "openMerchantUrlWithButton - IllegalStateException: " + e, e);
            outClickStrategyParsing(data);
        } catch (Exception e) {
            Log.e(TAG, "openMerchantUrlWithButton - Exception: " + e, e);
            outClickStrategyParsing(data);
        }

    }

    /**
     * Builds outclick data for a deal and asks the service how to open it. Context data comes from
     * the detail fragment, which is this instance when it is a DealDetailFragment and otherwise
     * the parent. Every response or failure leads to outClickStrategyParsing except the
     * invalid-auth reply, which shows an auth error and opens nothing.
     */
    public void doGetOutClickInfo(final String url, String outClickSourceRef, final Deal deal) {
        final OutclickData outclickData = new OutclickData(url, outClickSourceRef, deal);
        final EvlaroApiServices serviceApi = RetrofitFactory.createService(EvlaroApiServices.class);
        // Dashes are removed below, so a UUID such as 123e4567-e89b-12d3-a456-426614174000 becomes
        // the 32-character id 123e4567e89b12d3a456426614174000.
        String trackingId = UUID.randomUUID().toString();
        if (AppConfig.newDealDetailEnabled) {
            // When the flag is on, whichever fragment is picked must actually be a
            // NewDealDetailFragment, or the cast throws.
            NewDealDetailFragment outFragment = this instanceof DealDetailFragment ? (NewDealDetailFragment) this : (NewDealDetailFragment) getParentFragment();
            trackingId = trackingId.replaceAll("-", "");
            outclickData.setOutclickId(trackingId);
            outclickData.setContextData(outFragment.prepOutclickData(outclickData.getUrl(), outclickData.getSourceRef(), outclickData.getDeal().getTitle()));
        } else {
            DealDetailFragment outFragment = this instanceof DealDetailFragment ? (DealDetailFragment) this : (DealDetailFragment) getParentFragment();
            trackingId = trackingId.replaceAll("-", "");
            outclickData.setOutclickId(trackingId);
            outclickData.setContextData(outFragment.prepOutclickData(outclickData.getUrl(), outclickData.getSourceRef(), outclickData.getDeal().getTitle()));
        }


        // The same tracking id goes into the tracking URL and onto outclickData, which ties the
        // server request to the analytics event tracked later.
        options.put("url", AnalyticsTracker.buildTrackingUrl(url, trackingId, getInAppBrowserStatus(), outclickData.getDeal()));
        options.put("auth_token", AppPreferences.authKey);
        // Resources are captured before the asynchronous call, so the callbacks can build log
        // strings without the activity. getActivity() must be non-null here.
        final Resources res = getActivity().getResources();
        serviceApi.getOutclickInfo(options).enqueue(new Callback<OutclickInfoResponse>() {
            public void onResponse(Call<OutclickInfoResponse> call, Response<OutclickInfoResponse> response) {
                Log.v(DealOutclickFragment.TAG, "onResponse code: " + response.code());
                if (response.isSuccessful()) {
                    OutclickInfoResponse outclickInfoResponse = response.body();

                    // Only this exact status and message pair stops the flow. Other error bodies
                    // fall through, and their strategy list, possibly null, is stored.
                    if ("error".equals(outclickInfoResponse.getStatus())
                            && "Invalid auth_token and apikey".equals(outclickInfoResponse.getMessage())) {
                        EvlaroUtils.showAuthError(getActivity());
                        return;
                    }

                    List<OutclickStrategy> items = outclickInfoResponse.getStrategies();
                    outclickData.setStrategies(items);
                } else {
                    String logMsg = res.getString(R.string.outclickinfo_response_error) + response.message();
                    Log.v(DealOutclickFragment.TAG, logMsg);
                    Crashlytics.log(logMsg);
                }
                outClickStrategyParsing(outclickData);
            }

            // A network failure still continues to parsing, so the user is taken somewhere even
            // when the lookup fails.
            public void onFailure(Call<OutclickInfoResponse> call, Throwable t) {
                String logMsg = res.getString(R.string.outclickinfo_failure) + t.getLocalizedMessage();
                Log.v(DealOutclickFragment.TAG, logMsg);
                Crashlytics.log(logMsg);
                Crashlytics.logException(t);
                outClickStrategyParsing(outclickData);
            }
        });
    }

    /**
     * Repeats the lookup for an existing OutclickData. It tags the map returned by getContextData
     * with the goToMerchant type, gives the data a new tracking id, and replaces its strategies on
     * a successful reply.
     */
    public void doGetOutClickInfoForMerchant(final String url, String outClickSourceRef, final OutclickData outclickData) {
        final EvlaroApiServices serviceApi = RetrofitFactory.createService(EvlaroApiServices.class);
        String trackingId = UUID.randomUUID().toString();
        trackingId = trackingId.replaceAll("-", "");
        Map<String, Object> outClickContextData = outclickData.getContextData();
        outClickContextData.put("omn.outclickType", "goToMerchant");
        outclickData.setOutclickId(trackingId);


        options.put("url", AnalyticsTracker.buildTrackingUrl(url, trackingId, getInAppBrowserStatus(), outclickData.getDeal()));
        options.put("auth_token", AppPreferences.authKey);
        // The timestamp token is refreshed for this request; doGetOutClickInfo sends whatever
        // value is left in the shared map.
        options.put("tstoken", EvlaroUtils.getTimestampToken());
        final Resources res = getActivity().getResources();
        serviceApi.getOutclickInfo(options).enqueue(new Callback<OutclickInfoResponse>() {
            public void onResponse(Call<OutclickInfoResponse> call, Response<OutclickInfoResponse> response) {
                Log.v(DealOutclickFragment.TAG, "onResponse code: " + response.code());
                if (response.isSuccessful()) {
                    OutclickInfoResponse outclickInfoResponse = response.body();

                    if ("error".equals(outclickInfoResponse.getStatus())
                            && "Invalid auth_token and apikey".equals(outclickInfoResponse.getMessage())) {
                        EvlaroUtils.showAuthError(getActivity());
                        return;
                    }

                    List<OutclickStrategy> items = outclickInfoResponse.getStrategies();
                    outclickData.setStrategies(items);
                } else {
                    String logMsg = res.getString(R.string.outclickinfo_response_error) + response.message();
                    Log.v(DealOutclickFragment.TAG, logMsg);
                    Crashlytics.log(logMsg);
                }
                outClickStrategyParsing(outclickData);
            }

            public void onFailure(Call<OutclickInfoResponse> call, Throwable t) {
                String logMsg = res.getString(R.string.outclickinfo_failure) + t.getLocalizedMessage();
                Log.v(DealOutclickFragment.TAG, logMsg);
                Crashlytics.log(logMsg);
                Crashlytics.logException(t);
                outClickStrategyParsing(outclickData);
            }
        });
    }

    /**
     * hashedObjects must contain "originalURL", or toString throws NullPointerException. That URL
     * is sent as it is, not wrapped by buildTrackingUrl as the deal paths do, and the map itself
     * becomes the context data.
     */
    public void doGetOutClickInfoForCoupon(final HashMap<String, Object> hashedObjects, String outClickSourceRef, final Coupon coupon) {
        final EvlaroApiServices serviceApi = RetrofitFactory.createService(EvlaroApiServices.class);
        final OutclickData outclickData = new OutclickData(hashedObjects.get("originalURL").toString(), outClickSourceRef, coupon);
        String trackingId = UUID.randomUUID().toString();
        trackingId = trackingId.replaceAll("-", "");
        outclickData.setContextData(hashedObjects);
        outclickData.setOutclickId(trackingId);


        options.put("url", hashedObjects.get("originalURL").toString());
        options.put("auth_token", AppPreferences.authKey);
        options.put("tstoken", EvlaroUtils.getTimestampToken());

        // The activity time is saved before the request is sent, so it is recorded even if the
        // lookup fails.
        EvlaroUtils.saveLastActivityTime();
        final Resources res = getActivity().getResources();

        serviceApi.getOutclickInfo(options).enqueue(new Callback<OutclickInfoResponse>() {
            public void onResponse(Call<OutclickInfoResponse> call, Response<OutclickInfoResponse> response) {
                Log.v(DealOutclickFragment.TAG, "onResponse code: " + response.code());
                if (response.isSuccessful()) {
                    OutclickInfoResponse outclickInfoResponse = response.body();

                    if ("error".equals(outclickInfoResponse.getStatus())
                            && "Invalid auth_token and apikey".equals(outclickInfoResponse.getMessage())) {
                        EvlaroUtils.showAuthError(getActivity());
                        return;
                    }

                    List<OutclickStrategy> items = outclickInfoResponse.getStrategies();
                    outclickData.setStrategies(items);
                } else {
                    String logMsg = res.getString(R.string.outclickinfo_response_error) + response.message();

                    Log.v(DealOutclickFragment.TAG, logMsg);
                    Crashlytics.log(logMsg);
                }
                outClickStrategyParsing(outclickData);
            }

            public void onFailure(Call<OutclickInfoResponse> call, Throwable t) {
                String logMsg = res.getString(R.string.outclickinfo_failure) + t.getLocalizedMessage();
                Log.v(DealOutclickFragment.TAG, logMsg);
                Crashlytics.log(logMsg);
                Crashlytics.logException(t);
                outClickStrategyParsing(outclickData);
            }
        });
    }

    // Takes the next strategy and tries it; unusable strategies fall through to the next one,
    // and without strategies the outclick opens in a browser.
    private void outClickStrategyParsing(OutclickData outclickData) {

        List<OutclickStrategy> items = outclickData.getStrategies();
        if (items != null && !items.isEmpty()) {
            // remove(0) takes the strategy off the list, so each recursive call sees the next one
            // and recursion ends once the list is empty. The list must be mutable. Example:
            // [button, redirect] with button disabled removes button, recurses, then opens the
            // redirect URL.
            OutclickStrategy item = items.remove(0);
            Log.d(TAG, "Strategy: ");
            Log.d(TAG, " type: " + item.getType());
            Log.d(TAG, " url: " + item.getUrl());
            Log.d(TAG, " pub-ref: " + item.getPublisherReference());

            // These flags are read again at each step from remote variables and user checks, so
            // they can differ between strategies in one chain.
            final boolean isButtonEnabled = isButtonNewUsersVariant() || isButtonReturningUsersVariant();
            final boolean isCheckoutEnabled = EvlaroUtils.isCheckoutNewUser() || EvlaroUtils.isCheckoutReturningUser();
            final boolean isApp2AppEnabled = EvlaroUtils.isAppToAppEnabled();

            if (item.getType().equalsIgnoreCase("button") && isButtonEnabled) {

                openMerchantUrlWithButton(outclickData, item.getUrl(), item.getPublisherReference());
            } else if (item.getType().equalsIgnoreCase("checkout") && outclickData.getDeal() != null && outclickData.getDeal().isCheckout()) {
                // Checkout is skipped when its URL is null or empty, or when it is neither forced
                // nor enabled for this user. Forced true proceeds even when checkout is disabled.
                if (item.getUrl() == null || item.getUrl().isEmpty() || !item.isForcedCheckout() && !isCheckoutEnabled) {
                    outClickStrategyParsing(outclickData);
                } else {
                    DealDetailFragment fragment = this instanceof DealDetailFragment ? (DealDetailFragment) this : (DealDetailFragment) getParentFragment();
                    NewDealDetailFragment newFragment = AppConfig.newDealDetailEnabled ? (this instanceof NewDealDetailFragment) ? (NewDealDetailFragment) this : (NewDealDetailFragment) getParentFragment() : null;
                    Map outClickCheckoutData = new HashMap();
                    outClickCheckoutData.put("omn.checkout.isAvailable", "Yes");
                    outClickCheckoutData.put("omn.checkout.isDisplayed", "Yes");
                    outClickCheckoutData.put("omn.checkout.trackableAction", "See Deal Click");
                    // Products take the form ";" plus the thread id, so thread id 12345 gives
                    // ";12345".
                    outClickCheckoutData.put("&&products", ";" + outclickData.getDeal().getThreadId());
                    AnalyticsTracker.trackAction("Checkout Click", outClickCheckoutData);
                    Intent intent = new Intent(getContext(), CheckoutActivity.class);
                    Bundle extras = new Bundle();
                    // The whole OutclickData travels to the checkout screen, which putSerializable
                    // requires to be Serializable.
                    extras.putSerializable("outlink", outclickData);
                    extras.putString("checkoutUrl", item.getUrl());
                    intent.putExtras(extras);
                    startActivityForResult(intent, CHECKOUT_RESULT_CODE);
                }
            } else if (item.getType().equalsIgnoreCase("app2app") && isApp2AppEnabled) {
                // App-to-app and redirect both use browser selection; isApp2App changes only the
                // target tag recorded by the external-browser path.
                selectBrowserExperience(outclickData, item.getUrl(), true);
            } else if (item.getType().equalsIgnoreCase("redirect")) {
                selectBrowserExperience(outclickData, item.getUrl(), false);
            } else {
                outClickStrategyParsing(outclickData);
            }
        } else {
            // With no strategies, a null URL makes the browser methods open the URL returned by
            // trackOutclick.
            selectBrowserExperience(outclickData, null, false);
        }

    }

    /**
     * The remote code block may set useInAppBrowser to true. The check below reads the field
     * straight after, so it sees true only if the block has run by then, including on an earlier
     * call.
     */
    public void selectBrowserExperience(final OutclickData data, String outclickUrl, final boolean isApp2App) {
        Taplytics.runCodeBlock("InAppBrowser",
                new CodeBlockListener() {
                    @Override
                    public void run() {
                        useInAppBrowser = true;
                    }
                }
        );

        final String inAppBrowserStatus = getInAppBrowserStatus();

        if (!useInAppBrowser) {
            openOutclickWithExternalBrowser(data, outclickUrl, inAppBrowserStatus, isApp2App);
        } else {
            final Deal deal = data.getDeal();
            final Coupon coupon = data.getCoupon();

            // The defaults -1 and "" match no store exception. If both a deal and a coupon are
            // present, the coupon's store wins.
            int storeId = -1;
            String storeName = "";


            if (deal != null) {
                storeId = deal.getStoreId();
                storeName = deal.getStoreName();
            }
            if (coupon != null) {
                storeId = coupon.getStoreId();
                storeName = coupon.getStoreName();

            }


            // The external browser is forced when the original URL contains the marker text or the
            // store has id 1 with the matching name. Otherwise the user's in-app browser
            // preference decides, so id 1 with another name still goes to the preference.
            if (Uri.parse(data.getUrl()).toString().contains("sdfib=1") || storeId == 1 && storeName.equalsIgnoreCase("Amazon")) {
                openOutclickWithExternalBrowser(data, outclickUrl, inAppBrowserStatus, isApp2App);
            } else if (AppPreferences.inAppBrowser) {
                openOutclickWithInternalBrowser(data, outclickUrl, inAppBrowserStatus);
            } else {
                openOutclickWithExternalBrowser(data, outclickUrl, inAppBrowserStatus, isApp2App);
            }

        }

    }

    /**
     * A new remote variable is created on each call with a default of false. The empty listener
     * means the result is whatever value the SDK holds at that moment.
     */
    private boolean isButtonReturningUsersVariant() {
        TaplyticsVar<Boolean> isAndroidButtonReturningUsersVariant = new TaplyticsVar<>("AndroidButtonReturningUsersVariant", false, new TaplyticsVarListener() {

            @Override
            public void variableUpdated(Object o) {
            }
        });

        Log.d(TAG, "isButtonReturningUsersVariant: " + String.valueOf(isAndroidButtonReturningUsersVariant.get()));
        return isAndroidButtonReturningUsersVariant.get();
    }

    private boolean isButtonNewUsersVariant() {
        TaplyticsVar<Boolean> isAndroidButtonNewUsersVariable = new TaplyticsVar<>("AndroidButtonNewUsersVariable", false, new TaplyticsVarListener() {

            @Override
            public void variableUpdated(Object o) {
            }
        });

        Log.d(TAG, "isButtonNewUsersVariant: " + String.valueOf(isAndroidButtonNewUsersVariable.get()));
        return isAndroidButtonNewUsersVariable.get();
    }

    /**
     * Returns the returning-user status unless it is "default". Otherwise it returns the new-user
     * status unless that is also "default", in which case it returns null. Example: returning
     * "default" and new "B" give "B". The initial "" is always overwritten.
     */
    private String getInAppBrowserStatus() {

        TaplyticsVar<String> returningUserTestStatus = new TaplyticsVar<>("returningUserTestStatus", "default", new TaplyticsVarListener() {
            @Override
            public void variableUpdated(Object o) {
            }
        });

        String testStatus = "";
        if (returningUserTestStatus.get().equals("default")) {
            TaplyticsVar<String> newUserTestStatus = new TaplyticsVar<>("newUserTestStatus", "default", new TaplyticsVarListener() {
                @Override
                public void variableUpdated(Object o) {
                }
            });

            testStatus = newUserTestStatus.get().equals("default") ? null : newUserTestStatus.get();

        } else {
            testStatus = returningUserTestStatus.get();

        }

        return testStatus;
    }


    /**
     * With a strategy URL it records the outclick and then opens that URL. Without one it opens
     * the URL returned by trackOutclick, which requires a context; with no context, nothing is
     * tracked or opened.
     */
    private void openOutclickWithExternalBrowser(final OutclickData data, String outclickUrl, String inAppBrowserStatus, final boolean isApp2App) {

        Map<String, Object> outClickContextData = new HashMap<>(data.getContextData());

        if (isApp2App) {
            outClickContextData.put("omn.outclickTarget", "App2App");
        } else {
            outClickContextData.put("omn.outclickTarget", "External Browser");
        }

        if (AnalyticsTracker.currentSection == "search") {
            outClickContextData.put("omn.search.method", AnalyticsTracker.searchMethod);
        }


        if (outclickUrl != null) {
            if (!data.getOutclickId().isEmpty()) {
                AnalyticsTracker.trackOutclickWithRef(outClickContextData, data.getOutclickId());
                data.setOutclickId("");

            } else {
                AnalyticsTracker.trackOutclick(outClickContextData, getContext(), getInAppBrowserStatus(), data.getDeal());
            }

            openOutclickUrlOnExternalBrowser(Uri.parse(outclickUrl));

        } else if (getContext() != null) {


            openOutclickUrlOnExternalBrowser(Uri.parse(Uri.parse(AnalyticsTracker.trackOutclick(outClickContextData, getContext(), inAppBrowserStatus == null ? null : inAppBrowserStatus, data.getDeal())).toString()));
        }
    }


    /**
     * Two copies are made: the in-app copy is taken before the search method is added, so the
     * browser activity gets the target tag but not the search tag. Without a strategy URL, the URL
     * returned by trackOutclick is loaded.
     */
    private void openOutclickWithInternalBrowser(final OutclickData data, String outclickUrl, String inAppBrowserStatus) {

        final HashMap<String, Object> outClickContextData = new HashMap<>(data.getContextData());
        outClickContextData.put("omn.outclickTarget", "In-App Browser");
        HashMap<String, Object> outClickInAppContextData = new HashMap<>(outClickContextData);
        if (AnalyticsTracker.currentSection == "search") {
            outClickContextData.put("omn.search.method", AnalyticsTracker.searchMethod);
        }

        if (outclickUrl != null) {
            if (!data.getOutclickId().isEmpty()) {
                AnalyticsTracker.trackOutclickWithRef(outClickContextData, data.getOutclickId());
                data.setOutclickId("");

            } else {
                AnalyticsTracker.trackOutclick(outClickContextData, getContext(), getInAppBrowserStatus(), data.getDeal());
            }

            loadInAppBrowser(outclickUrl, data.getDeal(), outClickInAppContextData, inAppBrowserStatus, data.getCoupon());

        } else {

            loadInAppBrowser(Uri.parse(AnalyticsTracker.trackOutclick(outClickContextData, getContext(), inAppBrowserStatus == null ? null : inAppBrowserStatus, data.getDeal())).toString(), data.getDeal(), outClickInAppContextData, inAppBrowserStatus, data.getCoupon());
        }

    }

    /**
     * A plain ACTION_VIEW is tried first. On failure, browser categories are added and the launch
     * is retried only if the package manager lists a handler; otherwise a no-browser dialog is
     * shown. The isAdded checks make sure getResources and the activity are available before the
     * dialog is built.
     */
    private void openOutclickUrlOnExternalBrowser(Uri outclickUrl) {
        Log.d(TAG, "openOutclickUrlOnExternalBrowser: " + outclickUrl.toString());


        final Intent launchSite = new Intent(Intent.ACTION_VIEW, outclickUrl);
        try {
            startActivity(launchSite);
        } catch (Exception e) {
            try {
                launchSite.addCategory(Intent.CATEGORY_BROWSABLE);
                launchSite.addCategory(Intent.CATEGORY_DEFAULT);
                if (getActivity().getPackageManager().queryIntentActivities(launchSite, 0).size() > 0) {
                    startActivity(launchSite);
                } else {
                    if (isAdded()) {
                        EvlaroUtils.createOkDialog(getActivity(), getResources().getString(R.string.no_browser_found_error), getResources().getString(R.string.no_browser_found_message)).show();
                    }
                }
            } catch (Exception ex) {
                String logMsg = "Exception happened on openOutclickUrlOnExternalBrowser: "
                        + ex
                        + " while trying to open URL: "
                        + outclickUrl;
                Log.e(TAG, logMsg);
                Crashlytics.logException(ex);
                Crashlytics.log(logMsg);
                if (isAdded()) {
                    EvlaroUtils.createOkDialog(getActivity(), getResources().getString(R.string.no_browser_found_error), getResources().getString(R.string.no_browser_found_message)).show();
                }
            }
        }
    }

    /**
     * Packs the URL and browser status, then the deal or coupon details. If both are present,
     * coupon values overwrite the shared keys (subject, store name, title, thread id, share link)
     * and the coupon flag is added. With neither, only the URL and status are sent.
     */
    private void loadInAppBrowser(String url, Deal deal, HashMap<String, Object> mapData, String inAppBrowserStatus, Coupon couponData) {
        Log.d(TAG, "loadInAppBrowser: " + url);
        Intent intent = new Intent(getContext(), InAppBrowserActivity.class);
        intent.putExtra(InAppBrowserActivity.externalUrlKey, url);
        intent.putExtra(InAppBrowserActivity.browserStatusKey, inAppBrowserStatus);

        if (deal != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, deal.getTitle());
            intent.putExtra(Intent.EXTRA_TEXT, url);
            intent.putExtra(InAppBrowserActivity.storeNameKey, deal.getStoreName());
            intent.putExtra(InAppBrowserActivity.dealTitleKey, deal.getTitle());
            intent.putExtra(InAppBrowserActivity.dealBodyKey, deal.getBody());
            intent.putExtra(InAppBrowserActivity.dealPriceKey, deal.getPrice());
            intent.putExtra(InAppBrowserActivity.dealImageKey, deal.getImage());
            intent.putExtra("omn.threadId", deal.getThreadId());
            intent.putExtra(InAppBrowserActivity.shareLinkKey, deal.getPermaLink());
            intent.putExtra("In App Browser Outclick Context Data", mapData);

            String dealPriceExtra = "";

            // A null extra becomes "", so the price text then ends with a single trailing space.
            if (deal.getExtra() != null) {
                dealPriceExtra = deal.getExtra();
            }
            intent.putExtra(InAppBrowserActivity.dealPriceExtraKey, EvlaroUtils.prefixDollar(deal.getPrice()) + " " + dealPriceExtra);
        }

        if (couponData != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, couponData.getTitle());
            intent.putExtra(Intent.EXTRA_TEXT, url);
            intent.putExtra(InAppBrowserActivity.storeNameKey, couponData.getStoreName());
            intent.putExtra(InAppBrowserActivity.dealTitleKey, couponData.getTitle());
            intent.putExtra("omn.threadId", couponData.getThreadId());
            intent.putExtra(InAppBrowserActivity.shareLinkKey, couponData.getPermaLink());
            intent.putExtra("In App Browser Outclick Context Data", mapData);
            intent.putExtra(InAppBrowserActivity.isCouponKey, true);


        }

        startActivity(intent);


    }

    @Override
    public void onStart() {
        // Fragment start and stop are reported to the application state monitor as activity start
        // and stop, keeping its foreground tracking in step with this screen.
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

    static {
        // Runs once when the class loads. The timestamp token set here is computed once and stays
        // until a merchant or coupon lookup replaces it.
        options.put("apikey", ServiceHelper.getServiceUrl());
        options.put("appdevice", "android");
        options.put("appversion", ServiceHelper.getVersionCode());
        options.put("tstoken", EvlaroUtils.getTimestampToken());
    }
}
