/*
 * Hosts the app's web pages in a WebView that loads a page address with a short-lived login token,
 * injects the app's notification settings into each page as a script, and turns special in-page
 * links into native actions. A screen sets up the view with the chained setters (address,
 * reference string, activity, fragment, outclick data) and then calls loadPage. loadPage either
 * reuses a cached token, shows an offline retry page, loads the bare address for signed-out users,
 * or asks the API for a token that arrives on the event bus in onGetWebTokenEvent. Link taps go
 * through handleUrl, which may set storeId or dealAlertId, open dialogs, copy text, start other
 * apps, or pass checkout and login steps to the owning fragment. The static cookie helpers write
 * or expire cookies in the shared CookieManager before pages load, and cleanUp takes the view off
 * the bus.
 */
package net.evlaro.android.utility;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import net.evlaro.android.CheckoutActivity;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.R;
import net.evlaro.android.SDWebViewFragment;
import net.evlaro.android.WebViewFragment;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.WebToken;
import net.evlaro.android.services.ApiEventService;
import net.evlaro.android.services.BusProvider;
import net.evlaro.android.services.ServiceHelper;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Common WebView
 */
public class SDWebView extends WebView {
    public static final String TAG = SDWebView.class.getName();

    /**
     * Page address used by every load. It must be set before loadPage, because the token, offline
     * and plain paths all read it through getLoadUrl.
     */
    private String url;
    /**
     * Screen reference that syncCookies writes into the app-view cookie.
     */
    private String referenceString;
    /**
     * Id taken from a notifications link. It stays in the injected settings script until the next
     * page finishes loading, then onPageFinished clears it.
     */
    private String storeId;
    private String dealAlertId;
    /**
     * Assigned by the field initializer, which runs after the WebView super constructor and before
     * initialize reads it.
     */
    private WebSettings webSettings = getSettings();
    /**
     * Receives goToMerchant outclicks. The generic checkout and login branches of handleUrl also
     * cast it to WebViewFragment, so those branches need it to be one.
     */
    private DealOutclickFragment checkoutListener;
    private Fragment fragment;
    private Activity activity;
    /**
     * Must be set before a goto-merchant link arrives, since handleUrl writes the cleaned URL into
     * it without checking for null.
     */
    private OutclickData outLink;
    private ProgressBar progressBar;
    private Context context;
    /**
     * While true, a cached token is not reused and login.php links are sent to the sign-in flow.
     */
    private boolean loginPending = false;
    /**
     * Set to true when the user is sent to the system notification settings.
     */
    private boolean reload = false;

    public SDWebView(Context context) {
        super(context);
        initialize(context);
    }

