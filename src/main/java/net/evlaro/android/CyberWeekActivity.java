/*
 * Shows a web page in a WebViewFragment with three bottom tabs (deals, discuss, news) and a close
 * button. It keeps a stack of visited tab indexes, so back walks first through web history and
 * then through earlier tabs. The start URL comes from the intent: a deep link, an explicit link,
 * or the default page. A tab tap clears web history, pushes the tab's index, loads its URL and
 * restyles the tabs. The stack starts as [0], and back pops entries until one remains, then
 * finishes.
 */
package net.evlaro.android;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.adobe.mobile.Config;
import com.heapanalytics.android.internal.HeapInternal;

import java.util.ArrayList;

import net.evlaro.android.utility.ApiConstants;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

public class CyberWeekActivity extends AppCompatActivity {
    private static final String TAG = CyberWeekActivity.class.getName();

    WebViewFragment webFragment;

    /**
     * The tabHistory size seen at the previous back press; onBackPressed uses it to spot the step
     * from two stack entries down to one.
     */
    private int lastTabHistorySize = 0;
    private ProgressBar progressBar;
    /**
     * Stack of tab indexes 0 to 2, with 0 at the bottom from onCreate. Duplicates are allowed:
     * tapping the same tab twice pushes it twice.
     */
    private ArrayList<Integer> tabHistory = new ArrayList<Integer>();

    @BindView(R.id.deals_tab_text)
    TextView dealsTabText;
    @BindView(R.id.discuss_tab_text)
    TextView discussTabText;
    @BindView(R.id.news_tab_text)
    TextView newsTabText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTheme(AppPreferences.midnightTheme ? R.style.Theme_Evlaro_Dark : R.style.Theme_Evlaro);
        setContentView(R.layout.cyber_week);
        ButterKnife.bind(this);

