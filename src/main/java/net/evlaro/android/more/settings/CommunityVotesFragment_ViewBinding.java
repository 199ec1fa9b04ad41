/*
 * Fills CommunityVotesFragment.screenTitle and routes debounced taps on next_layout to nextTap.
 * unbind clears both and may be called only once.
 */
package net.evlaro.android.more.settings;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class CommunityVotesFragment_ViewBinding implements Unbinder {
  private CommunityVotesFragment target;

  private View nextLayoutView;

  public CommunityVotesFragment_ViewBinding(final CommunityVotesFragment target, View source) {
    this.target = target;

    target.screenTitle = Utils.findRequiredViewAsType(source, R.id.screen_title, "field 'screenTitle'", TextView.class);
    View view;
    // Only the listener uses this view, so it is saved here for unbind rather than stored in the
    // fragment.
    view = Utils.findRequiredView(source, R.id.next_layout, "method 'nextTap'");
    nextLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.nextTap();
      }
    });
  }

  @Override
  public void unbind() {
    CommunityVotesFragment target = this.target;
    // Throws on a second call, since target is cleared just below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.screenTitle = null;

    nextLayoutView.setOnClickListener(null);
    nextLayoutView = null;
  }
}
