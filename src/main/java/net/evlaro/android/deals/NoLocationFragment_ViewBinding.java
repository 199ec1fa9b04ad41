/*
 * Attaches a debounced click listener to the settings view that calls the fragment's
 * gotoSettingsTap, and keeps the view so unbind can later remove that same listener.
 */
package net.evlaro.android.deals;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class NoLocationFragment_ViewBinding implements Unbinder {
  private NoLocationFragment target;

  private View gotoSettingsView;

  public NoLocationFragment_ViewBinding(final NoLocationFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.goto_settings, "method 'gotoSettingsTap'");
    gotoSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.gotoSettingsTap();
      }
    });
  }

  @Override
  public void unbind() {
    NoLocationFragment target = this.target;
    // A null target means unbind already ran; because target is cleared before the listener is
    // removed, a repeat call throws rather than reaching the nulled view.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    gotoSettingsView.setOnClickListener(null);
    gotoSettingsView = null;
  }
}
