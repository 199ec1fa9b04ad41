/*
 * Gson model for one content block: type and format strings, tracking, click target, value and
 * hotspots.
 */
package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

class Container : BaseModel() {
    @SerializedName("type")
    var type: String? = null

    @SerializedName("contentFormat")
    var contentFormat: String? = null

    @SerializedName("contentType")
    var contentType: String? = null

    @SerializedName("tracking")
    var tracking: Tracking? = null

    @SerializedName("clickTarget")
    var clickTarget: ClickTarget? = null

    @SerializedName("value")
    var value: Value? = null

    @SerializedName("hotspots")
    var hotspots: List<Hotspot>? = null

    /**
     * Carries no SerializedName annotation and starts at 0.
     */
    var index: Int = 0
}
