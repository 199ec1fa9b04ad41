package net.evlaro.android.model

/**
 * implmentation of a Get Deal API Response
 */
class GetDealResponse {
    /**
     * Has no SerializedName, so JSON keys must match these property names exactly.
     */
    var message: String? = null
    var status: String? = null
    var dealUrl: String? = null
    var threadId: Int = 0
    var categoryId: Int = 0
    var title: String? = null
    var price: String? = null
}
