/*
 * Holds a showBorder flag, off by default, and a background color plus a separate midnight
 * background color.
 */
package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

class Theme {
    @SerializedName("showBorder")
    var showBorder: Boolean = false
    @SerializedName("backgroundColor")
    var backgroundColor: String? = null
    @SerializedName("midnightBackgroundColor")
    var midnightBackgroundColor: String? = null
}
