/*
 * Keeps one process-wide helper around FlurryAgent. It records a debug flag and sets up the agent
 * with an API key while no session is active. Before Ice Cream Sandwich, it also starts and ends
 * sessions per context by hand. Every instance method synchronizes on the single instance, and
 * setDebugEnabled must precede startSession to affect the builder.
 */
package com.google.ads.mediation.flurry.impl;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.WeakHashMap;

public final class FlurrySessionManager {

  private static FlurrySessionManager instance;

  /**
   * Weak keys let a context that never reaches endSession be collected. An entry marks a context
   * whose manual session was started.
   */
  private final WeakHashMap<Context, Boolean> activeContexts =
          new WeakHashMap<Context, Boolean>();

  private boolean debugEnabled;

  public final synchronized void setDebugEnabled(boolean enabled) {
    this.debugEnabled = enabled;
  }

  private FlurrySessionManager() {
    // Runs once per process, since getInstance creates the instance only once.
    FlurryAgent.addOrigin("Flurry_DFP_Android", "6.8.0.r1");
  }

  public static synchronized FlurrySessionManager getInstance() {
    if (instance == null) {
      instance = new FlurrySessionManager();
    }

    return instance;
  }

  public final synchronized void startSession(Context context, String apiKey) {
    // A null or empty key, or an already active session, makes the whole call a no-op, including
    // the manual pre-ICS start.
    if (!TextUtils.isEmpty(apiKey) && !FlurryAgent.isSessionActive()) {
      FlurryAgent.a_2 builder = new FlurryAgent.a_2().a(debugEnabled);

      if (debugEnabled) {
        builder.a(Log.DEBUG);
      }

      builder.a(context, apiKey);

      // Before ICS the session is started manually, once per context.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
              activeContexts.get(context) == null) {
        activeContexts.put(context, true);
        FlurryAgent.onStartSession(context);
      }
    }
  }

  public final synchronized void endSession(Context context) {
    if (context != null) {
      // Before ICS the session is ended manually for contexts that started one
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
              activeContexts.get(context) != null) {
        activeContexts.remove(context);
        FlurryAgent.onEndSession(context);
      }
    }
  }

}
