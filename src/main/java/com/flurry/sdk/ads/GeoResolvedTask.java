/*
 * Records a successful geo answer by setting RESOLVED and the EU flag before onGeoCheckFinished,
 * so the request type is computed from them.
 */
package com.flurry.sdk.ads;

import com.flurry.sdk.ads.ck;

final class GeoResolvedTask
    extends ck {
  final GeoConsentGate gate;
  final boolean fromEu;

  GeoResolvedTask(GeoConsentGate gate, boolean fromEu) {
    this.gate = gate;
    this.fromEu = fromEu;
  }

  @Override
  public final void a() {
    this.gate.geoState = GeoConsentGate.GeoState.RESOLVED;
    this.gate.userFromEu = this.fromEu;
    this.gate.onGeoCheckFinished();
  }
}