        ImageView closeButton = (ImageView) findViewById(R.id.close_button);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeapInternal.captureClick(v);
                finish();
            }
        });

        webFragment = new WebViewFragment();
        tabHistory.add(0);

        if (getIntent().hasExtra("DeepLink")) {

            String deepLinkString = getIntent().getStringExtra("DeepLink");

            if(deepLinkString.contains("cybermonday=true")){

                Uri link = Uri.parse(deepLinkString);
                if (link.getPathSegments().size() > 0) {

                    webFragment.setUrl(ApiConstants.BASE_URL + "f/" + link.getPathSegments().get(0));
                }

            } else {



                String dealPageUrl = getIntent().getStringExtra("DeepLink").substring("evlaro://cybermonday/".length());
                webFragment.setUrl(ApiConstants.BASE_URL+dealPageUrl);
            }

        } else if (getIntent().hasExtra("CyberWeekLink")) {
            webFragment.setUrl(getIntent().getStringExtra("CyberWeekLink"));
        } else {
            webFragment.setUrl(ApiConstants.CYBER_WEEK_URL);
        }

        if (getIntent().hasExtra("ReferenceString")) {
            webFragment.setAnalyticsState(getIntent().getStringExtra("ReferenceString"));
        }

        // The first load is deferred to onResume, as firstResume shows.
        webFragment.setProgressBar((ProgressBar) findViewById(R.id.progress_bar));
        getSupportFragmentManager().beginTransaction().add(R.id.webview_frame, webFragment, "SDWebViewFragment").commit();

    }

    @Override
    public void onUserInteraction() {
        if (EvlaroUtils.loggedOut) {
            EvlaroUtils.restartApp(this);
        }

        super.onUserInteraction();
    }

    @Override
    public void onBackPressed() {
        WebBackForwardList backForwardList = webFragment.getWebView().copyBackForwardList();
        // This case arises right after a back press has popped from two entries to one. For
        // example, with stack [0, 1], a back press pops to [0] and loads deals; the next back
        // press sees size 1, lastTabHistorySize 2 and current index 1, so history is cleared
        // first.
        if (backForwardList.getCurrentIndex() == 1 && tabHistory.size() == 1 && lastTabHistorySize == 2) {
            webFragment.getWebView().clearHistory();
        }

        lastTabHistorySize = tabHistory.size();

        // Inside a pushed tab, web back is used only while the current index is above 1. At index
        // 1 or lower, control goes to the else branch, which pops the tab instead. On the base
        // tab, any available web history is used.
        if (webFragment.getWebView().canGoBack() && (backForwardList.getCurrentIndex() > 1 || tabHistory.size() == 1)) {
            webFragment.getWebView().goBack();

            // Stepping back emptied the history of a pushed tab, so that tab is popped and the tab
            // now on top is reloaded with its styles.
            if (!webFragment.getWebView().canGoBack() && tabHistory.size() != 1) {

                if (tabHistory.size() > 1) {
                    tabHistory.remove(tabHistory.size() - 1);
                }

                if (tabHistory.size() > 0) {
                    loadTab(tabHistory.get(tabHistory.size() - 1));
                } else {
                    finish();
                }
            }
        } else {
            // With no usable web back, a pushed tab is popped, history is cleared, and the
            // previous tab's URL is loaded without pushing it again. With only the base entry
            // left, the activity closes.
            if (tabHistory.size() > 1) {
                webFragment.getWebView().clearHistory();
                tabHistory.remove(tabHistory.size() - 1);

                if (tabHistory.size() > 0) {
                    loadTab(tabHistory.get(tabHistory.size() - 1));
                }

            } else {
                this.finish();
            }

        }
    }

    /**
     * The first resume loads the start URL. Later resumes reload only when the web view's reload
     * flag is set, and the flag is reset before reloading so it fires once.
     */
    private boolean firstResume = true;

    @Override
    protected void onResume() {
        if (webFragment != null) {

            if (firstResume) {
                webFragment.load(false);
                firstResume = false;
            } else if (webFragment.getWebView().isReload()) {
                webFragment.getWebView().setReload(false);
                webFragment.getWebView().reload();
            }
        }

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

    /**
     * Each tab tap opens the tab, restyles the bar, then logs a named analytics action. Tapping
     * the tab already shown still pushes a new stack entry.
     */
    @OnClick(R.id.deals_tab)
    public void dealsTabTap() {
        openTab(ApiConstants.CYBER_WEEK_DEALS_URL, 0);
        updateTabStyles(0);
        AnalyticsTracker.logAction("CyberWeekNav:Home:Tap");
    }

    @OnClick(R.id.discuss_tab)
    public void discussTabTap() {
        openTab(ApiConstants.CYBER_WEEK_DISCUSS_URL, 1);
        updateTabStyles(1);
        AnalyticsTracker.logAction("CyberWeekNav:Discuss:Tap");
    }

    @OnClick(R.id.news_tab)
    public void newsTap() {
        openTab(ApiConstants.CYBER_WEEK_NEWS_URL, 2);
        updateTabStyles(2);
        AnalyticsTracker.logAction("CyberWeekNav:News:Tap");
    }

    /**
     * History is cleared before the load, so back inside the new tab cannot step into the previous
     * tab's pages; onBackPressed pops the stack for that.
     */
    private void openTab(String tabUrl, int tabIndex) {
        webFragment.getWebView().clearHistory();
        tabHistory.add(tabIndex);
        webFragment.setUrl(tabUrl);
        webFragment.load(false);
    }

    /**
     * Used by back navigation: it restyles and loads without pushing. An index outside 0 to 2
     * keeps the fragment's current URL but still calls load.
     */
    private void loadTab(int tabIndex) {
        updateTabStyles(tabIndex);

        switch (tabIndex) {
            case 0:
                webFragment.setUrl(ApiConstants.CYBER_WEEK_DEALS_URL);
                break;
            case 1:
                webFragment.setUrl(ApiConstants.CYBER_WEEK_DISCUSS_URL);
                break;
            case 2:
                webFragment.setUrl(ApiConstants.CYBER_WEEK_NEWS_URL);
                break;
        }

        webFragment.load(false);
    }

    /**
     * All three tabs are first reset to grey unselected icons, then the chosen one turns white
     * with its selected icon. An index outside 0 to 2 leaves all three unselected.
     */
    public void updateTabStyles(int tabIndex) {

        dealsTabText.setTextColor(ContextCompat.getColor(this, R.color.grey_99));
        dealsTabText.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.icn_cw_home_unselected), null, null);

        discussTabText.setTextColor(ContextCompat.getColor(this, R.color.grey_99));
        discussTabText.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.icn_disucss_unselected), null, null);

        newsTabText.setTextColor(ContextCompat.getColor(this, R.color.grey_99));
        newsTabText.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.icn_cm_news_unselected), null, null);

        switch (tabIndex) {
            case 0:
                dealsTabText.setTextColor(Color.WHITE);
                dealsTabText.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.icn_cw_home_selected), null, null);
                break;
            case 1:
                discussTabText.setTextColor(Color.WHITE);
                discussTabText.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.icn_disucss_selected), null, null);
                break;
            case 2:
                newsTabText.setTextColor(Color.WHITE);
                newsTabText.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.icn_cm_news_selected), null, null);
                break;
        }
    }
}
