package net.evlaro.android.model

import com.google.gson.annotations.SerializedName

/**
 * Gson model holding a store string, writable only inside the class.
 */
class GeneralTargeting : BaseModel() {
    @SerializedName("store")
    var store: String? = null
        private set
}
