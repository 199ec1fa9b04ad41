/*
 * Describes one section of a screen: its type, header, optional headline, description, containers
 * with their container type, a separate sectionHeader container, info, tracking and theme.
 */
package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

class Section : BaseModel() {
    @SerializedName("sectionType")
    var sectionType: String? = null
    @SerializedName("header")
    var header: String? = null
    @SerializedName("headline")
    var headline: Headline? = null
    @SerializedName("description")
    var description: String? = null
    @SerializedName("containerType")
    var containerType: String? = null
    @SerializedName("containers")
    var containers: List<Container>? = null
    @SerializedName("sectionHeader")
    var sectionHeader: Container? = null
    @SerializedName("info")
    var info: Info? = null
    /**
     * maxRows defaults to 0 when not assigned.
     */
    @SerializedName("maxRows")
    var maxRows: Int = 0
    @SerializedName("tracking")
    var tracking: Tracking? = null
    @SerializedName("theme")
    var theme: Theme? = null

    /**
     * Headline pairs a type string with a Value; being nested but not inner, it needs no Section
     * instance to be created.
     */
    class Headline {
        @SerializedName("type")
        var type: String? = null
        @SerializedName("value")
        var value: Value? = null
    }
}
