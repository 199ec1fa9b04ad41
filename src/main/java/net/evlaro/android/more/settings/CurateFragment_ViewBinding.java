/*
 * Fills CurateFragment.screenTitle and sends debounced taps on start_saving_layout to
 * startSavingTap. unbind clears the field and the listener and may run only once.
 */
package net.evlaro.android.more.settings;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class CurateFragment_ViewBinding implements Unbinder {
  private CurateFragment target;

  private View startSavingView;

  public CurateFragment_ViewBinding(final CurateFragment target, View source) {
    this.target = target;

    target.screenTitle = Utils.findRequiredViewAsType(source, R.id.screen_title, "field 'screenTitle'", TextView.class);
    View view;
    // The fragment has no field for this view, so the binding keeps it to remove the listener in
    // unbind.
    view = Utils.findRequiredView(source, R.id.start_saving_layout, "method 'startSavingTap'");
    startSavingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.startSavingTap();
      }
    });
  }

  @Override
  public void unbind() {
    CurateFragment target = this.target;
    // A second call throws because target is nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.screenTitle = null;

    startSavingView.setOnClickListener(null);
    startSavingView = null;
  }
}
