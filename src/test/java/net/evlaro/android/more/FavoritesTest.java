/*
 * Checks the favourites list opened from the More tab. A favourite is added through the API first
 * and the list is opened; the test then acts on the first row. Removal is checked against the
 * server's favorites rows, and sharing against the activity intent it starts.
 */
package net.evlaro.android.more;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.more.favorites.FavoritesListFragment;
import net.evlaro.android.utility.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static net.evlaro.android.TestEvlaroApplication.settle;
import static net.evlaro.android.TestEvlaroApplication.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The favourites list (FavoritesListFragment, opened from the More tab): removing and sharing a favourite. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class FavoritesTest {

    @Test
    public void removingAFavouriteTakesItOffTheServerAndTheList() throws Exception {
        MoreScreens.signIn("carol", "carol123");
        // Adds thread 1003 as carol's favourite on the server before the list opens, so its first
        // load shows it.
        MoreScreens.api("favorite.json", "id=1003&kind=thread&favorite=1&auth_token=" + AppPreferences.authKey);
        NavigationPage page = openFavorites();
        assertTrue(runUntil(() -> visibleTexts(page).contains("Cast Iron Skillet 12 inch"), MoreScreens.WAIT));

        ListView list = page.findViewById(R.id.favorites_list);
        // The remove control sits inside the row. The test expects the added favourite to be row
        // 0.
        list.getChildAt(0).findViewById(R.id.deal_remove_layout).performClick();
        // Removal waits on a confirmation; answering POSITIVE goes ahead with it.
        MoreScreens.confirm(page, DialogAction.POSITIVE);

        // Passes when no row for userid 3 (the id the test expects for carol) has id 1003 with
        // favorite true. It passes whether that row was deleted or only unset.
        assertTrue(runUntil(() -> TestEvlaroApplication.server().store().rows("favorites", "userid", 3).stream()
                .noneMatch(f -> f.get("id").getAsInt() == 1003 && f.get("favorite").getAsBoolean()), MoreScreens.WAIT));
        // The empty-list prompt appears once the last favourite is gone.
        assertTrue(runUntil(() -> visibleTexts(page).contains("Save your favorite deals"), MoreScreens.WAIT));
        assertTrue(visibleTexts(page).toString(), !visibleTexts(page).contains("Cast Iron Skillet 12 inch"));
    }

    @Test
    public void aRevealedCouponIsSharedWithItsTitle() throws Exception {
        MoreScreens.signIn("bob", "bob12345");
        MoreScreens.api("favorite.json", "id=304&kind=coupon&favorite=1&auth_token=" + AppPreferences.authKey);
        NavigationPage page = openFavorites();
        assertTrue(runUntil(() -> visibleTexts(page).contains("Free shipping on cookware"), MoreScreens.WAIT));

        // A tap reveals the coupon (its code and share button).
        ListView list = page.findViewById(R.id.favorites_list);
        // An item click on row 0 reveals the coupon, and settle lets the row redraw.
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle(page);
        // Fetches the list and row again after settle, so share is taken from the row as shown
        // after the reveal.
        View share = ((ListView) page.findViewById(R.id.favorites_list)).getChildAt(0).findViewById(R.id.share);
        share.performClick();

        // Sharing starts the send intent directly, with the coupon's title as its subject.
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Free shipping on cookware", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private static NavigationPage openFavorites() throws Exception {
        NavigationPage page = MoreScreens.open(4);
        MoreScreens.tap(page, R.id.favorites_row);
        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof FavoritesListFragment);
        return page;
    }
}
