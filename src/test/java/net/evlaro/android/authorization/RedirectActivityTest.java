/*
 * Robolectric tests feed RedirectActivity a tracking link whose redir parameter wraps a URL on the
 * test server, then check which screen it starts. The SeenWebView shadow records the last WebView
 * that loaded a URL, so a test can read what the activity's web view loaded and pass redirects to
 * that view's client. In the first test the order matters: the activity is set up first,
 * SeenWebView.last is read after that, the 302 is fetched by hand, and only then is the client
 * asked to handle the Location.
 */
package net.evlaro.android.authorization;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.RedirectActivity;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A link clicked in an email opens RedirectActivity (its manifest filter); an article opens in WebviewActivity, any
 * other link is followed in a hidden web view and the screen it leads to opens in NavigationPage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RedirectActivityTest.SeenWebView.class)
public class RedirectActivityTest {

    /** Robolectric's WebView, remembering the last one that loaded a page (RedirectActivity's is not in a view tree). */
    @Implements(WebView.class)
    public static class SeenWebView extends ShadowWebView {
        /**
         * Static, so every shadow instance shares it; each test reads it right after setting up
         * its own activity, before any other view can load a page.
         */
        static WebView last;
        /**
         * Robolectric injects the WebView this shadow stands for.
         */
        @RealObject WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Calling super keeps ShadowWebView's record of the URL, which getLastLoadedUrl reads
            // later.
            super.loadUrl(url);
            last = real;
        }
    }

    @Test
    public void emailLinkOpensItsScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri click = Uri.parse("https://links.shop.example/track?uid=7&redir="
                + URLEncoder.encode(TestEvlaroApplication.server().baseUrl() + "click?url=evlaro://thread/1001", StandardCharsets.UTF_8));
        // Resolving a plain VIEW intent through the package manager checks the manifest filter,
        // not the activity's code.
        ResolveInfo handler = context.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, click), 0);
        assertNotNull(handler);
        assertEquals(RedirectActivity.class.getName(), handler.activityInfo.name);

        // setup() runs create, start and resume, and the activity loads its URL during these.
        RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, new Intent(Intent.ACTION_VIEW, click)).setup().get();
        WebView web = SeenWebView.last;
        String loaded = shadowOf(web).getLastLoadedUrl();
        // Only the prefix is checked, so the query after click? is not pinned to one form.
        assertTrue(loaded, loaded.startsWith(TestEvlaroApplication.server().baseUrl() + "click?"));
        // Robolectric's WebView loads nothing: the page's redirect is fetched here and handed to the view's client, as a WebView does.
        HttpURLConnection http = (HttpURLConnection) new URL(loaded).openConnection();
        // With redirects off, the 302 itself is returned and its Location header can be read;
        // otherwise HttpURLConnection would follow it and report the final page.
        http.setInstanceFollowRedirects(false);
        assertEquals(302, http.getResponseCode());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, http.getHeaderField("Location"));

        Intent next = shadowOf(redirect).getNextStartedActivity();
        assertEquals(NavigationPage.class.getName(), next.getComponent().getClassName());
        assertEquals("evlaro://thread/1001", next.getDataString());
        assertTrue(redirect.isFinishing());
    }

    @Test
    public void linkWithoutQueryLoadsAsItIs() {
        // A target with no query string, which the activity is expected to load unchanged.
        String page = TestEvlaroApplication.server().baseUrl() + "f/1001";
        Uri click = Uri.parse("https://links.shop.example/track?uid=7&redir=" + URLEncoder.encode(page, StandardCharsets.UTF_8));
        Robolectric.buildActivity(RedirectActivity.class, new Intent(Intent.ACTION_VIEW, click)).setup();
        assertEquals(page, shadowOf(SeenWebView.last).getLastLoadedUrl());
    }

    @Test
    public void articleLinkOpensInTheWebPage() {
        // The linktype=cmsarticle parameter marks an article, so no web view load is expected;
        // WebviewActivity opens with the URL and an "Article" title as extras.
        String article = TestEvlaroApplication.server().baseUrl() + "articles/best-tvs?linktype=cmsarticle";
        Uri click = Uri.parse("https://links.shop.example/track?uid=7&redir=" + URLEncoder.encode(article, StandardCharsets.UTF_8));
        RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, new Intent(Intent.ACTION_VIEW, click)).setup().get();

        Intent next = shadowOf(redirect).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(article, next.getStringExtra("WebviewUrl"));
        assertEquals("Article", next.getStringExtra("Title"));
        assertTrue(redirect.isFinishing());
    }
}
