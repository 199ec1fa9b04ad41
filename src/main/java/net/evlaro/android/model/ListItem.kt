/*
 * Mutable holder for one list entry: text, a click target, content and section descriptors,
 * tracking, nested containers, an optional native ad, cell-position flags, colors and a row limit,
 * each null, false or zero until set.
 */
package net.evlaro.android.model

/**
 * Implementation of a List item
 */
class ListItem {
    var listTitle: String? = null
        get() = field
    var listDesc: String? = null
        get() = field

    /**
     * The explicit getter and setter only read and write the backing field.
     */
    var clickTarget: ClickTarget? = null
        get() = field
        set(clickTarget) {
            field = clickTarget
        }

    var contentType: String? = null
    var contentFormat: String? = null
    var listType: String? = null
    var info: Info? = null

    var sectionType: String? = null
    var sectionHeader: Container? = null
    var headline: Section.Headline? = null

    var tracking: Tracking? = null
    var containers: List<Container>? = null
    var googleAd: SDNativeAd? = null

    var isFirstCell: Boolean = false
    var isLastCell: Boolean = false
    var isShowBorder: Boolean = false

    var listItem: Value? = null
    var backgroundColor: String? = null
    var midnightBackgroundColor: String? = null

    var maxRows: Int = 0
}
