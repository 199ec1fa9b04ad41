package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

/**
 * Gson model pairing a type string with a Value.
 */
class Info : BaseModel() {
    @SerializedName("type")
    var type: String? = null

    @SerializedName("value")
    var value: Value? = null
}
