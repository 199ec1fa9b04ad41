/*
 * Binds WelcomeFragment's screen_title field and routes debounced taps on getstarted_layout to
 * getStartedTap; both ids must exist in the inflated view or the constructor throws.
 */
package net.evlaro.android.more.settings;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class WelcomeFragment_ViewBinding implements Unbinder {
  private WelcomeFragment target;

  private View getStartedLayoutView;

  public WelcomeFragment_ViewBinding(final WelcomeFragment target, View source) {
    this.target = target;

    View view;
    target.screenTitle = Utils.findRequiredViewAsType(source, R.id.screen_title, "field 'screenTitle'", TextView.class);
    // The row gets no target field, only a listener, so the description names the method alone.
    view = Utils.findRequiredView(source, R.id.getstarted_layout, "method 'getStartedTap'");
    getStartedLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.getStartedTap();
      }
    });
  }

  @Override
  public void unbind() {
    WelcomeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.screenTitle = null;

    getStartedLayoutView.setOnClickListener(null);
    getStartedLayoutView = null;
  }
}
