package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

/**
 * Gson model for an area given by x, y, width and height, with its values and click target. The
 * four numbers start at 0 but are nullable.
 */
class Hotspot : BaseModel() {
    @SerializedName("x")
    var x: Int? = 0

    @SerializedName("y")
    var y: Int? = 0

    @SerializedName("width")
    var width: Int? = 0

    @SerializedName("height")
    var height: Int? = 0

    @SerializedName("values")
    var values: List<Value>? = null

    @SerializedName("clickTarget")
    var clickTarget: ClickTarget? = null
}
