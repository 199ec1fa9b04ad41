/*
 * Re-evaluates whether a geo check is needed and leaves a running check alone. When neither
 * consent flag is set, it starts a fresh check from any other state, including RESOLVED. Otherwise
 * it resets to IDLE, recomputes the request type and replays queued requests without a network
 * call.
 */
package com.flurry.sdk.ads;

import com.flurry.sdk.ads.az;
import com.flurry.sdk.ads.ck;

public final class GeoRecheckTask
    extends ck {
  final GeoConsentGate gate;

  public GeoRecheckTask(GeoConsentGate gate) {this.gate = gate;}

  @Override
  public final void a() {
    if (this.gate.geoState == GeoConsentGate.GeoState.CHECKING) {
      az.a(3, GeoConsentGate.LOG_TAG, "Geo check is under process");
    } else if ((!GeoConsentGate.isLicnConsent()) && (!GeoConsentGate.isGdprConsent())) {
      az.a(3, GeoConsentGate.LOG_TAG, "Geo check is required");
      az.a(3, GeoConsentGate.LOG_TAG, "Init geo check");
      this.gate.geoState = GeoConsentGate.GeoState.CHECKING;
      this.gate.retryCount = 0;
      this.gate.checkGeoLocation();
    } else {
      az.a(3, GeoConsentGate.LOG_TAG, "Geo check is not required");
      this.gate.geoState=GeoConsentGate.GeoState.IDLE;
      this.gate.refreshRequestType();
      this.gate.processCachedRequests();
    }
  }
}
