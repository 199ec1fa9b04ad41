package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

/**
 * Gson model for a flag's text and color; the property names differ from the JSON keys.
 */
class Flag : BaseModel() {
    @SerializedName("flagText")
    var flagtext: String? = null

    @SerializedName("flagColor")
    var flagtextcolor: String? = null
}
