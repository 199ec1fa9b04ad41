/*
 * Hosts the coupon list and routes incoming coupon links. A URL naming a coupon or a coupon store
 * with a positive id opens the matching screen on top of the list. The back key is offered to the
 * list fragment first.
 */
package net.evlaro.android;

import android.content.Intent;
import android.os.Bundle;

import net.evlaro.android.util.SlickURL;

public class CouponListActivity extends SlickActivity{
    private CouponListFragment couponFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.coupon_list_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SlickURL url = new SlickURL(getIntent());
        if(url.getType() == SlickURL.TYPE.COUPON && url.getId() > 0){
            startActivity(new Intent(this, CouponDisplayActivity.class).putExtra("coupon_id", url.getId()));
        }else if(url.getType() == SlickURL.TYPE.COUPON_STORE && url.getId() > 0){
            startActivity(new Intent(this, CouponStoreActivity.class).putExtra("coupon_store_id", url.getId()));
        }
        couponFragment = (CouponListFragment)getSupportFragmentManager().findFragmentById(R.id.coupon_fragment);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SlickURL url = new SlickURL(intent);
        // A new intent here only handles coupon links; store links are acted on only in onCreate.
        if(url.getType() == SlickURL.TYPE.COUPON && url.getId() > 0){
            startActivity(new Intent(this, CouponDisplayActivity.class).putExtra("coupon_id", url.getId()));
        }
    }

    @Override
    public void onBackPressed() {
        // Falls back to the normal back action when the fragment is absent or does not handle the
        // press.
        if(couponFragment == null || !couponFragment.overrideBackPressed()){
            super.onBackPressed();
        }
    }
}
