package net.evlaro.android.more.favorites;

import net.evlaro.android.model.Coupon;

/**
 * Passed to FavoritesListAdapter; the fragment shares the coupon's title and link.
 */
public interface ShareCouponClickListener {
    void shareCoupon(Coupon coupon);
}
