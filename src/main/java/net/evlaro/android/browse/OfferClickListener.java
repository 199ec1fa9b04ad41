/*
 * Turns a tap on an offer into an asynchronous thread lookup. The offer's id goes into a request
 * parameter map, and the request is enqueued with a ThreadResponseCallback that holds this
 * listener, so the response can reach the fragment and its activity.
 */
package net.evlaro.android.browse;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.StoreScreen;

class OfferClickListener implements View.OnClickListener {

    final BrowseStoreDetailTabFragment fragment;
    final StoreScreen.Offer offer;

    OfferClickListener(BrowseStoreDetailTabFragment fragment, StoreScreen.Offer offer) {
        this.fragment = fragment;
        this.offer = offer;
    }

    @Override
    public void onClick(View v) {
        loadThreadAndOpen(v);
    }

    private void loadThreadAndOpen(View v) {
        Map<String, Object> params = new HashMap<>();

        // The id is the only request parameter.
        params.put("id", offer.getId());

        EvlaroApplication.instance.getApiService().getThread(params).enqueue(new ThreadResponseCallback(this));
    }
}
