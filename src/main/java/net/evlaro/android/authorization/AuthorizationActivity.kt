/*
 * Signs a user in or registers them through Facebook, Google or an emailed magic link, then stores
 * the session and moves to the next screen. Provider callbacks feed a FacebookGoogleUser into
 * checkEmailExists. Its answer picks login or registration for that provider.
 * handleFacebookResponse or handleGoogleResponse then either saves tokens and calls
 * navigateAfterLogin, falls back to a second registration call, or opens the need-link screen. The
 * progress dialog, callbackManager and the two fragment fields are shared across these
 * asynchronous callbacks. onActivityResult routes each provider's result back into the flow by
 * request code.
 */
package net.evlaro.android.authorization

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.afollestad.materialdialogs.MaterialDialog
import com.appsflyer.AppsFlyerLib
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonObject

import java.util.StringTokenizer

import net.evlaro.android.BaseFragment
import net.evlaro.android.Analytics
import net.evlaro.android.CheckoutActivity
import net.evlaro.android.DealOutclickFragment
import net.evlaro.android.NavigationPage
import net.evlaro.android.R
import net.evlaro.android.RedesignedOnboarding
import net.evlaro.android.EvlaroApplication
import net.evlaro.android.model.FacebookGoogleUser
import net.evlaro.android.model.LoginResponse
import net.evlaro.android.model.User
import net.evlaro.android.model.UserExists
import net.evlaro.android.more.login.NeedLinkFragment
import net.evlaro.android.notifications.PushRegistration
import net.evlaro.android.services.ErrorParser
import net.evlaro.android.utility.AppPreferences
import net.evlaro.android.utility.AppSettings
import net.evlaro.android.utility.AppUtils
import net.evlaro.android.utility.AppConfig
import net.evlaro.android.utility.ApiConfig

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * All state lives in the instance fields below, and Retrofit, Facebook and Google callbacks read
 * and update them after the methods that started them have returned.
 */
class AuthorizationActivity : AppCompatActivity() {

