/*
 * Holds a message, title and deeplink as read-only properties that start null.
 */
package net.evlaro.android.model

class RadarNotification {
    val message: String? = null
    val title: String? = null
    val deeplink: String? = null
}
