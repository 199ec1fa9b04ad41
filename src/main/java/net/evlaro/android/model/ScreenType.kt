/*
 * Lists the pages of a tabbed screen together with the screen's type.
 */
package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

class ScreenType : BaseModel() {
    @SerializedName("type")
    var type: String? = null
    @SerializedName("activeTab")
    var activeTab = -1
    @SerializedName("pages")
    var pages = emptyList<ScreenPages>()
}
