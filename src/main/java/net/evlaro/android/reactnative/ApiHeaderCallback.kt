/*
 * Supplies the React Native bridge with HTTP headers and opens deal screens for it. getAPIHeaders
 * starts a background header refresh through the fragment at most once per two-minute window. It
 * answers straight away from ApiClient's last stored headers, so a refresh shows up only on a
 * later call.
 */
package net.evlaro.android.reactnative

import io.embrace.android.embracesdk.Embrace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.evlaro.android.NavigationPage
import net.evlaro.android.EvlaroApplication
import net.evlaro.android.services.ApiClient
import net.evlaro.android.services.EvlaroApiServices
import net.evlaro.android.utility.AppKeys
import net.evlaro.android.utility.Analytics
import net.evlaro.reactnativelibrary.CallbackManager

class ApiHeaderCallback(private val fragment: SDReactNativeFragment) : CallbackManager {
    override fun getAPIHeaders(): HashMap<String, String> {

        val now = System.currentTimeMillis()
        // Refresh the headers in the background at most every two minutes
        val shouldFetchHeader = now - fragment.lastHeaderTime > 120000

        if (shouldFetchHeader) {
            GlobalScope.launch(Dispatchers.IO) {
                fragment.fetchHeaders()
            }
            // The time is stamped when the refresh is launched, not when it ends, so calls in the
            // next two minutes start no second fetch even if this one fails.
            fragment.lastHeaderTime = System.currentTimeMillis()
        }
        ApiClient.ensureInitialized()
        val hashMap = HashMap<String, String>()
        EvlaroApplication.instance
            .setApiService(ApiClient.createService(EvlaroApiServices::class.java))
        val lastHeaders = ApiClient.lastHeaders
        // Without stored headers the map comes back empty, lacking even Authorization.
        if (lastHeaders != null) {
            for (i in 0 until lastHeaders.size()) {
                hashMap[lastHeaders.name(i)] = lastHeaders.value(i)
            }
            hashMap.remove("Authorization")
            hashMap["Authorization"] = "Bearer " + AppKeys.authToken
            hashMap["screen_view_api_url"] = Analytics.baseUrl + "sdapi/screen-view/2/screen?url=exampleapp://popularScreen"
        }
        return hashMap
    }

    override fun openDeal(url: String?) {
        // Nothing runs when the fragment has no activity, and the cast assumes the activity
        // implements NavigationPage.
        fragment.activity?.runOnUiThread {
            Embrace.getInstance().startEvent("react_native_open_deal_details")
            (fragment.activity as NavigationPage).showDeal(url)
        }

    }
}
