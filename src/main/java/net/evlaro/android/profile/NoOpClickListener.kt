/*
 * Provides one shared view click listener that does nothing on any click, even with a null view.
 */
package net.evlaro.android.profile

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View?) {}
}
