/*
 * Shows one web page in its own activity. A WebViewFragment gets the URL from the WebviewUrl extra
 * and an optional ReferenceString analytics state, is added to the frame, and is told to load on
 * the first resume. The close button ends the activity, and the back key does too once the page's
 * own history is used up. Resume and pause start and stop analytics lifecycle collection, and any
 * touch after a flagged logout restarts the app.
 */
package net.evlaro.android;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.adobe.mobile.Config;
import com.heapanalytics.android.internal.HeapInternal;

import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

public class WebviewActivity extends AppCompatActivity {
    WebViewFragment webviewFragment;
    private ProgressBar progressBar;

    private static final String logTag = WebviewActivity.class.getName();
    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is chosen before setContentView so that the inflated views use the midnight or
        // the normal style.
        setTheme(AppPreferences.midnightTheme ? R.style.Theme_Evlaro_Dark : R.style.Theme_Evlaro);
        setContentView(R.layout.webview);

        ButterKnife.bind(this);

        ImageView closeBtn = (ImageView) findViewById(R.id.close_button);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HeapInternal.captureClick(view);
                finish();
            }
        });

        webviewFragment = new WebViewFragment();
        // A missing WebviewUrl extra passes null to setUrl.
        webviewFragment.setUrl(getIntent().getStringExtra("WebviewUrl"));
        if (getIntent().hasExtra("ReferenceString")) {
            webviewFragment.setAnalyticsState(getIntent().getStringExtra("ReferenceString"));
        }
        webviewFragment.setProgressBar((ProgressBar) findViewById(R.id.progress_bar));
        // The fragment is only added here; its page loads later, in onResume.
        getSupportFragmentManager().beginTransaction().add(R.id.webview_frame, webviewFragment, "SDWebViewFragment").commit();
    }

    @Override
    public void onUserInteraction() {
        // A touch after a logout has been flagged restarts the app, and the normal touch handling
        // still runs afterwards.
        if (EvlaroUtils.loggedOut) {
            EvlaroUtils.restartApp(this);
        }
        super.onUserInteraction();
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first, and the activity closes only when there is no earlier
        // entry.
        if (webviewFragment.getWebView().canGoBack()) {
            webviewFragment.getWebView().goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        // firstResume makes load run once, so coming back to this screen does not reload the page.
        if (webviewFragment != null && firstResume) {
            webviewFragment.load(false);
            firstResume = false;
        }
        super.onResume();
        AnalyticsTracker.collectLifecycle(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with collectLifecycle in onResume, so lifecycle data is collected only while this
        // screen is in front.
        Config.pauseCollectingLifecycleData();
    }
}
