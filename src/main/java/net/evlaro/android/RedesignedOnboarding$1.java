package net.evlaro.android;

import android.view.MotionEvent;
import android.view.View;

import net.evlaro.android.utility.UiUtils;

/**
 * Any touch on the attached view drops focus from the search box and hides the keyboard.
 */
class RedesignedOnboarding$1 implements View.OnTouchListener {
    final RedesignedOnboarding onboarding;

    RedesignedOnboarding$1(RedesignedOnboarding onboarding) {
        this.onboarding = onboarding;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        this.onboarding.onboardingSearch.clearFocus();
        UiUtils.hideKeyboard(v.getContext(), v);
        // Returning false leaves the event unconsumed, so normal touch handling such as scrolling
        // still runs.
        return false;
    }
}
