/*
 * Carries one value, the apiUrl taken from the JSON key of the same name.
 */
package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

class Pagination : BaseModel() {
    @SerializedName("apiUrl")
    var apiUrl: String? = null
}
