package net.evlaro.android.deals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import net.evlaro.android.BlackFridayActivity;
import net.evlaro.android.CyberWeekActivity;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.WebViewFragment;
import net.evlaro.android.R;
import net.evlaro.android.deals.preferences.CategoriesListFragment;
import net.evlaro.android.deals.preferences.FpPreferenceCenterFragment;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static net.evlaro.android.TestEvlaroApplication.launch;
import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static net.evlaro.android.TestEvlaroApplication.server;
import static net.evlaro.android.TestEvlaroApplication.settle;
import static net.evlaro.android.TestEvlaroApplication.signIn;
import static net.evlaro.android.TestEvlaroApplication.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The deals jobs from NavigationPage against the API server stand-in: the Deals tab's pager and
 * its paging, the deal detail and its actions, comments, the front-page preferences, the local
 * map and the Black Friday / Cyber Week pages.
 */
@RunWith(RobolectricTestRunner.class)
public class DealsJobsTest {

    private static final Duration WAIT = Duration.ofSeconds(15);

    @Test
    @Config(qualifiers = "w360dp-h760dp")
    public void dealsTabShowsItsTabsAndTheFrontPageLoadsItsNextPageAtTheEnd() throws Exception {
        NavigationPage page = launch(null);
        DealsFragment deals = page.getDealsFragment();
        showPage(page, deals.mViewPager);

        List<String> texts = visibleTexts(page);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Featured", "Frontpage", "Popular", "Local")));
        // At the start's size: nine front-page deals, eight a page (more than the screen holds, so the list scrolls far
        // enough for the front page's own rule to ask for the next page): the last one comes with the second page.
        assertTrue(texts.toString(), texts.contains("Acme 15-inch Laptop 16GB/512GB"));
        RecyclerView list = deals.getFrontpageTab().getView().findViewById(R.id.deals_list);
        assertFalse(titles(list).contains("Wireless Mouse"));
        assertTrue(runUntil(() -> {
            list.scrollBy(0, 300);
            return visibleTexts(page).contains("Wireless Mouse");
        }, WAIT));

        tapTab(page, deals, "Popular");
        assertTrue(visibleTexts(page).toString(), visibleTexts(page).contains("Noise Cancelling Headphones"));
        tapTab(page, deals, "Featured");
        assertTrue(visibleTexts(page).toString(), visibleTexts(page).contains("Sponsored"));
    }

