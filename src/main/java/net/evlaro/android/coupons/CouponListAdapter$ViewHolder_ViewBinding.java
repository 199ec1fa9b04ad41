/*
 * ButterKnife binding for a CouponListAdapter row holder. The constructor fills the logo, name and
 * coupon-count views from the row view and throws if any of them is missing or of the wrong type;
 * unbind sets them back to null.
 */
package net.evlaro.android.coupons;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class CouponListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private CouponListAdapter.ViewHolder target;

  public CouponListAdapter$ViewHolder_ViewBinding(CouponListAdapter.ViewHolder target, View source) {
    this.target = target;

    target.storeImage = Utils.findRequiredViewAsType(source, R.id.store_image, "field 'storeImage'", ImageView.class);
    target.storeName = Utils.findRequiredViewAsType(source, R.id.store_name, "field 'storeName'", TextView.class);
    target.nbrCoupons = Utils.findRequiredViewAsType(source, R.id.nbr_coupons, "field 'nbrCoupons'", TextView.class);
  }

  @Override
  public void unbind() {
    CouponListAdapter.ViewHolder target = this.target;
    // Unbind works only once, because the first call clears the target and a second call then
    // throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.storeImage = null;
    target.storeName = null;
    target.nbrCoupons = null;
  }
}
