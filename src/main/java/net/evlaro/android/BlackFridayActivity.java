/*
 * Hosts a tabbed web view for the Black Friday section, with a bottom bar of five tabs and three
 * extra items that appear under the More tab. onCreate picks a start URL from the launching intent
 * and attaches a WebViewFragment, and the first onResume loads that URL. Tab taps push an index
 * onto tabStack, point the fragment at the tab's URL and restyle the bar through highlightTab.
 * onBackPressed walks back through the web view's history first and then pops tabStack to restore
 * earlier tabs, finishing the activity once only the starting tab is left.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.adobe.mobile.Config;
import com.heapanalytics.android.internal.HeapInternal;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import net.evlaro.android.utility.ApiConstants;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

public class BlackFridayActivity extends AppCompatActivity {
    WebViewFragment webViewFragment;
    private static final String TAG = BlackFridayActivity.class.getName();
    /**
     * tabStack size seen by the previous back press; onBackPressed uses it to tell when the user
     * has just returned from a second tab to the first one.
     */
    private int lastTabStackSize = 0;
    /**
     * Makes sure the first onResume does the initial load and later resumes only reload.
     */
    private boolean firstResume = true;
    /**
     * Tab indices in the order they were opened, with tab 0 at the bottom (pushed in onCreate).
     * Indices 0–4 are the bar tabs and 5 stands for any item in the More panel.
     */
    private ArrayList<Integer> tabStack = new ArrayList<>();
    private ProgressBar progressBar;
    @BindView(R.id.deals_tab_text)
    TextView dealsTabText;
    @BindView(R.id.stores_tab_text)
    TextView storesTabText;
    @BindView(R.id.categories_tab_text)
    TextView categoriesTabText;
    @BindView(R.id.discuss_tab_text)
    TextView discussTabText;
    @BindView(R.id.more_tab_text)
    TextView moreTabText;
    @BindView(R.id.editors_guide_text)
    TextView editorsGuideText;
    @BindView(R.id.news_text)
    TextView newsText;
    @BindView(R.id.shopping_list_text)
    TextView shoppingListText;
    @BindView(R.id.more_layout)
    LinearLayout moreLayout;


    @Override
    public void onUserInteraction() {
        // A global logged-out flag makes any touch restart the app.
        if (EvlaroUtils.loggedOut) {
            EvlaroUtils.restartApp(this);
        }
        super.onUserInteraction();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The theme has to be set before setContentView so that the inflated layout uses it.
        if (AppPreferences.midnightTheme) {
            setTheme(R.style.Theme_Evlaro_Dark);
        } else {
            setTheme(R.style.Theme_Evlaro);
        }

        this.setContentView(R.layout.black_friday);

        ButterKnife.bind(this);

        ImageView closeButton = findViewById(R.id.close_button);
        progressBar = findViewById(R.id.progress_bar);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeapInternal.captureClick(v);
                finish();
            }
        });


        webViewFragment = new WebViewFragment();

        tabStack.add(0);


        // Deep links carrying "blackfriday=true" map their first path segment to a forum URL;
        // other deep links have their scheme prefix replaced by the base URL.
        if (this.getIntent().hasExtra("DeepLink")) {
            String deepLink = this.getIntent().getStringExtra("DeepLink");

            if (deepLink.contains("blackfriday=true")) {
                Uri parsedUrl = Uri.parse(deepLink);

                // With no path segment, setUrl is not called at all. Example: first segment "abc"
                // gives baseUrl + "f/abc".
                if (parsedUrl.getPathSegments().size() > 0) {

                    String formattedUrl = ApiConstants.baseUrl + "f/" + parsedUrl.getPathSegments().get(0);
                    webViewFragment.setUrl(formattedUrl);
                }

            } else {
                String paramToAppend = this.getIntent().getStringExtra("DeepLink").substring("evlaro://blackfriday/".length());

                webViewFragment.setUrl(ApiConstants.baseUrl + paramToAppend);
            }
        } else if (this.getIntent().hasExtra("BlackFridayLink")
                && isSiteUrl(this.getIntent().getStringExtra("BlackFridayLink"))) {
            webViewFragment.setUrl(this.getIntent().getStringExtra("BlackFridayLink"));
        } else {
            webViewFragment.setUrl(ApiConstants.blackFridayUrl);
        }


        if (this.getIntent().hasExtra("ReferenceString")) {
            webViewFragment.setAnalyticsState(this.getIntent().getStringExtra("ReferenceString"));
        }
        if (this.getIntent().hasExtra("HighlightTab")) {
            highlightTab(this.getIntent().getIntExtra("HighlightTab", 0));
        }
        webViewFragment.setProgressBar((ProgressBar) findViewById(R.id.progress_bar));


        // The fragment is only attached here; the page loads in the first onResume.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.webview_frame, webViewFragment, "SDWebViewFragment")
                .commit();


        editorsGuideText.setTypeface(EvlaroApplication.Fonts.openSansBold);
        newsText.setTypeface(EvlaroApplication.Fonts.openSansBold);
        shoppingListText.setTypeface(EvlaroApplication.Fonts.openSansBold);

    }

    @Override
    public void onBackPressed() {
        WebBackForwardList backForwardList = webViewFragment.getWebView().copyBackForwardList();
        // The history is at index 1, one tab is on the stack and the previous back press had two,
        // so the user just popped back to the first tab. Clearing history here keeps pages from
        // the closed tab from being reached with back.
        if (backForwardList.getCurrentIndex() == 1 && tabStack.size() == 1 && lastTabStackSize == 2) {
            webViewFragment.getWebView().clearHistory();
        }
        lastTabStackSize = tabStack.size();

        // Leaves the web view history when there is nothing to go back to, or when a later tab is
        // at its first page or two. Example: the stack is [0,1] and Stores is at index 0, so 1 is
        // popped and showTab(0) reloads the home URL.
        if (!webViewFragment.getWebView().canGoBack() || (backForwardList.getCurrentIndex() <= 1 && tabStack.size() != 1)) {
            if (tabStack.size() > 1) {

                webViewFragment.getWebView().clearHistory();

                tabStack.remove(tabStack.size() - 1);
                if (tabStack.size() > 0) {
                    showTab(tabStack.get(tabStack.size() - 1));
                }
            } else {
                finish();
            }
        } else {
            webViewFragment.getWebView().goBack();
            // Once goBack reaches the start of a later tab's history, that tab is popped and the
            // previous tab is shown. If the stack empties, the activity finishes.
            if (!webViewFragment.getWebView().canGoBack() && tabStack.size() != 1) {
                if (tabStack.size() > 1) {
                    tabStack.remove(tabStack.size() - 1);
                }

                if (tabStack.size() > 0) {
                    showTab(tabStack.get(tabStack.size() - 1));
                } else {
                    finish();
                }
            }
        }

    }

    @Override
    protected void onResume() {
        // The first resume loads the URL chosen in onCreate. Later resumes reload only when the
        // web view is flagged, and the flag is cleared before reloading.
        if (this.webViewFragment != null && firstResume) {
            this.webViewFragment.load(false);
            firstResume = false;
        } else if (this.webViewFragment != null) {
            if (this.webViewFragment.getWebView().needsReload()) {
                this.webViewFragment.getWebView().setReload(false);
                this.webViewFragment.getWebView().reload();
            }
        }
        super.onResume();
        AnalyticsTracker.collectLifecycle(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances AnalyticsTracker.collectLifecycle in onResume.
        Config.pauseCollectingLifecycleData();
    }

    @OnClick(R.id.deals_tab)
    public void dealsTabTap() {
        openTab(ApiConstants.homeUrl, 0);
        highlightTab(0);
        AnalyticsTracker.logAction("BlackFridayNav:Home:Tap");
    }

    @OnClick(R.id.stores_tab)
    public void storesTabTap() {
        openTab(ApiConstants.storesUrl, 1);
        highlightTab(1);
        AnalyticsTracker.logAction("BlackFridayNav:Stores:Tap");
    }

    @OnClick(R.id.categories_tab)
    public void categoriesTabTap() {
        openTab(ApiConstants.categoriesUrl, 2);
        highlightTab(2);
        AnalyticsTracker.logAction("BlackFridayNav:Categories:Tap");
    }

    @OnClick(R.id.discuss_tab)
    public void discussTabTap() {
        openTab(ApiConstants.discussUrl, 3);
        highlightTab(3);
        AnalyticsTracker.logAction("BlackFridayNav:Discuss:Tap");
    }

    @OnClick(R.id.more_tab)
    public void moreTabTap() {
        // openTab loads moreUrl, then highlightTab(4) sets about:blank and loads that. Because of
        // this order the blank page ends up showing while the More panel is open.
        openTab(ApiConstants.moreUrl, 4);
        highlightTab(4);
        AnalyticsTracker.logAction("BlackFridayNav:More:Tap");
    }

    @OnClick(R.id.editors_guide)
    public void editorsGuideTap() {
        // Each of the three More-panel items pushes index 5, so back navigation later restores
        // moreUrl for any of them (see showTab).
        openTab(ApiConstants.moreUrl, 5);
        highlightTab(5);
        AnalyticsTracker.logAction("BlackFridayNav:More:editorsGuide:Tap");
    }

    @OnClick(R.id.news)
    public void newsTap() {
        openTab(ApiConstants.newsUrl, 5);
        highlightTab(5);
        AnalyticsTracker.logAction("BlackFridayNav:More:newsArticles:Tap");

    }

    @OnClick(R.id.shopping_list)
    public void shoppingListTap() {
        openTab(ApiConstants.shoppingListUrl, 5);
        highlightTab(5);
        AnalyticsTracker.logAction("BlackFridayNav:More:myShoppingList:Tap");
    }

    private static boolean isSiteUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null
                    || !(scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http"))) {
                return false;
            }
            return host.equalsIgnoreCase(new URI(ApiConstants.baseUrl).getHost())
                    || host.equalsIgnoreCase(new URI(ApiConstants.blackFridayUrl).getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private void openTab(String url, int tab) {
        // History is cleared before the new tab loads, so back inside that tab cannot reach the
        // previous tab's pages. Returning to the previous tab goes through tabStack instead.
        webViewFragment.getWebView().clearHistory();

        tabStack.add(tab);

        webViewFragment.setUrl(url);
        webViewFragment.load(false);
    }

    /**
     * Reloads a tab's base URL without pushing to tabStack; onBackPressed uses it after popping.
     * Indices 4 and 5 both map to moreUrl. An unknown index leaves the current URL in place but
     * still reloads it.
     */
    private void showTab(int tab) {
        // highlightTab(4) loads about:blank first; the switch below then replaces it with moreUrl,
        // so restoring tab 4 ends on moreUrl.
        highlightTab(tab);
        switch (tab) {
            case 0:
                webViewFragment.setUrl(ApiConstants.homeUrl);
                break;
            case 1:
                webViewFragment.setUrl(ApiConstants.storesUrl);
                break;
            case 2:
                webViewFragment.setUrl(ApiConstants.categoriesUrl);
                break;
            case 3:
                webViewFragment.setUrl(ApiConstants.discussUrl);
                break;
            case 4:
                webViewFragment.setUrl(ApiConstants.moreUrl);
                break;
            case 5:
                webViewFragment.setUrl(ApiConstants.moreUrl);
                break;
        }

        webViewFragment.load(false);
    }

    public void highlightTab(int tab) {
        // All five tabs are reset to grey and unselected icons, and the More panel is hidden,
        // before the chosen tab is styled. This way exactly one tab looks selected for indices
        // 0–5.
        moreLayout.setVisibility(View.GONE);
        dealsTabText.setTextColor(ContextCompat.getColor(this, R.color.grey_99));
        dealsTabText.setCompoundDrawablesWithIntrinsicBounds(
                null, ContextCompat.getDrawable(this, R.drawable.icn_home_unselected), null, null);

        storesTabText.setTextColor(ContextCompat.getColor(this, R.color.grey_99));
        storesTabText.setCompoundDrawablesWithIntrinsicBounds(
                null, ContextCompat.getDrawable(this, R.drawable.icn_stores_unselected), null, null);

        categoriesTabText.setTextColor(ContextCompat.getColor(this, R.color.grey_99));
        categoriesTabText.setCompoundDrawablesWithIntrinsicBounds(
                null, ContextCompat.getDrawable(this, R.drawable.icn_categories_unselected), null, null);

        discussTabText.setTextColor(ContextCompat.getColor(this, R.color.grey_99));
        discussTabText.setCompoundDrawablesWithIntrinsicBounds(
                null, ContextCompat.getDrawable(this, R.drawable.icn_disucss_unselected), null, null);

        moreTabText.setTextColor(ContextCompat.getColor(this, R.color.grey_99));
        moreTabText.setCompoundDrawablesWithIntrinsicBounds(
                null, ContextCompat.getDrawable(this, R.drawable.icn_more_unselected), null, null);


        switch (tab) {
            case 0:
                dealsTabText.setTextColor(Color.WHITE);
                dealsTabText.setCompoundDrawablesWithIntrinsicBounds(
                        null, ContextCompat.getDrawable(this, R.drawable.icn_home_selected), null, null);
                break;
            case 1:
                storesTabText.setTextColor(Color.WHITE);
                storesTabText.setCompoundDrawablesWithIntrinsicBounds(
                        null, ContextCompat.getDrawable(this, R.drawable.icn_stores_selected), null, null);
                break;
            case 2:
                categoriesTabText.setTextColor(Color.WHITE);
                categoriesTabText.setCompoundDrawablesWithIntrinsicBounds(
                        null, ContextCompat.getDrawable(this, R.drawable.icn_categories_selected), null, null);
                break;
            case 3:
                discussTabText.setTextColor(Color.WHITE);
                discussTabText.setCompoundDrawablesWithIntrinsicBounds(
                        null, ContextCompat.getDrawable(this, R.drawable.icn_disucss_selected), null, null);
                break;
            case 4:
                // Only index 4 opens the More panel. It also blanks the web view so the panel's
                // options are shown over an empty page.
                moreLayout.setVisibility(View.VISIBLE);

                moreTabText.setTextColor(Color.WHITE);
                webViewFragment.setUrl("about:blank");
                webViewFragment.load(false);
                moreTabText.setCompoundDrawablesWithIntrinsicBounds(
                        null, ContextCompat.getDrawable(this, R.drawable.icn_more_selected), null, null);
                break;
            // Index 5 marks More as selected but keeps the panel hidden, because a More item's
            // page is already showing.
            case 5:
                moreTabText.setTextColor(Color.WHITE);
                moreTabText.setCompoundDrawablesWithIntrinsicBounds(
                        null, ContextCompat.getDrawable(this, R.drawable.icn_more_selected), null, null);
                break;
        }
    }
}
