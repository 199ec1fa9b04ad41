/*
 * Holds a page header's title, image URL, type and context menu, each mapped from the JSON key of
 * the same name.
 */
package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

class PageHeader : BaseModel() {
    @SerializedName("title")
    var title: String? = null
    @SerializedName("imageUrl")
    var imageUrl: String? = null
    /**
     * type starts as an empty string, not null.
     */
    @SerializedName("type")
    var type = ""
    @SerializedName("contextMenu")
    var contextMenu: ContextMenu? = null

    companion object {
        const val PAGE_HEADER_TYPE_SEARCH = "search"
    }
}
