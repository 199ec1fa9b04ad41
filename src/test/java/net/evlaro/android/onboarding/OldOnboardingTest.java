/*
 * Drives the older two-step onboarding under Robolectric. The welcome screen must show its
 * greeting with the onboarding flag set, and its get-started tap must start OnboardingGetNotified
 * and finish the welcome screen. That screen's got-it tap must then start NavigationPage and
 * finish in turn. The Intent recorded from each screen is used to build the next activity, so the
 * steps must run in this order.
 */
package net.evlaro.android.onboarding;

import android.content.Intent;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.OnboardingGetNotified;
import net.evlaro.android.OnboardingWelcome;
import net.evlaro.android.R;
import net.evlaro.android.authorization.AuthScreens;
import net.evlaro.android.utility.SlickPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static net.evlaro.android.TestEvlaroApplication.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older onboarding, OnboardingWelcome → OnboardingGetNotified → NavigationPage (views bound by their _ViewBinding). */
@RunWith(RobolectricTestRunner.class)
public class OldOnboardingTest {

    @Test
    public void welcomeThenGetNotifiedThenTheApp() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are read.
        OnboardingWelcome welcome = Robolectric.buildActivity(OnboardingWelcome.class).setup().get();
        assertTrue(visibleTexts(welcome).toString(), visibleTexts(welcome).contains("Welcome to Evlaro"));
        // Read straight after setup, so the flag must already be true once the welcome screen is
        // showing.
        assertTrue(SlickPreferences.onboarding);
        AuthScreens.tap(welcome.findViewById(R.id.getstarted_layout));
        // getNextStartedActivity pops the Intent the tap recorded; that same Intent builds the
        // second screen below.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(OnboardingGetNotified.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        // Building from next gives the second screen exactly the Intent the welcome screen sent.
        OnboardingGetNotified notified = Robolectric.buildActivity(OnboardingGetNotified.class, next).setup().get();
        assertTrue(visibleTexts(notified).toString(), visibleTexts(notified).contains("Got it"));
        AuthScreens.tap(notified.findViewById(R.id.gotit_layout));
        Intent app = shadowOf(notified).getNextStartedActivity();
        assertEquals(NavigationPage.class.getName(), app.getComponent().getClassName());
        assertTrue(notified.isFinishing());
    }
}
