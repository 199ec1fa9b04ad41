/*
 * Stand-in for Braintree's PopupBridge (not served): gives the page in a WebView a "popupBridge"
 * object whose open(url) opens the url outside the WebView (in the browser), as the library does
 * for payment popups.
 */
package com.braintreepayments.popupbridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class PopupBridge {
    private final Activity activity;

    private PopupBridge(Activity activity) {
        this.activity = activity;
    }

    public static PopupBridge newInstance(Activity activity, WebView webView) {
        PopupBridge bridge = new PopupBridge(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(bridge, "popupBridge");
        return bridge;
    }

    @JavascriptInterface
    public String getReturnUrlPrefix() {
        return activity.getPackageName() + ".popupbridge://popupbridgev1/";
    }

    @JavascriptInterface
    public void open(String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
