/*
 * Describes one menu entry: title, type, divider flag, click target, value and tracking.
 */
package net.evlaro.android.model

class MenuItem {
    var title: String? = null
    var type: String? = null
    var isDivider: Boolean = false
    var clickTarget: ClickTarget? = null
    var value: Value? = null
    var tracking: Tracking? = null

    /**
     * Known values for type; this class does not check type against them.
     */
    companion object {
        const val MENU_TYPE_PREFERENCE = "preference"
        const val MENU_TYPE_SORT = "sort"
        const val MENU_TYPE_DEAL_ALERT = "deal_alert"
    }
}
