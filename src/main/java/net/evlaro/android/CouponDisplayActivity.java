/*
 * Hosts the coupon detail screen by supplying its content and right-menu layouts to SlickActivity.
 */
package net.evlaro.android;

public class CouponDisplayActivity extends SlickActivity{
	@Override
	protected int getLayoutId() {
		return R.layout.coupon_display_activity;
	}

    @Override
	protected int getRightMenuId() {
		return R.layout.right_menu;
	}
}
