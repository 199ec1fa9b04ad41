/*
 * Walks the store-then-category picker from sign-in to the app. The onboarding-after-registration
 * setting is switched on, a sign-in is made, and the Intent it starts opens RedesignedOnboarding.
 * The test waits for three store cells with logos, then types into the search to narrow them and
 * picks the one left. It continues to the category step, picks a category and continues again. It
 * then checks the picks saved through AppUtils, the completion flag and the start of
 * NavigationPage. The tall screen set by @Config gives the grid room to lay out its cells, which
 * the child-count checks read.
 */
package net.evlaro.android.onboarding;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.RedesignedOnboarding;
import net.evlaro.android.authorization.AuthScreens;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppSettings;
import net.evlaro.android.utility.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * After signing in with onboarding after registration on, the store/category picker (RedesignedOnboarding) opens:
 * suggestions come from the stand-in's categorysuggest, the search narrows them, the picks are kept, and it ends in the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class RedesignedOnboardingTest {

    @Test
    public void picksStoresThenCategoriesAndOpensTheApp() throws Exception {
        // Set before signing in; the Intent that the sign-in then starts is the one used to open
        // the picker below.
        AppSettings.putBoolean(AppSettings.KEY_ONBOARDING_AFTER_REGISTRATION, true);
        // get() yields the signed-in activity, whose next started Intent is popped and handed to
        // the picker.
        Intent next = shadowOf(AuthScreens.signInWithLink("alice", null).get()).getNextStartedActivity();
        RedesignedOnboarding picker = Robolectric.buildActivity(RedesignedOnboarding.class, next).setup().get();
        GridView grid = picker.findViewById(R.id.onboarding_grid);
        // The three stores of the stand-in, each shown by its logo.
        assertTrue(runUntil(() -> grid.getChildCount() == 3 && logosShown(grid), AuthScreens.WAIT));
        assertEquals(picker.getString(R.string.explicit_onboarding_stores_header), ((TextView) picker.findViewById(R.id.onboarding_header)).getText().toString());

        // The search narrows the stores to the stand-in's suggestions for it (Threadline, 103).
        ((EditText) picker.findViewById(R.id.onboarding_search)).setText("thread");
        // The narrowed grid is waited for with runUntil, like the first load, rather than read at
        // once.
        assertTrue(runUntil(() -> grid.getChildCount() == 1 && logosShown(grid), AuthScreens.WAIT));
        // Clicking the cell marks it picked, which shows as its checkmark turning visible.
        grid.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.checkmark).getVisibility());

        AuthScreens.tap(picker.findViewById(R.id.continue_button));
        // After continuing, the same grid holds category cells; cellTexts keeps grid order, so
        // Tech, Home, Apparel is checked in that order.
        assertTrue(runUntil(() -> cellTexts(grid).equals(List.of("Tech", "Home", "Apparel")), AuthScreens.WAIT));
        assertEquals(picker.getString(R.string.explicit_onboarding_categories_header), ((TextView) picker.findViewById(R.id.onboarding_header)).getText().toString());
        // Index 1 is Home in the order just checked.
        grid.getChildAt(1).performClick();

        AuthScreens.tap(picker.findViewById(R.id.continue_button));
        Set<Integer> picks = AppUtils.getOnboardingSelections(picker);
        // The expected set pairs the store 103 picked above with the category id 2; set equality
        // ignores the order of picks.
        assertEquals(Set.of(103, 2), picks);
        assertTrue(AppConfig.onboardingComplete);
        Intent app = shadowOf(picker).getNextStartedActivity();
        assertEquals(NavigationPage.class.getName(), app.getComponent().getClassName());
        assertTrue(picker.isFinishing());
    }

    /**
     * True only when every cell's image area is visible; an empty grid also passes, so each caller
     * pairs it with a child-count check.
     */
    static boolean logosShown(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.image_area).getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** The name each category cell shows. */
    static List<String> cellTexts(GridView grid) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            TextView name = cell.findViewById(R.id.category_name);
            // A cell without a name view adds an empty string, so the list keeps one entry per
            // cell and its indices match grid positions.
            texts.add(name == null ? "" : name.getText().toString());
        }
        return texts;
    }
}
