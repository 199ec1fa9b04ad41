/*
 * Callback the coupon list adapter calls with the coupon whose share button was tapped.
 */
package net.evlaro.android.coupons;

import net.evlaro.android.model.Coupon;

public interface CouponClickListener {
    public void onItemClick(Coupon coupon);
}
