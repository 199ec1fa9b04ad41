/*
 * Holds whether a posted deal is visible and its created id, which is 0 until set.
 */
package net.evlaro.android.model

class PostDealResponse : BaseModel() {
    var visible: Boolean? = null
    var createdId: Int = 0
}
