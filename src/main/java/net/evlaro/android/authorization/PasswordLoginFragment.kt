/*
 * Shows a WebView page for password sign-in using PKCE. On view creation it makes a code verifier,
 * loads the authorization URL with the matching challenge and the URL-encoded login, and registers
 * a JavaScript bridge. Only the first request the WebView makes is fetched by hand through OkHttp,
 * with the app's default headers and a fresh timestamp token; later requests load normally. When
 * page script calls deeplink with a JSON payload, the bridge trades the authorization code and the
 * same verifier for tokens, stores them, and has the activity navigate on.
 */
package net.evlaro.android.authorization

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.google.gson.Gson
import java.io.IOException
import java.net.URLEncoder
import net.evlaro.android.BaseFragment
import net.evlaro.android.R
import net.evlaro.android.EvlaroApplication
import net.evlaro.android.model.LoginResponse
import net.evlaro.android.model.PasswordLoginResponse
import net.evlaro.android.model.User
import net.evlaro.android.services.ErrorParser
import net.evlaro.android.utility.ApiConfig
import net.evlaro.android.utility.AppConfig
import net.evlaro.android.utility.AppSettings
import net.evlaro.android.utility.AppUtils
import net.evlaro.android.utility.PkceHelper
import okhttp3.OkHttpClient
import okhttp3.Request

class PasswordLoginFragment : BaseFragment() {

    /**
     * Set through setUserLogin; if still null when the URL is built, string concatenation puts the
     * literal text "null" after user_login=.
     */
    private var userLogin: String? = null

    /**
     * Emptied through clearViews when the view is destroyed.
     */
    var views: MutableMap<Int, View> = mutableMapOf()

    private var webView: WebView? = null

    /**
     * One-shot switch: true until the first request is intercepted, then false, so every later
     * request takes the default WebView path.
     */
    var interceptRequests = true;

    /**
     * Written once per onViewCreated and passed to the bridge, so the challenge in the URL and the
     * verifier in the token exchange come from the same value.
     */
    private var codeVerifier: String = ""

    /**
     * Must run before onViewCreated for the login to reach the authorization URL.
     */
    fun setUserLogin(userLogin: String?) {
        this.userLogin = userLogin
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.password_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        webView = view.findViewById(R.id.login_webview)

        // The page needs JavaScript to call the JSInterface bridge.
        webView?.settings?.javaScriptEnabled = true
        webView?.webViewClient = object : WebViewClient() {
            // WebView calls this off the main thread, which is why the blocking OkHttp execute
            // below can run here.
            override fun shouldInterceptRequest(view: WebView?, webRequest: WebResourceRequest): WebResourceResponse? {
                var response:WebResourceResponse? = null

                if (interceptRequests) {
                    // Cleared before the fetch, so a fetch that fails is not tried again.
                    interceptRequests = false;

                    // perform a network request manually
                    try {
                        val okHttpClient = OkHttpClient()
                        //Build the additional headers on the request
                        val requestBuilder: Request.Builder = Request.Builder()
                        // Copies every default header except the timestamp token, which is added
                        // fresh below so the request carries only one.
                        val defaultHeaders = ErrorParser.requestHeaders
                        if (defaultHeaders != null) {
                            for (i in 0 until defaultHeaders.size) {
                                if (!defaultHeaders.name(i).equals("SD-Timestamp-Token")) {
                                    requestBuilder.addHeader(defaultHeaders.name(i), defaultHeaders.value(i))

                                }
                            }
                        }
                        //just overwrite the regular Timestamp-Token
                        val time: String = AppUtils.getTimestampToken()
                        requestBuilder.addHeader("SD-Timestamp-Token", time)
                        val url = webRequest.url
                        val okHttpRequest = requestBuilder.url(url.toString()).build()
                        val okHttpResponse = okHttpClient.newCall(okHttpRequest).execute()

                        // The body's media type gives the MIME type argument and its charset, or
                        // "utf-8" if absent, the encoding argument.
                        val contentType = okHttpResponse.body?.contentType()
                        response = WebResourceResponse(contentType?.let { "${it.type}/${it.subtype}" }, contentType?.charset()?.name() ?: "utf-8", okHttpResponse.body?.byteStream())
                    } catch (exc: Exception) {

                    }
                } else {
                    response = super.shouldInterceptRequest(view, webRequest)
                }
                return response
            }

        }

        // Code verifier for the PKCE authorization request
        codeVerifier = PkceHelper().generateCodeVerifier()

        // Inject JavaScript Interface
        webView?.addJavascriptInterface(
            AuthJsInterface(activity as AuthorizationActivity, codeVerifier),
            "JSInterface"
        )

        val encodedLogin = userLogin?.let { URLEncoder.encode(it, "UTF-8") }
        // The challenge comes from the stored verifier, which the bridge later sends with the
        // authorization code.
        var url: String =
            ApiConfig.BASE_URL + "sdapi/authorization/2/auth?&client_id=" +  AppConfig.CLIENT_ID + "&code_challenge=" + PkceHelper().generateCodeChallenge(codeVerifier) + "&user_login=" + encodedLogin

        webView?.loadUrl(url)
    }



    /**
     * Bridge for page script; it keeps the activity and verifier it was given for the token
     * exchange.
     */
    class AuthJsInterface(private val activity: AuthorizationActivity, private val codeVerifier: String) {
        @JavascriptInterface
        fun deeplink(response: String) {
            // The JSON string from the page is parsed with Gson, and its authCode becomes the
            // authorization_code parameter.
            val passwordResponse = Gson().fromJson(response, PasswordLoginResponse::class.java)

            val params = mutableMapOf<String, String>()
            params["authorization_code"] = passwordResponse?.authCode ?: return
            params["code_verifier"] = codeVerifier

            // The call runs synchronously on the bridge's calling thread, not on the main thread.
            val call = EvlaroApplication.getApiService().getAuthToken(
                params
            )

            try {
                val tokenResponse = call.execute()

                // Tokens are saved only for a successful response with a body; otherwise nothing
                // changes and the page stays shown.
                if (tokenResponse.isSuccessful && tokenResponse.body() != null)
                {
                    saveLoginResponse(tokenResponse.body()!!, activity)
                }
            } catch (e: IOException) {
                e.printStackTrace();
                activity.runOnUiThread {
                    Toast.makeText(activity, R.string.server_error, Toast.LENGTH_LONG).show()
                }
            }

        }

        /**
         * Stores token, refresh token and registration time, clears LOGIN_FLAG, and only then
         * navigates, so the next screen can read the saved values.
         */
        private fun saveLoginResponse(response: LoginResponse, activity: AuthorizationActivity) {

            AppConfig.saveString(AppConfig.KEY_TOKEN, response.token as String)
            AppConfig.saveString(AppConfig.KEY_REFRESH_TOKEN, response.refreshToken as String)
            AppConfig.saveString(AppConfig.KEY_TIME_REGISTERED, response.user?.timeRegistered)
            response.user?.let { AppSettings.putObject(AppSettings.KEY_USER, it, User::class.java) }

            AppSettings.saveBoolean(AppSettings.LOGIN_FLAG, false)

            activity.navigateAfterLogin(false)
        }
    }

    fun clearViews() {
        views.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViews()
    }

    companion object
}
