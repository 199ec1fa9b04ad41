/* Stand-in for MoPub's ad renderer type (MoPub SDK, not served): what an ad adapter uses to draw native ads. */
package com.mopub.nativeads;

public interface MoPubAdRenderer {
}
