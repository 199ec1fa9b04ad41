/*
 * Connects NoCouponFragment's titleIcon to the no-data icon view in source. unbind sets the field
 * back to null.
 */
package net.evlaro.android.coupons;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class NoCouponFragment_ViewBinding implements Unbinder {
  private NoCouponFragment target;

  public NoCouponFragment_ViewBinding(NoCouponFragment target, View source) {
    this.target = target;

    target.titleIcon = Utils.findRequiredViewAsType(source, R.id.no_data_icon, "field 'titleIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    NoCouponFragment target = this.target;
    // A second unbind call throws, because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleIcon = null;
  }
}
