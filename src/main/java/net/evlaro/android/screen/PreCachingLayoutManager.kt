/*
 * Lays out a vertical list with extra pixels prepared beyond the visible area, so items are bound
 * before they scroll into view.
 */
package net.evlaro.android.screen

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

open class PreCachingLayoutManager(
        context: Context,
        extraLayoutSpace: Int
) : LinearLayoutManager(context) {

    private var maxExtraLayoutSpace = -1

    init {
        // Caps the request at 1590; for example, 3000 becomes 1590 and 500 stays 500.
        maxExtraLayoutSpace = Math.min(extraLayoutSpace, DEFAULT_EXTRA_LAYOUT_SPACE)
    }

    /**
     * A zero or negative request falls back to 1590, so the result always stays between 1 and
     * 1590.
     */
    override fun getExtraLayoutSpace(state: RecyclerView.State?): Int =
            if (maxExtraLayoutSpace > 0) maxExtraLayoutSpace else DEFAULT_EXTRA_LAYOUT_SPACE

    companion object {

        private const val DEFAULT_EXTRA_LAYOUT_SPACE = 1590
    }

}
