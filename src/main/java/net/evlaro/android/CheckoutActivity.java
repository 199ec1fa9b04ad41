/*
 * Hosts either a web checkout page or a password-update screen in one activity, chosen by the
 * "IsUpdatePassword" intent flag, and drives a three-slot top bar and the hardware back button
 * from a JSON customization. The web page lives in a WebViewFragment that is created in onCreate
 * but first loaded in onResume. JSON given to applyCustomizationJson is parsed with Gson on the
 * caller's thread and posted to a main-looper handler. The handler either applies four entries to
 * the left, right and center slots and the back behaviour, or installs a fixed fallback bar.
 * backAction, pendingUrl and androidBackUrl carry what a customization set, and back presses and
 * slot clicks read them. Intent extras serve as one-shot flags that are reset to false once
 * handled, so a later resume does not repeat them.
 */
package net.evlaro.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.adobe.mobile.Config;
import com.heapanalytics.android.internal.HeapInternal;

import net.evlaro.android.model.WebviewCustomization;
import net.evlaro.android.more.login.UpdatePasswordFragment;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.OutclickData;
import net.evlaro.android.utility.EvlaroUtils;

public class CheckoutActivity extends AppCompatActivity {

    private static final String TAG = CheckoutActivity.class.getName();

    WebViewFragment webFragment;
    UpdatePasswordFragment passwordFragment;
    RelativeLayout updatePasswordLayout;
    RelativeLayout webviewLayout;

    private com.google.gson.Gson gson;

    @BindView(R.id.left_text)
    TextView leftText;
    @BindView(R.id.center_text)
    TextView centerText;
    @BindView(R.id.right_text)
    TextView rightText;
    @BindView(R.id.left_image)
    ImageView leftImage;
    @BindView(R.id.center_image)
    ImageView centerImage;
    @BindView(R.id.right_image)
    ImageView rightImage;

    /**
     * Matched in onBackPressed against "app-back", "web-back", "url-back" and "action_none"; any
     * other string makes back do nothing in web mode. It starts as "app-back", so back closes the
     * activity until a customization changes it.
     */
    private String backAction = "app-back";
    /**
     * Destination taken from the left slot of the last applied customization. The first url-back
     * or fallback click that finds it non-null loads it and sets it to null, so the next click
     * falls through to its other branch.
     */
    private String pendingUrl = null;
    /**
     * Destination for a "url-back" hardware back press; it is cleared after one load, so a second
     * back press with the same action does nothing.
     */
    private String androidBackUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView, so the layout is inflated with the light or dark
        // style picked from the global preference flag.
        setTheme(AppPreferences.midnightTheme ? R.style.Theme_Evlaro_Dark : R.style.Theme_Evlaro);
        setContentView(R.layout.checkout);
        // Must follow setContentView, because the binding looks up the six bar views by id in the
        // inflated layout.
        ButterKnife.bind(this);

        updatePasswordLayout = (RelativeLayout) findViewById(R.id.update_password_layout);
        webviewLayout = (RelativeLayout) findViewById(R.id.webview_layout);

