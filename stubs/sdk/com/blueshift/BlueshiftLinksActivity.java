/*
 * Stand-in for Blueshift's deep-link activity (Blueshift SDK, not served): takes the link it was
 * opened with and hands its destination to the app's listener. A Blueshift tracking link carries
 * the destination in its "redir" parameter; any other link is its own destination. Click tracking
 * goes to Blueshift's server in the real SDK and is not done here.
 */
package com.blueshift;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

public class BlueshiftLinksActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BlueshiftLinksListener listener = getBlueshiftLinksListener();
        if (listener == null) {
            finish();
            return;
        }
        listener.onLinkProcessingStart();
        Uri link = getIntent() != null ? getIntent().getData() : null;
        if (link == null) {
            listener.onLinkProcessingError(new IllegalArgumentException("No link to open"), null);
            return;
        }
        String redirect = link.isHierarchical() ? link.getQueryParameter("redir") : null;
        listener.onLinkProcessingComplete(redirect != null ? Uri.parse(redirect) : link);
    }

    protected BlueshiftLinksListener getBlueshiftLinksListener() {
        return null;
    }
}
