/*
 * Shows either an HTML string or a URL passed in the starting intent inside a WebView, and closes
 * itself when neither is given. Every link the page tries to follow is intercepted: a URL
 * containing the dismiss marker finishes the activity, and any other is handed to
 * SlickUtils.startUrlIntent instead of loading in the view. JavaScript is enabled, console output
 * goes to the error log, and the view's timers follow the activity's resume and pause.
 */
package net.evlaro.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Window;

import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.util.SlickUtils;

public class WebkitActivity extends SlickActivity {
    private static final String DISMISS_URL = "dismissaction";
    private WebView webview;
    private WebViewClient webViewClient = new WebViewClient(){
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(!TextUtils.isEmpty(url)){

                // The marker may appear anywhere in the URL, not only as the whole address.
                if(url.contains(DISMISS_URL)){
                    WebkitActivity.this.finish();
                }else{
                    SlickUtils.startUrlIntent(WebkitActivity.this, url);
                }
            }
            // Returning true for every URL, empty ones included, keeps the WebView from navigating
            // by itself.
            return true;
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient(){

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.e("WebkitActivity", "Console: " + consoleMessage.messageLevel() +"/"+consoleMessage.lineNumber()+" - " + consoleMessage.message());
            // Returning true marks the console message as handled.
            return true;
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.web_fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webview = (WebView) findViewById(R.id.webview);
        webview.setWebChromeClient(chromeClient);
        webview.setWebViewClient(webViewClient);
        webview.getSettings().setJavaScriptEnabled(true);
        // Sends the app's own user agent string instead of the WebView default.
        webview.getSettings().setUserAgentString(SlickPreferences.app_useragent);

        String html = getIntent().getStringExtra("webkit_html");
        String link = getIntent().getStringExtra("webkit_urllink");

        // HTML takes precedence over the link when both extras are set, and it is loaded with no
        // base URL.
        if(!TextUtils.isEmpty(html)){
            webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }else if(!TextUtils.isEmpty(link)) {
            webview.loadUrl(link);
        }else{
            //can't process request, close activity
            finish();
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();
        webview.onResume();
        // WebView timers are shared by all WebViews in the process, so the pause in onPause halts
        // JavaScript timers everywhere until this resume.
        webview.resumeTimers();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onPause() {
        super.onPause();
        webview.pauseTimers();
        webview.onPause();
    }

    @Override
    protected long getTargetWindowFeatures() {
        // Asks for a window without a title bar.
        return Window.FEATURE_NO_TITLE;
    }
}
