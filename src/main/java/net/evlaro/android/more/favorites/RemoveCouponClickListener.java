/*
 * Passed to FavoritesListAdapter; the fragment's implementation removes the coupon from favorites.
 */
package net.evlaro.android.more.favorites;

import net.evlaro.android.model.Coupon;

public interface RemoveCouponClickListener {
    void removeCoupon(Coupon coupon);
}
