/*
 * Wraps an ad request and its caller's context in a fetch request, then posts it on the shared
 * event bus with the caller's request id.
 */
package com.flurry.sdk.ads;

import android.content.Context;

import java.util.Map;

public final class AdRequestDispatcher {

    public static void requestAd(AdRequestInfo adRequestInfo, Map<String, String> eventParams, Context activityContext, AdContext adContext, AdCallback callback, int externalAdRequestId) {
        // Without an activity context, ad context or callback, the request is dropped silently,
        // with no callback.
        if (activityContext == null || adContext == null || callback == null) {
            return;
        }

        AdFetchRequest request = new AdFetchRequest(adRequestInfo, eventParams, activityContext, adContext, callback);
        AdFetchEvent adFetchEvent = new AdFetchEvent();
        adFetchEvent.request = request;
        adFetchEvent.requestId = externalAdRequestId;
        EventBus.getInstance().post(adFetchEvent);
    }
}
