/* Stand-in for the Google Mobile Ads PublisherAdRequest (play-services-ads, not served): a request's custom targeting. */
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

/**
 * Only string custom targeting is kept, while the real request carries other options too.
 */
public final class PublisherAdRequest {
    private final Bundle customTargeting;

    private PublisherAdRequest(Bundle customTargeting) {
        this.customTargeting = customTargeting;
    }

    public Bundle getCustomTargeting() {
        return customTargeting;
    }

    public static final class Builder {
        private final Bundle customTargeting = new Bundle();

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(new Bundle(customTargeting));
        }
    }
}
