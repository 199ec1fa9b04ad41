/*
 * Binds the welcome screen's title, message and get-started text into the target's fields, and
 * wires a tap on the surrounding get-started layout to getStartedTap; reset clears the three
 * fields again. Every lookup uses findRequiredView, so a layout missing any of these ids fails at
 * inject time, and the quoted text names the field or method in that error.
 */
package net.evlaro.android;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class OnboardingWelcome$$ViewInjector<T extends net.evlaro.android.OnboardingWelcome> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.screen_title, "field 'screenTitle'");
    target.screenTitle = finder.castView(view, R.id.screen_title, "field 'screenTitle'");
    view = finder.findRequiredView(source, R.id.screen_message, "field 'screenMessage'");
    target.screenMessage = finder.castView(view, R.id.screen_message, "field 'screenMessage'");
    view = finder.findRequiredView(source, R.id.getstarted, "field 'getStartedButton'");
    target.getStartedButton = finder.castView(view, R.id.getstarted, "field 'getStartedButton'");
    view = finder.findRequiredView(source, R.id.getstarted_layout, "method 'getStartedTap'");
    // The listener sits on getstarted_layout, not on the getstarted text, so the whole area
    // responds; the debouncing base ignores rapid repeat taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.getStartedTap();
      }
    });
  }

  @Override public void reset(T target) {
    target.screenTitle = null;
    target.screenMessage = null;
    target.getStartedButton = null;
  }
}
