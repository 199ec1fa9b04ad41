package net.evlaro.android;

import android.widget.AbsListView;

/**
 * Shows or hides the onboarding header by scroll direction, only after the user has
 * touch-scrolled.
 */
class RedesignedOnboarding$2 implements AbsListView.OnScrollListener {
    final RedesignedOnboarding onboarding;

    RedesignedOnboarding$2(RedesignedOnboarding onboarding) {
        this.onboarding = onboarding;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 1: the user started a touch scroll
        if (scrollState == 1) {
            this.onboarding.userScrolled = true;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Scroll callbacks before any touch scroll, such as during layout, are ignored so the
        // header stays put.
        if (this.onboarding.userScrolled) {
            // At the very top (first item flush with the grid top, or no children) the header is
            // shown and the divider hidden.
            if (firstVisibleItem == 0 && (this.onboarding.onboardingGrid.getChildCount() < 1 || this.onboarding.onboardingGrid.getChildAt(0).getTop() == 0)) {
                this.onboarding.showHeader();
                this.onboarding.topDivider.setVisibility(4);
            } else {
                // Compares the end of the visible range with the last one seen: moving from 12 to
                // 15 hides the header, 15 to 12 shows it.
                int lastVisible = firstVisibleItem + visibleItemCount;
                if (lastVisible > this.onboarding.lastVisibleItem) {
                    this.onboarding.hideHeader();
                } else if (lastVisible < this.onboarding.lastVisibleItem) {
                    this.onboarding.showHeader();
                }
                this.onboarding.lastVisibleItem = lastVisible;
            }
        }
    }
}
