package net.evlaro.android.ads.loader

import android.content.Context
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import net.evlaro.android.EvlaroApplication

/**
 * What an ad request of a deal list carries: the app as its context, and the slot's custom
 * targeting (keyword, position in the list, page, slot index).
 */
class AdLoaderHelper {
    val context: Context
        get() = EvlaroApplication.instance

    fun buildRequest(keyword: String, position: Int, page: Int, index: Int): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()
            .addCustomTargeting("pos", position.toString())
            .addCustomTargeting("page", page.toString())
            .addCustomTargeting("slot", index.toString())
        if (keyword.isNotEmpty()) {
            builder.addCustomTargeting("kw", keyword)
        }
        return builder.build()
    }
}
