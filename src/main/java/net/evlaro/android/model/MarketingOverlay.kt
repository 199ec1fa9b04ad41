/*
 * Holds the content and colors of a marketing overlay: icon, secondary image, headline, sub copy,
 * up to two call-to-action buttons, background and close-button colors, all nullable.
 */
package net.evlaro.android.model

class MarketingOverlay : BaseModel() {
    var allowClose: Boolean? = null
    var icon: String? = null
    var secondaryImage: String? = null
    var headline: Value? = null
    var subCopy: Value? = null
    var cta: Cta? = null
    var secondaryCta: Cta? = null
    var background: Value? = null
    var closeButton: Theme? = null


    /**
     * Cta, Value and Theme are inner classes, so each instance needs an enclosing MarketingOverlay
     * to be created.
     */
    inner class Cta {
        var type: String? = null
        var title: String? = null
        var url: String? = null
        var theme: Theme? = null
    }

    inner class Value {
        var value: String? = null
        var theme: Theme? = null
    }

    inner class Theme {
        var fontColor: String? = null
        var backgroundColor: String? = null
    }
}
