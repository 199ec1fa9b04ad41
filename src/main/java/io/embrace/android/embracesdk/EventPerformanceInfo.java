/*
 * Adds a list of network calls to the parent performance info. Instances come only from
 * newBuilder(), withNetworkCalls and build(); the private constructor lets the parent take its
 * fields from the builder, then keeps the list reference.
 */
package io.embrace.android.embracesdk;

import e.c.f.y.c_2;

import java.util.List;

final class EventPerformanceInfo extends PerformanceInfo {

    @c_2("nr")
    private final List<NetworkCallV2> networkCalls;

    static class Builder extends PerformanceInfo.Builder {
        private List<NetworkCallV2> networkCalls;

        /**
         * Private, so builders are obtained only through newBuilder().
         */
        private Builder() {
        }

        public Builder withNetworkCalls(List<NetworkCallV2> networkCalls) {
            this.networkCalls = networkCalls;
            return this;
        }

        public EventPerformanceInfo build() {
            return new EventPerformanceInfo(this);
        }
    }

    public static EventPerformanceInfo.Builder newBuilder() {
        return new EventPerformanceInfo.Builder();
    }

    private EventPerformanceInfo(EventPerformanceInfo.Builder builder) {
        super(builder);
        networkCalls = builder.networkCalls;
    }
}
