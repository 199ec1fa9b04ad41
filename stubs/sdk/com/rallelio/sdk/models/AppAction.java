/* Stand-in for the Button SDK's AppAction (not served): an action that opens a merchant link; the stand-in Button never offers one. */
package com.rallelio.sdk.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class AppAction {
    private final Uri url;

    AppAction(Uri url) {
        this.url = url;
    }

    public void invokeAction(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, url));
    }
}
