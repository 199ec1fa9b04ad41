/* Stand-in for MoPub's RequestParameters (MoPub SDK, not served): targeting keywords of an ad request. */
package com.mopub.nativeads;

public class RequestParameters {
    private final String keywords;

    private RequestParameters(String keywords) {
        this.keywords = keywords;
    }

    public String getKeywords() {
        return keywords;
    }

    public static final class Builder {
        private String keywords;

        public Builder keywords(String keywords) {
            this.keywords = keywords;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(keywords);
        }
    }
}
