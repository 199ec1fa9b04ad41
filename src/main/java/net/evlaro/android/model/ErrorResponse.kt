package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

/**
 * Gson model of an error reply: detail and summary text, a list of field-level errors, a user and
 * a needlink flag.
 */
class ErrorResponse {
    @SerializedName("detail")
    var detail: String? = null

    @SerializedName("summary")
    var summary: String? = null

    /**
     * Starts as an empty list when created directly.
     */
    @SerializedName("errors")
    var errors: List<Error>  = emptyList<Error>()

    @SerializedName("user")
    var user: User? = null

    @SerializedName("needlink")
    var needlink: Boolean = false

    /**
     * Pairs a field name with its message.
     */
    class Error {
        @SerializedName("field")
        var field: String? = null

        @SerializedName("message")
        var message: String? = null
    }
}
