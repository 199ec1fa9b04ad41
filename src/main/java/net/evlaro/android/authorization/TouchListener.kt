/*
 * Passes every touch to the gesture detector and reports the event as consumed only when the
 * detector handles it.
 */
package net.evlaro.android.authorization

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/** Forwards touch events to a gesture detector.   */
class TouchListener(private val gestureDetector: GestureDetector) : View.OnTouchListener {

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }
}