    /**
     * checkEmailExists overwrites this with the address it is about to check, on every call.
     */
    private var email: String? = null
    private val TAG = AuthorizationActivity::class.java.name
    /**
     * Compared with requestCode in onActivityResult; only when resultCode is also
     * Activity.RESULT_OK is the result passed to callbackManager.
     */
    private val facebookRequestCode = 64206
    /**
     * startGoogleSignIn launches the sign-in intent with this code, and onActivityResult matches
     * it to parse the GoogleSignInResult.
     */
    private val googleSignInRequestCode = 45433
    /**
     * Matched in onActivityResult, where an OK result may reconnect googleApiClient.
     */
    private val googleResolutionRequestCode = 45432
    /**
     * handleGoogleSignIn compares this with the user's authToken, and a match keeps the flow from
     * going on to the email check.
     */
    private val needPermissionError = "NeedPermission"
    /**
     * handleGoogleSignIn compares this with the user's error field to decide whether to show the
     * Google auth error message.
     */
    private val googleAuthError = "GoogleAuthException"
    /**
     * Created lazily by showProgress and reused; hideProgress dismisses this same instance, so all
     * flows share one dialog.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Replaced on each startFacebookLogin call; onActivityResult forwards Facebook results to
     * whichever instance is current, and does nothing while it is null.
     */
    private var callbackManager: CallbackManager? = null
    private val forcedRegistrationType = "forced"
    private val optionalRegistrationType = "optional"
    /**
     * handleGoogleSignIn and onActivityResult check it for null and connection state before
     * calling on it.
     */
    private var googleApiClient: GoogleApiClient? = null
    /**
     * Sent as the last argument of Analytics.trackAuthentication, and chooses whether showError
     * uses a toast or the magic link fragment.
     */
    var isOnboardingShown = true
        private set
    /**
     * A single instance reused by handleMagicLink for every link and by showError, so messages
     * reach the same fragment that is verifying.
     */
    var magicLinkFragment: MagicLinkFragment = MagicLinkFragment()
        private set
    /**
     * showError checks this instance before showing a toast, and showNeedLinkFragment closes its
     * bottomSheet.
     */
    private var onboardingFragment: OnboardingFragment = OnboardingFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.authorization_activity)

        // These flags are written again in onResume and cleared in onPause, so they track whether
        // this screen is in the foreground.
        AppUtils.isAuthorizationActive = true
        AppUtils.isSessionExpired = false

        // The session timer wins when both options are enabled; the inactivity timer is reset only
        // when session timeout is off.
        if (AppConfig.sessionTimeoutEnabled) {
            AppUtils.resetSessionTimer(this)
        } else if (AppConfig.inactivityTimeoutEnabled) {
            AppUtils.resetInactivityTimer(this)
        }


        // Skips the whole screen for a user who already has an access token. Example: token
        // present, forceAuthorization false and no EXTRA_FORCE_AUTHORIZATION extra → finish.
        // Either force flag keeps the screen open even with a token.
        if (!AppSettings.forceAuthorization && AppUtils.hasText(AppConfig.currentAccessToken) && !intent.getBooleanExtra(AppUtils.EXTRA_FORCE_AUTHORIZATION, false)) {
            finish()
            return
        }

        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // Puts the onboardingFragment field into primary_fragment through replace; it is the same
        // object that showError and showNeedLinkFragment check.
        fragmentTransaction.replace(R.id.primary_fragment, onboardingFragment)
        fragmentTransaction.commit()
        // A magic link that launched the activity is handled here; later links arrive through
        // onNewIntent.
        handleMagicLink(intent)
    }

    /**
     * When the running activity receives a new intent, the link in that intent is verified without
     * recreating the screen.
     */
    override fun onNewIntent(intent: Intent) {
        handleMagicLink(intent)
        super.onNewIntent(intent)
    }

    /**
     * Clears the foreground flag so other code can tell the screen is no longer active.
     */
    override fun onPause() {
        super.onPause()
        AppUtils.isAuthorizationActive = false
    }

    /**
     * Sets the flags back on return, including clearing any session-expired state raised while the
     * screen was away.
     */
    override fun onResume() {
        AppUtils.isAuthorizationActive = true
        AppUtils.isSessionExpired = false
        super.onResume()
    }

    /**
     * Every touch or key event restarts the same timer chosen in onCreate, keeping an active user
     * from timing out.
     */
    override fun onUserInteraction() {
        if (AppConfig.sessionTimeoutEnabled) {
            AppUtils.resetSessionTimer(this)
        } else if (AppConfig.inactivityTimeoutEnabled) {
            AppUtils.resetInactivityTimer(this)
        }
    }

    /**
     * Safe to call when no dialog exists or it is already hidden; any exception from dismiss is
     * caught and dropped, so a callback that calls this cannot be stopped by it.
     */
    fun hideProgress() {
        try {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Facebook login runs only when the SDK holds no current access token; otherwise the else
     * branch calls LoginManager.logOut instead of opening a login. The result comes back through
     * onActivityResult into the callback registered here.
     */
    fun startFacebookLogin() {
        if (AccessToken.getCurrentAccessToken() == null) {

            // Picks the dev or prod facebook_app_id string by checking whether the API base URL
            // contains the staging host marker, and passes it to FacebookSdk.setApplicationId.
            if (ApiConfig.BASE_URL.contains("staging.example")) {
                FacebookSdk.setApplicationId(getString(R.string.facebook_app_id_dev))
            } else {
                FacebookSdk.setApplicationId(getString(R.string.facebook_app_id))
            }

            // Asks for the profile and email read permissions; the email is what checkEmailExists
            // needs.
            val readPermissions = ArrayList<String>()
            readPermissions.add("public_profile")
            readPermissions.add("email")

            val loginManager = LoginManager.getInstance()
            // A fresh CallbackManager is created before registering the callback, and the same
            // object must reach onActivityResult for the callback below to fire.
            callbackManager = CallbackManager.Factory.create()

            loginManager.registerCallback(callbackManager!!, object : FacebookCallback<LoginResult> {

                // Cancelling hides the progress dialog and reports the cancel through showError.
                override fun onCancel() {
                    hideProgress()
                    showError(resources.getString(R.string.facebook_login_canceled))
                }

                // An error without a message only hides the progress dialog; nothing is shown to
                // the user.
                override fun onError(error: FacebookException) {
                    hideProgress()
                    val message = error.message
                    if (message != null) {
                        showError(message)
                    }
                }

                // The Graph request path runs when result.recentlyDeniedPermissions is null or empty,
                // or when isEmailDenied finds no "email" in it; if the set does contain "email",
                // the dialog branch runs instead.
                override fun onSuccess(result: LoginResult) {
                    if (result.recentlyDeniedPermissions == null || result.recentlyDeniedPermissions!!.isEmpty() || !isEmailDenied(result.recentlyDeniedPermissions!!)) {
                        // The callback ignores a null jsonObject, so a failed Graph call leaves
                        // the progress dialog as it was with no message.
                        val request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken()) { jsonObject, response ->
                            if (jsonObject != null) {
                                // optString returns an empty string for a missing key, so a
                                // profile without an email still produces a FacebookGoogleUser,
                                // with an empty emailAddress.
                                val id = jsonObject.optString("id")
                                val name = jsonObject.optString("name")
                                val email = jsonObject.optString("email")
                                val link = jsonObject.optString("link")
                                val authToken = result.accessToken?.token.toString()

                                // true marks the Facebook path, so checkEmailExists routes to
                                // loginOrRegisterFacebook.
                                checkEmailExists(true, FacebookGoogleUser(id, name, email, link, authToken))
                            }
                        }

                        // Limits the Graph response to the four fields read in the callback above.
                        val parameters = Bundle()
                        parameters.putString("fields", "id, name, email, link")
                        request.parameters = parameters
                        request.executeAsync()


                    } else {
                        // The email permission was declined, so ask the user to grant it again
                        hideProgress()
                        // The dialog takes its title and body from the facebook_permissions
                        // strings, with try-again and cancel buttons handled by the callback
                        // below.
                        val dialog = MaterialDialog.Builder(this@AuthorizationActivity)
                        dialog.title(resources.getString(R.string.facebook_permissions))
                                .content(resources.getString(R.string.facebook_permissions_email))
                                .positiveText(R.string.try_again)
                                .positiveColor(resources.getColor(R.color.material_design_green))
                                .negativeText(R.string.cancel)
                                .negativeColor(resources.getColor(R.color.material_design_green))
                                .callback(object : MaterialDialog.ButtonCallback() {
                                    // onPositive dismisses the dialog and calls LoginManager
                                    // logInWithReadPermissions again with only the email
                                    // permission, so the same registered callback receives the
                                    // new result.
                                    override fun onPositive(dialog: MaterialDialog) {
                                        dialog.dismiss()
                                        val readPermissions = ArrayList<String>()
                                        readPermissions.add("email")
                                        LoginManager.getInstance().logInWithReadPermissions(this@AuthorizationActivity, readPermissions)
                                    }

                                    // onNegative dismisses the dialog and calls LoginManager.logOut.
                                    override fun onNegative(dialog: MaterialDialog) {
                                        dialog.dismiss()
                                        val loginManager = LoginManager.getInstance()
                                        loginManager.logOut()
                                    }
                                })
                                .show()
                    }
                }
            })


            // Starts the login with public_profile and email; this has to come after
            // registerCallback so the result has a callback to reach.
            loginManager.logInWithReadPermissions(this, readPermissions)

        } else {
            // With an existing access token, only LoginManager.logOut is called and no login flow
            // starts.
            val loginManager = LoginManager.getInstance()
            loginManager.logOut()
        }
    }

    /**
     * Returns true when the set contains the exact string "email". Example: {"public_profile",
     * "email"} → true; {} → false.
     */
    fun isEmailDenied(deniedPermissions: Set<String>): Boolean {
        var denied = false
        for (permission in deniedPermissions) {
            if ("email" == permission) {
                denied = true
                break
            }
        }

        return denied
    }

    /**
     * Google sign-in starts only when GoogleApiAvailability.isGooglePlayServicesAvailable returns
     * ConnectionResult.SUCCESS; otherwise an alert about missing Play services is shown. The
     * result is handled in onActivityResult under googleSignInRequestCode.
     */
    fun startGoogleSignIn() {

        val googlePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        // The web server client id goes into the sign-in options so the server can check the
        // returned token; a staging base URL switches it to the dev id.
        var googleWebServerClientId = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"
        if (ApiConfig.BASE_URL.contains("staging.example")) {
            googleWebServerClientId = "YOUR_DEV_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"
        }


        if (googlePlayServicesAvailable == ConnectionResult.SUCCESS) {
            // The dialog is prepared before launching, so the flow that follows can call
            // hideProgress on the same instance.
            showProgress(resources.getString(R.string.authenticating))


            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(googleWebServerClientId)
                    .build()

            // The client is a local, not googleApiClient, so the field stays as it was after
            // sign-in starts.
            val googleSignInClient = GoogleSignIn.getClient(this, gso)


            val signInIntent = googleSignInClient.signInIntent
            startActivityForResult(signInIntent, googleSignInRequestCode)

        } else {
            // Without Play services no request is made and only this alert is shown.
            AppUtils.createAlertDialog(this,
                    resources.getString(R.string.authentication_error),
                    resources.getString(R.string.google_play_services_missing)).show()
        }


    }

    /**
     * Turns a successful GoogleSignInResult into a FacebookGoogleUser and sends it to
     * checkEmailExists. If the user carries googleAuthError, the Google client is disconnected and
     * an error is shown; any other case does nothing.
     */
    private fun handleGoogleSignIn(result: GoogleSignInResult) {

        val account = result.signInAccount
        val accountEmail = account?.email
        val oauthToken = account?.idToken!!

        val googleUser: FacebookGoogleUser
        // With an account, the user is built from its values, and a missing photo URL becomes an
        // empty string. Without one, only the token is passed to the one-argument constructor.
        if (account != null) {
            googleUser = FacebookGoogleUser(
                    account.id.toString(),
                    account.displayName.toString(),
                    accountEmail.toString(),
                    if (account.photoUrl == null) "" else account.photoUrl!!.toString(),
                    oauthToken
            )
        } else {
            googleUser = FacebookGoogleUser(oauthToken)
        }

        // Goes on only when the token is not the needPermissionError marker and the user has no
        // error; false selects the Google branch in checkEmailExists.
        if (needPermissionError != googleUser.authToken && googleUser.error == null) {
            checkEmailExists(false, googleUser)
        } else if (googleAuthError == googleUser.error) {
            if (googleApiClient != null && googleApiClient!!.isConnected) {
                googleApiClient!!.clearDefaultAccountAndReconnect()
                googleApiClient!!.disconnect()
            }

            hideProgress()
            showError(resources.getString(R.string.google_auth_exception))
        }
    }

    /**
     * Logs a Google login for an existing account. The token is sent as idToken with the AppsFlyer
     * install id, and the response goes to handleGoogleResponse with isRegistration false.
     */
    private fun loginWithGoogle(googleUser: FacebookGoogleUser) {
        val afId = AppsFlyerLib.getInstance().getAppsFlyerUID(this)
        val parameters = JsonObject()
        parameters.addProperty("idToken", googleUser.authToken)
        parameters.addProperty("externalInstallId", afId)
        parameters.addProperty("loginType", "")

        val analyticsExtras = Bundle()
        analyticsExtras.putString("TargetName", "Google+")
        analyticsExtras.putString("TargetSection", "Authentication")
        analyticsExtras.putString("TargetPage", "Login")
        Analytics.logEvent("Tap", analyticsExtras)

        // A transport failure hides the progress dialog and shows the generic server error; HTTP
        // error codes still arrive in onResponse and are handled there.
        EvlaroApplication.apiService().loginGoogle(parameters)!!.enqueue(object : Callback<LoginResponse> {

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                Log.e(TAG, "onFailure: ", t)
                hideProgress()
                showError(resources.getString(R.string.server_error))
            }

            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                handleGoogleResponse(response, googleUser, false)
            }
        })
    }

    /**
     * Same request body as loginWithGoogle, sent to the registration endpoint, and the response is
     * handled with isRegistration true; the progress message changes to registering.
     */
    private fun registerWithGoogle(googleUser: FacebookGoogleUser) {
        showProgress(resources.getString(R.string.registering))
        val afId = AppsFlyerLib.getInstance().getAppsFlyerUID(this)
        val parameters = JsonObject()
        parameters.addProperty("idToken", googleUser.authToken)
        parameters.addProperty("externalInstallId", afId)
        parameters.addProperty("loginType", "")

        EvlaroApplication.apiService().registerGoogle(parameters)!!.enqueue(object : Callback<LoginResponse> {

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                Log.e(TAG, "onFailure: ", t)
                hideProgress()
                showError(resources.getString(R.string.server_error))

            }

            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                handleGoogleResponse(response, googleUser, true)
            }
        })
    }

    /**
     * Reads a magic link from the intent's data URI and passes its id and verification string to
     * magicLinkFragment. Example: path /a/b/c has three tokens, so a is skipped and
     * verifyLink("b", "c") runs; /b/c gives verifyLink("b", "c"). Paths with fewer than two
     * segments are ignored.
     */
    private fun handleMagicLink(intent: Intent?) {
        val appLinkData = intent?.dataString
        if (appLinkData != null) {
            // A link opens the magic-link screen on its own, not as a step of the onboarding.
            isOnboardingShown = false

            val appLinkUri = Uri.parse(appLinkData)
            if (appLinkUri != null && appLinkUri.path != null) {

                // Splitting on "/" drops empty segments, so leading and doubled slashes do not
                // create tokens.
                val param = StringTokenizer(appLinkUri.path, "/")

                // Longer paths carry a leading segment before the link id and key
                if (param.countTokens() > 2) {
                    showFragment(magicLinkFragment)
                    param.nextToken()
                    val encryptedId = param.nextToken()
                    val verificationString = param.nextToken()
                    magicLinkFragment.verifyLink(encryptedId, verificationString)
                }
                // This is checked after the block above has used up tokens, so a three-token path
                // leaves none here and is not verified twice.
                if (param.countTokens() == 2) {
                    showFragment(magicLinkFragment)
                    val encryptedId = param.nextToken()
                    val verificationString = param.nextToken()
                    magicLinkFragment.verifyLink(encryptedId, verificationString)
                }
            }
        }
    }

    /**
     * Asks the server whether the provider's email already has an account. A new address goes to
     * registration, an existing one to login, for the provider named by isFacebookLogin.
     */
    private fun checkEmailExists(isFacebookLogin: Boolean, providerUser: FacebookGoogleUser) {

        email = providerUser.emailAddress


        // The email may be an empty string when the provider did not return one; it is sent as is.
        val parameters = HashMap<String, Any?>()
        parameters.put("email", email)
        // A transport failure, a null body or a status other than "success" hides the dialog and
        // shows the server error, and no follow-up call is made.
        EvlaroApplication.apiService().emailAddressExists(parameters).enqueue(object : Callback<UserExists?> {

            override fun onFailure(call: Call<UserExists?>, t: Throwable) {
                hideProgress()
                showError(resources.getString(R.string.server_error))
            }

            override fun onResponse(call: Call<UserExists?>, response: Response<UserExists?>) {
                val userExists = response.body()
                if (userExists?.status != "success") {
                    hideProgress()
                    showError(resources.getString(R.string.server_error))
                }
                if (userExists != null) {
                    if ("success" == userExists.status) {
                        hideProgress()
                        // The dialog is hidden and reopened with a new message so the user sees
                        // registering versus loading; showProgress reuses the same dialog
                        // instance.
                        if (!userExists.isUserExists) {
                            showProgress(resources.getString(R.string.registering))
                            if (isFacebookLogin) {
                                loginOrRegisterFacebook(providerUser, true)
                            } else {
                                loginOrRegisterGoogle(providerUser, true)
                            }
                        } else {
                            showProgress(resources.getString(R.string.loading))
                            if (isFacebookLogin) {
                                loginOrRegisterFacebook(providerUser, false)
                            } else {
                                loginOrRegisterGoogle(providerUser, false)
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Sends the Facebook access token to either the register or the login endpoint; both responses
     * go to handleFacebookResponse with the same isRegistration flag. Only the login path logs the
     * "Tap" analytics event here.
     */
    fun loginOrRegisterFacebook(facebookUser: FacebookGoogleUser, isRegistration: Boolean) {
        val afId = AppsFlyerLib.getInstance().getAppsFlyerUID(this)
        val parameters = JsonObject()
        // Facebook sends its token under accessToken, while the Google calls above send theirs as
        // idToken.
        parameters.addProperty("accessToken", facebookUser.authToken)
        parameters.addProperty("externalInstallId", afId)
        parameters.addProperty("loginType", "")

        if (isRegistration) {
            EvlaroApplication.apiService().registerFacebook(parameters)!!.enqueue(object : Callback<LoginResponse> {

                override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                    Log.e(TAG, "onFailure: ", t)
                    hideProgress()
                    showError(resources.getString(R.string.server_error))

                }

                override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                    handleFacebookResponse(response, facebookUser, true)
                }
            })
        } else {
            val analyticsExtras = Bundle()
            analyticsExtras.putString("TargetName", "Facebook")
            analyticsExtras.putString("TargetSection", "Authentication")
            analyticsExtras.putString("TargetPage", "Login")
            Analytics.logEvent("Tap", analyticsExtras)
            EvlaroApplication.apiService().loginFacebook(parameters)!!.enqueue(object : Callback<LoginResponse> {

                override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                    Log.e(TAG, "onFailure: ", t)
                    hideProgress()
                    showError(resources.getString(R.string.server_error))

                }

                override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                    handleFacebookResponse(response, facebookUser, false)
                }
            })
        }
    }

    /**
     * Only picks registerWithGoogle or loginWithGoogle; the endpoints and response handling live
     * in those methods.
     */
    fun loginOrRegisterGoogle(googleUser: FacebookGoogleUser, isRegistration: Boolean) {
        if (isRegistration) {
            registerWithGoogle(googleUser)
        } else {
            loginWithGoogle(googleUser)
        }
    }

    /**
     * Second-stage Facebook registration, used when a login response carried a token but no user.
     * It also sends the name as chosenUsername. A transport failure here hides the dialog and
     * shows the server error.
     */
    fun registerFacebookUser(facebookUser: User) {
        val afId = AppsFlyerLib.getInstance().getAppsFlyerUID(this)

        val parameters = JsonObject()
        parameters.addProperty("accessToken", facebookUser.authToken)
        parameters.addProperty("chosenUsername", facebookUser.name)
        parameters.addProperty("externalInstallId", afId)
        parameters.addProperty("loginType", "")

        val analyticsExtras = Bundle()
        analyticsExtras.putString("TargetName", "Facebook")
        analyticsExtras.putString("TargetSection", "Authentication")
        analyticsExtras.putString("TargetPage", "Registration")
        Analytics.logEvent("Tap", analyticsExtras)
        EvlaroApplication.apiService().registerFacebook(parameters)!!.enqueue(object : Callback<LoginResponse> {

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                Log.e(TAG, "onFailure: ", t)
                hideProgress()
                showError(resources.getString(R.string.server_error))
            }

            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                hideProgress()
                val registrationResponse = response.body()
                // Needs both a 2xx status and a non-null token in the body; any other response
                // hides the dialog and shows the server error.
                if (response.isSuccessful && registrationResponse?.token != null) {
                    AppConfig.saveString(AppConfig.KEY_ACCESS_TOKEN, registrationResponse.token as String)
                    AppConfig.saveString(AppConfig.KEY_REFRESH_TOKEN, registrationResponse.refreshToken as String)
                    val user = registrationResponse.user
                    if (user != null) {
                        AppSettings.putObject(AppSettings.KEY_USER, user, User::class.java)
                        // Besides saving the session, this marks the account as not a guest and
                        // records Facebook as the provider before any analytics or navigation.
                        AppSettings.putBoolean(AppSettings.KEY_GUEST, false)
                        AppSettings.putString(AppSettings.KEY_LOGIN_STATE, AppSettings.LOGIN_STATE_LOGGED_IN)
                        AppSettings.putString(AppSettings.KEY_LOGIN_PROVIDER, AppSettings.PROVIDER_FACEBOOK)
                        val appsFlyer = AppsFlyerLib.getInstance()
                        appsFlyer.trackEvent(this@AuthorizationActivity, "accountRegistration", null)
                        Analytics.trackAuthentication(1, "Facebook", isOnboardingShown)
                        PushRegistration.registerPushToken(this@AuthorizationActivity)
                        // Sets the welcome flags before navigateAfterLogin(true), which also sets
                        // KEY_NEW_REGISTRATION and KEY_SHOW_NEW_USER_TIPS.
                        AppSettings.putBoolean(AppSettings.KEY_NEW_REGISTRATION, true)
                        AppSettings.putBoolean(AppSettings.KEY_SHOW_REGISTRATION_WELCOME, true)
                        navigateAfterLogin(true)
                    } else {
                        // A success with no user object is sent to FirebaseCrashlytics.log with the
                        // parsed summary and detail, and the user stays on this screen.
                        val error = ErrorParser.parse(response.errorBody())
                        FirebaseCrashlytics.getInstance()
                                .log("E/" + TAG + ": Error while authenticating Facebook user. summary: " + error.summary + ", detail:" + error.detail)
                    }
                } else {
                    showError(resources.getString(R.string.server_error))
                }
            }
        })
    }

    /**
     * Second-stage Google registration, called from handleGoogleResponse when a successful
     * response had no user. It sends the token under accessToken and reopens the registering
     * progress dialog.
     */
    fun registerGoogleUser(googleUser: User) {
        val isCheckout = intent.getBooleanExtra("IsCheckout", false)

        showProgress(resources.getString(R.string.registering))
        val afId = AppsFlyerLib.getInstance().getAppsFlyerUID(this)

        val parameters = JsonObject()
        parameters.addProperty("accessToken", googleUser.authToken)
        parameters.addProperty("externalInstallId", afId)
        parameters.addProperty("loginType", "")

        val analyticsExtras = Bundle()
        analyticsExtras.putString("TargetName", "Google+")
        analyticsExtras.putString("TargetSection", "Authentication")
        analyticsExtras.putString("TargetPage", "Registration")
        Analytics.logEvent("Tap", analyticsExtras)

        EvlaroApplication.apiService().registerGoogle(parameters)!!.enqueue(object : Callback<LoginResponse> {

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                Log.e(TAG, "onFailure: ", t)
                hideProgress()
                showError(resources.getString(R.string.server_error))
            }

            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                hideProgress()
                val registrationResponse = response.body()
                // Both a 2xx status and a token are needed; a failed status hides the dialog and
                // shows the server error.
                if (response.isSuccessful) {
                    if (registrationResponse?.token != null) {
                        AppConfig.saveString(AppConfig.KEY_ACCESS_TOKEN, registrationResponse.token as String)
                        AppConfig.saveString(AppConfig.KEY_REFRESH_TOKEN, registrationResponse.refreshToken as String)
                        val user = registrationResponse.user

                        if (user != null) {
                            AppSettings.putObject(AppSettings.KEY_USER, user, User::class.java)
                            // KEY_GUEST is not written here; handleGoogleResponse sets it to false
                            // before calling this method.
                            AppSettings.putString(AppSettings.KEY_LOGIN_STATE, AppSettings.LOGIN_STATE_LOGGED_IN)
                            AppSettings.putString(AppSettings.KEY_LOGIN_PROVIDER, AppSettings.PROVIDER_GOOGLE)
                            val appsFlyer = AppsFlyerLib.getInstance()
                            appsFlyer.trackEvent(this@AuthorizationActivity, "accountRegistration", null)
                            Analytics.trackAuthentication(1, "Google", isOnboardingShown)
                            PushRegistration.registerPushToken(this@AuthorizationActivity)
                            AppSettings.putBoolean(AppSettings.KEY_NEW_REGISTRATION, true)
                            AppSettings.putBoolean(AppSettings.KEY_SHOW_REGISTRATION_WELCOME, true)
                            navigateAfterLogin(true)
                        } else {
                            // As in the Facebook version, a missing user object is sent to
                            // FirebaseCrashlytics.log and navigation does not happen.
                            val error = ErrorParser.parse(response.errorBody())
                            FirebaseCrashlytics.getInstance()
                                    .log("E/" + TAG + ": Error while authenticating Facebook user. summary: " + error.summary + ", detail:" + error.detail)
                        }
                    }
                } else {
                    showError(resources.getString(R.string.server_error))
                }
            }
        })
    }

    /**
     * Handles a Facebook login or registration response. With a 2xx status and a token, the
     * session is saved and the user is either logged in, linked, or registered through
     * registerFacebookUser when no user object came back. Otherwise the error body decides between
     * the need-link screen and an error message.
     */
    private fun handleFacebookResponse(response: Response<LoginResponse>, facebookUser: FacebookGoogleUser, isRegistration: Boolean) {
        val loginResponse = response.body()
        if (response.isSuccessful && loginResponse?.token != null) {
            AppConfig.saveString(AppConfig.KEY_ACCESS_TOKEN, loginResponse.token as String)
            AppConfig.saveString(AppConfig.KEY_REFRESH_TOKEN, loginResponse.refreshToken as String)
            // The registration time is saved from the user object, so it is null when the response
            // has no user.
            val facebookUserTimeRegistered = loginResponse.user?.timeRegistered
            AppConfig.saveString(AppConfig.KEY_TIME_REGISTERED, facebookUserTimeRegistered)
            val user = loginResponse.user

            if (user != null) {
                hideProgress()
                AppSettings.putBoolean(AppSettings.KEY_GUEST, false)
                // The avatar is replaced with the Facebook profile link on both the link and the
                // login paths.
                user.avatar = facebookUser.facebookAvatarUrl
                // An account that needs linking is not saved as logged in; it carries the Facebook
                // token and request type so the link screen can finish the process.
                if (user.isNeedLink) {
                    user.authToken = facebookUser.authToken
                    user.requestType = "Facebook"
                    showNeedLinkFragment(user)

                } else {
                    AppSettings.putObject(AppSettings.KEY_USER, user, User::class.java)
                    AppSettings.putString(AppSettings.KEY_LOGIN_STATE, AppSettings.LOGIN_STATE_LOGGED_IN)
                    AppSettings.putString(AppSettings.KEY_LOGIN_PROVIDER, AppSettings.PROVIDER_FACEBOOK)
                    PushRegistration.registerPushToken(this)

                    // trackAuthentication gets 1 for a registration and 0 for a login; only
                    // registrations also send the AppsFlyer accountRegistration event.
                    if (isRegistration) {
                        Analytics.trackAuthentication(1, "Facebook", isOnboardingShown)
                        val appsFlyer = AppsFlyerLib.getInstance()
                        appsFlyer.trackEvent(this, "accountRegistration", null)
                    } else {
                        Analytics.trackAuthentication(0, "Facebook", isOnboardingShown)
                    }
                    navigateAfterLogin(isRegistration)

                }
            } else {
                // The token was already saved above, but with no user the profile fields from
                // Facebook are copied into a new User and sent to the registration endpoint again.
                val facebookUserForReg = User()
                facebookUserForReg.authToken = facebookUser.authToken
                facebookUserForReg.email = facebookUser.emailAddress
                facebookUserForReg.name = facebookUser.name
                facebookUserForReg.avatar = facebookUser.facebookAvatarUrl
                facebookUserForReg.requestType = "Facebook"
                registerFacebookUser(facebookUserForReg)
            }
        } else {

            // Non-2xx responses and 2xx responses without a token both come here, and the error
            // body is parsed from errorBody.
            val error = ErrorParser.parse(response.errorBody())

            // A server error that says needlink and includes a user opens the link screen,
            // carrying this provider's token and type, rather than showing an error.
            if (error.needlink && error.user != null) {
                val userNeedLink = error.user as User

                userNeedLink.authToken = facebookUser.authToken
                userNeedLink.requestType = "Facebook"

                hideProgress()
                showNeedLinkFragment(userNeedLink)
            } else {
                // An error without detail only hides the dialog, so the user sees no message.
                hideProgress()
                if (error.detail != null) {
                    showError(error.detail!!)
                }
            }
        }
    }

    /**
     * Google counterpart of handleFacebookResponse, with the same success, link and
     * fallback-registration branches. It adds a 401 branch that offers to run sign-in again.
     */
    private fun handleGoogleResponse(response: Response<LoginResponse>, googleUser: FacebookGoogleUser, isRegistration: Boolean) {
        val loginResponse = response.body()
        if (response.isSuccessful && loginResponse?.token != null) {
            AppConfig.saveString(AppConfig.KEY_ACCESS_TOKEN, loginResponse.token as String)
            AppConfig.saveString(AppConfig.KEY_REFRESH_TOKEN, loginResponse.refreshToken as String)
            val googleUserTimeRegistered = loginResponse.user?.timeRegistered
            AppConfig.saveString(AppConfig.KEY_TIME_REGISTERED, googleUserTimeRegistered)
            val user = loginResponse.user

            if (user != null) {
                hideProgress()
                AppSettings.putBoolean(AppSettings.KEY_GUEST, false)

                if (user.isNeedLink) {
                    user.requestType = "Google"
                    user.authToken = googleUser.authToken
                    showNeedLinkFragment(user)

                } else {
                    AppSettings.putObject(AppSettings.KEY_USER, user, User::class.java)
                    AppSettings.putString(AppSettings.KEY_LOGIN_STATE, AppSettings.LOGIN_STATE_LOGGED_IN)
                    AppSettings.putString(AppSettings.KEY_LOGIN_PROVIDER, AppSettings.PROVIDER_GOOGLE)
                    PushRegistration.registerPushToken(this)

                    if (isRegistration) {
                        Analytics.trackAuthentication(1, "Google", isOnboardingShown)
                        val appsFlyer = AppsFlyerLib.getInstance()
                        appsFlyer.trackEvent(this, "accountRegistration", null)
                    } else {
                        Analytics.trackAuthentication(0, "Google", isOnboardingShown)
                    }
                    navigateAfterLogin(isRegistration)
                }
            } else {
                // The fallback registration path marks the account as not a guest before
                // registerGoogleUser runs, since that method does not.
                AppSettings.putBoolean(AppSettings.KEY_GUEST, false)
                val googleUserForReg = User()
                googleUserForReg.authToken = googleUser.authToken
                googleUserForReg.name = googleUser.name
                googleUserForReg.avatar = googleUser.avatarUrl
                googleUserForReg.email = googleUser.emailAddress
                googleUserForReg.authToken = googleUser.authToken
                googleUserForReg.requestType = "Google"
                registerGoogleUser(googleUserForReg)
            }
        } else if (response.code() == 401) {

            // On a 401, Auth.GoogleSignInApi.getSignInIntent is called with googleApiClient when it exists, and then a retry
            // dialog built from the google_permissions strings is shown. The progress dialog is
            // hidden first.
            googleApiClient?.let { Auth.GoogleSignInApi.getSignInIntent(it) }
            hideProgress()
            val dialog = MaterialDialog.Builder(this@AuthorizationActivity)
            dialog.title(resources.getString(R.string.google_permissions))
                    .content(resources.getString(R.string.google_permissions_credential))
                    .positiveText(R.string.try_again)
                    .positiveColor(resources.getColor(R.color.material_design_green))
                    .negativeText(R.string.cancel)
                    .negativeColor(resources.getColor(R.color.material_design_green))
                    .callback(object : MaterialDialog.ButtonCallback() {
                        // onPositive dismisses and restarts the whole Google sign-in, which leads to a new
                        // token and a new email check.
                        override fun onPositive(dialog: MaterialDialog) {
                            dialog.dismiss()
                            startGoogleSignIn()
                        }

                        // onNegative only dismisses the dialog, leaving the user on this screen.
                        override fun onNegative(dialog: MaterialDialog) {
                            dialog.dismiss()
                        }
                    })
                    .show()
        } else {
            // Same error-body handling as the Facebook version, but with the Google request type.
            val error = ErrorParser.parse(response.errorBody())

            if (error.needlink && error.user != null) {
                val userNeedLink = error.user as User

                userNeedLink.requestType = "Google"
                userNeedLink.authToken = googleUser.authToken

                hideProgress()
                showNeedLinkFragment(userNeedLink)

            } else {
                hideProgress()
                if (error.detail != null) {
                    showError(error.detail!!)
                }
            }
        }
    }


    /**
     * Adds the fragment over android.R.id.content through add, with its simple class name as the
     * tag, and addToBackStack gets the same name. The isAdded check skips the transaction for a
     * fragment that is already added. onActivityResult finds MagicLinkFragment by that tag.
     */
    fun showFragment(fragment: Fragment) {
        if (!fragment.isAdded) {
            supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, fragment, fragment.javaClass.simpleName)
                    .addToBackStack(fragment.javaClass.simpleName)
                    .commit()
        }
    }

    /** The magic-link screen shows its onboarding (email first) form while the onboarding flow is shown. */
    fun isOnboarding(): Boolean = isOnboardingShown

    fun loginWithFacebook() {
        startFacebookLogin()
    }

    fun loginWithGoogle() {
        startGoogleSignIn()
    }

    /** The email sign-in has saved its session; it routes on as every sign-in does. */
    fun onLoginComplete(isNewAccount: Boolean) {
        navigateAfterLogin(isNewAccount)
    }

    /** The magic-link screen's view is ready: a link that came with the intent is verified now. */
    fun onMagicLinkReady() {
        val link = magicLinkFragment.pendingLink ?: return
        magicLinkFragment.pendingLink = null
        magicLinkFragment.verifyLink(link[0], link[1])
    }

    /** The screen under the one on top (the onboarding under the magic-link screen). */
    fun getPreviousFragment(): BaseFragment {
        val fragments = supportFragmentManager.fragments
        return fragments[fragments.size - 2] as BaseFragment
    }

    /**
     * Creates one indeterminate dialog that cannot be closed by touching outside it, and only when
     * none exists yet; later calls reuse the existing instance with the new message.
     */
    fun showProgress(message: String) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this)
            progressDialog!!.isIndeterminate = true
            progressDialog!!.setCanceledOnTouchOutside(false)
        }
        progressDialog!!.setMessage(message)
        progressDialog!!.show()
    }

    /**
     * Logs Registration_Started with Onboarding as the source, in a JSON payload rather than a
     * Bundle.
     */
    fun trackRegistrationStarted() {
        val jsonObject = JSONObject()
        jsonObject.put("Source", "Onboarding")
        Analytics.logJsonEvent("Registration_Started", jsonObject)
    }

    /**
     * Routes results by request code: Facebook OK results go to callbackManager, Google sign-in
     * results to handleGoogleSignIn, resolution results to googleApiClient, and anything else to
     * the MagicLinkFragment found by tag.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled result of any kind first runs beginTransaction, detach and attach on the
        // fragment manager with new OnboardingFragment instances, before the request code is checked.
        if (resultCode == Activity.RESULT_CANCELED) {
            supportFragmentManager.beginTransaction().detach(OnboardingFragment()).attach(OnboardingFragment()).commitAllowingStateLoss()
        }

        super.onActivityResult(requestCode, resultCode, data)
        // The lookup uses the tag that showFragment gives, MagicLinkFragment's simple class name,
        // and is null if that fragment was never shown.
        val magicLinkFragment = supportFragmentManager.findFragmentByTag("MagicLinkFragment")

        // A Facebook result that is not OK skips this branch and ends up forwarded to the magic
        // link fragment below.
        if (facebookRequestCode == requestCode && resultCode == Activity.RESULT_OK) {
            callbackManager?.onActivityResult(requestCode, resultCode, data)
        } else {
            if (googleSignInRequestCode == requestCode) {
                // The result is parsed once for the success check, and again below before it is
                // handled.
                val result: GoogleSignInResult? = if (data != null) Auth.GoogleSignInApi.getSignInResultFromIntent(data) else null

                if (result != null && result.isSuccess) {
                    if (data != null) {
                        val signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
                        if (signInResult != null)
                            handleGoogleSignIn(signInResult)
                    }
                    // A successful Google sign-in returns early. An unsuccessful one falls
                    // through, and because the code does not match googleResolutionRequestCode, it
                    // is forwarded to the magic link fragment.
                    super.onActivityResult(requestCode, resultCode, data)
                    return
                }
                hideProgress()
            }

            // This branch is reached for the resolution code only when none of the earlier
            // branches returned.
            if (googleResolutionRequestCode == requestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    // An OK resolution calls connect on googleApiClient only when the client exists and
                    // is neither connecting nor connected; that path returns early.
                    if (googleApiClient != null && !googleApiClient!!.isConnecting && (googleApiClient != null && !googleApiClient!!.isConnected)) {
                        if (googleApiClient != null)
                            googleApiClient!!.connect()
                        super.onActivityResult(requestCode, resultCode, data)
                        return
                    } else if (googleApiClient != null) {
                        Log.d(TAG, "Something is wrong with GoogleApiClient, isConnecting: [" + googleApiClient!!.isConnecting + "], isConnected: [" + googleApiClient!!.isConnected + "]")
                    }
                    // Any other OK resolution, including a null client, ends with the
                    // authentication error alert.
                    AppUtils.createAlertDialog(this,
                            resources.getString(R.string.authentication_error),
                            resources.getString(R.string.authentication_error_message))
                            .show()
                } else {
                    // A resolution that is not OK only hides the progress dialog.
                    hideProgress()
                }

            } else {
                // Results that match no Google code go to MagicLinkFragment, or nowhere if it is
                // not added.
                magicLinkFragment?.onActivityResult(requestCode, resultCode, data)
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Back goes to the screen on top (the magic-link screen steps back through its states); it
     * never leaves this activity.
     */
    override fun onBackPressed() {
        (supportFragmentManager.fragments.lastOrNull() as? BaseFragment)?.onBackPressed()
    }

    /**
     * Where the message goes depends on isOnboardingShown. In onboarding mode it becomes a toast
     * when onboardingFragment.isAdded is true. Otherwise it is set on magicLinkFragment, which then
     * changes state, when magicLinkFragment.isAdded is true. When the relevant check is false, the
     * message is dropped.
     */
    fun showError(errorMessage: String) {
        if (isOnboardingShown) {
            if (onboardingFragment.isAdded)
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
        } else {
            if (magicLinkFragment.isAdded) {
                magicLinkFragment.setMessage(errorMessage)
                magicLinkFragment.transitionToState()
            }
        }
    }

    /**
     * Chooses the screen after a successful login or registration, in order: checkout flow,
     * onboarding after registration, main navigation, or returning a result to the caller. The
     * last three then record the authenticated status, clear the login-required flag and finish.
     */
    fun navigateAfterLogin(isNewRegistration: Boolean) {
        // The older screens read the session from AppPreferences (authKey and user).
        AppPreferences.setString("evlaro_account_authkey", AppConfig.currentAccessToken)
        if (isNewRegistration) {
            AppSettings.putBoolean(AppSettings.KEY_NEW_REGISTRATION, true)
            AppSettings.putBoolean(AppSettings.KEY_SHOW_NEW_USER_TIPS, true)
        }
        // The badge is shown only when a current user is stored and flags isShowBadge.
        if (AppSettings.currentUser != null && AppSettings.currentUser!!.isShowBadge) {
            NavigationPage.showBadge()
        }
        // The checkout branches call finish and return right away, so authenticationStatus and
        // KEY_LOGIN_REQUIRED below are not updated on that path.
        val isCheckout = intent.getBooleanExtra("IsCheckout", false)
        if (isCheckout) {
            // A pending password update is cleared before CheckoutActivity opens in
            // password-update mode; the threadId extra is passed along, with 0 used when it is
            // missing.
            if (AppSettings.passwordUpdateRequired) {
                val threadId = intent.getIntExtra("threadId", 0)
                AppSettings.putBoolean(AppSettings.KEY_PASSWORD_UPDATE_REQUIRED, false)
                val checkoutIntent = Intent(this, CheckoutActivity::class.java)
                checkoutIntent.putExtra("IsUpdatePassword", true)
                checkoutIntent.putExtra("threadId", threadId)
                startActivity(checkoutIntent)
                finish()
                return
            } else {
                val checkoutIntent = Intent(this, CheckoutActivity::class.java)
                checkoutIntent.putExtra("IsUpdatePassword", false)
                checkoutIntent.putExtra("Reload", true)
                startActivity(checkoutIntent)
                finish()
                return
            }
        } else if (AppSettings.onboardingAfterRegistration) {
            AppSettings.putBoolean(AppSettings.KEY_ONBOARDING_COMPLETED, false)
            AppSettings.putBoolean(AppSettings.KEY_ONBOARDING_AFTER_REGISTRATION, true)
            val intentOnboarding = Intent(this, RedesignedOnboarding::class.java)
            intentOnboarding.putExtra("onboardingAfterRegistration", true)
            startActivity(intentOnboarding)
        } else if (!AppConfig.openedForResult) {
            startActivity(Intent(this, NavigationPage::class.java))
        } else {
            // When opened for a result, the caller's actionValue extra is returned unchanged with
            // RESULT_OK.
            val returnIntent = Intent()
            returnIntent.putExtra("actionValue", intent.getStringExtra("actionValue"))
            setResult(Activity.RESULT_OK, returnIntent)
        }
        Analytics.authenticationStatus = 1
        AppConfig.saveBoolean(AppConfig.KEY_LOGIN_REQUIRED, false)
        finish()

    }

    /**
     * Opens a new NeedLinkFragment for an account that must be linked; the user passed in already
     * carries the provider token and request type set by the response handlers.
     */
    fun showNeedLinkFragment(user: User) {
        val needLinkFragment: DealOutclickFragment = NeedLinkFragment()
        // Close the onboarding bottom sheet before the link screen opens
        if (isOnboardingShown && onboardingFragment.bottomSheet != null && onboardingFragment.bottomSheet!!.isShowing) {
            onboardingFragment.bottomSheet?.dismiss()

        }
        // setUser runs before showFragment so the fragment has the account when it is added.
        needLinkFragment.setObjectValue(user)
        showFragment(needLinkFragment)
    }
}