        // In password-only mode webFragment is never created and stays null. Clearing the extra
        // here means the IsUpdatePassword check in the onResume that follows finds false and does
        // not add a second password fragment.
        if (getIntent().getBooleanExtra("IsUpdatePassword", false)) {
            updatePasswordLayout.setVisibility(View.VISIBLE);
            webviewLayout.setVisibility(View.GONE);
            passwordFragment = new UpdatePasswordFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.update_password_frame, passwordFragment, "UpdatePasswordFragment").commit();
            getIntent().putExtra("IsUpdatePassword", false);
        } else {
            // getExtras() is dereferenced without a check, so this branch needs an intent that
            // carries extras. "outlink" is cast to OutclickData.
            OutclickData outlink = (OutclickData) getIntent().getExtras().get("outlink");
            String url = getIntent().getExtras().getString("checkoutUrl");

            webFragment = new WebViewFragment();
            webFragment.setThreadInfo(outlink);
            webFragment.setUrl(url);
            webFragment.setLastUrl(url);
            // The progress bar belongs to the activity layout and is handed to the fragment. No
            // page is loaded here; the first load waits for onResume.
            webFragment.setProgressBar((ProgressBar) findViewById(R.id.progress_bar));
            webFragment.setAnalyticsState("Checkout");

            getSupportFragmentManager().beginTransaction().add(R.id.webview_frame, webFragment, "SDWebViewFragment").commit();
        }


        // Applies the parsed navigation bar customizations on the main thread
        customizationHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                // obj is null when applyCustomizationJson hit an exception, or when Gson returned
                // null for input with no JSON value. Both cases fall to the fallback bar.
                WebviewCustomization[] customizations = (WebviewCustomization[]) msg.obj;

                // Exactly four entries are needed; an array of 3 or 5 entries gets the fallback
                // bar. Each entry contributes only one slot: entry 0 its left, entry 1 its right,
                // entry 2 its center and entry 3 its androidBack.
                if (customizations != null && customizations.length == 4) {
                    // The first entry's left type marks the customization as usable; the other
                    // three entries must also carry their slot, and a type where the slot has one.
                    if (customizations[0].getLeft().getType() != null
                            && customizations[1].getRight() != null && customizations[1].getRight().getType() != null
                            && customizations[2].getCenter() != null && customizations[2].getCenter().getType() != null
                            && customizations[3].getAndroidBack() != null) {
                        // applyLeft also overwrites pendingUrl, and applyAndroidBack replaces
                        // backAction and androidBackUrl, so each applied customization resets the
                        // state from the one before it.
                        applyLeft(customizations[0].getLeft());
                        applyRight(customizations[1].getRight());
                        applyCenter(customizations[2].getCenter());
                        applyAndroidBack(customizations[3].getAndroidBack());
                    } else {
                        showFallbackNav();
                    }
                } else {
                    showFallbackNav();
                }

                super.handleMessage(msg);
            }
        };

        // applyCustomizationJson uses both gson and customizationHandler, which stay null until
        // onCreate has run.
        gson = new com.google.gson.Gson();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes onResume read "IsUpdatePassword" and "Reload" from the
        // newest intent rather than the one that started the activity.
        setIntent(intent);
    }

    /**
     * True until the first resume that has a web fragment. Later resumes keep the current page
     * unless the "Reload" extra asks for a load.
     */
    private boolean initialLoad = true;

    @Override
    protected void onResume() {
        if (webFragment != null) {
            if (initialLoad) {
                // This runs after the fragment transaction committed in onCreate. It also forces
                // the web layout visible.
                webFragment.load(true);
                initialLoad = false;
                updatePasswordLayout.setVisibility(View.GONE);
                webviewLayout.setVisibility(View.VISIBLE);
            }
        }

        // An intent delivered through onNewIntent with this flag set shows the password screen
        // over the web view. The extra is cleared before the commit, so another resume with the
        // same intent does not add one more fragment to the frame.
        if (getIntent().getBooleanExtra("IsUpdatePassword", false)) {
            updatePasswordLayout.setVisibility(View.VISIBLE);
            webviewLayout.setVisibility(View.GONE);
            passwordFragment = new UpdatePasswordFragment();
            getIntent().putExtra("IsUpdatePassword", false);
            getSupportFragmentManager().beginTransaction().add(R.id.update_password_frame, passwordFragment, "UpdatePasswordFragment").commit();
        }

        // Reload shows the web layout again and loads the fragment's current URL.
        if (getIntent().getBooleanExtra("Reload", false)) {
            updatePasswordLayout.setVisibility(View.GONE);
            webviewLayout.setVisibility(View.VISIBLE);
            // Reload assumes webFragment exists; in password-only mode it is null. The flag is
            // cleared so a later resume with the same intent keeps the page as it is.
            getIntent().putExtra("Reload", false);
            webFragment.load(true);
        }

        // The custom steps run before super.onResume. Analytics lifecycle collection then starts,
        // and onPause stops it again.
        super.onResume();
        AnalyticsTracker.collectLifecycle(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the lifecycle collection that AnalyticsTracker.collectLifecycle started in
        // onResume.
        Config.pauseCollectingLifecycleData();
    }

    @Override
    public void onUserInteraction() {
        // The global loggedOut flag is checked on every touch or key event; when it is set, the
        // app restarts instead of going on with this screen.
        if (EvlaroUtils.loggedOut) {
            EvlaroUtils.restartApp(this);
        }

        super.onUserInteraction();
    }

    @Override
    public void onBackPressed() {
        // Back from the password screen returns to the web view and reopens login instead of
        // leaving; in password-only mode there is no web view, so it leaves.
        if (updatePasswordLayout.getVisibility() == View.VISIBLE) {
            if (webFragment == null) {
                finish();
                return;
            }
            // Clearing the flag keeps the next onResume from showing the password screen again;
            // openLogin is then called on the web fragment.
            getIntent().putExtra("IsUpdatePassword", false);
            updatePasswordLayout.setVisibility(View.GONE);
            webviewLayout.setVisibility(View.VISIBLE);
            webFragment.openLogin();
        } else {
            // Web mode: the action comes from the last applied customization, or "app-back" by
            // default. "web-back" with no history left does nothing, so the user stays on the
            // page; "action_none" ignores back.
            switch (backAction) {
                case "app-back":
                    // The web view is cleaned up before finish in every path that closes the
                    // activity.
                    webFragment.getWebView().cleanUp();
                    finish();
                    break;
                case "web-back":
                    if (webFragment.getWebView().canGoBack()) {
                        webFragment.getWebView().goBack();
                    }
                    break;
                case "url-back":
                    if (androidBackUrl != null) {
                        webFragment.setUrl(androidBackUrl);
                        webFragment.load(true);
                        androidBackUrl = null;
                    }
                    break;
                case "action_none":
                    break;
            }
        }
    }


    /**
     * The handler runs on the main looper, so this may be called from another thread, as long as
     * onCreate has already run. Any exception during parsing, such as malformed JSON or a type
     * mismatch, sends null so the fallback bar is shown. For example, "[]" parses to a zero-length
     * array and also ends in the fallback bar.
     */
    public void applyCustomizationJson(String json) {
        try {
            WebviewCustomization[] customizations = gson.fromJson(json, WebviewCustomization[].class);

            Message cMessage = new Message();
            cMessage.obj = customizations;
            customizationHandler.sendMessage(cMessage);

        } catch (Exception e) {

            Message cMessage = new Message();
            cMessage.obj = null;
            customizationHandler.sendMessage(cMessage);
        }
    }

    /**
     * Fixed bar: back arrow on the left, checkout icon in the center, x on the right, with all
     * three text views hidden. pendingUrl may still hold a destination from an earlier successful
     * customization, and both clicks load it first. Otherwise the left click steps back through
     * web history and closes once none remains, and the right click closes at once.
     */
    private void showFallbackNav() {
        leftText.setVisibility(View.GONE);
        leftImage.setVisibility(View.VISIBLE);
        leftImage.setImageResource(R.drawable.icn_back_arrow);
        leftImage.setClickable(true);
        leftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeapInternal.captureClick(v);
                if (pendingUrl != null) {
                    webFragment.setUrl(pendingUrl);
                    webFragment.load(true);
                    pendingUrl = null;
                } else {
                    if (webFragment.getWebView().canGoBack()) {
                        webFragment.getWebView().goBack();
                    } else {
                        webFragment.getWebView().cleanUp();
                        finish();
                    }
                }
            }
        });

        centerText.setVisibility(View.GONE);
        centerImage.setVisibility(View.VISIBLE);
        centerImage.setImageResource(R.drawable.icn_sd_checkout);

        rightText.setVisibility(View.GONE);
        rightImage.setVisibility(View.VISIBLE);
        rightImage.setImageResource(R.drawable.ic_favorites_x);
        rightImage.setClickable(true);
        rightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeapInternal.captureClick(v);
                if (pendingUrl != null) {
                    webFragment.setUrl(pendingUrl);
                    webFragment.load(true);
                    pendingUrl = null;
                } else {
                    webFragment.getWebView().cleanUp();
                    finish();
                }
            }
        });
    }

    /**
     * The destination is stored even when null, so a left slot without one clears any earlier
     * pendingUrl.
     */
    private void applyLeft(WebviewCustomization.Left left) {
        applySlot(leftImage, leftText, left.getType(), left.getAction(), left.getValue());
        this.pendingUrl = left.getDestination();
    }

    private void applyCenter(WebviewCustomization.Center center) {
        // The center slot always gets "action_none", so a customization cannot give it a click
        // action.
        applySlot(centerImage, centerText, center.getType(), "action_none", center.getValue());
    }

    private void applyRight(WebviewCustomization.Right right) {
        applySlot(rightImage, rightText, right.getType(), right.getAction(), right.getValue());
    }

    private void applyAndroidBack(WebviewCustomization.AndroidBack androidBack) {
        // A null action falls back to "app-back", because switching on a null String in
        // onBackPressed would raise NullPointerException.
        this.backAction = androidBack.getAction() != null ? androidBack.getAction() : "app-back";
        // If the destination is null, a "url-back" back press does nothing.
        this.androidBackUrl = androidBack.getDestination();
    }

    /**
     * type picks which of the image or text is shown; "none" hides both, and any other string
     * leaves visibility as it was. The action is wired after the type is handled, so it applies
     * even to a hidden slot.
     */
    private void applySlot(ImageView slotImage, TextView slotText, String type, String action, String value) {
        switch (type) {
            case "icon":
                slotImage.setVisibility(View.VISIBLE);
                slotText.setVisibility(View.GONE);
                setIconByName(slotImage, value);
                break;
            case "text":
                slotImage.setVisibility(View.GONE);
                slotText.setVisibility(View.VISIBLE);
                setLabel(slotText, value);
                break;
            case "none":
                slotImage.setVisibility(View.GONE);
                slotText.setVisibility(View.GONE);
                break;
        }

        setSlotAction(slotImage, slotText, action);
    }

    /**
     * Only these four names change the image; any other name leaves whatever image the slot
     * already had.
     */
    private void setIconByName(ImageView slotImage, String value) {
        switch (value) {
            case "arrow-left":
                slotImage.setImageResource(R.drawable.icn_back_arrow);
                break;
            case "arrow-right":
                slotImage.setImageResource(R.drawable.icn_right_arrow);
                break;
            case "x":
                slotImage.setImageResource(R.drawable.ic_favorites_x);
                break;
            case "sdcheckout":
                slotImage.setImageResource(R.drawable.icn_sd_checkout);
                break;
        }
    }

    private void setLabel(TextView slotText, String value) {
        slotText.setText(value);
    }

    /**
     * The image and text of a slot get the same listener, so whichever of them is visible
     * responds. A null action becomes "action_none". For "action_none" and for any unknown action,
     * both listeners end up null. "url-back" here loads pendingUrl, the left slot's destination,
     * not androidBackUrl, so a right slot with url-back opens the left destination.
     */
    private void setSlotAction(ImageView slotImage, TextView slotText, String action) {
        View.OnClickListener action_listener = null;

        slotImage.setClickable(true);
        slotText.setClickable(true);

        if (action == null) {
            action = "action_none";
        }

        switch (action) {
            case "app-back":
                action_listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HeapInternal.captureClick(v);
                        webFragment.getWebView().cleanUp();
                        finish();
                    }
                };

                break;
            case "web-back":
                action_listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HeapInternal.captureClick(v);
                        if (webFragment.getWebView().canGoBack()) {
                            webFragment.getWebView().goBack();
                        }
                    }
                };

                break;
            case "url-back":
                action_listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HeapInternal.captureClick(v);
                        if (pendingUrl != null) {
                            webFragment.setUrl(pendingUrl);
                            webFragment.load(true);
                            pendingUrl = null;
                        }
                    }
                };

                break;
            case "web-forward":
                action_listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HeapInternal.captureClick(v);
                        if (webFragment.getWebView().canGoForward()) {
                            webFragment.getWebView().goForward();
                        }
                    }
                };

                break;
            case "action_none":
                // Clickability is removed only from views that had a listener from an earlier
                // customization; both listeners are then set to null below.
                if (slotImage.hasOnClickListeners()) {
                    slotImage.setClickable(false);
                }
                if (slotText.hasOnClickListeners()) {
                    slotText.setClickable(false);
                }

                break;
        }

        slotImage.setOnClickListener(action_listener);
        slotText.setOnClickListener(action_listener);
    }

    /**
     * Per instance, so each activity's customizations are applied to its own views.
     */
    private Handler customizationHandler = null;
}
