/* Stand-in for Heap's click-capture hooks (Heap analytics, not served): the hooks Heap injects into click handlers record nothing. */
package com.heapanalytics.android.internal;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

public class HeapInternal {

    public static void captureClick(View view) {
    }

    public static void captureClick(DialogInterface dialog, int which) {
    }

    public static void captureClick(CompoundButton button, boolean isChecked) {
    }

    public static void captureClick(Object source, MenuItem item) {
    }
}
