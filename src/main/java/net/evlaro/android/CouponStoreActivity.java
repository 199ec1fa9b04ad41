/*
 * Hosts the coupon store screen by supplying its layout.
 */
package net.evlaro.android;

public class CouponStoreActivity extends SlickActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.coupon_store_activity;
    }
}
