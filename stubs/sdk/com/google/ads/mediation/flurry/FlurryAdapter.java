/*
 * Stand-in for the Flurry mediation adapter of Google Mobile Ads (not served): the app only compares
 * a native ad's mediation adapter class name with this class's name.
 */
package com.google.ads.mediation.flurry;

public final class FlurryAdapter {
}
