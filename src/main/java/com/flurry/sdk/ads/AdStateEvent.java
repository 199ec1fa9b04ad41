/*
 * Event record passed along as an AdEvent that ties an ad context to its current state and the
 * lifecycle event that occurred; its fields are public and filled in after construction.
 */
package com.flurry.sdk.ads;

public final class AdStateEvent extends AdEvent {
    public AdContext unit;
    public AdState state = AdState.kUnknown;
    public Event event;

    public AdStateEvent() {
        super("com.flurry.android.impl.ads.AdStateEvent");
    }

    public enum Event {
        kOnFetched,
        kOnFetchFailed,
        kOnRendered,
        kOnRenderFailed,
        kOnOpen,
        kOnClose,
        kOnAppExit,
        kOnClicked,
        kOnClickFailed,
        kOnImpressionLogged,
        kOnVideoCompleted,
        kOnExpanded,
        kOnCollapsed
    }
}
