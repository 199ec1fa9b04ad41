/*
 * Callback that hands a selected Deal to whoever implements it.
 */
package net.evlaro.android.more.callbacks;

import net.evlaro.android.model.Deal;

public interface DealListener {
	void onDealSelected(Deal deal);
}
