/*
 * Holds per-request ad options: a cookie map merged in from caller maps, a test-ads flag and a
 * fixed ad id, with equality and hashing based only on the fixed ad id.
 */
package com.flurry.sdk.ads;

import java.util.HashMap;
import java.util.Map;

public class AdRequestParams {
    private final Map<String, String> userCookies = new HashMap();
    private boolean enableTestAds;
    private String fixedAdId;

    /**
     * The copy gets its own cookie map, filled from a snapshot of this one, so later cookie
     * changes on either object do not reach the other.
     */
    public AdRequestParams copy() {
        AdRequestParams copy = new AdRequestParams();
        if (this.userCookies != null) {
            copy.setUserCookies(new HashMap(this.userCookies));
        }
        copy.setEnableTestAds(this.enableTestAds);
        return copy;
    }

    /**
     * Returns the live map, so caller edits change this object's cookies.
     */
    public Map<String, String> getUserCookies() {
        return this.userCookies;
    }

    /**
     * Merges rather than replaces: existing {a=1} plus {b=2, c=null} gives {a=1, b=2}, and null or
     * empty input changes nothing.
     */
    public void setUserCookies(Map<String, String> userCookies) {
        if (userCookies != null && !userCookies.isEmpty()) {
            for (Map.Entry<String, String> e : userCookies.entrySet()) {
                if (!((e.getKey() == null || e.getValue() == null)))
                    this.userCookies.put(e.getKey(), e.getValue());
            }
        }
    }

    public boolean getEnableTestAds() {
        return this.enableTestAds;
    }

    public void setEnableTestAds(boolean enableTestAds) {
        this.enableTestAds = enableTestAds;
    }

    public String getFixedAdId() {
        return this.fixedAdId;
    }

    @Override
    public int hashCode() {
        return this.fixedAdId != null ? this.fixedAdId.hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
        boolean z = false;
        if (!(o instanceof AdRequestParams)) {
            return false;
        }
        AdRequestParams params = (AdRequestParams) o;
        if (this.fixedAdId == null) {
            if (params.fixedAdId == null) {
                z = true;
            }
            return z;
        }
        if (this.fixedAdId.equals(params.fixedAdId)) {
            z = true;
        }
        return z;
    }
}
