/*
 * Holds a tab's label, empty by default, and its indicator color as a hex string.
 */
package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

class ScreenTab : BaseModel() {
    @SerializedName("label")
    var label = ""
    @SerializedName("tabIndicatorColor")
    var tabIndicatorColor = "#0072bc"
}
