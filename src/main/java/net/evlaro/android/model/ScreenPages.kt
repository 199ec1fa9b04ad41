/*
 * Ties one tab to the screen layout, page header and silent push topic shown under it.
 */
package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

class ScreenPages : BaseModel() {
    /**
     * tab starts as a fresh ScreenTab, so it is non-null and carries that class's defaults.
     */
    @SerializedName("tab")
    var tab = ScreenTab()
    @SerializedName("screen")
    var screen: ScreenLayout? = null
    @SerializedName("pageHeader")
    var pageHeader: PageHeader? = null
    @SerializedName("silentPushTopic")
    var silentPushTopic: String? = null
}
