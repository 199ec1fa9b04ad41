/*
 * Holds the authorization code, user id and client id of a password login; setters are internal,
 * so only code in this module can change them.
 */
package net.evlaro.android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class PasswordLoginResponse : Serializable {
    @SerializedName("authorization_code")
    var authCode: String? = null
        internal set
    @SerializedName("user_id")
    var userId: Int = 0
        internal set
    @SerializedName("client_id")
    var clientId: String? = null
        internal set
}
