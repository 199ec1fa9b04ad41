/*
 * A layout that, while it watches a child view, turns a sliding menu's swipe on or off on every
 * incoming touch, depending on how far that child is scrolled horizontally. Watching starts with
 * setMonitor and stops with disableMonitor. Touch handling itself is left to the parent layout.
 */
package net.evlaro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class ScrollWebContainer extends RelativeLayout {
    private static final String TAG = "ScrollWebContainer";

    /**
     * Horizontal scroll offset in pixels below which the child counts as being at its left edge.
     */
    private static final int SLIDING_EDGE_MINIMUM = 10;

    private View childView;
    private SlidingMenu slider;

    public ScrollWebContainer(Context context) {
        super(context);
    }

    public ScrollWebContainer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ScrollWebContainer(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    /**
     * Both references are set and cleared together, so the null check on the child below also
     * covers the slider.
     */
    public void setMonitor(View trackedView, SlidingMenu slider) {
        this.childView = trackedView;
        this.slider = slider;
    }

    public void disableMonitor() {
        this.childView = null;
        this.slider = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (childView != null) {
            Log.e(TAG, "onInterceptTouchEvent " + this.childView.getScrollX());
            // With scrollX 5 the menu can slide; with 40 it cannot, so swipes scroll the child
            // instead of opening the menu.
            slider.setSlidingEnabled(this.childView.getScrollX() < SLIDING_EDGE_MINIMUM);
        }

        return super.onInterceptTouchEvent(ev);
    }
}
