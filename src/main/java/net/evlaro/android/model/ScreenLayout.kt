/*
 * Describes one screen: its type, page title, context menu, sections, info, tracking, and URLs for
 * refreshing and pagination, each mapped from the JSON key named in its annotation.
 */
package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

class ScreenLayout : BaseModel() {
    @SerializedName("type")
    var type: String? = null
    @SerializedName("contextMenu")
    var contextMenu: ContextMenu? = null
    @SerializedName("pageTitle")
    var pageTitle: String? = null
    @SerializedName("refreshUrl")
    var refreshUrl: String? = null
    /**
     * sections may be null as well as empty, so callers must handle both.
     */
    @SerializedName("sections")
    var sections: List<Section>? = null
    @SerializedName("info")
    var info: Info? = null
    @SerializedName("pagination")
    var pagination: Pagination? = null
    @SerializedName("tracking")
    var tracking: Tracking? = null
}
