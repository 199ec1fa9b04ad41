/*
 * Binds the onboarding screen's title, message and got-it text into the target's fields, and wires
 * a tap on the surrounding got-it layout to gotItTap; reset clears the three fields again. Every
 * lookup uses findRequiredView, so a layout missing any of these ids fails at inject time, and the
 * quoted text names the field or method in that error.
 */
package net.evlaro.android;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class OnboardingGetNotified$$ViewInjector<T extends net.evlaro.android.OnboardingGetNotified> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.screen_title, "field 'screenTitle'");
    target.screenTitle = finder.castView(view, R.id.screen_title, "field 'screenTitle'");
    view = finder.findRequiredView(source, R.id.screen_message, "field 'screenMessage'");
    target.screenMessage = finder.castView(view, R.id.screen_message, "field 'screenMessage'");
    view = finder.findRequiredView(source, R.id.gotit, "field 'gotItButton'");
    target.gotItButton = finder.castView(view, R.id.gotit, "field 'gotItButton'");
    view = finder.findRequiredView(source, R.id.gotit_layout, "method 'gotItTap'");
    // The listener sits on gotit_layout, not on the gotit text, so the whole area responds; the
    // debouncing base ignores rapid repeat taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.gotItTap();
      }
    });
  }

  @Override public void reset(T target) {
    target.screenTitle = null;
    target.screenMessage = null;
    target.gotItButton = null;
  }
}
