/*
 * Connects CouponsFragment's topLevelLayout and couponsList to their views in the given source by
 * id. unbind later sets both fields back to null.
 */
package net.evlaro.android.coupons;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class CouponsFragment_ViewBinding implements Unbinder {
  private CouponsFragment target;

  public CouponsFragment_ViewBinding(CouponsFragment target, View source) {
    this.target = target;

    // ButterKnife's findRequiredViewAsType fails if the id is missing from source or the view is
    // not of the requested type.
    target.topLevelLayout = Utils.findRequiredViewAsType(source, R.id.coupon_fragment, "field 'topLevelLayout'", RelativeLayout.class);
    target.couponsList = Utils.findRequiredViewAsType(source, R.id.coupons_list, "field 'couponsList'", ListView.class);
  }

  @Override
  public void unbind() {
    CouponsFragment target = this.target;
    // Each binding can be cleared only once; a second unbind throws because target is already
    // null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topLevelLayout = null;
    target.couponsList = null;
  }
}
