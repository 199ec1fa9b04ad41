/*
 * Binds FrontpageTabFragment.mDealsList to the RecyclerView found under the source view and clears
 * that field on unbind; a missing view makes the lookup throw, and a second unbind throws
 * IllegalStateException.
 */
package net.evlaro.android.deals;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class FrontpageTabFragment_ViewBinding implements Unbinder {
  private FrontpageTabFragment target;

  public FrontpageTabFragment_ViewBinding(FrontpageTabFragment target, View source) {
    this.target = target;

    target.mDealsList = Utils.findRequiredViewAsType(source, R.id.deals_list, "field 'mDealsList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    FrontpageTabFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDealsList = null;
  }
}
