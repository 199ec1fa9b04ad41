/*
 * Callback that hands a selected Coupon to whoever implements it.
 */
package net.evlaro.android.more.callbacks;

import net.evlaro.android.model.Coupon;

public interface CouponListener {
    void onCouponSelected(Coupon coupon);
}
