package net.evlaro.android.deals;

import net.evlaro.android.model.Deal;

public interface DealClickListener {

    void onDealClick(Deal deal, boolean featured, int position);
}
