/*
 * Adapts a DoneListener to the as.b_2 callback by forwarding a() to onDone. The listener must be
 * non-null, since a() calls it unchecked.
 */
package com.flurry.sdk.ads;

import com.flurry.sdk.as;

public final class DoneListenerAdapter
    implements as.b_2 {
  final AdHelper.AssetMapProvider.DoneListener listener;

  public DoneListenerAdapter(AdHelper.AssetMapProvider.DoneListener doneListener) {
    this.listener = doneListener;
  }

  @Override
  public final void a() {
    this.listener.onDone();
  }
}
