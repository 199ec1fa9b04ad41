/*
 * Looks up the fragment's swipe-refresh layout and list view by id in the inflated view and
 * assigns them to the fragment's fields; unbind sets both fields back to null.
 */
package net.evlaro.android.coupons;

import androidx.annotation.CallSuper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class OnlineCouponsFragment_ViewBinding implements Unbinder {
    private OnlineCouponsFragment target;

    public OnlineCouponsFragment_ViewBinding(OnlineCouponsFragment target, View source) {
        this.target = target;

        // Each lookup fails with an error naming the field when the view is missing or has another
        // type.
        target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.coupon_detail_fragment, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
        target.couponsList = Utils.findRequiredViewAsType(source, R.id.coupons_list, "field 'couponsList'", ListView.class);
    }

    @CallSuper
    public void unbind() {
        OnlineCouponsFragment target = this.target;
        // Clearing target on the first call makes any second unbind throw.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.swipeRefreshLayout = null;
        target.couponsList = null;
    }
}
