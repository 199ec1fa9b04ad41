/*
 * Holds an account's profile, auth token, badge display settings and counters, which Gson maps
 * from JSON through the SerializedName keys. The avatar is private and reached only through
 * getAvatar and the two setAvatar overloads. Once an avatar is set, its dimensions override the
 * stored avatarHeight and avatarWidth. Fields with private setters can be read by other classes,
 * but only deserialization or this class can change them.
 */
package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class User : BaseModel(), Serializable {

    // The avatar's size wins over the stored value when an avatar is set
    var avatarHeight: Int = 0
        get() = if (avatar != null) {
            avatar!!.height
        } else {
            field
        }
    var avatarWidth: Int = 0
        get() = if (avatar != null) {
            avatar!!.width
        } else {
            field
        }
    @SerializedName("needlink")
    var isNeedLink: Boolean = false
        private set
    @SerializedName("showbadge")
    var isShowBadge: Boolean = false
    @SerializedName("badgebackgroundcolor")
    var badgeBackgroundColor: String? = null
    @SerializedName("badgecolor")
    var badgeColor: String? = null
    @SerializedName("badgetext")
    var badgeText: String? = null

    @SerializedName("auth_token")
    var authToken: String? = null
    @SerializedName("email")
    var email: String? = null
    @SerializedName("name")
    var name: String? = null
    @SerializedName("id")
    var id: Int = 0
        private set
    /**
     * This field has no annotation, so Gson uses the field name itself as its JSON key.
     */
    var requestType: String? = null
    @SerializedName("avatar")
    private var avatar: Avatar? = null
    @SerializedName("reputation")
    var reputation: Int = 0
    @SerializedName("posts")
    var posts: Int = 0
    @SerializedName("title")
    var title: String? = null
    @SerializedName("isStaff")
    var isStaff: Boolean = false
    @SerializedName("timeRegistered")
    var timeRegistered: String? = null
        private set
    @SerializedName("isnewaccount")
    var isNewAccount: Boolean = false
        private set
    @SerializedName("changePassword")
    var isChangePassword: Boolean = false
        private set
    @SerializedName("auuid")
    var auuid: String? = null
        private set
    @SerializedName("unreadpmcount")
    var unreadpmcount: Int = 0
    @SerializedName("marketingnotification")
    var marketingNotification: Boolean? = null

    fun getAvatar(): Avatar? {
        return avatar
    }

    /**
     * Discards any earlier avatar and builds a new one holding only this URL. A null argument
     * still creates an Avatar, so the size getters then read that object and not the stored
     * fields.
     */
    fun setAvatar(avatar: String? = null) {
        this.avatar = Avatar()
        this.avatar!!.url = avatar
    }

    fun setAvatar(avatar: Avatar) {
        this.avatar = avatar
    }
}
