/*
 * Passed to FavoritesListAdapter; the fragment removes the deal with type localdeal.
 */
package net.evlaro.android.more.favorites;

import net.evlaro.android.model.Deal;

public interface RemoveLocalDealClickListener {
    void removeLocalDeal(Deal deal);
}
