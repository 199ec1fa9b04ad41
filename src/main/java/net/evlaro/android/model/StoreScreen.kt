/*
 * Models a store page: the store's info, additional content items, a list of offers and a list of
 * best deals, each read from the JSON key named in its annotation. All four top-level properties
 * and every property of AdditionalContent and Discount have private setters, so code outside those
 * classes can read but not assign them, while Offer and StoreInfo properties are freely writable.
 * The four nested types are inner classes, so each instance holds a reference to its enclosing
 * StoreScreen and cannot be built without one.
 */
package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

class StoreScreen : BaseModel() {
    @SerializedName("storeInfo")
    var storeInfo: StoreInfo? = null
        private set
    @SerializedName("additionalContent")
    var additionalContent: List<AdditionalContent>? = null
        private set
    @SerializedName("offers")
    var offers: List<Offer>? = null
        private set
    @SerializedName("bestDeals")
    var bestDeals: List<Offer>? = null
        private set

    /**
     * Carries adscan fields (URL, page count, type, thumbnails) and article fields (URL, thumbnail
     * image) side by side, along with ids, counts and a publishDate held as a Long.
     */
    inner class AdditionalContent {
        @SerializedName("id")
        var id: Int = 0
            private set
        @SerializedName("publishDate")
        var publishDate: Long = 0
            private set
        @SerializedName("type")
        var type: String? = null
            private set
        @SerializedName("title")
        var title: String? = null
            private set
        @SerializedName("adscanUrl")
        var adscanUrl: String? = null
            private set
        @SerializedName("numberOfAdscanPages")
        var numberOfAdscanPages: Int = 0
            private set
        @SerializedName("numberOfDeals")
        var numberOfDeals: Int = 0
            private set
        @SerializedName("adscanType")
        var adscanType: String? = null
            private set
        /**
         * Thumbnails reuse the AdscanThumbnail type nested in Adscan.
         */
        @SerializedName("adscanThumbnailImages")
        var adscanThumbnailImages: List<Adscan.AdscanThumbnail>? = null
            private set
        @SerializedName("storeName")
        var storeName: String? = null
            private set
        @SerializedName("articleUrl")
        var articleUrl: String? = null
            private set
        @SerializedName("articleImageThumbnail")
        var articleImageThumbnail: String? = null
            private set
        @SerializedName("storeId")
        var storeId: Int = 0
            private set
    }

    /**
     * Holds a discount as a type string and an Int value, which is 0 until set.
     */
    inner class Discount {
        @SerializedName("type")
        var type: String? = null
            private set
        @SerializedName("value")
        var value: Int = 0
            private set
    }

    /**
     * JSON keys here are mostly lower case without separators, such as showflag feeding
     * isShowFlag, so renaming a property is harmless but its annotation string must still match
     * the key.
     */
    inner class Offer {
        @SerializedName("id")
        var id: Int = 0
        @SerializedName("title")
        var title: String? = null
        @SerializedName("description")
        var description: String? = null
        @SerializedName("image_url")
        var imageUrl: String? = null
        @SerializedName("outgoinglink")
        var outgoingLink: String? = null
        @SerializedName("flagtext")
        var flagText: String? = null
        @SerializedName("showflag")
        var isShowFlag: Boolean = false
        @SerializedName("flagtextcolor")
        var flagTextColor: String? = null
        @SerializedName("price")
        var price: String? = null
        @SerializedName("couponcode")
        var couponCode: String? = null
        @SerializedName("listprice")
        var listPrice: String? = null
        @SerializedName("permalink")
        var permaLink: String? = null
        @SerializedName("discount")
        var discount: Discount? = null
        @SerializedName("score")
        var score: Int = 0
        @SerializedName("isfiredeal")
        var isFireDeal: Boolean = false
        @SerializedName("isfavorite")
        var isFavorite: Boolean = false
        @SerializedName("hascouponcode")
        var isHasCouponCode: Boolean = false
        @SerializedName("type")
        var type: String? = null
        @SerializedName("is_verified")
        var isVerified: Boolean = false
        @SerializedName("num_used_today")
        var numUsedToday: Int = 0
        @SerializedName("timeexpired")
        var timeExpired: Long = 0
        @SerializedName("extra")
        var extra: String? = null
        @SerializedName("numreplies")
        var numReplies: Int = 0
    }

    /**
     * Store identity: id, name, logo URL, category id read from catid and tag id read from tagid.
     */
    inner class StoreInfo {
        @SerializedName("storeid")
        var storeid: Int = 0
        @SerializedName("store_name")
        var storeName: String? = null
        @SerializedName("store_logo_url")
        var storeLogoUrl: String? = null
        @SerializedName("catid")
        var categoryid: Int = 0
        @SerializedName("tagid")
        var tagid: Int = 0
    }
}
