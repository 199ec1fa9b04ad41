/*
 * Callback through which the coupon adapter hands a coupon to its host for sharing.
 */
package net.evlaro.android.coupons;

import net.evlaro.android.model.Coupon;

public interface CouponShareListener {

	public void onShare(Coupon coupon);
	
}
