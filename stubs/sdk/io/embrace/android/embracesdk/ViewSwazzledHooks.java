/* Stand-in for Embrace's click hooks (Embrace SDK, not served): the hook Embrace injects into onClick records nothing. */
package io.embrace.android.embracesdk;

import android.view.View;

public final class ViewSwazzledHooks {

    public static final class OnClickListener {

        public static void _preOnClick(View.OnClickListener listener, View view) {
        }
    }
}
