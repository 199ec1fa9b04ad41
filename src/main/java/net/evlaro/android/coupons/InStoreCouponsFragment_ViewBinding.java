/*
 * Connects InStoreCouponsFragment's swipeRefreshLayout and couponsList to their views in source by
 * id. unbind sets both fields back to null, and it can be called only once.
 */
package net.evlaro.android.coupons;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class InStoreCouponsFragment_ViewBinding implements Unbinder {
  private InStoreCouponsFragment target;

  public InStoreCouponsFragment_ViewBinding(InStoreCouponsFragment target, View source) {
    this.target = target;

    // Each lookup fails if its id is missing from source or the view there is of another type, so
    // the layout must contain both ids.
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.coupon_detail_fragment, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.couponsList = Utils.findRequiredViewAsType(source, R.id.coupons_list, "field 'couponsList'", ListView.class);
  }

  @Override
  public void unbind() {
    InStoreCouponsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeRefreshLayout = null;
    target.couponsList = null;
  }
}
