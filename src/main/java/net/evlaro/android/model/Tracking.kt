/*
 * Describes an analytics event: the screen and content it concerns, its position, its name and any
 * extra context entries. The SerializedName keys map each field to the JSON name Gson reads and
 * writes.
 */
package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

class Tracking : BaseModel() {
    @SerializedName("screenType")
    var screenType: String? = null

    @SerializedName("screenContentId")
    var screenContentId: String? = null
        get() = field
        set(value) {
            field = value
        }
    @SerializedName("contentId")
    var contentId: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("position")
    var position: Int = 0

    @SerializedName("eventName")
    var eventName: String? = null

    @SerializedName("contextData")
    var contextData: List<ContextData>? = null
}
