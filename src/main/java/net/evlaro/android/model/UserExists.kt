/*
 * Carries the result of a check for whether an account exists, with its status, username, id and
 * message. Every setter is private, so the values are filled only by deserialization.
 */
package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class UserExists : Serializable {
    @SerializedName("userexists")
    var isUserExists: Boolean = false
        private set
    @SerializedName("status")
    var status: String? = null
        private set
    @SerializedName("username")
    var username: String? = null
        private set
    @SerializedName("userid")
    var userid: Int = 0
        private set
    @SerializedName("message")
    var message: String? = null
        private set
}
