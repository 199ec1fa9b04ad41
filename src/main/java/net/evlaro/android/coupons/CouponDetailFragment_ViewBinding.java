/*
 * ButterKnife binding that sets CouponDetailFragment's mViewPager from the coupons_tab_pager view
 * under the given root and nulls it on unbind. findRequiredViewAsType throws if the view is
 * missing or is not a ViewPager.
 */
package net.evlaro.android.coupons;

import androidx.viewpager.widget.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class CouponDetailFragment_ViewBinding implements Unbinder {
  private CouponDetailFragment target;

  public CouponDetailFragment_ViewBinding(CouponDetailFragment target, View source) {
    this.target = target;

    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.coupons_tab_pager, "field 'mViewPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    CouponDetailFragment target = this.target;
    // Unbind works once; the first call clears the target, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
  }
}
