/*
 * Chooses whether ad requests run as standard or limited, using the current consent and, when
 * consent alone does not allow standard, a remote check of whether the user is in the EU. Work
 * runs in tasks posted through postOnBackgroundHandler, and requests that arrive while geoResolved
 * is false or a check is running wait in pendingRequests. A check makes up to two HTTP attempts,
 * and both outcomes end in onGeoCheckFinished, which settles requestType and replays the queue. A
 * change of request type or of consent clears the ad and asset caches.
 */
package com.flurry.sdk.ads;

import com.flurry.android.FlurryAdModule;
import com.flurry.android.FlurryAgent;
import com.flurry.android.c;
import com.flurry.sdk.ads.az;
import com.flurry.sdk.ads.bd;
import com.flurry.sdk.ads.be;
import com.flurry.sdk.ads.bg;
import com.flurry.sdk.ads.by;
import com.flurry.sdk.ads.ck;
import com.flurry.sdk.ads.ik;
import com.flurry.sdk.ads.iq;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class GeoConsentGate
    implements AdHelper.CallbackHolder.ConsentListener {
  public static final String LOG_TAG = GeoConsentGate.class.getSimpleName();
  private static GeoConsentGate instance;
  /**
   * Starts as UNKNOWN, so the first refreshRequestType sets a type without clearing caches, and
   * applyConsent skips its consent comparison.
   */
  private RequestType requestType = RequestType.UNKNOWN;
  public boolean geoResolved;
  int geoState = GeoState.IDLE;
  /**
   * Reset to 0 whenever a check starts; once it reaches 2, the next attempt marks the check FAILED
   * instead.
   */
  int retryCount;
  boolean userFromEu = true;
  public ik.a_2 geoListener;
  private List<RequestCallback> pendingRequests = new ArrayList<>();
  public c consent;
  public long geoCheckTime = -1L;
  public long lastUpdateTime = -1L;
  /**
   * Set when consent changes before or during a check, so onGeoCheckFinished runs applyConsent
   * instead of refreshRequestType.
   */
  private boolean needsRefresh;

  private GeoConsentGate() {
    this.geoResolved = false;
    this.needsRefresh = false;
  }


  public static synchronized GeoConsentGate getInstance() {
    if (instance == null) {
      instance = new GeoConsentGate();
    }
    return instance;
  }

  /**
   * A FAILED check is restarted first, which leaves geoState CHECKING, so that request is queued.
   * Otherwise geoResolved and geoState decide whether the callback is queued or dispatched at once
   * by the current requestType.
   */
  public final void requestAd(final RequestCallback callback) {

    FlurryAdModule.getInstance().postOnBackgroundHandler(new ck() {
      @Override
      public final void a() {

        if (geoState == GeoState.FAILED) {
          az.a(3, LOG_TAG, "Geo check failed, restart geo check");
          az.a(3, LOG_TAG, "Init geo check");
          geoState = GeoState.CHECKING;
          retryCount = 0;
          checkGeoLocation();
        }
        if ((!geoResolved) || (geoState == GeoState.CHECKING)) {
          az.a(3, LOG_TAG, "Hold ad request until Flurry geo check has completed");
          if (geoListener != null) {
            if (!geoResolved) {
              ik.a_2 listener = geoListener;
            } else {
              ik.a_2 listener = geoListener;
            }
          }
          pendingRequests.add(callback);
        } else {
          az.a(3, LOG_TAG, "Process ad request");
          dispatchRequest(callback);
        }
      }
    });
  }

  @Override
  public final void onConsentUpdated() {
    az.c(LOG_TAG, "Consent is updated");
    FlurryAdModule.getInstance().postOnBackgroundHandler(new ck() {
      @Override
      public final void a() {
        if (geoState == GeoState.CHECKING) {
          az.a(3, LOG_TAG, "Geo check is under process");
          needsRefresh = true;
        } else if ((!isLicnConsent()) && (!isGdprConsent()) &&
                   (geoState == GeoState.IDLE)) {
          az.a(3, LOG_TAG, "Geo check is required");
          needsRefresh = true;
          az.a(3, LOG_TAG, "Init geo check");
          geoState = GeoState.CHECKING;
          retryCount = 0;
          checkGeoLocation();
        } else {
          az.a(3, LOG_TAG, "Geo check is not required");
          applyConsent();
        }
      }
    });
  }

  /**
   * Each call posts one attempt; retryCount rises before the request is sent, and a non-2xx code
   * or an unparsable body calls back here. Starting from 0, that gives two attempts, then FAILED
   * and onGeoCheckFinished.
   */
  final void checkGeoLocation() {
    FlurryAdModule.getInstance().postOnBackgroundHandler(new ck() {
      @Override
      public final void a() {

        if (retryCount >= 2) {
          az.a(3, LOG_TAG, "Http request for geo check failed");
          az.a(3, LOG_TAG, "Geo check failed");

          geoState = GeoState.FAILED;

          onGeoCheckFinished();
        } else {
          bd request = new bd();
          request.f = "https://service.cmp.oath.com/cmp/v0/location/eu";
          request.g = bg.a_2.kPost;
          request.n = 100000;
          request.a("Origin", "FlurrySDK");
          request.d = new by();
          request.a = new bd.a_2() {
            @Override
            public final void a(bd request, Object data) {
              String response = (String) data;
              int code = request.l;
              az.a(3, LOG_TAG, "Response code: " + code);
              if ((code < 200) || (code >= 300)) {
                az.a(3, LOG_TAG, "Geo check failed, restart geo check");
                checkGeoLocation();
              } else {
                try {
                  JSONObject jsonObj = JSONObjectInstrumentation.init(response);
                  // The body must be JSON with a boolean result field; anything else counts as a
                  // failed attempt.
                  boolean isUserFromEu = jsonObj.getBoolean("result");
                  az.a(3, LOG_TAG, "Geo check succeed, isUserFromEu: " + isUserFromEu);
                  // State is not changed here; GeoResolvedTask sets it when it runs and then calls
                  // onGeoCheckFinished.
                  FlurryAdModule.getInstance().postOnBackgroundHandler(new GeoResolvedTask(GeoConsentGate.this, isUserFromEu));

                  az.a(3, LOG_TAG, "isUserFromEu: " + isUserFromEu);
                } catch (Exception e) {
                  e.printStackTrace();
                  az.a(3, LOG_TAG, "Geo check failed, restart geo check");
                  checkGeoLocation();
                }
              }
            }
          };
          retryCount += 1;
          be.a().a(GeoConsentGate.this, request);
        }
      }
    });
  }

  final void onGeoCheckFinished() {
    az.a(3, LOG_TAG, "Process ad request after geo check");
    // A consent change seen during the check wins, since applyConsent both compares consent and
    // sets the type; otherwise only the type is recomputed. Queued requests then go out with that
    // type.
    if (this.needsRefresh) {
      applyConsent();
      this.needsRefresh = false;
    } else {
      refreshRequestType();
    }
    processCachedRequests();
  }

  public final void processCachedRequests() {
    if (!this.pendingRequests.isEmpty()) {
      az.a(3, LOG_TAG, "Process cached ad request, size: " + this.pendingRequests.size());
      for (RequestCallback request : this.pendingRequests) {
        dispatchRequest(request);
      }
      this.pendingRequests.clear();
    }
  }

  /**
   * Caches are cleared only on a switch between STANDARD and LIMITED. Example: with LIMITED set, a
   * consent in GDPR scope gives STANDARD and clears both caches.
   */
  final void refreshRequestType() {
    az.a(3, LOG_TAG, "Refresh ad request type, previous type: " + this.requestType.name());
    RequestType newType;
    if (isStandardAllowed()) {
      newType = RequestType.STANDARD;
    } else {
      newType = RequestType.LIMITED;
    }
    if ((this.requestType != RequestType.UNKNOWN) &&
        (this.requestType != newType)) {
      cleanAdCache();
    }
    this.requestType = newType;
    az.a(3, LOG_TAG, "Refresh ad request type, new type: " + this.requestType.name());
  }

  /**
   * The comparison runs only once a type is set. Two nulls count as unchanged, a null new consent
   * against a stored one counts as changed, and equal objects count as unchanged. The type is then
   * set without refreshRequestType's switch check.
   */
  private void applyConsent() {

    boolean consentUpdated = true;
    if (this.requestType != RequestType.UNKNOWN) {
      c newConsent = FlurryAgent.getFlurryConsent();
      if (newConsent == null) {
        if (this.consent == null) {
          consentUpdated = false;
        }
      }
      else if (newConsent.equals(this.consent)) {
        consentUpdated = false;
      }
      if (consentUpdated) {
        az.a(3, LOG_TAG, "New consent is different with previous one");
        cleanAdCache();
        this.consent = FlurryAgent.getFlurryConsent();
      }
    }
    this.requestType = (isStandardAllowed() ? RequestType.STANDARD : RequestType.LIMITED);
    az.c(LOG_TAG, "Ad request type: " + this.requestType.name());
  }

  private static void cleanAdCache() {
    az.c(LOG_TAG, "Clean ad cache");
    FlurryAdModule.getInstance().getAdCacheManager().a();
    FlurryAdModule.getInstance().getAssetCacheManager().c();
  }

  /**
   * Anything but STANDARD, including UNKNOWN, is dispatched as limited.
   */
  private void dispatchRequest(RequestCallback callback) {

    if (this.requestType == RequestType.STANDARD) {
      az.a(3, LOG_TAG, "Process standard ad request");
      callback.onStandard();
    } else {
      az.a(3, LOG_TAG, "Process limited ad request");
      callback.onLimited();
    }
  }

  /**
   * False for null consent or for any consent that is not an iq.
   */
  static boolean isLicnConsent() {
    c consent = FlurryAgent.getFlurryConsent();
    return (consent != null) && ((consent instanceof iq)) &&

           (((iq) consent).isLICNEnabled());
  }

  static boolean isGdprConsent() {
    c consent = FlurryAgent.getFlurryConsent();
    return (consent != null) && (consent.isGdprScope());
  }

  /**
   * Either consent flag allows standard on its own; otherwise only a RESOLVED check with a non-EU
   * user does, so IDLE, CHECKING and FAILED give limited.
   */
  private boolean isStandardAllowed() {
    return (isLicnConsent()) || (isGdprConsent()) ||
           ((this.geoState == GeoState.RESOLVED) && (!this.userFromEu));
  }

  static final class GeoState {
    public static final int IDLE = 1;
    public static final int CHECKING = 2;
    public static final int RESOLVED = 3;
    public static final int FAILED = 4;
    private static final int[] VALUES = {IDLE,
                                         CHECKING,
                                         RESOLVED,
                                         FAILED};
  }

  enum RequestType {
    UNKNOWN,
    STANDARD,
    LIMITED;

    private RequestType() {
    }
  }

  public interface RequestCallback {
    void onStandard();

    void onLimited();
  }
}
