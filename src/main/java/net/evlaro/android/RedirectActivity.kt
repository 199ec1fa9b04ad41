/*
 * Routes deep links once the Blueshift links base activity has processed them. Links carrying none
 * of the article markers are loaded in a WebView that is never shown, and the first URL it tries
 * to navigate to opens NavigationPage. Article links are logged as an analytics event and opened
 * in WebviewActivity. A processing error just closes the activity, and each path ends in finish(),
 * so this activity never stays on the back stack.
 */
package net.evlaro.android

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.blueshift.BlueshiftLinksActivity
import com.blueshift.BlueshiftLinksListener
import org.json.JSONObject

/**
 * Activity for redirecting clicks from Blueshift deep links.
 */
class RedirectActivity: BlueshiftLinksActivity() {

    override fun getBlueshiftLinksListener(): BlueshiftLinksListener? {
        return object : BlueshiftLinksListener {
            override fun onLinkProcessingStart() {}

            override fun onLinkProcessingError(e: Exception?, uri: Uri?) {
                finish()
            }

            override fun onLinkProcessingComplete(uri: Uri?) {
                //Complete our URL string from uri (with its port) to properly check our other parameters//
                val urlString = "${uri?.scheme}://${uri?.authority}${uri?.path ?: ""}${uri?.query?.let { "?$it" } ?: ""}"

                // Plain substring tests choose the branch. For example, a link with
                // bsft_mime_type=html and linktype=deal still takes the WebView path, while the
                // same link without linktype=deal opens WebviewActivity.
                if (!urlString.contains("editorial=1") && !urlString.contains("linktype=cmsarticle") && (!urlString.contains("bsft_mime_type=html") || urlString.contains("linktype=deal"))) {
                    // The WebView is never attached to a layout; it only loads the link so the
                    // navigation it triggers can be caught.
                    val webHandler = WebView(this@RedirectActivity)

                    webHandler.webViewClient = object : WebViewClient() {
                        // Both overloads are handled so the navigation is caught by whichever
                        // callback the platform calls; returning true stops the WebView from
                        // loading the target itself.
                        override fun shouldOverrideUrlLoading(view: WebView, webviewUrl: String): Boolean {
                            openNavigationPage(Uri.parse(webviewUrl))
                            return true
                        }
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            openNavigationPage(request.url)
                            return true
                        }
                    }
                    webHandler.loadUrl(urlString)
                    
                } else {
                    // Track Deeplink open//
                    trackDeeplinkOpen(uri)

                    val intent = Intent(this@RedirectActivity, WebviewActivity::class.java)
                    intent.putExtra("WebviewUrl", urlString)
                    intent.putExtra("Title", "Article")
                    startActivity(intent)
                    // Zero animations keep this pass-through screen from visibly appearing between
                    // the link and the next page.
                    overridePendingTransition(0, 0)
                    finish()
                }
            }
        }
    }

    // Launch Navigation Page with Webview URI //
    fun openNavigationPage(webviewUri: Uri) {
        // The URL caught from the WebView is passed on as the intent data rather than as an extra.
        val intent = Intent(this@RedirectActivity, NavigationPage::class.java)
        intent.data = webviewUri
        startActivity(intent)
        overridePendingTransition(0, 0)
        finish()
    }

    // Create Deeplink Open Event // 
    fun trackDeeplinkOpen(uri: Uri?) {
        // The deeplink is registered before the event is sent; the event properties are fixed and
        // do not depend on the uri.
        Analytics.registerDeeplink(uri)
        val properties = JSONObject()
        properties.put("Content Type", "Article")
        properties.put("Channel", "Email")

        Analytics.trackEvent("Deeplink_Open", properties)
    }

}
