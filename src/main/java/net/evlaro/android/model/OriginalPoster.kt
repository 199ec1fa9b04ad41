/*
 * Holds a poster's user name and avatar URL; userName is read from the JSON key username.
 */
package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

class OriginalPoster : BaseModel() {
    @SerializedName("username")
    var userName: String? = null
    @SerializedName("avatarUrl")
    var avatarUrl: String? = null
}
