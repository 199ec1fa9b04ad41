/*
 * Holds a tooltip or popup's content, styling and version limits. The nested Value, Cta and Theme
 * classes pair a text, image or action with its colors. Two checks decide eligibility:
 * isMaxCurrentVersionEligible compares a supplied version code with maxCurrentVersion, and
 * isMaxPreviousVersionEligible reads AppConfig.previousVersionCode.
 */
package net.evlaro.android.model

import net.evlaro.android.utility.AppConfig

class Tooltip : BaseModel() {
    var minAppVersion: Int = 0
    var maxCurrentVersion: Int = 0
    var maxPreviousVersion: Int = 0
    var isCenteredPopup: Boolean = false
    var pointup: Boolean = false
    var anchor: String? = null
    var cta: Cta? = null
    var secondaryCta: Cta? = null
    var headline: Value? = null
    var subCopy: Value? = null
    var background: Value? = null
    var icon: String? = null
    var secondaryImage: String? = null
    var allowClose: Boolean? = null
    var enabled: Boolean? = null
    var closeButton: Theme? = null
    var isAnchorTag: Boolean = false
    var animate: Boolean = false


    /**
     * Being inner, each Value, Cta and Theme is tied to an enclosing Tooltip instance.
     */
    inner class Value {
        var value: String? = null
        var theme: Theme? = null
    }

    inner class Cta {
        var type: String? = null
        var url: String? = null
        var theme: Theme? = null
        var title: String? = null
    }

    inner class Theme {
        var fontColor: String? = null
        var backgroundColor: String? = null
    }

    /**
     * Example: with maxCurrentVersion 120, versionCode 120 passes and 121 fails.
     */
    fun isMaxCurrentVersionEligible(versionCode: Int): Boolean {
        return if (maxCurrentVersion == 0) {
            // 0 means there is no upper limit
            true
        } else versionCode <= maxCurrentVersion
    }

    /**
     * Checks whether the previous version is within the max previous version; 0 means no limit.
     */
    fun isMaxPreviousVersionEligible(): Boolean {
        return if (maxPreviousVersion == 0) {
            true
        } else if (AppConfig.previousVersionCode == 0) {
            false
        } else AppConfig.previousVersionCode <= maxPreviousVersion
    }

}
