/*
 * Assigns the ListView found under the source view to LocalTabFragment.dealsList, the field
 * ButterKnife.bind fills in onCreateView, and clears it on unbind, which may run only once before
 * it throws IllegalStateException.
 */
package net.evlaro.android.deals;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class LocalTabFragment_ViewBinding implements Unbinder {
  private LocalTabFragment target;

  public LocalTabFragment_ViewBinding(LocalTabFragment target, View source) {
    this.target = target;

    target.dealsList = Utils.findRequiredViewAsType(source, R.id.deals_list, "field 'dealsList'", ListView.class);
  }

  @Override
  public void unbind() {
    LocalTabFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dealsList = null;
  }
}
