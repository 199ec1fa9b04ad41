/*
 * Holds one item of a JSON payload as a flat set of mutable fields, which Gson fills by matching
 * each @SerializedName key. The fields cover many item shapes, so a given payload usually sets
 * only some of them and leaves the rest at their initial values. The class has a no-arg
 * constructor, so those initializers run before parsing. Non-null Int, Long and Boolean fields
 * then read 0 or false when their key is absent. Nullable fields stay null, so callers can tell a
 * missing value from zero.
 */
package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

class Value : BaseModel() {

    // region Data

    @SerializedName("adscanType")
    var adscanType: String? = null

    @SerializedName("numberOfAdscanPages")
    var numberOfAdscanPages: Int = 0

    @SerializedName("numberOfDeals")
    var numberOfDeals: Int = 0

    @SerializedName("adscanImageUrl")
    var adscanImageUrl: String? = null

    /**
     * Nullable, unlike most Int fields here, so an item without an id reads null rather than 0.
     */
    @SerializedName("id")
    var id: Int? = null

    @SerializedName("threadId")
    var threadId: String? = null

    @SerializedName("title")
    var title: String? = null

    @SerializedName("isSticky")
    var isSticky: Boolean = false

    /**
     * Read from the "statusFlag" key and kept apart from the flag field below, although both use
     * the Flag type.
     */
    @SerializedName("statusFlag")
    var statusFlag: Flag? = null

    @SerializedName("label")
    var label: String? = null

    @SerializedName("criteriaId")
    var criteriaId: Int? = null

    @SerializedName("repeatAfter")
    var repeatAfter: Int = 0

    @SerializedName("description")
    var description: String? = null

    @SerializedName("price")
    var price: String? = null

    @SerializedName("recommId")
    var recommId: String? = null

    @SerializedName("listPrice")
    var listPrice: String? = null

    @SerializedName("couponCode")
    var couponCode: String? = null

    /**
     * The JSON key is all lower case, so the payload must send "hascouponcode" exactly; a key such
     * as "hasCouponCode" would leave this false.
     */
    @SerializedName("hascouponcode")
    var hasCouponCode: Boolean = false

    @SerializedName("score")
    var score: Int = 0

    @SerializedName("originalPoster")
    var originalPoster: OriginalPoster? = null

    @SerializedName("keywords")
    var keywords: String? = null

    @SerializedName("imageUrl")
    var imageUrl: String? = null

    @SerializedName("articleImageThumbnail")
    var articleImageThumbnail: String? = null

    @SerializedName("articleUrl")
    var articleUrl: String? = null

    @SerializedName("height")
    var height: Int = 0

    @SerializedName("width")
    var width: Int = 0

    @SerializedName("storeName")
    var storeName: String? = null

    @SerializedName("storeId")
    var storeId: Int = 0

    @SerializedName("permalink")
    var permalink: String? = null

    @SerializedName("slug")
    var slug: String? = null

    @SerializedName("sourceType")
    var sourceType: String? = null

    @SerializedName("comments")
    var comments: Int = 0

    @SerializedName("fpId")
    var fpId: Int? = null

    @SerializedName("isAdded")
    var isAdded: Boolean = false

    @SerializedName("sourceTablet")
    var sourceTablet: String? = null

    @SerializedName("isFavorite")
    var isFavorite: Boolean = false

    @SerializedName("body")
    var body: String? = null

    @SerializedName("version")
    var version: Int = 0

    /**
     * The setter is private, so code outside this class cannot change the value after parsing;
     * Gson still writes the field through reflection.
     */
    @SerializedName("catId")
    var catId: Int = 0
        private set

    @SerializedName("timePosted")
    var timePosted: String? = null

    /**
     * Declared as Long while publishDate below is Int, so each key must hold a number in its own
     * type's range.
     */
    @SerializedName("timeexpired")
    var timeExpired: Long = 0

    @SerializedName("userVote")
    var userVote: UserVote? = null

    @SerializedName("webViewName")
    var webViewName: String? = null

    @SerializedName("icon")
    var icon: String? = null

    @SerializedName("text")
    var text: String? = null

    @SerializedName("source")
    var source: String? = null

    @SerializedName("sourceLandscape")
    var sourceLandscape: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("logo")
    var logo: String? = null

    @SerializedName("placementId")
    var placementId: String? = null

    @SerializedName("outclickUrl")
    var outclickUrl: String? = null

    @SerializedName("clickTrackingUrl")
    var clickTrackingUrl: String? = null

    @SerializedName("contextMenu")
    var contextMenu: ContextMenu? = null

    @SerializedName("generalTargeting")
    var generalTargeting: GeneralTargeting? = null

    @SerializedName("flag")
    var flag: Flag? = null

    /**
     * Uses the Discount type nested in StoreScreen, so changes to that nested class change how
     * this key is parsed.
     */
    @SerializedName("discount")
    var discount: StoreScreen.Discount? = null

    @SerializedName("couponCount")
    var couponCount: Int = 0

    /**
     * The key is snake_case while the property is camelCase; renaming the property leaves parsing
     * unchanged, but changing the annotation does not.
     */
    @SerializedName("num_used_today")
    var numUsedToday: Int = 0

    @SerializedName("showflag")
    var showFlag: Boolean = false

    @SerializedName("primaryAdTargetingCat")
    var primaryAdTargetingCat: String? = null

    @SerializedName("frequencyCapInterval")
    var frequencyCapInterval: Int = 0

    @SerializedName("forceVisible")
    var forceVisible: Boolean = false

    @SerializedName("backgroundColor")
    var backgroundColor: String? = null

    @SerializedName("isFireDeal")
    var isFireDeal: Boolean = false
    @SerializedName("includeTags")
    var includeTags: String? = null

    @SerializedName("is_verified")
    var isVerified: Boolean = false

    @SerializedName("publishDate")
    var publishDate: Int = 0

    @SerializedName("vdc_id")
    var vdc_id: String? = null

    @SerializedName("readTime")
    var readTime: String? = null

    var isCountedSticky: Boolean = false
    var isthirdPartyPixelTracked: Boolean = false
    @SerializedName("extra")
    var extra: String? = null
    @SerializedName("thirdPartyPixelUrl")
    var thirdPartyPixelUrl: String? = null
    @SerializedName("slotUUID")
    var slotUUID: String? = null
    @SerializedName("voteLevel")
    var voteLevel: Int = 0
}
