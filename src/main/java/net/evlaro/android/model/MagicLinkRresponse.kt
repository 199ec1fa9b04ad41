package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

/**
 * Gson model of a reply with a status, key, partly hidden email and two timing numbers. Every
 * setter is private, so code outside the class can only read these values.
 */
class MagicLinkRresponse {
    @SerializedName("status")
    var status: String? = null
        private set

    @SerializedName("allowResendTime")
    var allowResendTime: Long = 0
        private set

    @SerializedName("key")
    var key: String? = null
        private set

    @SerializedName("obfuscatedEmail")
    var obfuscatedEmail: String? = null
        private set

    @SerializedName("resendCountdown")
    var resendCountdown: Long = 0
        private set
}
