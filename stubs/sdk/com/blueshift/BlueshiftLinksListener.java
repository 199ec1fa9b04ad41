/* Stand-in for Blueshift's link-processing listener (Blueshift SDK, not served): told how opening a link went. */
package com.blueshift;

import android.net.Uri;

public interface BlueshiftLinksListener {
    void onLinkProcessingStart();

    void onLinkProcessingComplete(Uri redirectUri);

    void onLinkProcessingError(Exception e, Uri link);
}
