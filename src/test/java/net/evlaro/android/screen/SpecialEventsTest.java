package net.evlaro.android.screen;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.SpecialEventsActivity;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.deals.DealDetailFragment;
import net.evlaro.android.widgets.CarouselWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.List;

import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static net.evlaro.android.TestEvlaroApplication.settle;
import static net.evlaro.android.TestEvlaroApplication.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Black Friday hub as its link opens it from NavigationPage: three tabs of server-driven
 * screens (a carousel and deals, best deals, ad scans), a deal opened over them, and Back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class SpecialEventsTest {

    private static final Duration WAIT = Duration.ofSeconds(15);

    /**
     * The carousel animates without end (MotionLayout and its progress bars redraw every frame):
     * frames run as the test clock moves, not all at one instant.
     */
    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void blackFridayLinkOpensTheHubWithItsTabsAndADealOverThem() throws Exception {
        NavigationPage page = TestEvlaroApplication.launch(null);
        page.handleDeepLink("evlaro://blackfriday/best-deals");
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(SpecialEventsActivity.class.getName(), started.getComponent().getClassName());
        SpecialEventsActivity hub = Robolectric.buildActivity(SpecialEventsActivity.class, started).setup().get();

        // The link picks the Best Deals tab; its page is the popular deals.
        assertTrue(visibleTexts(hub).toString(), runUntil(() -> visibleTexts(hub).contains("Smartphone 128GB Unlocked"), WAIT));
        assertTrue(visibleTexts(hub).containsAll(List.of("Black Friday", "Best Deals", "Ad Scans")));

        // The Black Friday tab starts with the carousel (one card a carousel row of the server), then the front page deals.
        ((com.google.android.material.tabs.TabLayout) hub.findViewById(R.id.tablayout)).getTabAt(0).select();
        assertEquals(0, ((androidx.viewpager.widget.ViewPager) hub.findViewById(R.id.tab_pager)).getCurrentItem());
        assertTrue(runUntil(() -> findCarousel(hub.getWindow().getDecorView()) != null, WAIT));
        CarouselWidget carousel = findCarousel(hub.getWindow().getDecorView());
        assertEquals(2, carousel.getCards().size());
        assertTrue(hasText(carousel.getCards().get(0).getView(), "Acme Electronics coupons"));
        assertTrue(hasText(carousel.getCards().get(1).getView(), "HomeMart coupons"));

        // A deal opens over the tabs; Back closes it again.
        View row = findRowWithText(hub.getWindow().getDecorView(), "Acme 15-inch Laptop 16GB/512GB");
        assertNotNull(row);
        row.performClick();
        settle(hub);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.screen_type_fragment).getVisibility());
        assertTrue(hub.getSupportFragmentManager().findFragmentById(R.id.screen_type_fragment) instanceof DealDetailFragment);

        hub.onBackPressed();
        settle(hub);
        assertEquals(View.GONE, hub.findViewById(R.id.screen_type_fragment).getVisibility());
    }

    static CarouselWidget findCarousel(View v) {
        if (v instanceof CarouselWidget && v.isShown()) {
            return (CarouselWidget) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                CarouselWidget c = findCarousel(((android.view.ViewGroup) v).getChildAt(i));
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    /** The list row (a RecyclerView child) that shows text. */
    static View findRowWithText(View v, String text) {
        if (v instanceof RecyclerView && v.isShown()) {
            RecyclerView list = (RecyclerView) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (hasText(list.getChildAt(i), text)) {
                    return list.getChildAt(i);
                }
            }
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View r = findRowWithText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (hasText(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