    public SDWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public SDWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * All three constructors share this setup. It enables scripting, DOM storage, file access and
     * script-opened windows, adjusts the user agent, then installs the chrome client, the
     * JavaScript bridge and the page client.
     */
    private void initialize(Context context) {
        this.context = context;
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //Report Android 7 instead of Android 8 and append a Chrome version to the user agent
        String userAgent = webSettings.getUserAgentString().replaceAll("Android 8", "Android 7") +
                " Chrome/62.0.3202.84";
        webSettings.setUserAgentString(userAgent);

        //Enable debugging mode for web views, requires API level 19+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Rebuilt on each progress update, so the injected script carries the current
                // notification flags, user id and any pending storeId or dealAlertId. The settings
                // text becomes the body of a new async script element, inserted before the first
                // script on the page.
                String js = "javascript:(function() { " +
                        "var scripts = document.getElementsByTagName('script')[0];\n" +
                        "var s = document.createElement('script');\n" +
                        "s.async = true;\n" +
                        "s.innerHTML = '" + getNotificationSettingsJS() + "';\n" +
                        "scripts.parentNode.insertBefore(s, scripts);}());";

                loadUrl(js);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Page console output goes to logcat with its line number, and the default
                // handling still runs.
                Log.d(TAG, "onConsoleMessage " + cm.message() + " at line number: " + cm.lineNumber());
                return super.onConsoleMessage(cm);
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                //Do nothing, just allow the navigation to continue
                result.confirm();
                return true;
            }
        });

        // Exposed to page scripts as JSInterface. Its one method forwards a customization JSON
        // string to a CheckoutActivity host.
        addJavascriptInterface(new CheckoutJavascriptInterface(this), "JSInterface");

        super.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Pre-N callback. Both overloads go through handleUrl; returning true stops the
                // WebView from loading the URL itself.
                return handleUrl(url, view, getActivity());
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return handleUrl(url, view, getActivity());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Clearing the ids here ties them to the page load that follows the tap.
                // Injections during that load still carry them, and once it finishes they drop out
                // of the settings script.
                storeId = null;
                dealAlertId = null;
                super.onPageFinished(view, url);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // This overload runs on a WebView background thread, not the UI thread. A market:
                // request starts an outside activity and posts a stopLoading; a URL containing
                // .pdf anywhere is queued with the download manager. Returning null in those cases
                // hands the request back to the WebView's normal loading.
                WebResourceResponse response = null;
                String url = request.getUrl().toString();
                if (url.startsWith("market:")) {
                    return openMarket(view, url);
                } else if (url.contains(".pdf")) {
                    startDownload(view.getContext(), url);
                } else {
                    response = super.shouldInterceptRequest(view, request);
                }

                return response;
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Legacy overload with the same routing, except a PDF is matched only when the URL
                // ends with .pdf. For example, file.pdf?x=1 is queued by the newer overload but
                // passes through here.
                WebResourceResponse response = null;
                if (url.startsWith("market:")) {
                    return openMarket(view, url);
                } else if (url.endsWith(".pdf")) {
                    startDownload(view.getContext(), url);
                } else {
                    response = super.shouldInterceptRequest(view, url);
                }

                return response;
            }
        });

    }


    /**
     * Fires an ACTION_VIEW intent for the market URL, then posts stopLoading to the activity's
     * main looper. The intercept callbacks run off the UI thread, and WebView methods must be
     * called on it. setActivity must have been called first.
     */
    private WebResourceResponse openMarket(final WebView view, String url) {
        //attempt to open the market protocol from outside the webview
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        view.getContext().startActivity(intent);
        Handler handler = new Handler(getActivity().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.stopLoading();
            }
        });
        return null;
    }


    public boolean isReload() {
        return reload;
    }

    public void setReload(boolean reload) {
        this.reload = reload;
    }

    /**
     * fetch token and load page with the token
     */
    public void loadPage() {
        // Expires the AMCV cookies before every load, so each page starts without them.
        clearAmcvCookies(getActivity(), this);
        try {
            // Registers for the token event. Any exception from registering is swallowed, so a
            // repeated call still goes on to load.
            BusProvider.getBus().register(this);
        } catch (Exception e) {
        }
        long lastFetchTime = AppConfig.webViewTokenLastFetchTime;
        String token = AppConfig.webViewToken;
        // A cached token counts as fresh for 1000 * 60 * 4 = 240000 ms after its fetch time. One
        // fetched 3 minutes ago is reused; one fetched 5 minutes ago is fetched again. A pending
        // login always forces a new fetch.
        if (token != null && (System.currentTimeMillis() - lastFetchTime) <= 1000 * 60 * 4) {
            if (!isLoginPending()) {
                loadUrlWithToken(token);
                return;
            }
        }
        // When the network check fails, the cookie is still synced and a local page is shown whose
        // Retry link points at the load address. Tapping it goes through handleUrl's fall-through
        // and loads that address without a token. Signed-in users then still fall through to the
        // token fetch below.
        if (!AppUtils.checkNetworkAndWarn(context)) {
            syncCookies(getReferenceString(), getActivity(), this);
            String html = "<html><head>\n" +
                    "<style>\n" +
                    "a:link {\n" +
                    "    color: transparent;\n" +
                    "}" +
                    ".messageText {\n" +
                    "    font-size: 14pt;\n" +
                    "    font-weight: 700;\n" +
                    "    font-color: #333333\n" +
                    "    font-family: 'Open Sans Bold', sans-serif;\n" +
                    "    }\n" +
                    ".largeBlueButton {\n" +
                    "    width: 100%;\n" +
                    "    display: block;\n" +
                    "    color: #ffffff ;\n" +
                    "    text-align: center;\n" +
                    "    height: 56px;\n" +
                    "    cursor: pointer;\n" +
                    "    font-size: 16px;\n" +
                    "    font-family: arial,sans-serif;\n" +
                    "    font-weight: 600;\n" +
                    "    border-radius: 4pt;\n" +
                    "    -webkit-appearance: none;\n" +
                    "    background-color: #0072bc ;\n" +
                    "    line-height: 56px;\n" +
                    "    border-bottom: 3px solid #00558C ;" +
                    "}\n" +
                    ".center-block {\n" +
                    "  top:50%;\n" +
                    "  left: 10%;\n" +
                    "  right: 10%;\n" +
                    "  position: absolute;\n" +
                    "}" +
                    "</style>\n" +
                    "</head>\n" +
                    "<body align='center'>\n" +
                    "<div class='center-block'><p style='text-align: center;' class='messageText'>\nNo Internet found. Check your connection or try again.</p>\n" +
                    "<p style='text-align: center;'>" +
                    "<a href='" + getLoadUrl() + "'>" +
                    "<button class='largeBlueButton'>Retry</button>" +
                    "</a>" +
                    "</p>\n" +
                    "</div>" +
                    "</body></html>";
            loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "base64", null);
        }
        // Only a signed-in member has a web token; anyone else gets the page as it is (offline,
        // the page above stays).
        if (AppPreferences.user == null) {
            if (AppUtils.isNetworkAvailable(context)) {
                syncCookies(getReferenceString(), getActivity(), this);
                loadUrl(getLoadUrl());
            }
            return;
        }
        (new ApiEventService(context)).fetchWebToken();
    }

    @Subscribe
    public void onGetWebTokenEvent(ApiEventService.WebTokenEvent webTokenEvent) {
        // Bus handler for the fetch that loadPage starts. A null token leaves the current page as
        // it is. Otherwise the token and the current time are stored under sdwvtoken and
        // sdwvtoken_last_fetch_time before the page loads.
        WebToken webToken = webTokenEvent.token;
        if (webToken != null) {
            AppConfig.setPreference("sdwvtoken_last_fetch_time", System.currentTimeMillis());
            AppConfig.setPreference("sdwvtoken", webToken.getWebviewToken());
            loadUrlWithToken(webToken.getWebviewToken());
        }
    }

    private void loadUrlWithToken(String token) {
        syncCookies(getReferenceString(), getActivity(), this);
        if (getLoadUrl().contains("?")) {
            loadUrl(getLoadUrl() + "&sdwvtoken=" + token);
        } else {
            loadUrl(getLoadUrl() + "?sdwvtoken=" + token);
        }
    }

    /**
     * Handle intercepted url calls
     */
    public boolean handleUrl(String url, WebView view, Activity activity) {
        if (url.startsWith("dealsapp://blackfriday/notifications/")) {
            storeId = url.substring(url.indexOf("dealsapp://blackfriday/notifications/") + "dealsapp://blackfriday/notifications/".length());
            showPushSettingsDialog();
        } else if (url.startsWith("dealsapp://blackfriday/dealalerts/")) {
            // The rest of the URL becomes dealAlertId, which the settings script always writes as
            // an escaped string.
            dealAlertId = url.substring(url.indexOf("dealsapp://blackfriday/dealalerts/") + "dealsapp://blackfriday/dealalerts/".length());
            showDealAlertDialog();
        } else if (url.startsWith("dealsapp://clipboard/")) {
            Uri uri = Uri.parse(url);
            String text = uri.getPathSegments().get(0);
            String objectName = "item";
            if (uri.getPathSegments().size() > 1) {
                objectName = uri.getPathSegments().get(1);
            }
            android.content.ClipboardManager clipManager = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipManager.setPrimaryClip(ClipData.newPlainText(objectName, text));
            Toast.makeText(activity, "The " + objectName + " has been copied to the clipboard.", Toast.LENGTH_SHORT).show();
        } else if (url.startsWith("tel:")) {
            // tel and callto open the dialer from the activity, while mailto and sms go through
            // the view's context with ACTION_VIEW.
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
        } else if (url.startsWith("mailto:")) {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else if (url.startsWith("callto:")) {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
        } else if (url.startsWith("sms:")) {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else if (url.startsWith("dealsapp://checkout/goto-merchant/")) {
            String goToMerchant = url.substring("dealsapp://checkout/goto-merchant/".length());
            if (goToMerchant != null) {
                Uri uri = Uri.parse(goToMerchant);
                Uri.Builder builder = new Uri.Builder();
                builder.scheme(uri.getScheme());
                builder.authority(uri.getAuthority());
                builder.path(uri.getPath());
                for (String key : uri.getQueryParameterNames()) {
                    if (!(key.equals("adobeRef") || key.equals("attr_track"))) {
                        builder.appendQueryParameter(key, uri.getQueryParameter(key));
                    }
                }
                uri = builder.build();
                getOutLink().setUrl(uri.toString());
                if (checkoutListener != null) {
                    // Without a checkout listener, the cleaned URL is only stored in the outclick
                    // data.
                    checkoutListener.doGetOutClickInfoForMerchant(uri.toString(), "goToMerchant", getOutLink());
                }
            }
        } else if (url.startsWith("dealsapp://checkout/cancel") && fragment instanceof SDWebViewFragment) {
            ((SDWebViewFragment) fragment).closeAndFinish();
        } else if (url.startsWith("dealsapp://checkout/done") && fragment instanceof SDWebViewFragment) {
            ((SDWebViewFragment) fragment).closeAndFinish();
        } else if (url.startsWith("dealsapp://checkout/continue") && fragment instanceof SDWebViewFragment) {
            ((SDWebViewFragment) fragment).finishWithContinue();
        } else if (url.startsWith("dealsapp://checkout/cancel")) {
            ((WebViewFragment) checkoutListener).close();
        } else if (url.startsWith("dealsapp://checkout/done")) {
            ((WebViewFragment) checkoutListener).close();
        } else if (url.startsWith("dealsapp://checkout/continue")) {
            ((WebViewFragment) checkoutListener).finishWithContinue();

        } else if (url.startsWith("dealsapp://PreviewInBrowser/")) {
            // The rest of the URL opens in another app. A failure to start it, such as no matching
            // activity, is ignored and the link still counts as handled.
            String newURL = url.substring(url.indexOf("dealsapp://PreviewInBrowser/") + "dealsapp://PreviewInBrowser/".length());
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newURL)));
            } catch (Exception e) {
            }
        } else if (url.toLowerCase().startsWith("https://www.amazon.co")) {
            // URLs with this https prefix, compared in lower case, are also handed to another app
            // instead of loading here.
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
            }

        } else if (url.contains("login.php") && isLoginPending() && fragment instanceof SDWebViewFragment) {
            // The page after the login is the one the login page names; the fragment reloads it
            // when the sign-in screen it opens returns Reload.
            try {
                // The follow-up page is cut from the login URL at fixed offsets. For a social
                // login it starts ten characters after the start of regUrl; otherwise it runs from
                // seven characters after the start of url= up to regUrl. It is then URL-decoded
                // and prefixed with the API base URL. The UTF-8 decode cannot throw, but the
                // checked exception must still be caught.
                String next = isSocialLogin() ? url.substring(url.indexOf("regUrl") + 10) : url.substring(url.indexOf("url=") + 7, url.indexOf("regUrl"));
                ((SDWebViewFragment) fragment).setReloadUrl(ApiConstants.baseUrl + URLDecoder.decode(next, "UTF-8"));
            } catch (UnsupportedEncodingException ignored) {
            }
            ((SDWebViewFragment) fragment).startCheckout();
        } else if (url.contains("login.php") && isLoginPending()) {
            // Same extraction for a WebViewFragment owner, which takes the address through setUrl
            // and then opens its login screen.
            try {
                if (isSocialLogin()) {
                    ((WebViewFragment) checkoutListener).setUrl(ApiConstants.baseUrl + URLDecoder.decode(url.substring(url.indexOf("regUrl") + 10), "UTF-8"));
                } else {
                    ((WebViewFragment) checkoutListener).setUrl(ApiConstants.baseUrl + URLDecoder.decode(url.substring(url.indexOf("url=") + 7, url.indexOf("regUrl")), "UTF-8"));
                }
            } catch (UnsupportedEncodingException ignored) {
            }
            ((WebViewFragment) checkoutListener).openLogin();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Request to turn on push notifications.
     */
    public void showPushSettingsDialog() {
        // The dialog theme follows the dark-theme preference. Enable now opens the system
        // notification settings, and Cancel only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), (AppPreferences.midnightTheme) ? R.style.DarkAppCompatDialog : R.style.AppCompatDialog);
        builder.setTitle(getResources().getString(R.string.push_message_settings_dialog_title))
                .setMessage(getResources().getString(R.string.push_message_settings_dialog_message))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.enable_now), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        openNotificationSettings();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alertDialog = builder.create();
        // Consumes every key while the dialog is shown, and dismisses it on Back without running
        // either button's handler.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.dismiss();
                }
                return true;
            }
        });

        // On an Android Dialog this also makes it cancelable again, so a touch outside closes it
        // despite setCancelable(false) above.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Open notification settings window/screen
     */
    private void openNotificationSettings() {
        // Flags the page for reload so the screen can show the new settings state on return.
        setReload(true);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("load_url", getLoadUrl());
        // Three routes by API level. Above 25, the app notification settings with the standard
        // package extra. From 21 to 25, the same action with package and uid extras. Older
        // versions open the app details screen.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        } else {
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
        }

        // Request code 100 identifies this result in the activity's onActivityResult. The activity
        // field is used directly, so setActivity must have been called.
        activity.startActivityForResult(intent, 100, bundle);
    }

    /**
     * Request push notification for deal alerts.
     */
    public void showDealAlertDialog() {
        // Same dialog shape as the push settings one, but Enable now registers deal alerts with
        // the server through enableDealAlerts.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), (AppPreferences.midnightTheme) ? R.style.DarkAppCompatDialog : R.style.AppCompatDialog);
        builder.setTitle(getResources().getString(R.string.deal_alert_settings_dialog_title))
                .setMessage(getResources().getString(R.string.deal_alert_settings_dialog_message))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.enable_now), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        enableDealAlerts();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alertDialog = builder.create();
        // As in the push dialog, Back dismisses without a server call and every other key is
        // consumed.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.dismiss();
                }
                return true;
            }
        });

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    public String getReferenceString() {
        return referenceString;
    }

    public SDWebView setReferenceString(String referenceString) {
        this.referenceString = referenceString;
        return this;
    }

    public Activity getActivity() {
        return activity;
    }

    public SDWebView setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * Returns the configured address in the url field, not the WebView's current URL.
     */
    public String getLoadUrl() {
        return url;
    }

    public SDWebView setLoadUrl(String url) {
        this.url = url;
        return this;
    }

    /** setLoadUrl under the name the newer screens use. */
    public SDWebView setUrl(String url) {
        return setLoadUrl(url);
    }

    /** The screen name is the analytics reference string of the page ("Deals:Frontpage"). */
    public SDWebView setScreenName(String screenName) {
        return setReferenceString(screenName);
    }

    /**
     * The fragment that shows this page: an outclick fragment also takes the checkout links, an
     * SDWebViewFragment closes, continues or signs in for them.
     */
    public SDWebView setFragment(Fragment fragment) {
        this.fragment = fragment;
        if (fragment instanceof DealOutclickFragment) {
            this.checkoutListener = (DealOutclickFragment) fragment;
        }
        return this;
    }

    /** loadPage under the name the newer screens use. */
    public void load() {
        loadPage();
    }

    /** True after the page sent the user to the notification settings, so it shows their new state on return. */
    public boolean needsReload() {
        return isReload();
    }

    /** Stops listening for web tokens and stops the page before the view goes away. */
    public void cleanUp() {
        unregisterEventBus();
        stopLoading();
    }

    /**
     * Readies a plain WebView that shows the app's own content the way an SDWebView readies
     * itself: JavaScript and DOM storage on.
     */
    public static void setupWebView(Activity activity, WebView webView) {
        // Applies only these three settings; no clients, bridge or user agent change are installed
        // on the given view.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    /** setupWebView under the name the message screens use. */
    public static void configure(Activity activity, WebView webView) {
        setupWebView(activity, webView);
    }

    public static void syncCookies(String referenceString, Activity activity, WebView webView) {
        //Set Cookies
        JSONObject properties = new JSONObject();
        try {
            properties.put("Checkout", ((AppUtils.isCheckoutNewUser() || AppUtils.isCheckoutReturningUser())) ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String additionalData = "";
        // properties holds the Checkout key unless put failed, so in normal use the JSON part is
        // appended.
        if (properties.length() > 0) {
            additionalData += "|" + properties.toString();
        }


        String appViewString = "android|" + AppUtils.getVersionName(activity) +
                "|" + referenceString + "|" + AppConfig.lastInstallVersion + additionalData;

        try {
            URLEncoder.encode(appViewString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        String cookieAppView = "X-SD-AppView=" + appViewString;
        // Before Lollipop the legacy CookieSyncManager has to be created and started. From
        // Lollipop on, flush writes the cookie store out instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(activity);
            CookieSyncManager.getInstance().startSync();
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // path=/ makes the cookie apply to every path on that host.
        cookieManager.setCookie(ApiConstants.cookieUrl, cookieAppView + "; path=/");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        }
    }

    public static void clearAmcvCookies(Activity activity, WebView webView) {
        // Deletes the two AMCV cookies by writing them with an empty value and an expiry in the
        // past, after the same accept and sync setup as syncCookies.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(activity);
            CookieSyncManager.getInstance().startSync();
        }

        //expire the Adobe AMCV cookies
        CookieManager.getInstance().setCookie(ApiConstants.cookieUrl, "AMCV_ADOBE_ORG_ID%40AdobeOrg=;expires=Mon, 17 Oct 2011 10:47:11 UTC; path=/");
        CookieManager.getInstance().setCookie(ApiConstants.cookieUrl, "AMCVS_ADOBE_ORG_ID%40AdobeOrg=;expires=Mon, 17 Oct 2011 10:47:11 UTC; path=/");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        }
    }

    public static void clearAppViewCookie(Activity activity, WebView webView) {
        // Blanks the app-view cookie by setting an empty value with no expiry. The name stays as
        // an empty session cookie rather than being removed.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(activity);
            CookieSyncManager.getInstance().startSync();
        }
        CookieManager.getInstance().setCookie(ApiConstants.cookieUrl, "X-SD-AppView=; path=/");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        }
    }

    public void startDownload(final Context context, String url) {
        // make sure we have permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Called from the intercept callbacks, off the UI thread. The toast below is posted to
            // the main looper because a toast needs a looper thread.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                enqueueDownload(context, url);
            } else {
                // no permissions, let user know
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.storage_permission), Toast.LENGTH_LONG).show();
                    }
                };
                mainHandler.post(myRunnable);
            }
        } else {
            // on pre-marshmallow, no need to ask for permissions
            enqueueDownload(context, url);
        }

    }

    private void enqueueDownload(Context context, String url) {
        // Saves into the public Downloads directory, with a visible notification and media
        // scanning where the API level allows them.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "");
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            // A SecurityException from the first enqueue gets one retry with the notification
            // hidden. An IllegalArgumentException from either attempt drops the download without
            // notice.
            try {
                dm.enqueue(request);
            } catch (SecurityException e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                }
                dm.enqueue(request);
            }
        } catch (IllegalArgumentException e) {
        }
    }

    private String getNotificationSettingsJS() {
        // Builds the settings script that onProgressChanged injects. It ensures window.SD exists,
        // then assigns WebViewAppSettings with userId when signed in, notifications and dealAlerts
        // as 1 or 0, and storeId or dealAlertId when set. For user 7, notifications on, alerts off
        // and storeId 42, the object is { userId : 7, notifications: 1, dealAlerts: 0 , storeId:
        // 42 }.
        StringBuilder js = new StringBuilder();
        js.append("if(typeof SD == \"undefined\") { \n");
        js.append("   window.SD = {};\n");
        js.append("}\n");

        // set an app settings object
        js.append("window.SD.WebViewAppSettings = {\n");

        // add user app id
        if (AppPreferences.user != null) {
            js.append(" userId : " + Integer.toString(AppPreferences.user.getId()) + ",\n");
        }

        // provide notification settings
        if (AppUtils.isFrontpageNotificationsEnabled(context)) {
            js.append(" notifications: 1,\n");
        } else {
            js.append(" notifications: 0,\n");
        }

        // provide deal alerts settings
        if (AppUtils.isDealAlertsEnabled(context)) {
            // dealAlerts has no trailing comma, so each optional field below starts with its own
            // comma.
            js.append(" dealAlerts: 1\n");
        } else {
            js.append(" dealAlerts: 0\n");
        }

        //if BFCM then store id
        if (storeId != null) {
            // An all-digit id such as 42 goes in as a bare number. Anything else, such as 42a,
            // goes through toJsStringLiteral so it stays inside the script text as a string.
            String storeIdValue = storeId.matches("[0-9]+") ? storeId : toJsStringLiteral(storeId);
            js.append(", storeId: " + storeIdValue + "\n");
        }

        if (dealAlertId != null) {
            js.append(", dealAlertId: " + toJsStringLiteral(dealAlertId) + "\n");
        }

        js.append("};");

        return js.toString();
    }

    /**
     * Builds a double-quoted JavaScript string literal for a value that is embedded in the
     * single-quoted script text above; every character other than an ASCII letter or digit
     * is written as a unicode escape whose backslash is itself escaped for the outer string.
     */
    private static String toJsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                // A char is 16 bits, so the hex has one to four digits and the padding substring
                // never gets a negative length.
                String hex = Integer.toHexString(c);
                sb.append("\\\\u").append("0000".substring(hex.length())).append(hex);
            }
        }
        return sb.append('"').toString();
    }

    private void enableDealAlerts() {
        // Sends the current alert, forum and frontpage preferences with the device, push and auth
        // identifiers. The frontpage value is fireDeals when frontpage notifications are on and
        // modeNone otherwise.
        final int alertNotifications = AppPreferences.alertNotifications ? 1 : 0;
        final int forumNotifications = AppPreferences.forumNotifications ? 1 : 0;
        int frontpageNotifications = AppPreferences.frontpageNotifications
                ? AppPreferences.fireDeals
                : AppPreferences.modeNone;

        ServiceHelper.getService().pushNotificationAuthenticated(
                AppPreferences.deviceId,
                AppPreferences.pushId,
                frontpageNotifications,
                alertNotifications,
                forumNotifications,
                AppPreferences.authKey,
                ServiceHelper.getServiceUrl(),
                AppUtils.getTimestampToken(),
                "android",
                ServiceHelper.getVersionCode(),
                new Callback<BaseModel>() {
                    @Override
                    public void success(BaseModel baseModel, Response response) {
                        // Any non-success status is an error. The invalid-token message shows the
                        // auth error, and any other shows a generic authentication dialog, each
                        // only while an activity is attached. A null body does nothing.
                        if (baseModel != null && !"success".equals(baseModel.getStatus())) {
                            if ("error".equals(baseModel.getStatus())
                                    && "Invalid auth_token and apikey".equals(baseModel.getMessage())) {
                                if (getActivity() != null) {
                                    AppUtils.showAuthError(getActivity());
                                }
                            } else {
                                if (getActivity() != null) {
                                    AppUtils.createOkDialog(getActivity(),
                                            getActivity().getResources().getString(R.string.authentication_error),
                                            getActivity().getResources().getString(R.string.error)).show();
                                }
                            }
                        } else {
                            // On success the alert preference is stored as on, and the user is
                            // sent to system settings if frontpage notifications are still off
                            // there. The page then reloads so its settings script shows the
                            // change.
                            if (baseModel != null && "success".equals(baseModel.getStatus())) {
                                AppPreferences.setBoolean("evlaro_alert_notifications", true);
                                if (!AppUtils.isFrontpageNotificationsEnabled(context)) {
                                    openNotificationSettings();
                                }
                                loadPage();
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The error text is the format string with enable filled in.
                        String errorMessage = String.format(getResources().getString(R.string.notification_enable_error_message), "enable");
                        AppUtils.createOkDialog(getActivity(), getResources().getString(R.string.error), errorMessage).show();
                    }
                });
    }


    public SDWebView setCheckoutListener(DealOutclickFragment checkoutListener) {
        // setFragment also sets this when the fragment is a DealOutclickFragment, and whichever
        // call comes later wins.
        this.checkoutListener = checkoutListener;
        return this;
    }

    public SDWebView setOutLink(OutclickData outLink) {
        this.outLink = outLink;
        return this;
    }

    public OutclickData getOutLink() {
        return outLink;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public boolean isLoginPending() {
        return loginPending;
    }

    public SDWebView setLoginPending(boolean loginPending) {
        this.loginPending = loginPending;
        return this;
    }

    public boolean isSocialLogin() {
        // Checks whether the recorded auth method is one of the two social values; the result
        // picks the regUrl offset in handleUrl's login branches.
        return AppPreferences.analyticsAuthMethod.equals("facebook") || AppPreferences.analyticsAuthMethod.equals("googlePlus");
    }

    public void unregisterEventBus() {
        // Exceptions are ignored, including for a view that never registered, so calling this
        // without a prior loadPage does not throw.
        try {
            BusProvider.getBus().unregister(this);
        } catch (Exception e) {

        }
    }

    public class CheckoutJavascriptInterface {
        private WebView webView;

        public CheckoutJavascriptInterface(WebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public void webViewCustomizations(String customizationJson) {
            // Only a CheckoutActivity host receives the customizations; on any other host the call
            // does nothing.
            if (getActivity() != null && getActivity() instanceof CheckoutActivity) {
                ((CheckoutActivity) getActivity()).applyCustomizationJson(customizationJson);
            }
        }
    }
}
