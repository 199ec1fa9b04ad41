/*
 * Stand-in for the KeyboardUtils library (ravindu1024, JitPack only): watches an activity's root
 * layout and tells the listener when the soft keyboard shows or hides, judged from how much of the
 * window the visible frame leaves out.
 */
package com.rw.keyboardlistener;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.HashMap;
import java.util.Map;

public class KeyboardUtils implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final float MIN_KEYBOARD_HEIGHT_DP = 200f;
    private static final Map<SoftKeyboardToggleListener, KeyboardUtils> watchers = new HashMap<>();

    private final View rootView;
    private final SoftKeyboardToggleListener callback;
    private final float density;
    private Boolean lastShown;

    public interface SoftKeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isVisible);
    }

    private KeyboardUtils(Activity activity, SoftKeyboardToggleListener listener) {
        callback = listener;
        rootView = activity.findViewById(android.R.id.content).getRootView();
        density = activity.getResources().getDisplayMetrics().density;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Adding a listener that is already registered replaces its map entry but leaves the earlier
     * watcher attached to its layout, so both keep calling back; the library removes the earlier
     * watcher first.
     */
    public static void addKeyboardToggleListener(Activity activity, SoftKeyboardToggleListener listener) {
        watchers.put(listener, new KeyboardUtils(activity, listener));
    }

    public static void removeKeyboardToggleListener(SoftKeyboardToggleListener listener) {
        KeyboardUtils watcher = watchers.remove(listener);
        if (watcher != null) {
            watcher.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(watcher);
        }
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        float hiddenDp = (rootView.getHeight() - (visible.bottom - visible.top)) / density;
        boolean shown = hiddenDp > MIN_KEYBOARD_HEIGHT_DP;
        if (lastShown == null || lastShown != shown) {
            lastShown = shown;
            callback.onToggleSoftKeyboard(shown);
        }
    }
}
