/*
 * Callback that a deal list row uses to report a tapped deal and its position.
 */
package net.evlaro.android.deals;

import net.evlaro.android.model.Deal;

public interface DealClickListener {

    void onDealClick(Deal deal, boolean jumpToLastPost, int position);
}
