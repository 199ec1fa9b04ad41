/*
 * Adapts a ConsentListener to the bi.a_2 callback by forwarding a() to onConsentUpdated, and skips
 * the call when the listener is null.
 */
package com.flurry.sdk.ads;

import com.flurry.sdk.bi;

public final class CallbackAdapter
    implements bi.a_2 {
  final AdHelper.CallbackHolder.ConsentListener callback;

  public CallbackAdapter(AdHelper.CallbackHolder.ConsentListener consentListener) {
    this.callback = consentListener;
  }

  @Override
  public final void a() {
    if (this.callback != null) {
      this.callback.onConsentUpdated();
    }
  }
}
