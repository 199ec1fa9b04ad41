package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

/**
 * Gson model pairing a menu type with its list of sections.
 */
class ContextMenu : BaseModel() {
    @SerializedName("type")
    var type: String? = null

    @SerializedName("sections")
    var sections: List<Section>? = null
}
