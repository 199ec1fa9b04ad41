/*
 * Drives the app's web screens end to end under Robolectric against the test server that
 * TestEvlaroApplication exposes. It covers deal outclicks opened from deep links, a
 * WebviewActivity that must add the member's web token, the InAppBrowserActivity menu for opening
 * and sharing, and CheckoutActivity with its JSON-built navigation bar, password form and reload
 * behaviour. Tests that need a member first sign in through the real Retrofit login call and store
 * the account in AppPreferences. Started activities are read from Robolectric shadows, and
 * runUntil polls until asynchronous work lands or WAIT runs out.
 */
package net.evlaro.android.web;

import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.evlaro.android.CheckoutActivity;
import net.evlaro.android.InAppBrowserActivity;
import net.evlaro.android.IntentCallbackReceiver;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.WebViewFragment;
import net.evlaro.android.WebviewActivity;
import net.evlaro.android.deals.DealDetailFragment;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.User;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static net.evlaro.android.TestEvlaroApplication.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Web pages against the API server stand-in: a deal's outclick, the titled web page with the
 * member's web token, the in-app merchant browser (open in browser, share), and the checkout page
 * with the navigation bar it asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * Upper bound for each runUntil poll, since replies from the test server arrive
     * asynchronously.
     */
    private static final Duration WAIT = Duration.ofSeconds(15);

    private static String site() {
        return TestEvlaroApplication.server().baseUrl();
    }

    @Test
    public void dealOutclickOpensTheMerchantLinkInTheBrowser() throws Exception {
        // Thread 1001's outclick goes to an external browser, unlike thread 1010 in openCheckout,
        // whose outclick opens the checkout screen.
        NavigationPage page = TestEvlaroApplication.launch("evlaro://thread/1001");
        DealDetailFragment detail = (DealDetailFragment) page.getTopFragment();
        Deal deal = detail.getmDeal();

        // The outclick info is fetched asynchronously, so the started activity is polled for
        // rather than read once.
        detail.doGetOutClickInfo(deal.getOutgoingLink(), "threadCTA", deal);
        final Intent[] opened = {null};
        // The one-element array lets the lambda keep the intent it found; the assignment inside
        // the condition stores it as soon as it is non-null.
        assertTrue(runUntil(() -> (opened[0] = shadowOf(page).getNextStartedActivity()) != null, WAIT));
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        // Only the prefix is checked: the target must be on the test site, whatever path or query
        // follows.
        assertTrue(opened[0].getDataString(), opened[0].getDataString().startsWith(site()));
    }

    @Test
    public void webPageLoadsFromTheSiteWithTheMembersWebToken() throws Exception {
        // Signing in first gives the web view a member whose token it can add to the page URL.
        signIn("alice", "alice123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
                .putExtra("WebviewUrl", site() + "f/1001")
                .putExtra("ReferenceString", "Deal:1001");
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();

        // The fragment is found by its tag, so the activity must keep adding it under
        // SDWebViewFragment for this lookup to work.
        WebView web = ((WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("SDWebViewFragment")).getWebView();
        // The message argument is evaluated before runUntil starts, so on failure it shows the URL
        // loaded at first, not the last one seen while polling.
        assertTrue(String.valueOf(shadowOf(web).getLastLoadedUrl()),
                runUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("sdwvtoken=wv-"), WAIT));
        // The token is added to the requested page rather than replacing it, so the URL still
        // starts with the f/1001 path.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(site() + "f/1001"));
    }

    @Test
    public void inAppBrowserOpensInTheBrowserAndSharesWithAMutableCallback() throws Exception {
        // The outclick context as the deal screen would pass it; its thread id and original URL
        // match the extras below.
        HashMap<String, Object> context = new HashMap<>();
        context.put("omn.threadId", 1001);
        context.put("originalURL", site() + "out/1001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InAppBrowserActivity.class)
                .putExtra(InAppBrowserActivity.externalUrlKey, site() + "out/1001")
                .putExtra(InAppBrowserActivity.storeNameKey, "Acme Electronics")
                .putExtra(InAppBrowserActivity.dealTitleKey, "Acme 15-inch Laptop 16GB/512GB")
                .putExtra(InAppBrowserActivity.shareLinkKey, site() + "f/1001")
                .putExtra(Intent.EXTRA_SUBJECT, "Acme 15-inch Laptop 16GB/512GB")
                .putExtra("omn.threadId", 1001)
                .putExtra("In App Browser Outclick Context Data", context);
        InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, intent).setup().get();
        // Lets queued main-looper work, such as the first page load and the action bar setup,
        // finish before anything is read.
        settle(browser);
        WebView web = browser.findViewById(R.id.inapp_browser_webview);
        assertEquals(site() + "out/1001", shadowOf(web).getLastLoadedUrl());
        assertEquals("Acme Electronics", ((TextView) browser.getSupportActionBar().getCustomView().findViewById(R.id.store_name_text)).getText().toString());

        ListView menu = openMenu(browser);
        // Position 2 of the overflow list is share and position 1, used below, is open in browser;
        // performItemClick takes the list as the view, then the position and the id.
        menu.performItemClick(menu, 2, 2);
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent as EXTRA_INTENT, and the share link is its text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(site() + "f/1001", share.getStringExtra(Intent.EXTRA_TEXT));
        // The chooser fills the app the user picked into the PendingIntent for IntentCallbackReceiver;
        // from Android 12 that PendingIntent must be mutable.
        PendingIntent callback = PendingIntent.getBroadcast(browser, 0, new Intent(browser, IntentCallbackReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // With FLAG_NO_CREATE the call only looks up an existing PendingIntent, so null here means
        // the browser never made one for this receiver with request code 0.
        assertNotNull(callback);
        assertFalse(shadowOf(callback).isImmutable());

        // The popup is opened again and its list found afresh rather than reusing the first list.
        ListView again = openMenu(browser);
        again.performItemClick(again, 1, 1);
        Intent external = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertTrue(external.getDataString(), external.getDataString().startsWith(site()));
    }

    @Test
    public void checkoutPageShowsTheNavigationBarThePageAsksFor() throws Exception {
        // openCheckout signs in and builds the very checkout screen that deal 1010's outclick
        // started.
        CheckoutActivity checkout = openCheckout();
        settle(checkout);
        // The page is the site's checkout of that deal.
        String html = new String(new java.net.URL(checkout.getIntent().getStringExtra("checkoutUrl")).openStream().readAllBytes(), "UTF-8");
        assertTrue(html, html.contains("<h1>Checkout</h1>") && html.contains("27-inch 4K Monitor"));

        // What the page hands to JSInterface.webViewCustomizations: left, right, center, Android back.
        checkout.applyCustomizationJson("[{\"left\":{\"type\":\"text\",\"action\":\"web-back\",\"value\":\"Back\"}},"
                + "{\"right\":{\"type\":\"text\",\"action\":\"app-back\",\"value\":\"Done\"}},"
                + "{\"center\":{\"type\":\"text\",\"value\":\"Secure Checkout\"}},"
                + "{\"androidBack\":{\"action\":\"app-back\"}}]");
        settle(checkout);
        // A text-type entry shows the text view for its slot, so left_text is visible and
        // center_text carries the value while center_image is hidden.
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.left_text).getVisibility());
        assertEquals("Back", ((TextView) checkout.findViewById(R.id.left_text)).getText().toString());
        assertEquals("Secure Checkout", ((TextView) checkout.findViewById(R.id.center_text)).getText().toString());
        assertEquals(View.GONE, checkout.findViewById(R.id.center_image).getVisibility());

        // The right entry's app-back action closes the screen, so the activity is finishing after
        // the click.
        checkout.findViewById(R.id.right_text).performClick();
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void checkoutFallsBackToItsOwnBarWhenThePageSendsNoUsableOne() throws Exception {
        CheckoutActivity checkout = openCheckout();

        // A right entry without a type is not usable either.
        checkout.applyCustomizationJson("[{\"left\":{\"type\":\"text\",\"value\":\"Back\"}},{\"right\":{\"action\":\"app-back\"}},"
                + "{\"center\":{\"type\":\"text\",\"value\":\"Secure Checkout\"}},{\"androidBack\":{\"action\":\"app-back\"}}]");
        settle(checkout);
        // Because one entry lacks a type, none of the page's bar is applied: the left slot keeps
        // its default image even though its own entry was usable.
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.left_image).getVisibility());
        assertEquals(View.GONE, checkout.findViewById(R.id.left_text).getVisibility());

        // Input that is not JSON at all must leave the same default bar without throwing.
        checkout.applyCustomizationJson("not json");
        settle(checkout);
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.left_image).getVisibility());
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.right_image).getVisibility());
        assertEquals(View.GONE, checkout.findViewById(R.id.left_text).getVisibility());
    }

    @Test
    public void checkoutOpensThePasswordFormWhenAskedTo() throws Exception {
        // IsUpdatePassword makes the screen show the password form instead of the web view layout.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class).putExtra("IsUpdatePassword", true);
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
        settle(checkout);

        assertEquals(View.VISIBLE, checkout.findViewById(R.id.update_password_layout).getVisibility());
        assertEquals(View.GONE, checkout.findViewById(R.id.webview_layout).getVisibility());
        assertTrue(checkout.getSupportFragmentManager().findFragmentById(R.id.update_password_frame)
                instanceof net.evlaro.android.more.login.UpdatePasswordFragment);
        // One form only, and back leaves, as there is no web page behind it.
        assertEquals(1, checkout.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof net.evlaro.android.more.login.UpdatePasswordFragment).count());
        checkout.onBackPressed();
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void checkoutReloadsForALoginOnceAndThenKeepsThePageItIsOn() throws Exception {
        CheckoutActivity checkout = openCheckout();
        settle(checkout);
        WebView web = ((WebViewFragment) checkout.getSupportFragmentManager().findFragmentByTag("SDWebViewFragment")).getWebView();
        // The login screen sends the checkout back with Reload, and the page loads again.
        checkoutScreen.newIntent(new Intent(checkout.getIntent()).putExtra("Reload", true)).pause().resume();
        // The sdwvtoken parameter in the last loaded URL shows the page was loaded again after the
        // reload request.
        assertTrue(runUntil(() -> shadowOf(web).getLastLoadedUrl().contains("sdwvtoken"), WAIT));
        settle(checkout);

        // The user goes on in the page, leaves the app and comes back to it.
        String next = site() + "checkout/1010?step=2";
        // Once the reload has been used, a later pause and resume must not load checkout/1010
        // again, so the step 2 URL the user moved to stays the last one loaded.
        web.loadUrl(next);
        checkoutScreen.pause().resume();
        settle(checkout);
        assertEquals(next, shadowOf(web).getLastLoadedUrl());
    }

    // -- helpers --------------------------------------------------------------------------------

    private static ListView openMenu(InAppBrowserActivity browser) throws InterruptedException {
        // The overflow button on the custom action bar shows a PopupWindow; settle lets it show
        // before Robolectric's latest popup is read.
        browser.getSupportActionBar().getCustomView().findViewById(R.id.overflow_menu).performClick();
        settle(browser);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return TestEvlaroApplication.findList(popup.getContentView());
    }

    /** Signs in the way the login screen does: the app's login call, then the stored account and auth key. */
    private static void signIn(String user, String password) throws Exception {
        // The Retrofit callback runs later, so the user is handed over through the array and
        // polled for. If the thrown error does not reach the test, a failed login still fails it,
        // because signed stays null until WAIT ends.
        final User[] signed = {null};
        ServiceHelper.getService().login(user, password, null, ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(),
                "android", ServiceHelper.getVersionCode(), new Callback<User>() {
                    @Override
                    public void success(User u, Response response) {
                        signed[0] = u;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        throw new AssertionError("login failed: " + error);
                    }
                });
        assertTrue(runUntil(() -> signed[0] != null, WAIT));
        // Stored under the keys the app reads, so the screens opened afterwards treat this user as
        // signed in.
        AppPreferences.setObject("evlaro_account_user", signed[0], User.class);
        AppPreferences.setString("evlaro_account_authkey", signed[0].getAuthToken());
    }

    /** The checkout of deal 1010, which is sold through checkout: a member's outclick opens the checkout. */
    /** The checkout screen openCheckout opened last. */
    private ActivityController<CheckoutActivity> checkoutScreen;

    /**
     * Requires thread 1010's outclick to start CheckoutActivity with checkoutUrl set to the site's
     * checkout/1010. That same intent then builds the activity, and its controller is kept in
     * checkoutScreen so tests can later call newIntent, pause and resume.
     */
    private CheckoutActivity openCheckout() throws Exception {
        signIn("alice", "alice123");
        NavigationPage page = TestEvlaroApplication.launch("evlaro://thread/1010");
        DealDetailFragment detail = (DealDetailFragment) page.getTopFragment();
        detail.doGetOutClickInfo(detail.getmDeal().getOutgoingLink(), "threadCTA", detail.getmDeal());
        final Intent[] opened = {null};
        assertTrue(runUntil(() -> (opened[0] = shadowOf(page).getNextStartedActivity()) != null, WAIT));
        assertEquals(CheckoutActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(site() + "checkout/1010", opened[0].getStringExtra("checkoutUrl"));
        // setup takes the activity through create, start and resume before it is returned.
        checkoutScreen = Robolectric.buildActivity(CheckoutActivity.class, opened[0]).setup();
        return checkoutScreen.get();
    }
}
