/*
 * Callback that adapters call with the deal whose row was tapped.
 */
package net.evlaro.android.deals;

import net.evlaro.android.model.Deal;

public interface DealItemClickListener {
	public void onItemClick(final Deal deal);
}
