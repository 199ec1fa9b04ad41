/*
 * Gson model holding a client id, refresh token and token, built on ApiResponse.
 */
package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

class AuthToken : ApiResponse() {
    @SerializedName("clientId")
    var clientId: String? = null

    @SerializedName("refreshToken")
    var refreshToken: String? = null

    @SerializedName("token")
    var token: String? = null
}