    @Test
    @Config(qualifiers = "w360dp-h760dp")
    public void adScanCarouselKeepsItsCellsWhenBoundAgain() throws Exception {
        EvlaroUtils.adscanAndroid = true;
        EvlaroUtils.adscanType = "blackfriday";
        try {
            NavigationPage page = launch(null);
            DealsFragment deals = page.getDealsFragment();
            showPage(page, deals.mViewPager);
            assertTrue(runUntil(() -> visibleTexts(page).contains("HomeMart"), WAIT));
            View tab = deals.getFrontpageTab().getView();
            int cells = ((ViewGroup) tab.findViewById(R.id.adscan_carousel)).getChildCount();

            // The next page redraws the list; back at the top the carousel is bound again.
            RecyclerView list = tab.findViewById(R.id.deals_list);
            assertTrue(runUntil(() -> {
                list.scrollBy(0, 300);
                return visibleTexts(page).contains("Wireless Mouse");
            }, WAIT));
            list.scrollToPosition(0);
            settle(page);
            assertTrue(runUntil(() -> visibleTexts(page).contains("HomeMart"), WAIT));
            assertEquals(cells, ((ViewGroup) tab.findViewById(R.id.adscan_carousel)).getChildCount());
        } finally {
            EvlaroUtils.adscanAndroid = false;
            EvlaroUtils.adscanType = null;
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h760dp")
    public void frontPageRestoredAfterRecreationLoadsItsNextPage() throws Exception {
        ActivityController<NavigationPage> controller = Robolectric.buildActivity(NavigationPage.class).setup();
        settle(controller.get());
        NavigationPage page = controller.recreate().get();
        settle(page);
        DealsFragment deals = page.getDealsFragment();
        showPage(page, deals.mViewPager);
        RecyclerView list = deals.getFrontpageTab().getView().findViewById(R.id.deals_list);
        assertTrue(runUntil(() -> {
            list.scrollBy(0, 300);
            return visibleTexts(page).contains("Wireless Mouse");
        }, WAIT));
    }

    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    public void dealDetailVotesSavesGivesRepAndSharesAgainstTheServer() throws Exception {
        signIn("alice", "alice123");
        NavigationPage page = launch(null);
        DealDetailFragment detail = openDeal(page, "USB-C Charger 65W");
        List<String> texts = visibleTexts(page);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("USB-C Charger 65W", "$25.99", "7", "bob")));

        tap(detail, "Vote up");
        assertTrue(runUntil(() -> server().store().rows("votes", "userid", 1).stream()
                .anyMatch(v -> v.get("threadid").getAsInt() == 1009 && v.get("value").getAsInt() == 1), WAIT));
        assertTrue(visibleTexts(page).contains("8"));

        tap(detail, "Save");
        assertTrue(runUntil(() -> server().store().rows("favorites", "userid", 1).stream()
                .anyMatch(f -> f.get("id").getAsInt() == 1009 && f.get("favorite").getAsBoolean()), WAIT));

        int bobsReputation = reputation(2);
        tap(detail, "Give rep");
        sendDialog(page, "Thanks for posting");
        assertTrue(runUntil(() -> reputation(2) == bobsReputation + 1, WAIT));

        tap(detail, "Share");
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).endsWith("f/1009"));
    }

    /** The dialogs open in the fragment manager of the screen that asks, so all of them are searched. */
    static androidx.fragment.app.Fragment findByTag(androidx.fragment.app.FragmentManager fm, String tag) {
        androidx.fragment.app.Fragment found = fm.findFragmentByTag(tag);
        for (androidx.fragment.app.Fragment f : fm.getFragments()) {
            if (found == null && f.isAdded()) {
                found = findByTag(f.getChildFragmentManager(), tag);
            }
        }
        return found;
    }

    static int reputation(int userId) {
        return server().store().rows("users", "id", userId).get(0).get("reputation").getAsInt();
    }

    /** Types text into the open reply/report dialog and taps its button. */
    static void sendDialog(NavigationPage page, String text) throws Exception {
        settle(page);
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment)
                findByTag(page.getSupportFragmentManager(), "fragment_edit_name");
        assertTrue("dialog", dialog != null);
        ((TextView) dialog.getView().findViewById(R.id.reply_text)).setText(text);
        dialog.getView().findViewById(R.id.reply_post).performClick();
        settle(page);
    }

    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    public void commentsShowTheThreadAndTakeANewCommentAndAnEditOfYourOwnPost() throws Exception {
        signIn("alice", "alice123");
        NavigationPage page = launch(null);
        DealDetailFragment detail = openDeal(page, "Acme 15-inch Laptop 16GB/512GB");
        List<String> texts = visibleTexts(page);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("3 Comments", "Nice price, bought one.", "Does it come with a charger?")));

        tap(detail, "Add comment");
        sendDialog(page, "Great price, ordered one too.");
        assertTrue(runUntil(() -> server().store().rows("posts", "threadid", 1001).stream()
                .anyMatch(p -> p.get("body").getAsString().contains("Great price, ordered one too.")), WAIT));
        assertTrue(runUntil(() -> visibleTexts(page).contains("Great price, ordered one too."), WAIT));

        // Alice's own comment offers an edit, done in EditPostActivity against viewpost/updatepost.
        tap(detail, "Edit post");
        Intent edit = shadowOf(page).getNextStartedActivity();
        assertEquals(EditPostActivity.class.getName(), edit.getComponent().getClassName());
        EditPostActivity editor = Robolectric.buildActivity(EditPostActivity.class, edit).setup().get();
        TextView area = editor.findViewById(R.id.edit_post_area);
        assertTrue(runUntil(() -> area.getText().toString().startsWith("Yes, a 65W charger is included"), WAIT));
        settle(page);
        area.setText("Yes, a 65W USB-C charger is included.");
        editor.findViewById(R.id.edit_post_button).performClick();
        assertTrue(runUntil(() -> server().store().rows("posts", "threadid", 1001).stream()
                .anyMatch(p -> p.get("body").getAsString().equals("Yes, a 65W USB-C charger is included.")), WAIT));
        assertTrue(runUntil(editor::isFinishing, WAIT));
        // The open detail hears of the edit and shows the new text.
        assertTrue(runUntil(() -> visibleTexts(page).contains("Yes, a 65W USB-C charger is included."), WAIT));
    }

    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    public void preferenceCenterShowsLikesAndSavesARemovalAndANewLike() throws Exception {
        signIn("alice", "alice123");
        // The experiment flag that lets the front page offer its preferences banner.
        AppPreferences.setBoolean("should_show_frontpage_preference_tool_tip", true);
        NavigationPage page = launch(null);
        DealsFragment deals = page.getDealsFragment();
        showPage(page, deals.mViewPager);
        tap(deals.getFrontpageTab(), "Edit preferences");
        FpPreferenceCenterFragment center = (FpPreferenceCenterFragment) page.getTopFragment();
        assertTrue(runUntil(() -> visibleTexts(page).containsAll(Arrays.asList("Liked", "Disliked", "Tech")), WAIT));
        // Onboarding kept Tech on the device as a favorite.
        EvlaroUtils.saveFavoriteCategories(page, new java.util.HashSet<>(Arrays.asList(1)));

        // Removing a liked category makes it neutral: the server no longer lists it as liked.
        View tech = find(center.getView(), "Tech");
        ((View) tech.getParent()).findViewById(R.id.delete_icon).performClick();
        assertTrue(runUntil(() -> !likes(1).contains(1), WAIT));
        assertFalse(dislikes(1).contains(1));

        // Adding one from the category list (categorylist) likes it on the server.
        androidx.fragment.app.Fragment liked = center.getChildFragmentManager().getFragments().get(0);
        assertTrue(runUntil(() -> find(liked.getView(), "Add Categories") != null, WAIT));
        tap(liked, "Add Categories");
        assertTrue(runUntil(() -> page.getTopFragment() instanceof CategoriesListFragment, WAIT));
        androidx.fragment.app.Fragment list = page.getTopFragment();
        assertTrue(runUntil(() -> find(list.getView(), "Home") != null, WAIT));
        ((View) find(list.getView(), "Home").getParent()).findViewById(R.id.add_icon).performClick();
        assertTrue(runUntil(() -> likes(1).contains(2), WAIT));

        // A search rebuilds the rows: Home shows as liked, and its tap makes it neutral again.
        ((android.widget.SearchView) list.getView().findViewById(R.id.search_view)).setQuery("Home", false);
        settle(page);
        View homeAdd = ((View) find(list.getView().findViewById(R.id.category_list_grid), "Home").getParent()).findViewById(R.id.add_icon);
        assertEquals(R.drawable.icn_add_selected, homeAdd.getTag());
        homeAdd.performClick();
        assertTrue(runUntil(() -> !likes(1).contains(2), WAIT));

        // Back on the preference center, the removed Tech stays removed.
        page.onBackPressed();
        assertTrue(runUntil(() -> page.getTopFragment() instanceof FpPreferenceCenterFragment, WAIT));
        assertFalse(runUntil(() -> likes(1).contains(1), Duration.ofSeconds(3)));

        // The stand-in serves the whole test run: alice's preferences go back to the seed's.
        post("savecategorypreferences.json", "auth_token=" + AppPreferences.authKey + "&likes[]=1&neutral[]=2");
    }

    /** A call to the stand-in as another client would make it; answers the body. */
    static String post(String route, String form) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection)
                new java.net.URL(server().baseUrl() + "api/3/" + route).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        http.getOutputStream().write(form.getBytes("UTF-8"));
        assertEquals(200, http.getResponseCode());
        return new String(http.getInputStream().readAllBytes(), "UTF-8");
    }

    /** A page of the site, as the web view would load it. */
    static String get(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void localTabShowsDealsNearTheUserAndOpensThemOnTheMap() throws Exception {
        AppPreferences.setDouble("evlaro_account_user_latitude", 40.7128);
        AppPreferences.setDouble("evlaro_account_user_longitude", -74.006);
        NavigationPage page = launch(null);
        DealsFragment deals = page.getDealsFragment();
        tapTab(page, deals, "Local");
        assertTrue(runUntil(() -> visibleTexts(page).contains("Local: Blender at HomeMart Downtown"), WAIT));
        settle(page);

        // The search bar's map button on the Local tab opens the map of those deals.
        ImageButton map = page.findViewById(R.id.tools_icon);
        assertTrue(runUntil(() -> map.getVisibility() == View.VISIBLE
                && shadowOf(map.getDrawable()).getCreatedFromResId() == R.drawable.ic_local_map, WAIT));
        map.performClick();
        assertTrue(runUntil(() -> page.getTopFragment() instanceof LocalMapFragment, WAIT));
    }

    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    public void adScanCarouselOpensBlackFridayAndCyberWeek() throws Exception {
        // The Taplytics "showAdscanBanner" settings, as the experiment delivers them.
        EvlaroUtils.adscanAndroid = true;
        EvlaroUtils.adscanType = "blackfriday";
        try {
            NavigationPage page = launch(null);
            DealsFragment deals = page.getDealsFragment();
            showPage(page, deals.mViewPager);
            assertTrue(runUntil(() -> visibleTexts(page).containsAll(Arrays.asList("Acme Electronics", "HomeMart", "6 Pages")), WAIT));

            // A store's ad scan opens the Black Friday page on that ad scan (a page of the site the app talks to).
            tap(deals.getFrontpageTab(), "HomeMart");
            Intent blackFriday = shadowOf(page).getNextStartedActivity();
            assertEquals(BlackFridayActivity.class.getName(), blackFriday.getComponent().getClassName());
            assertEquals(server().baseUrl() + "blackfriday/ads/102", blackFriday.getStringExtra("BlackFridayLink"));
            BlackFridayActivity blackFridayPage = Robolectric.buildActivity(BlackFridayActivity.class, blackFriday).setup().get();
            settle(blackFridayPage);
            WebView web = ((WebViewFragment) blackFridayPage.getSupportFragmentManager().findFragmentByTag("SDWebViewFragment")).getWebView();
            assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(server().baseUrl() + "blackfriday/ads/102"));
            // The page shows HomeMart's deals, not another store's.
            String adScan = get(shadowOf(web).getLastLoadedUrl());
            assertTrue(adScan, adScan.contains("Cast Iron Skillet 12 inch") && adScan.contains("Free Sample: Coffee Beans"));
            assertFalse(adScan, adScan.contains("Acme 15-inch Laptop 16GB/512GB"));

            // When Cyber Week starts while a deal is open, the front page asks for Cyber Week's ad scans on the way
            // back; the carousel shows them when it is laid out again (after the next deal). Its title opens the
            // Cyber Week page.
            openDeal(page, "Acme 15-inch Laptop 16GB/512GB");
            EvlaroUtils.adscanType = "cyberweek";
            page.onBackPressed();
            openDeal(page, "Acme 15-inch Laptop 16GB/512GB");
            page.onBackPressed();
            showPage(page, deals.mViewPager);
            assertTrue(runUntil(() -> visibleTexts(page).contains("Threadline") && !visibleTexts(page).contains("HomeMart"), WAIT));
            tap(deals.getFrontpageTab(), "Cyber Week " + java.util.Calendar.getInstance().get(java.util.Calendar.YEAR));
            Intent cyberWeek = shadowOf(page).getNextStartedActivity();
            assertEquals(CyberWeekActivity.class.getName(), cyberWeek.getComponent().getClassName());
            CyberWeekActivity cyberWeekScreen = Robolectric.buildActivity(CyberWeekActivity.class, cyberWeek).setup().get();
            settle(cyberWeekScreen);
            assertTrue(visibleTexts(cyberWeekScreen).containsAll(Arrays.asList("Deals", "Discuss", "News")));
            WebView cyberWeekWeb = ((WebViewFragment) cyberWeekScreen.getSupportFragmentManager().findFragmentByTag("SDWebViewFragment")).getWebView();
            assertTrue(shadowOf(cyberWeekWeb).getLastLoadedUrl(), shadowOf(cyberWeekWeb).getLastLoadedUrl().startsWith(server().baseUrl()));
        } finally {
            EvlaroUtils.adscanAndroid = false;
            EvlaroUtils.adscanType = null;
        }
    }

    static List<Integer> likes(int userId) {
        return ints(server().store().rows("prefs", "userid", userId).get(0).getAsJsonArray("likes"));
    }

    static List<Integer> dislikes(int userId) {
        return ints(server().store().rows("prefs", "userid", userId).get(0).getAsJsonArray("dislikes"));
    }

    static List<Integer> ints(com.google.gson.JsonArray array) {
        java.util.ArrayList<Integer> ids = new java.util.ArrayList<>();
        array.forEach(e -> ids.add(e.getAsInt()));
        return ids;
    }

    /** Taps a deal row of the Frontpage tab and returns the detail screen it opens. */
    static DealDetailFragment openDeal(NavigationPage page, String title) throws Exception {
        DealsFragment deals = page.getDealsFragment();
        showPage(page, deals.mViewPager);
        View row = find(deals.getFrontpageTab().getView(), title);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        settle(page);
        return (DealDetailFragment) page.getTopFragment();
    }

    /** Taps the text's view, or the row around it that takes the tap. */
    static void tap(androidx.fragment.app.Fragment fragment, String text) throws Exception {
        assertTrue(text, runUntil(() -> find(fragment.getView(), text) != null, WAIT));
        View view = find(fragment.getView(), text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        runUntil(() -> false, Duration.ofMillis(300));
    }

    /** Taps a tab title of the Deals pager and lets the page change finish. */
    static void tapTab(NavigationPage page, DealsFragment deals, String title) throws Exception {
        ViewGroup tabs = deals.getView().findViewById(R.id.sliding_tabs);
        View tab = find(tabs, title);
        assertTrue(title + " tab", tab != null);
        ((View) tab).performClick();
        showPage(page, deals.mViewPager);
    }

    /**
     * A pager's page change is a smooth scroll that ends on the next frames drawn; Robolectric
     * draws none, so the scroll is run to its end here.
     */
    static void showPage(NavigationPage page, ViewPager pager) throws Exception {
        runUntil(() -> false, Duration.ofMillis(600));
        pager.computeScroll();
        settle(page);
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<String> titles(RecyclerView list) {
        java.util.ArrayList<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.deal_row_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }
}
