/*
 * Runs an email sign-in and registration screen as a small state machine over the strings
 * "initial", "email", "password" and "pin". currentState names the screen being shown or moved to,
 * and previousState names the screen last settled on. updateStateUi animates between the pair, and
 * its transitions end by copying currentState into previousState; most click handlers, the next
 * button and onBackPressed act only while the two are equal, which ignores input during an
 * animation. Input leads to Retrofit calls for the email check, registration, password login,
 * magic-link generation, and PIN and link verification, and a response with a token passes through
 * saveLoginResponse, applyLoggedInUser and saveCredentials to
 * AuthorizationActivity.onLoginComplete. A Play services Credentials client built in onCreateView
 * and disconnected in onDestroyView both reads a saved login and saves the one just used.
 */
package net.evlaro.android.authorization

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView

import com.appsflyer.AppsFlyerLib
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.auth.api.credentials.CredentialRequestResult
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.ResolvingResultCallbacks
import com.google.android.gms.common.api.ResultCallback

import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.magic_link_layout.*

import net.evlaro.android.Analytics
import net.evlaro.android.BaseFragment
import net.evlaro.android.R
import net.evlaro.android.RedesignedOnboarding
import net.evlaro.android.EvlaroApplication
import net.evlaro.android.model.LoginResponse
import net.evlaro.android.model.MagicLinkRresponse
import net.evlaro.android.model.User
import net.evlaro.android.model.UserExists
import net.evlaro.android.more.login.ForgotPasswordFragment
import net.evlaro.android.notifications.PushRegistration
import net.evlaro.android.services.ApiClient
import net.evlaro.android.utility.AppKeys
import net.evlaro.android.utility.AppSettings
import net.evlaro.android.utility.DisplayUtils
import net.evlaro.android.utility.EmailValidator
import net.evlaro.android.utility.PasswordValidator
import net.evlaro.android.utility.URLSpanNoUnderline
import net.evlaro.android.utility.UsernameValidator

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.HashMap

/**
 * Every call to the host is a cast to AuthorizationActivity, so this fragment only works inside
 * that activity; a different host makes each of those casts throw.
 */
class MagicLinkFragment : BaseFragment() {
    private var username: String? = null
    /**
     * Holds the address or username used for registration and credential saving. It is copied from
     * the email field when leaving the password state or from a picked credential, not on every
     * keystroke.
     */
    protected var email: String? = null
    /**
     * Copied from the password field in onNextClicked or from a credential. loginWithPassword,
     * registerUser and saveCredentials send or store this value, not the live field text.
     */
    private var password: String? = null
    /**
     * Created in initGoogleApiClient and disconnected in onDestroyView. saveCredentials treats a
     * client that exists but is not connected as a reason to skip saving.
     */
    private var googleApiClient: GoogleApiClient? = null
    /**
     * Decides the onboarding layout and branches. onViewCreated overwrites it from the activity,
     * so a value set earlier through setOpenedFromOnboarding lasts only until the view is created.
     */
    var isOnboarding = false
    /**
     * Pending message for the initial screen. updateHeaderForState shows it once and then resets
     * it to "", so the same message does not reappear on the next redraw.
     */
    var errorMessage: String? = null
    /**
     * Non-null only while a resend countdown exists. onFinish sets it back to null, and
     * showPinState reads it to choose between the countdown label and the resend link.
     */
    var resendTimer: CountDownTimer? = null
    /**
     * Key returned by generateMagicLink. submitPin sends it with the six-digit code, so a PIN is
     * only checked against the most recently requested link.
     */
    var loginKey: String? = null
    /**
     * Copied from allowResendTime in the link response. onNextClicked multiplies it by 1000 and
     * compares it with System.currentTimeMillis(), so it is handled as seconds. At 0 the reuse
     * window never matches.
     */
    var lastRequestTime: Long = 0
    /**
     * True selects the registration path and false selects login. The text selector flips it, and
     * the onboarding email check sets it from whether the address already exists.
     */
    var isNewUser = true
    /**
     * The state last settled on, or the marker "initial_toggle" while the register and login texts
     * cross-fade. It equals currentState only when no transition is running.
     */
    var previousState: String = "initial"
    /**
     * Target state that updateStateUi renders. Handlers set it first and then call updateStateUi,
     * which reads both fields to pick an animation.
     */
    var currentState: String = "initial"
    /**
     * Milliseconds used by most animators, by the layout transition and as the delay before a
     * network error is shown.
     */
    val animationDuration: Long = 300L
    /**
     * Resend wait in seconds, replaced by resendCountdown from each link response. It sets the
     * countdown length and the window in which onNextClicked reuses a code already sent.
     */
    var resendCooldown: Long = 10L
    /**
     * Masked address from the link response. It is shown above the PIN boxes when a pending code
     * is reused without a new request.
     */
    var obfuscatedEmail: String? = ""
    /**
     * Text of the email field when the last link was requested. A reuse of the pending code needs
     * this to match the field. It starts as "", so before any request it matches only an empty
     * field.
     */
    private var lastCheckedEmail: String? = ""
    /**
     * Request code for the save resolution that ResolvingResultCallbacks starts.
     * handleCredentialSaveResult recognises it in onActivityResult.
     */
    private val credentialSaveRequestCode = 1
    /**
     * Carries isNewAccount from saveCredentials to handleCredentialSaveResult. This lets the login
     * complete with the right flag after the save confirmation screen returns.
     */
    private var isSavingNewAccount = false
    /**
     * Request code for the read resolution started by requestCredentials. It must differ from
     * credentialSaveRequestCode because onActivityResult tells the two flows apart by this value.
     */
    val credentialReadRequestCode = 3
    private val logTag = MagicLinkFragment::class.java.name
    /**
     * Tracks whether the password is shown in clear text; the show and hide handler flips it after
     * each tap.
     */
    protected var isPasswordVisible = false
    /**
     * Set when a link opened from the email is verified. applyLoggedInUser checks it first, so it
     * outranks every other login kind in analytics.
     */
    var isVerifiedViaLink = false
    /**
     * Set in onActivityResult once a credential chosen on the resolution screen has been filled
     * in; applyLoggedInUser maps it to analytics code 3.
     */
    private var isReadFromCrediential = false
    /**
     * Set by submitPin on a successful code. It is only reported as code 5 if the link, new-user
     * and credential flags are all false.
     */
    var isVerifiedViaPin = false
    /**
     * True once a link response arrives. The password/PIN toggle then only switches screens
     * instead of requesting a new link. Back presses reset it.
     */
    var isMagicLinkRequested = false

    /**
     * Ignored once the fragment is detached, because resources cannot be read then. The message is
     * stored in errorMessage, and updateStateUi draws it only through updateHeaderForState, which
     * runs on the "initial" screen. In other states the text waits until that screen is shown.
     */
    protected fun showServerError() {
        if (isAdded) {
            dismissProgressDialog()
            errorMessage = resources.getString(R.string.server_error)
            updateStateUi()
        }
    }

    /**
     * The credentials client is built here, before onViewCreated, so it is already connecting when
     * a credential request or save arrives.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.magic_link_layout, container, false)
        initGoogleApiClient()
        return view
    }

    /**
     * The client is disconnected before the base class tears the view down, so a client from a
     * destroyed view is not left connected.
     */
    override fun onDestroyView() {
        googleApiClient?.disconnect()
        super.onDestroyView()
    }

    /**
     * activity!! throws if the fragment is not attached, so this must run while it is, as in
     * onCreateView. The client is built on the application context, and connect() returns before
     * the connection is made. That is why saveCredentials checks isConnected.
     */
    private fun initGoogleApiClient() {
        val applicationContext = activity!!.applicationContext
        val builder = GoogleApiClient.Builder(applicationContext)
        builder.addApi(Auth.CREDENTIALS_API)
        val client = builder.build()
        googleApiClient = client
        client?.connect()
    }

    /**
     * The token and refreshToken casts require non-null String values and throw otherwise.
     * TIME_REGISTERED is written even when user is null. Without a user, applyLoggedInUser is not
     * reached, so no credential save and no onLoginComplete follow.
     */
    private fun saveLoginResponse(loginResponse: LoginResponse, isNewAccount: Boolean) {
        AppKeys.putValue(AppKeys.AUTH_TOKEN, loginResponse.token as String)
        AppKeys.putValue(AppKeys.REFRESH_TOKEN, loginResponse.refreshToken as String)
        val user = loginResponse.user
        AppKeys.putValue(AppKeys.TIME_REGISTERED, user?.timeRegistered)
        if (user != null) {
            // From here the chain continues through analytics, push registration and
            // saveCredentials, which is the step that finally reports completion to the activity.
            applyLoggedInUser(user, isNewAccount)
        }
    }

    /**
     * Persists the signed-in user, leaves guest mode, records email as the auth provider and the
     * logged-in state, and copies the user's change-password flag. It then reports the login and
     * hands over to saveCredentials.
     */
    private fun applyLoggedInUser(user: User, isNewAccount: Boolean) {
        AppSettings.putObject(AppSettings.USER, user, User::class.java)
        AppSettings.putBoolean(AppSettings.GUEST_MODE, false)
        AppSettings.putString(AppSettings.AUTH_PROVIDER, AppSettings.AUTH_PROVIDER_EMAIL)
        AppSettings.putString(AppSettings.LOGIN_STATE, AppSettings.LOGIN_STATE_LOGGED_IN)
        AppSettings.putBoolean(AppSettings.CHANGE_PASSWORD, user.isChangePassword)
        if (isNewAccount) {
            // Registration events go to AppsFlyer only for accounts created here; registerUser is
            // the only caller that passes true.
            AppsFlyerLib.getInstance().trackEvent(activity, "accountRegistration", null)
        }
        // The first argument tells analytics how the email login was completed
        if (isVerifiedViaLink) {
            Analytics.trackLogin(4, "Email", isOnboarding)
        } else if (isNewUser) {
            // isNewUser is tested before the credential and PIN flags. A new user therefore
            // reports 1 even after PIN verification, and only a verified link outranks it.
            Analytics.trackLogin(1, "Email", isOnboarding)
        } else if (isReadFromCrediential) {
            Analytics.trackLogin(3, "Email", isOnboarding)
        } else if (isVerifiedViaPin) {
            Analytics.trackLogin(5, "Email", isOnboarding)
        } else {
            Analytics.trackLogin(0, "Email", isOnboarding)
        }
        // isAdded guards against a detached fragment before activity is used for push
        // registration.
        if (isAdded) {
            PushRegistration.registerPushToken(activity)
        }
        // Called last because saveCredentials, in each of its branches, is what reaches
        // AuthorizationActivity.onLoginComplete.
        saveCredentials(isNewAccount)
    }

    /**
     * Fills both fields and properties from the chosen credential, then logs in at once. The email
     * field must be set first, because loginWithPassword reads the username from that field while
     * it takes the password from the property. A null credential writes null into both and still
     * attempts the login.
     */
    private fun fillCredential(credential: Credential?) {
        magic_link_email_edit_text.setText(credential?.id)
        magic_link_password_edit_text.setText(credential?.password)
        email = credential?.id
        password = credential?.password
        loginWithPassword()
    }

    /**
     * Sends a registration with the stored username, email and password. The newsletter flag is
     * always true, and the AppsFlyer install id is sent as externalInstallId. A network failure
     * shows the server error through showServerError.
     */
    private fun registerUser() {
        val appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(activity)
        val body = JsonObject()
        body.addProperty("username", username)
        body.addProperty("email", email)
        body.addProperty("password", password)
        body.addProperty("newsletter", true)
        body.addProperty("actionSource", EvlaroApplication.getActionSource())
        body.addProperty("externalInstallId", appsFlyerUID)
        EvlaroApplication.getApiService().register(body).enqueue(object : Callback<LoginResponse> {
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                Log.e(logTag, "onFailure: ", t)
                showServerError()
            }

            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                // A successful response without a token (or without a body) shows the server error.
                val loginResponse = response.body()
                if (response.isSuccessful && loginResponse?.token != null) {
                    // true marks a newly created account, so applyLoggedInUser sends the
                    // registration event and the completion reports a new account.
                    saveLoginResponse(loginResponse, true)
                } else if (response.isSuccessful) {
                    magic_link_error.visibility = View.VISIBLE
                    magic_link_error.text = resources.getString(R.string.server_error)
                } else {
                    response.errorBody()!!
                    val errorResponse = ApiClient.parseError(response.errorBody())
                    magic_link_error.visibility = View.VISIBLE
                    // The first error entry with a non-blank message wins, and otherwise the
                    // top-level detail is shown. For example, errors [{message: ""}] with detail
                    // "Invalid" shows "Invalid".
                    if (errorResponse.errors.size > 0) {
                        val message = errorResponse.errors[0].message
                        if (!message.isNullOrBlank()) {
                            magic_link_error.text = errorResponse.errors[0].message
                            return
                        }
                    }
                    magic_link_error.text = errorResponse.detail
                }
            }
        })
    }

    /**
     * Asks Play services for a saved password login. If no client exists yet, one is built, and
     * the IllegalStateException for an already managed client is only logged.
     */
    private fun requestCredentials() {
        val builder = CredentialRequest.Builder()
        builder.setPasswordLoginSupported(true)
        val request = builder.build()
        if (googleApiClient == null) {
            try {
                initGoogleApiClient()
            } catch (ex: IllegalStateException) {
                Log.e(logTag, "Already managing a GoogleApiClient with id 0")
            }
        }
        Auth.CredentialsApi.request(googleApiClient!!, request).setResultCallback(object : ResultCallback<CredentialRequestResult> {
            override fun onResult(credentialRequestResult: CredentialRequestResult) {
                val status = credentialRequestResult.status
                // A single saved login arrives directly and is used to sign in at once.
                // RESOLUTION_REQUIRED means the user must pick one on a system screen, whose
                // result returns through onActivityResult. Any other status is ignored, and the
                // user keeps typing.
                if (status.isSuccess) {
                    fillCredential(credentialRequestResult.credential)
                } else if (status.statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                    resolveStatus(status, credentialReadRequestCode)
                }
            }
        })
    }

    /**
     * Launches the status's resolution screen on the host activity with requestCode, so its
     * outcome comes back through onActivityResult with that code. A status without a resolution,
     * or a failed launch, is only logged, and the flow stops there.
     */
    private fun resolveStatus(status: Status, requestCode: Int) {
        if (status.hasResolution()) {
            try {
                status.startResolutionForResult(activity!!, requestCode)
            } catch (ex: IntentSender.SendIntentException) {
                Log.e(logTag, "STATUS: Failed to send resolution.", ex)
            }
        } else {
            Log.e(logTag, "STATUS: FAIL")
        }
    }

    private fun saveCredentials(isNewAccount: Boolean) {
        // Stored before the save starts, so handleCredentialSaveResult can still report the right
        // account kind if the save needs the user's confirmation.
        isSavingNewAccount = isNewAccount
        try {
            val client = googleApiClient
            // A client that exists but fails isConnected skips saving and completes login at once. A null
            // client goes to the save call, and if that throws, the catch below still completes
            // login.
            if (client != null && !client.isConnected) {
                (activity as AuthorizationActivity).onLoginComplete(isNewAccount)
            } else {
                // email!! throws when no address was stored, and the catch below then completes
                // the login without saving.
                val builder = Credential.Builder(email!!)
                builder.setPassword(password)
                val credential = builder.build()
                val pendingResult: PendingResult<Status> = Auth.CredentialsApi.save(googleApiClient!!, credential)
                // ResolvingResultCallbacks starts the confirmation screen with
                // credentialSaveRequestCode when the save needs one. That outcome ends in
                // handleCredentialSaveResult. A direct success or an unresolvable failure
                // completes the login here, so a failed save never blocks sign-in.
                pendingResult.setResultCallback(object : ResolvingResultCallbacks<Status>(activity!!, credentialSaveRequestCode) {
                    override fun onSuccess(status: Status) {
                        (this@MagicLinkFragment.activity as AuthorizationActivity).onLoginComplete(isNewAccount)
                    }

                    override fun onUnresolvableFailure(status: Status) {
                        (this@MagicLinkFragment.activity as AuthorizationActivity).onLoginComplete(isNewAccount)
                    }
                })
            }
        } catch (ex: Exception) {
            (activity as AuthorizationActivity).onLoginComplete(isNewAccount)
        }
    }

    /**
     * isRegistration is false for the onboarding email step and true when a new user submits a
     * password. Each call issues one request. Network failure shows the server error, but only
     * while the fragment is added.
     */
    private fun checkEmailExists(isRegistration: Boolean) {
        val map: MutableMap<String, Any?> = HashMap()
        map["email"] = email
        EvlaroApplication.getApiService().emailAddressExists(map).enqueue(object : Callback<UserExists> {
            override fun onFailure(call: Call<UserExists>, t: Throwable) {
                if (isAdded) {
                    magic_link_error.visibility = View.VISIBLE
                    magic_link_error.text = resources.getString(R.string.server_error)
                }
            }

            override fun onResponse(call: Call<UserExists>, response: Response<UserExists>) {
                val exists = response.body()
                // The callback does nothing unless the fragment is added, a body is present and
                // its status is "success". A non-success answer gives no feedback.
                if (isAdded && exists != null && "success" == exists.status) {
                    // In onboarding the lookup only decides between login and registration.
                    // isNewUser is set from the answer and onNextClicked runs again, now with the
                    // email state's normal rules.
                    if (isOnboarding && !isRegistration) {
                        isNewUser = !exists.isUserExists
                        onNextClicked()
                    } else if (exists.isUserExists) {
                        val message = String.format(resources.getString(R.string.email_address_already_exist), email)
                        // LinkMovementMethod makes links inside the HTML message respond to taps.
                        magic_link_error.movementMethod = LinkMovementMethod.getInstance()
                        magic_link_error.visibility = View.VISIBLE
                        magic_link_error.text = Html.fromHtml(message).toString()
                        magic_link_error.text = Html.fromHtml(message)
                    } else if (isRegistration) {
                        registerUser()
                    }
                }
            }
        })
    }

    /**
     * Recomputes whether the current input can be submitted and shows it through the next button's
     * alpha: 1.0 means ready and 0.5 means not ready. The next button's click handler tests alpha
     * == 1.0f, so this alpha is the real enable switch. In "initial" and "pin", isValid stays
     * false.
     */
    fun updateNextButton() {
        var isValid = false
        // Onboarding swaps the footer: the left container with the next button is shown and the
        // terms line is hidden.
        if (isOnboarding) {
            magic_link_footer_left_container.visibility = View.VISIBLE
            magic_link_onboarding_terms.visibility = View.GONE
        }
        when (currentState) {
            "password" -> {
                if (isNewUser) {
                    // New users must meet the password rules, and the checklist updates on each
                    // call. A returning user may submit any password, including an empty one.
                    magic_link_password_requirements.visibility = View.VISIBLE
                    // On screens 1080 px tall or less, the view scrolls down so the field stays
                    // visible above the keyboard.
                    if (DisplayUtils.getScreenHeight(context) <= 1080) {
                        magic_link_scroll_view.fullScroll(View.FOCUS_DOWN)
                    }
                    isValid = updatePasswordRequirements(magic_link_password_edit_text.text.toString())
                } else {
                    magic_link_password_requirements.visibility = View.GONE
                    isValid = true
                }
            }
            "email" -> {
                if (DisplayUtils.getScreenHeight(context) <= 1080) {
                    magic_link_scroll_view.fullScroll(View.FOCUS_DOWN)
                }
                // Registration outside onboarding accepts only an email address. Login and
                // onboarding also accept text that fails EmailValidator but passes
                // UsernameValidator, and either check alone is enough.
                if (!isOnboarding && isNewUser) {
                    if (isValidEmail(magic_link_email_edit_text.text.toString())) {
                        isValid = true
                    }
                } else {
                    if (!isValidEmail(magic_link_email_edit_text.text.toString())) {
                        if (isValidUsername(magic_link_email_edit_text.text.toString())) {
                            isValid = true
                        }
                    } else {
                        isValid = true
                    }
                }
            }
        }
        // The error line is hidden only when the input becomes valid, so an error stays visible
        // while the user is still fixing invalid input.
        if (isValid) {
            magic_link_next.alpha = 1.0f
        } else {
            magic_link_next.alpha = 0.5f
        }
        if (isValid) {
            magic_link_error.visibility = View.GONE
            magic_link_error.text = ""
        }
    }

    /**
     * Requests a login email for the typed address or username. The response's key, cooldown and
     * masked address are stored, and the screen moves to "pin". A server error shows its detail
     * and leaves the state unchanged.
     */
    fun generateMagicLink() {
        val body = JsonObject()
        body.addProperty("emailOrUsername", magic_link_email_edit_text.text.toString())
        EvlaroApplication.getApiService().generateMagicLink(body).enqueue(object : Callback<MagicLinkRresponse> {
            override fun onFailure(call: Call<MagicLinkRresponse>, t: Throwable) {
                Log.e(logTag, "onFailure: ", t)
                if (isAdded && view != null) {
                    // The error waits animationDuration ms, the length of the next button's fade.
                    // view is checked again because the fragment's view can be destroyed during
                    // the delay.
                    Handler().postDelayed({
                        if (view != null) {
                            updateNextButton()
                            magic_link_error.visibility = View.VISIBLE
                            magic_link_error.text = resources.getString(R.string.server_error)
                        }
                    }, animationDuration)
                }
            }

            override fun onResponse(call: Call<MagicLinkRresponse>, response: Response<MagicLinkRresponse>) {
                if (response.isSuccessful) {
                    isMagicLinkRequested = true
                    // loginKey is replaced on every successful request, so only the newest emailed
                    // code can be verified by submitPin.
                    loginKey = response.body()?.key
                    val magicLinkResponse = response.body()
                    if (magicLinkResponse != null) {
                        // These two values drive both the countdown in startResendCountdown and
                        // the reuse window in onNextClicked.
                        resendCooldown = magicLinkResponse.resendCountdown
                        lastRequestTime = magicLinkResponse.allowResendTime
                        obfuscatedEmail = magicLinkResponse.obfuscatedEmail
                    }
                    currentState = "pin"
                    magic_link_inputted_email.text = response.body()?.obfuscatedEmail
                    // previousState is still "email" or "password" here, and updateStateUi uses it
                    // to choose the animation into the PIN boxes.
                    updateStateUi()
                } else {
                    val errorResponse = ApiClient.parseError(response.errorBody())
                    response.errorBody()!!
                    magic_link_error.visibility = View.VISIBLE
                    magic_link_error.text = errorResponse.detail
                }
            }
        })
    }

    /**
     * Delegates to EmailValidator, whose rules decide which strings count as an address for the
     * next button and the onboarding routing.
     */
    fun isValidEmail(email: String): Boolean {
        return EmailValidator(email).isValid()
    }

    /**
     * Wires every view listener and sets up the first screen. Onboarding starts directly in
     * "email" with both states equal. Otherwise updateStateUi draws "initial" from "initial".
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        magic_link_close.setOnClickListener {
            activity?.finish()
        }
        magic_link_back.setOnClickListener {
            // Resetting this flag means a later password/PIN toggle requests a fresh link.
            isMagicLinkRequested = false
            activity?.onBackPressed()
        }
        // The activity's answer replaces any value set through setOpenedFromOnboarding before the
        // view existed.
        isOnboarding = (activity as AuthorizationActivity).isOnboarding()
        magic_link_facebook.setOnClickListener {
            if (activity != null) {
                (activity as AuthorizationActivity).loginWithFacebook()
            }
        }
        magic_link_google.setOnClickListener {
            if (activity != null) {
                (activity as AuthorizationActivity).loginWithGoogle()
            }
        }
        magic_link_text_selector.setOnClickListener {
            if (previousState == currentState) {
                // Flips between registration and login. Switching to login also offers saved
                // credentials, and a picked one logs in without further input.
                if (isNewUser) {
                    isNewUser = false
                } else {
                    isNewUser = true
                }
                if (!isNewUser) {
                    requestCredentials()
                }
                // "initial_toggle" sends updateStateUi into the cross-fade branch, whose final
                // animation sets previousState back to "initial".
                previousState = "initial_toggle"
                updateStateUi()
            }
        }
        // Only an idle initial screen moves to "email", so a tap during a transition is ignored.
        magic_link_dummy_input_container.setOnClickListener {
            if (currentState == "initial" && previousState == currentState) {
                currentState = "email"
                updateStateUi()
            }
        }
        magic_link_invalid_pin_resend.setOnClickListener {
            if (currentState == "pin") {
                resendPin()
            }
        }
        // The same link has two roles: "Forgot password" on the password screen and "Resend" on
        // the PIN screen. Other states ignore it.
        magic_link_resend.setOnClickListener {
            when (currentState) {
                "password" -> openForgotPassword()
                "pin" -> resendPin()
            }
        }
        magic_link_login_type_toggle.setOnClickListener {
            magic_link_error.text = ""
            magic_link_error.visibility = View.GONE
            // Switches between password and PIN entry. The error is cleared first so a message
            // from the other method does not carry over.
            when (currentState) {
                "password" -> currentState = "pin"
                "pin" -> currentState = "password"
            }
            // When loginVariant contains "default_login" and no link has been sent yet, the switch
            // waits for a new link, whose response calls updateStateUi itself. Otherwise the
            // screen changes at once.
            if (!isMagicLinkRequested && AppKeys.loginVariant.contains("default_login")) {
                generateMagicLink()
            } else {
                updateStateUi()
            }
        }
        if (isOnboarding) {
            // Onboarding skips the initial screen: the email input is visible from the start and
            // the icon, option buttons and close button are hidden.
            magic_link_email_container.visibility = View.VISIBLE
            magic_link_inputted_email.visibility = View.INVISIBLE
            magic_link_icon.visibility = View.GONE
            magic_link_dummy_line.visibility = View.GONE
            magic_link_option_container.visibility = View.GONE
            magic_link_footer_container.visibility = View.VISIBLE
            magic_link_close.visibility = View.INVISIBLE
            magic_link_back.visibility = View.VISIBLE
            magic_link_title.text = getString(R.string.welcome_evlaro)
            magic_link_dummy_input_text.text = getString(R.string.authorization_login_text_hint_new_onboarding)
            magic_link_footer_left_container.visibility = View.GONE
            if (isOnboarding) {
                magic_link_onboarding_terms.visibility = View.INVISIBLE
            } else {
                magic_link_onboarding_terms.visibility = View.VISIBLE
                magic_link_onboarding_terms.movementMethod = LinkMovementMethod.getInstance()
                val spannableString = SpannableString(getString(R.string.authorization_register_terms))
                spannableString.setSpan(URLSpanNoUnderline("https://shop.example/corp/terms-of-service.html"), 41, 57, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.blueberry_500)), 41, 57, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannableString.setSpan(URLSpanNoUnderline("https://shop.example/corp/privacy-policy.html"), 62, 76, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.blueberry_500)), 62, 76, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                magic_link_onboarding_terms.text = spannableString
            }
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.gravity = Gravity.LEFT
            layoutParams.bottomMargin = 0
            magic_link_title.layoutParams = layoutParams
            // Focus and keyboard wait 500 ms, and toggleKeyboard only acts on a view that already
            // holds focus, so focus is requested first.
            Handler().postDelayed({
                magic_link_email_edit_text.requestFocus()
                toggleKeyboard(true)
            }, 500L)
            // Both states are set to "email", so the screen counts as idle and the next button and
            // back press respond at once.
            currentState = "email"
            previousState = "email"
        } else {
            // Outside onboarding both states are "initial", so updateStateUi falls into its
            // default branch and draws the header without animation.
            updateStateUi()
        }
        magic_link_terms.movementMethod = LinkMovementMethod.getInstance()
        val emailHint = SpannableString(getString(R.string.authorization_email_hint))
        magic_link_email_edit_text.hint = emailHint
        // The button starts at 0.5 so nothing can be submitted until the watcher has validated
        // some input.
        magic_link_next.alpha = 0.5f
        // One watcher serves the email and password fields, so typing in either one re-runs the
        // validation for the current state.
        val textWatcher = object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateNextButton()
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        }
        // Keyboard "done" and the Enter key go through the next button, so the same alpha and
        // state checks apply as for a tap.
        val onEditorActionListener = object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // This accepts the IME action done or an Enter key event. A null event with any
                // other action is not handled, and the system keeps its default behaviour.
                if (actionId != EditorInfo.IME_ACTION_DONE && (event == null || event.keyCode != KeyEvent.KEYCODE_ENTER)) {
                    return false
                }
                magic_link_next.performClick()
                return true
            }
        }
        magic_link_email_edit_text.addTextChangedListener(textWatcher)
        magic_link_password_edit_text.addTextChangedListener(textWatcher)
        magic_link_email_edit_text.setOnEditorActionListener(onEditorActionListener)
        magic_link_password_edit_text.setOnEditorActionListener(onEditorActionListener)
        magic_link_show_hide_password.typeface = EvlaroApplication.AppFonts.regular
        // A null transformation shows the password as plain text, and PasswordTransformationMethod
        // masks it again. The cursor is moved to the end in both directions.
        magic_link_show_hide_password.setOnClickListener {
            if (!isPasswordVisible) {
                magic_link_password_edit_text.transformationMethod = null
                magic_link_show_hide_password.text = "Hide"
                magic_link_password_edit_text.setSelection(magic_link_password_edit_text.length())
            } else {
                magic_link_password_edit_text.transformationMethod = PasswordTransformationMethod()
                magic_link_show_hide_password.text = "Show"
                magic_link_password_edit_text.setSelection(magic_link_password_edit_text.length())
            }
            isPasswordVisible = !isPasswordVisible
        }
        // Finds the PIN field that changed by comparing the edited text with each field's text
        val pinTextWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only the PIN screen reacts. Clearing the boxes in other states does not move
                // focus or submit. Any edit first removes the red error styling.
                if (currentState == "pin") {
                    clearPinErrors()
                    // A null Editable gives 0, which normally matches no field's hash, so focus
                    // stays where it is.
                    val hashCode = s?.hashCode() ?: 0
                    // Filling a box moves focus forward and emptying one moves it back. For
                    // example, typing 4 into box 3 focuses box 4, and clearing box 3 focuses box
                    // 2. Box 1 only moves forward.
                    if (hashCode == magic_link_pin_edit_text_1.text.hashCode()) {
                        if (magic_link_pin_edit_text_1.length() == 1) {
                            magic_link_pin_edit_text_2.requestFocus()
                        }
                    } else if (hashCode == magic_link_pin_edit_text_2.text.hashCode()) {
                        if (magic_link_pin_edit_text_2.length() == 1) {
                            magic_link_pin_edit_text_3.requestFocus()
                        } else {
                            magic_link_pin_edit_text_1.requestFocus()
                        }
                    } else if (hashCode == magic_link_pin_edit_text_3.text.hashCode()) {
                        if (magic_link_pin_edit_text_3.length() == 1) {
                            magic_link_pin_edit_text_4.requestFocus()
                        } else {
                            magic_link_pin_edit_text_2.requestFocus()
                        }
                    } else if (hashCode == magic_link_pin_edit_text_4.text.hashCode()) {
                        if (magic_link_pin_edit_text_4.length() == 1) {
                            magic_link_pin_edit_text_5.requestFocus()
                        } else {
                            magic_link_pin_edit_text_3.requestFocus()
                        }
                    } else if (hashCode == magic_link_pin_edit_text_5.text.hashCode()) {
                        if (magic_link_pin_edit_text_5.length() == 1) {
                            magic_link_pin_edit_text_6.requestFocus()
                        } else {
                            magic_link_pin_edit_text_4.requestFocus()
                        }
                    } else if (hashCode == magic_link_pin_edit_text_6.text.hashCode()) {
                        // The code is sent only after box 6 changes while all six boxes hold one
                        // character. An empty box 6 moves focus back to box 5.
                        if (isPinComplete()) {
                            animatePinSubmit()
                        } else {
                            magic_link_pin_edit_text_5.requestFocus()
                        }
                    }
                    // In the PIN state updateNextButton leaves the button at 0.5, because
                    // submission starts here rather than from the button.
                    updateNextButton()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }
        // Moves focus back to the previous PIN field on delete
        val pinKeyListener = object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                // Only the key-down half of a delete press moves focus, so one press moves back
                // one box. Returning false lets the field still process the delete.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                    val hashCode = v.hashCode()
                    if (hashCode == magic_link_pin_edit_text_2.hashCode()) {
                        magic_link_pin_edit_text_1.requestFocus()
                    } else if (hashCode == magic_link_pin_edit_text_3.hashCode()) {
                        magic_link_pin_edit_text_2.requestFocus()
                    } else if (hashCode == magic_link_pin_edit_text_4.hashCode()) {
                        magic_link_pin_edit_text_3.requestFocus()
                    } else if (hashCode == magic_link_pin_edit_text_5.hashCode()) {
                        magic_link_pin_edit_text_4.requestFocus()
                    } else if (hashCode == magic_link_pin_edit_text_6.hashCode()) {
                        magic_link_pin_edit_text_5.requestFocus()
                    }
                }
                return false
            }
        }
        magic_link_pin_edit_text_1.addTextChangedListener(pinTextWatcher)
        magic_link_pin_edit_text_2.addTextChangedListener(pinTextWatcher)
        magic_link_pin_edit_text_3.addTextChangedListener(pinTextWatcher)
        magic_link_pin_edit_text_4.addTextChangedListener(pinTextWatcher)
        magic_link_pin_edit_text_5.addTextChangedListener(pinTextWatcher)
        magic_link_pin_edit_text_6.addTextChangedListener(pinTextWatcher)
        // Box 1 gets no key listener because there is no earlier box to move to.
        magic_link_pin_edit_text_2.setOnKeyListener(pinKeyListener)
        magic_link_pin_edit_text_3.setOnKeyListener(pinKeyListener)
        magic_link_pin_edit_text_4.setOnKeyListener(pinKeyListener)
        magic_link_pin_edit_text_5.setOnKeyListener(pinKeyListener)
        magic_link_pin_edit_text_6.setOnKeyListener(pinKeyListener)
        magic_link_next.setOnClickListener {
            // A tap counts only when the screen is idle and the button is at 1.0. Fading the
            // button to 0.5 therefore also blocks repeat taps until updateNextButton sets 1.0
            // again.
            if (previousState == currentState && magic_link_next.alpha == 1.0f) {
                if (currentState != "pin") {
                    val nextButtonAnimator = ObjectAnimator.ofFloat(magic_link_next, "alpha", 0.5f)
                    nextButtonAnimator.duration = animationDuration
                    nextButtonAnimator.start()
                }
                if (isOnboarding && currentState == "email") {
                    // The typed text is stored before routing, so later steps such as
                    // saveCredentials can use it.
                    email = magic_link_email_edit_text.text.toString()
                    val enteredEmail = email
                    if (enteredEmail != null) {
                        // In onboarding, text that is not an address is treated as a username, so
                        // login is assumed and no lookup runs. An address first goes through
                        // checkEmailExists, which decides registration or login.
                        if (!isValidEmail(enteredEmail)) {
                            isNewUser = false
                            onNextClicked()
                        } else {
                            checkEmailExists(false)
                        }
                    }
                } else {
                    onNextClicked()
                }
            }
        }
        // When a header layout change finishes, animateStateTransition runs. This is how the
        // email-to-initial and initial-to-email switches end and set previousState.
        magic_link_header_container.layoutTransition.addTransitionListener(object : LayoutTransition.TransitionListener {
            override fun endTransition(transition: LayoutTransition, container: ViewGroup, view: View, transitionType: Int) {
                animateStateTransition()
            }

            override fun startTransition(transition: LayoutTransition, container: ViewGroup, view: View, transitionType: Int) {
            }
        })
        // The appearing and disappearing transitions are turned off. Only the change transitions
        // animate, and endTransition drives animateStateTransition.
        magic_link_header_container.layoutTransition.disableTransitionType(LayoutTransition.APPEARING)
        magic_link_header_container.layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING)
        instructions_row1.typeface = EvlaroApplication.AppFonts.regular
        instructions_row2.typeface = EvlaroApplication.AppFonts.regular
        instructions_row3.typeface = EvlaroApplication.AppFonts.regular
        instructions_row4.typeface = EvlaroApplication.AppFonts.regular
        // Outside onboarding the activity is told the view is ready, which is the point the
        // pendingLink comment refers to.
        if (!isOnboarding) {
            (activity as AuthorizationActivity).onMagicLinkReady()
        }
    }

    /**
     * Marks each of the four rules with bold text and the success icon when met, or regular text
     * and the plain check icon when not. The return value comes from PasswordValidator.isValid,
     * not from combining the four checks here.
     */
    fun updatePasswordRequirements(password: String): Boolean {
        val passwordValidator = PasswordValidator(password)
        if (passwordValidator.meetsLengthRule()) {
            instructions_row1.typeface = EvlaroApplication.AppFonts.bold
            checkmark_row1.setImageResource(R.drawable.icn_dealalert_success)
        } else {
            instructions_row1.typeface = EvlaroApplication.AppFonts.regular
            checkmark_row1.setImageResource(R.drawable.icn_check)
        }
        if (passwordValidator.meetsLetterRule()) {
            instructions_row2.typeface = EvlaroApplication.AppFonts.bold
            checkmark_row2.setImageResource(R.drawable.icn_dealalert_success)
        } else {
            instructions_row2.typeface = EvlaroApplication.AppFonts.regular
            checkmark_row2.setImageResource(R.drawable.icn_check)
        }
        if (passwordValidator.meetsNumberRule()) {
            instructions_row3.typeface = EvlaroApplication.AppFonts.bold
            checkmark_row3.setImageResource(R.drawable.icn_dealalert_success)
        } else {
            instructions_row3.typeface = EvlaroApplication.AppFonts.regular
            checkmark_row3.setImageResource(R.drawable.icn_check)
        }
        if (passwordValidator.meetsSymbolRule()) {
            instructions_row4.typeface = EvlaroApplication.AppFonts.bold
            checkmark_row4.setImageResource(R.drawable.icn_dealalert_success)
        } else {
            instructions_row4.typeface = EvlaroApplication.AppFonts.regular
            checkmark_row4.setImageResource(R.drawable.icn_check)
        }
        return passwordValidator.isValid()
    }

    /**
     * Delegates to UsernameValidator; it is used as the fallback for text that fails the email
     * check.
     */
    fun isValidUsername(username: String): Boolean {
        return UsernameValidator(username).isValid()
    }

    /**
     * Opens the password-reset screen through the activity. Any text in the email field is passed
     * on so the user does not retype it, and an empty field passes nothing.
     */
    fun openForgotPassword() {
        val forgotPasswordFragment = ForgotPasswordFragment()
        if (!TextUtils.isEmpty(magic_link_email_edit_text.text)) {
            forgotPasswordFragment.setEmail(magic_link_email_edit_text.text.toString())
        }
        (activity as AuthorizationActivity).showFragment(forgotPasswordFragment)
    }

    /**
     * Acts only on the view that currently holds focus in the activity. With no focus it does
     * nothing, so callers request focus before showing the keyboard.
     */
    fun toggleKeyboard(show: Boolean) {
        val currentFocus = activity?.currentFocus
        if (currentFocus != null) {
            if (show) {
                DisplayUtils.showKeyboard(activity, currentFocus)
            } else {
                currentFocus.clearFocus()
                DisplayUtils.hideKeyboard(activity, currentFocus)
            }
        }
    }

    /**
     * Called when a header layout transition ends and from restoreNavigation. Going from email
     * back to initial fades the icon and option buttons in over 300 ms and settles the state when
     * the fade ends. Initial to email settles at once. Other pairs do nothing here.
     */
    fun animateStateTransition() {
        if (previousState == "email" && currentState == "initial") {
            val animatorSet = AnimatorSet()
            val iconAnimator = ObjectAnimator.ofFloat(magic_link_icon, "alpha", 0.0f, 1.0f)
            val optionAnimator = ObjectAnimator.ofFloat(magic_link_option_container, "alpha", 0.0f, 1.0f)
            magic_link_icon.visibility = View.VISIBLE
            magic_link_option_container.visibility = View.VISIBLE
            animatorSet.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    previousState = currentState
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
            animatorSet.playTogether(iconAnimator, optionAnimator)
            animatorSet.duration = animationDuration
            animatorSet.start()
        } else if (previousState == "initial" && currentState == "email") {
            previousState = currentState
        }
    }

    /**
     * Completion is skipped when the fragment has no activity, since there is nothing to report
     * to.
     */
    protected fun finishAuthorization(isNewAccount: Boolean) {
        if (activity != null) {
            (activity as AuthorizationActivity).onLoginComplete(isNewAccount)
        }
    }

    /**
     * True only when each of the six boxes holds exactly one character, so an empty or overfilled
     * box blocks submission.
     */
    fun isPinComplete(): Boolean {
        return magic_link_pin_edit_text_1.length() == 1 &&
                magic_link_pin_edit_text_2.length() == 1 &&
                magic_link_pin_edit_text_3.length() == 1 &&
                magic_link_pin_edit_text_4.length() == 1 &&
                magic_link_pin_edit_text_5.length() == 1 &&
                magic_link_pin_edit_text_6.length() == 1
    }

    /**
     * Sends the six characters with the current loginKey. A response with a token logs in as a
     * returning account. Any other response clears the boxes and marks them red. A network failure
     * is only logged, and the screen stays as it is.
     */
    fun submitPin(code: String) {
        val body = JsonObject()
        body.addProperty("key", loginKey)
        body.addProperty("code", code)
        EvlaroApplication.getApiService().processCode(body).enqueue(object : Callback<LoginResponse> {
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                Log.e(logTag, "onFailure: ", t)
            }

            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                val loginResponse = response.body()
                if (response.isSuccessful && loginResponse!!.token != null) {
                    isVerifiedViaPin = true
                    saveLoginResponse(loginResponse, false)
                    return
                }
                val currentActivity = activity
                if (currentActivity != null) {
                    // The boxes are cleared before the lines turn red. Clearing fires
                    // pinTextWatcher, which calls clearPinErrors on the PIN screen and would
                    // otherwise reset the colour.
                    clearPinFields()
                    magic_link_pin_edit_text_1.requestFocus()
                    magic_link_pin_line_1.setBackgroundColor(ContextCompat.getColor(currentActivity, R.color.magic_link_error_red))
                    magic_link_pin_line_2.setBackgroundColor(ContextCompat.getColor(currentActivity, R.color.magic_link_error_red))
                    magic_link_pin_line_3.setBackgroundColor(ContextCompat.getColor(currentActivity, R.color.magic_link_error_red))
                    magic_link_pin_line_4.setBackgroundColor(ContextCompat.getColor(currentActivity, R.color.magic_link_error_red))
                    magic_link_pin_line_5.setBackgroundColor(ContextCompat.getColor(currentActivity, R.color.magic_link_error_red))
                    magic_link_pin_line_6.setBackgroundColor(ContextCompat.getColor(currentActivity, R.color.magic_link_error_red))
                }
                // The invalid message and its resend link appear even without an activity, but the
                // boxes are then neither cleared nor coloured.
                magic_link_invalid_pin_message.visibility = View.VISIBLE
                magic_link_invalid_pin_resend.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Verifies a link opened from the email with its key. A token logs in as a returning account.
     * Any other response returns to the initial screen with the expired-link message, and a
     * network failure returns there with the server error while a view exists.
     */
    fun processMagicLink(link: String, key: String) {
        val body = JsonObject()
        body.addProperty("key", key)
        body.addProperty("link", link)
        EvlaroApplication.getApiService().processLink(body).enqueue(object : Callback<LoginResponse> {
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                Log.e(logTag, "onFailure: ", t)
                if (isAdded && view != null) {
                    showErrorAndReset(resources.getString(R.string.server_error))
                }
            }

            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                val loginResponse = response.body()
                if (response.isSuccessful && loginResponse!!.token != null) {
                    isVerifiedViaLink = true
                    saveLoginResponse(loginResponse, false)
                    return
                }
                showErrorAndReset(resources.getString(R.string.authorization_magic_link_expired))
            }
        })
    }

    /** A link that arrives before the view exists waits here until onMagicLinkReady. */
    var pendingLink: Array<String>? = null

    /** The emailed link's two path parts: the login key and the link's own verification string. */
    fun verifyLink(encryptedId: String, verificationString: String) {
        if (view == null) {
            // The key is stored first and the verification string second.
            pendingLink = arrayOf(encryptedId, verificationString)
        } else {
            // The two values are passed in processMagicLink's order: link first, then key.
            processMagicLink(verificationString, encryptedId)
        }
    }

    /**
     * onViewCreated replaces this value with the activity's answer, so it only matters before the
     * view is created.
     */
    fun setOpenedFromOnboarding(openedFromOnboarding: Boolean) {
        isOnboarding = openedFromOnboarding
    }

    /**
     * Only stores the text. transitionToState or another redraw of the initial screen displays it.
     */
    fun setMessage(message: String?) {
        errorMessage = message
    }

    /** Shows the message set by setMessage on the initial screen. */
    fun transitionToState() {
        showErrorAndReset(errorMessage)
    }

    /**
     * Moves one step forward from the current state. When loginVariant contains "default_login",
     * email always goes to the password screen whatever isNewUser is.
     */
    fun onNextClicked() {
        if (currentState == "email" && AppKeys.loginVariant.contains("default_login")) {
            currentState = "password"
            updateStateUi()
            return
        }
        when (currentState) {
            "password" -> {
                // Both values are read from the fields at submit time. A new user first has the
                // address checked, and a free address is then registered through
                // checkEmailExists(true).
                email = magic_link_email_edit_text.text.toString()
                password = magic_link_password_edit_text.text.toString()
                if (isNewUser) {
                    checkEmailExists(true)
                } else {
                    loginWithPassword()
                }
            }
            "email" -> {
                // The typed text is shown for now; the link response later replaces it with the
                // masked address.
                magic_link_inputted_email.text = magic_link_email_edit_text.text.toString()
                if (isNewUser) {
                    currentState = "password"
                    updateStateUi()
                } else {
                    // Reuse the code already sent while the resend window is still open for the same address
                    val currentTimeMillis = System.currentTimeMillis()
                    // Reuses the code already sent while the window lasts. For example, with
                    // lastRequestTime 1,000 and resendCooldown 10, any time up to 1,010,000 ms
                    // qualifies. With lastRequestTime 0, the current clock far exceeds the window,
                    // so a link is always requested.
                    if (currentTimeMillis - lastRequestTime * 1000 <= resendCooldown * 1000) {
                        val checkedEmail = lastCheckedEmail
                        // A null lastCheckedEmail skips the address check. Only the same address
                        // that was last sent reuses the pending code.
                        if (checkedEmail == null || checkedEmail == magic_link_email_edit_text.text.toString()) {
                            currentState = "pin"
                            magic_link_inputted_email.text = obfuscatedEmail
                            updateStateUi()
                            return
                        }
                    }
                    // lastCheckedEmail is recorded after the request is queued but before any
                    // answer, so it is set even if that request fails.
                    generateMagicLink()
                    lastCheckedEmail = magic_link_email_edit_text.text.toString()
                }
            }
            "pin" -> animatePinSubmit()
        }
    }

    /**
     * The username comes from the email field, which may hold a username, and the password comes
     * from the property set by onNextClicked or fillCredential. A network failure shows the server
     * error.
     */
    private fun loginWithPassword() {
        val body = JsonObject()
        body.addProperty("username", magic_link_email_edit_text.text.toString())
        body.addProperty("password", password)
        body.addProperty("loginType", "")
        EvlaroApplication.getApiService().login(body).enqueue(object : Callback<LoginResponse> {
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                Log.e(logTag, "onFailure: ", t)
                showServerError()
            }

            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                val loginResponse = response.body()
                if (response.isSuccessful && loginResponse!!.token != null) {
                    saveLoginResponse(loginResponse, false)
                    return
                }
                // A successful status with no token is treated as a server error, not as a login
                // failure.
                if (response.isSuccessful) {
                    magic_link_error.visibility = View.VISIBLE
                    magic_link_error.text = resources.getString(R.string.server_error)
                    return
                }
                response.errorBody()!!
                val errorResponse = ApiClient.parseError(response.errorBody())
                magic_link_error.visibility = View.VISIBLE
                magic_link_error.text = errorResponse.detail
            }
        })
    }

    /**
     * The error is cleared and isMagicLinkRequested reset on every press, but the step back
     * happens only when the screen is idle. PIN and password go back to email. Email goes to
     * initial, or closes this fragment in onboarding. Initial leaves the screen where a route
     * exists.
     */
    override fun onBackPressed() {
        magic_link_error.visibility = View.GONE
        magic_link_error.text = ""
        isMagicLinkRequested = false
        if (previousState == currentState) {
            when (currentState) {
                "pin" -> {
                    currentState = "email"
                    updateStateUi()
                }
                "email" -> {
                    // Onboarding has no initial screen here, so back from email restores the
                    // previous fragment's navigation and pops this one.
                    if (isOnboarding) {
                        if (activity != null) {
                            (activity as AuthorizationActivity).getPreviousFragment().restoreNavigation()
                        }
                        activity?.supportFragmentManager?.popBackStack()
                    } else {
                        toggleKeyboard(false)
                        currentState = "initial"
                        updateStateUi()
                    }
                }
                "password" -> {
                    currentState = "email"
                    updateStateUi()
                }
                "initial" -> {
                    // When redesignedOnboardingEnabled is set, back from the initial screen marks
                    // onboarding to show, selects page 1, starts RedesignedOnboarding and finishes
                    // this activity.
                    if (AppKeys.redesignedOnboardingEnabled) {
                        AppSettings.putBoolean(AppSettings.SHOW_ONBOARDING, true)
                        val intent = Intent(activity, RedesignedOnboarding::class.java)
                        AppKeys.putInt(AppKeys.ONBOARDING_PAGE, 1)
                        startActivity(intent)
                        activity?.finish()
                    } else if (isOnboarding) {
                        if (activity != null) {
                            (activity as AuthorizationActivity).getPreviousFragment().restoreNavigation()
                        }
                        activity?.supportFragmentManager?.popBackStack()
                    } else {
                        // Without an onboarding route, back from initial only redraws the same
                        // screen.
                        updateStateUi()
                    }
                }
            }
        }
    }

    /**
     * Handles the credential-read resolution here. A result other than RESULT_OK is only logged
     * and the user types instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == credentialReadRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // The credential is filled in, and the password login it starts runs before
                // isReadFromCrediential is set on the next line.
                fillCredential(data?.getParcelableExtra<Credential>("com.google.android.gms.credentials.Credential"))
                isReadFromCrediential = true
            } else {
                Log.e(logTag, "Credential Read: NOT OK")
            }
        }
        // Called for every request code; handleCredentialSaveResult ignores codes other than
        // credentialSaveRequestCode.
        handleCredentialSaveResult(requestCode, resultCode, data)
    }

    /**
     * Does not request a code directly. It hides both resend links, shows the countdown, and lets
     * the timer's onFinish request a new link if the PIN screen is still shown. With
     * resendCooldown 10 the label starts as "Resent: 0:10".
     */
    fun resendPin() {
        magic_link_invalid_pin_resend.visibility = View.INVISIBLE
        magic_link_resend.visibility = View.GONE
        magic_link_resent_timer.text = "Resent: 0:" + resendCooldown
        magic_link_resent_timer.visibility = View.VISIBLE
        startResendCountdown()
    }

    /**
     * Hides the invalid-PIN message and link and restores the normal line colour. Colours need an
     * activity, so without one only the visibility changes.
     */
    fun clearPinErrors() {
        magic_link_invalid_pin_message.visibility = View.INVISIBLE
        magic_link_invalid_pin_resend.visibility = View.INVISIBLE
        val currentActivity = activity
        if (currentActivity != null) {
            magic_link_pin_line_1.setBackgroundColor(ContextCompat.getColor(currentActivity, R.color.blueberry_500))
            magic_link_pin_line_2.setBackgroundColor(ContextCompat.getColor(currentActivity, R.color.blueberry_500))
            magic_link_pin_line_3.setBackgroundColor(ContextCompat.getColor(currentActivity, R.color.blueberry_500))
            magic_link_pin_line_4.setBackgroundColor(ContextCompat.getColor(currentActivity, R.color.blueberry_500))
            magic_link_pin_line_5.setBackgroundColor(ContextCompat.getColor(currentActivity, R.color.blueberry_500))
            magic_link_pin_line_6.setBackgroundColor(ContextCompat.getColor(currentActivity, R.color.blueberry_500))
        }
    }

    /**
     * Swaps the close icon for the back arrow and sets up the email input screen. The set duration
     * applies to each child, and playSequentially runs the two 300 ms fades one after the other,
     * 600 ms in total. Both input fields and the PIN boxes are cleared, and focus and keyboard
     * move to the email field.
     */
    fun animateCloseToBack() {
        val animatorSet = AnimatorSet()
        val disappearCloseAnimator = ObjectAnimator.ofFloat(magic_link_close, "alpha", 0.0f)
        disappearCloseAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                magic_link_close.visibility = View.INVISIBLE
                magic_link_back.visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        val appearBackAnimator = ObjectAnimator.ofFloat(magic_link_back, "alpha", 1.0f)
        animatorSet.duration = animationDuration
        animatorSet.playSequentially(disappearCloseAnimator, appearBackAnimator)
        animatorSet.start()
        // Onboarding text wins over the register and login texts, whatever isNewUser is.
        if (isOnboarding) {
            magic_link_title.text = getString(R.string.welcome_evlaro)
            magic_link_dummy_input_text.text = getString(R.string.authorization_login_text_hint_new_onboarding)
        } else if (isNewUser) {
            magic_link_title.text = getString(R.string.welcome_evlaro)
            magic_link_dummy_input_text.text = getString(R.string.authorization_register_text_hint)
        } else {
            magic_link_title.text = getString(R.string.log_in)
            magic_link_dummy_input_text.text = getString(R.string.authorization_login_text_hint)
        }
        magic_link_email_edit_text.alpha = 1.0f
        magic_link_email_container.visibility = View.VISIBLE
        magic_link_inputted_email.visibility = View.INVISIBLE
        magic_link_login_type_toggle.visibility = View.GONE
        magic_link_resend.visibility = View.GONE
        magic_link_resent_timer.visibility = View.GONE
        magic_link_dummy_line.visibility = View.GONE
        magic_link_password_container.visibility = View.GONE
        clearPasswordField()
        clearPinFields()
        magic_link_email_edit_text.requestFocus()
        toggleKeyboard(true)
    }

    /**
     * Returns to "initial" with a message. previousState is left unchanged, so updateStateUi
     * animates away from whichever screen was shown and updateHeaderForState draws the message.
     */
    fun showErrorAndReset(message: String?) {
        currentState = "initial"
        errorMessage = message
        toggleKeyboard(false)
        updateStateUi()
    }

    /**
     * Ends the login whatever the save outcome, so declining to save never stops sign-in. The
     * account kind comes from isSavingNewAccount because this runs after saveCredentials has
     * returned.
     */
    protected fun handleCredentialSaveResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == credentialSaveRequestCode) {
            if (resultCode != Activity.RESULT_OK) {
                Log.e(logTag, "Credential Save: NOT OK")
            }
            // Login ends whatever the save result was, reported with the account kind being saved.
            finishAuthorization(isSavingNewAccount)
        }
    }

    /**
     * Draws the initial screen for registration or login: icon, title, hint, switch text and the
     * terms line with its links. It hides all inputs, shows any pending error in place of the
     * icon, and clears the email field.
     */
    fun updateHeaderForState() {
        if (isNewUser) {
            magic_link_icon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.sd_transparent))
            magic_link_title.text = getString(R.string.welcome_evlaro)
            magic_link_dummy_input_text.text = getString(R.string.authorization_register_text_hint)
            magic_link_text_selector_message.text = getString(R.string.already_have_account)
            magic_link_text_selector.text = getString(R.string.log_in)
            val spannableString = SpannableString(getString(R.string.authorization_register_terms))
            // The link and colour spans cover fixed character ranges of the terms string resource.
            // Changing that text or a translation requires new ranges, and a shorter string makes
            // setSpan throw.
            spannableString.setSpan(URLSpanNoUnderline("https://shop.example/corp/terms-of-service.html"), 41, 57, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.blueberry_500)), 41, 57, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(URLSpanNoUnderline("https://shop.example/corp/privacy-policy.html"), 62, 76, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.blueberry_500)), 62, 76, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            magic_link_terms.text = spannableString
        } else {
            magic_link_icon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.icn_dealtaghappy))
            magic_link_title.text = getString(R.string.log_in)
            magic_link_dummy_input_text.text = getString(R.string.authorization_login_text_hint)
            magic_link_text_selector_message.text = getString(R.string.dont_have_account)
            magic_link_text_selector.text = getString(R.string.join_now)
            val spannableString = SpannableString(getString(R.string.authorization_login_terms))
            // The login terms string has its own fixed ranges, independent of the registration
            // ranges above.
            spannableString.setSpan(URLSpanNoUnderline("https://shop.example/corp/terms-of-service.html"), 46, 73, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.blueberry_500)), 46, 73, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(URLSpanNoUnderline("https://shop.example/corp/acceptable-use.html"), 78, 101, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.blueberry_500)), 78, 101, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            magic_link_terms.text = spannableString
        }
        if (isOnboarding) {
            magic_link_terms.visibility = View.INVISIBLE
        }
        magic_link_pin_container.visibility = View.GONE
        magic_link_email_container.visibility = View.GONE
        magic_link_password_container.visibility = View.GONE
        // An error replaces the icon and fades in over 300 ms. Blank and null messages count as
        // none.
        if (!errorMessage.isNullOrBlank()) {
            magic_link_error.text = errorMessage
            magic_link_error.visibility = View.VISIBLE
            magic_link_icon.visibility = View.GONE
            errorMessage = ""
            val errorAnimator = ObjectAnimator.ofFloat(magic_link_error, "alpha", 0.0f, 1.0f)
            errorAnimator.duration = animationDuration
            errorAnimator.start()
        } else {
            magic_link_error.visibility = View.GONE
            magic_link_icon.visibility = View.VISIBLE
        }
        magic_link_inputted_email.visibility = View.GONE
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (isOnboarding) {
            layoutParams.gravity = Gravity.LEFT
        } else {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        }
        val currentActivity = activity
        if (currentActivity != null) {
            // The 43 dp bottom margin is applied only with an activity, since dpToPx needs a
            // context; otherwise the margin stays 0.
            layoutParams.bottomMargin = DisplayUtils.dpToPx(currentActivity, 43)
        }
        magic_link_title.layoutParams = layoutParams
        magic_link_dummy_line.visibility = View.VISIBLE
        // Clearing the field fires the text watcher, so the next button's alpha is recomputed as
        // well.
        clearEmailField()
    }

    /**
     * A new user gets the password field inline with the typed address hidden. A returning user is
     * sent to PasswordLoginFragment with the typed login instead of staying here.
     */
    fun showPasswordState() {
        if (isNewUser) {
            magic_link_title.text = getString(R.string.welcome_evlaro)
            magic_link_dummy_input_text.text = getString(R.string.authorization_magic_link_enter_pw_register_message)
            magic_link_inputted_email.visibility = View.INVISIBLE
            magic_link_pin_container.visibility = View.GONE
            if (isNewUser) {
                magic_link_inputted_email.visibility = View.INVISIBLE
            } else {
                magic_link_resend.text = getString(R.string.authorization_magic_link_forgot_password)
                magic_link_login_type_toggle.text = getString(R.string.authorization_magic_link_pin_login_text)
                magic_link_resend.visibility = View.VISIBLE
                magic_link_login_type_toggle.visibility = View.VISIBLE
                magic_link_inputted_email.visibility = View.VISIBLE
                magic_link_resent_timer.visibility = View.GONE
            }
            magic_link_password_edit_text.visibility = View.VISIBLE
            magic_link_password_container.visibility = View.VISIBLE
            magic_link_email_container.visibility = View.GONE
            clearPinFields()
            // Focus is set before toggleKeyboard, because the keyboard is only shown for a focused
            // view.
            magic_link_password_edit_text.requestFocus()
            toggleKeyboard(true)
            return
        }
        val passwordLoginFragment = PasswordLoginFragment()
        passwordLoginFragment.setUserLogin(magic_link_email_edit_text.text.toString())
        (activity as AuthorizationActivity).showFragment(passwordLoginFragment)
    }

    fun clearEmailField() {
        magic_link_email_edit_text.setText("")
    }

    /**
     * Sets up the PIN screen texts and the password/PIN toggle. A running countdown keeps its
     * label in place of the resend link. The password field is cleared so it is empty when the
     * user switches back.
     */
    fun showPinState() {
        magic_link_password_container.visibility = View.GONE
        magic_link_title.text = getString(R.string.authorization_welcome_back)
        magic_link_dummy_input_text.text = getString(R.string.authorization_magic_link_enter_pin_message)
        magic_link_resend.text = getString(R.string.authorization_magic_link_resend_text)
        magic_link_login_type_toggle.text = getString(R.string.authorization_magic_link_password_login_text)
        magic_link_login_type_toggle.visibility = View.VISIBLE
        magic_link_pin_container.visibility = View.VISIBLE
        magic_link_inputted_email.visibility = View.VISIBLE
        if (resendTimer != null) {
            magic_link_resent_timer.visibility = View.VISIBLE
            magic_link_resend.visibility = View.GONE
        } else {
            magic_link_resend.visibility = View.VISIBLE
        }
        clearPasswordField()
    }

    fun clearPasswordField() {
        magic_link_password_edit_text.setText("")
    }

    /**
     * Counts down 1000 + resendCooldown × 1000 ms in 1 s ticks. For example, with 10 the timer
     * runs 11,000 ms and a tick with 9,400 ms left shows "Resent: 0:09". An existing timer is not
     * rebuilt, so a new cooldown only affects the next timer. start() is called on the existing
     * one.
     */
    fun startResendCountdown() {
        if (resendTimer == null) {
            resendTimer = object : CountDownTimer(1000 + resendCooldown * 1000, 1000L) {
                override fun onFinish() {
                    // Views read through the synthetic accessors are null once the fragment's view
                    // is gone, so each is checked before use.
                    if (magic_link_resend != null && magic_link_resent_timer != null) {
                        magic_link_resend.visibility = View.VISIBLE
                        magic_link_resent_timer.visibility = View.GONE
                    }
                    if (magic_link_invalid_pin_message != null) {
                        // The resend link returns under the invalid-PIN message only if that
                        // message is still visible.
                        if (magic_link_invalid_pin_message.visibility == View.VISIBLE) {
                            magic_link_invalid_pin_resend.visibility = View.VISIBLE
                        }
                    }
                    // Cleared before the automatic request, so showPinState shows the resend link
                    // again.
                    resendTimer = null
                    // When the countdown ends on the PIN screen, a new code is requested
                    // automatically. That response resets loginKey and the cooldown values.
                    if (view != null && currentState == "pin") {
                        generateMagicLink()
                    }
                }

                override fun onTick(millisUntilFinished: Long) {
                    if (magic_link_resent_timer != null) {
                        // Remaining milliseconds are cut to whole seconds and padded to two
                        // digits, for example 5,800 ms shows "0:05".
                        magic_link_resent_timer.text = "Resent: 0:" + (millisUntilFinished.toInt() / 1000).toString().padStart(2, '0')
                    } else {
                        // Without the label the timer stops. After cancel() onFinish does not run,
                        // so resendTimer keeps its value.
                        cancel()
                    }
                }
            }
        }
        resendTimer?.start()
    }

    /**
     * Each setText fires pinTextWatcher. On the PIN screen this also clears the red error styling.
     */
    fun clearPinFields() {
        magic_link_pin_edit_text_1.setText("")
        magic_link_pin_edit_text_2.setText("")
        magic_link_pin_edit_text_3.setText("")
        magic_link_pin_edit_text_4.setText("")
        magic_link_pin_edit_text_5.setText("")
        magic_link_pin_edit_text_6.setText("")
    }

    /**
     * Runs when navigation returns to this fragment. It plays the pending header transition and
     * then marks the screen idle at once, so input is accepted without waiting for that animation.
     */
    override fun restoreNavigation() {
        super.restoreNavigation()
        animateStateTransition()
        previousState = currentState
    }

    /**
     * Shrinks the next button and fades the left footer over 300 ms, then joins the six boxes in
     * order into the code, for example 4, 0, 7, 1, 9, 2 gives "407192". The code is sent and the
     * button and footer are restored while the request runs.
     */
    fun animatePinSubmit() {
        magic_link_next.alpha = 0.5f
        val shrinkXAnimator = ObjectAnimator.ofFloat(magic_link_next, "scaleX", 0.0f)
        val shrinkYAnimator = ObjectAnimator.ofFloat(magic_link_next, "scaleY", 0.0f)
        val fadeFooterAnimator = ObjectAnimator.ofFloat(magic_link_footer_left_container, "alpha", 0.0f)
        val animatorSet = AnimatorSet()
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                val code = magic_link_pin_edit_text_1.text.toString() +
                        magic_link_pin_edit_text_2.text.toString() +
                        magic_link_pin_edit_text_3.text.toString() +
                        magic_link_pin_edit_text_4.text.toString() +
                        magic_link_pin_edit_text_5.text.toString() +
                        magic_link_pin_edit_text_6.text.toString()
                submitPin(code)
                val growXAnimator = ObjectAnimator.ofFloat(magic_link_next, "scaleX", 1.0f)
                val growYAnimator = ObjectAnimator.ofFloat(magic_link_next, "scaleY", 1.0f)
                val showFooterAnimator = ObjectAnimator.ofFloat(magic_link_footer_left_container, "alpha", 1.0f)
                val restoreSet = AnimatorSet()
                restoreSet.duration = animationDuration
                restoreSet.playTogether(growXAnimator, growYAnimator, showFooterAnimator)
                restoreSet.start()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        animatorSet.duration = animationDuration
        animatorSet.playTogether(shrinkXAnimator, shrinkYAnimator, fadeFooterAnimator)
        animatorSet.start()
    }

    /**
     * Renders the move from previousState to currentState. It scrolls to the top, turns off
     * layout-change animation and hides the keyboard, then runs the animation for that pair. Pairs
     * without a branch, such as "pin" with "pin", only refresh the next button. Most branches set
     * previousState when their last animation ends. Email-from-initial leaves that to
     * animateStateTransition.
     */
    fun updateStateUi() {
        magic_link_scroll_view.fullScroll(View.FOCUS_UP)
        // A zero duration makes the layout changes made while setting up appear at once. Branches
        // that want the header to animate set animationDuration again.
        magic_link_header_container.layoutTransition.setDuration(0L)
        toggleKeyboard(false)
        when (currentState) {
            "pin" -> {
                when (previousState) {
                    "password" -> {
                        val animatorSet = AnimatorSet()
                        val fadePasswordAnimator = ObjectAnimator.ofFloat(magic_link_password_edit_text, "alpha", 0.0f)
                        // Shrinks the password line to 50 dp. With dpToPx(50) = 150 px and a
                        // header 1,000 px wide, scaleX becomes 0.15. An unmeasured header has
                        // width 0, and the float division then gives Infinity.
                        val shrinkLineAnimator = ObjectAnimator.ofFloat(magic_link_password_line, "scaleX",
                                DisplayUtils.dpToPx(context, 50).toFloat() / magic_link_header_container.width)
                        val fadeHeaderAnimator = ObjectAnimator.ofFloat(magic_link_header_container, "alpha", 1.0f, 0.0f)
                        val fadeFooterAnimator = ObjectAnimator.ofFloat(magic_link_footer_left_container, "alpha", 1.0f, 0.0f)
                        animatorSet.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animation: Animator) {
                                val pinLinesSet = AnimatorSet()
                                magic_link_pin_line_2.scaleX = 0.0f
                                magic_link_pin_line_3.scaleX = 0.0f
                                magic_link_pin_line_4.scaleX = 0.0f
                                magic_link_pin_line_5.scaleX = 0.0f
                                magic_link_pin_line_6.scaleX = 0.0f
                                val line2Animator = ObjectAnimator.ofFloat(magic_link_pin_line_2, "scaleX", 1.0f)
                                val line3Animator = ObjectAnimator.ofFloat(magic_link_pin_line_3, "scaleX", 1.0f)
                                val line4Animator = ObjectAnimator.ofFloat(magic_link_pin_line_4, "scaleX", 1.0f)
                                val line5Animator = ObjectAnimator.ofFloat(magic_link_pin_line_5, "scaleX", 1.0f)
                                val line6Animator = ObjectAnimator.ofFloat(magic_link_pin_line_6, "scaleX", 1.0f)
                                magic_link_password_container.visibility = View.GONE
                                // The password line gets its full scale back while hidden, so the
                                // next visit starts at normal width.
                                magic_link_password_line.scaleX = 1.0f
                                magic_link_pin_container.visibility = View.VISIBLE
                                magic_link_pin_edit_text_1.requestFocus()
                                pinLinesSet.playTogether(line2Animator, line3Animator, line4Animator, line5Animator, line6Animator)
                                pinLinesSet.duration = 250L
                                pinLinesSet.addListener(object : Animator.AnimatorListener {
                                    override fun onAnimationEnd(animation: Animator) {
                                        // Focus and keyboard wait until the lines have grown, so
                                        // typing starts in box 1.
                                        magic_link_pin_edit_text_1.requestFocus()
                                        toggleKeyboard(true)
                                    }

                                    override fun onAnimationCancel(animation: Animator) {
                                    }

                                    override fun onAnimationRepeat(animation: Animator) {
                                    }

                                    override fun onAnimationStart(animation: Animator) {
                                    }
                                })
                                pinLinesSet.start()
                                val fadeInSet = AnimatorSet()
                                fadeInSet.playTogether(
                                        ObjectAnimator.ofFloat(magic_link_header_container, "alpha", 1.0f),
                                        ObjectAnimator.ofFloat(magic_link_footer_left_container, "alpha", 1.0f))
                                fadeInSet.addListener(object : Animator.AnimatorListener {
                                    override fun onAnimationEnd(animation: Animator) {
                                        // The 1,000 ms fade-in of header and footer is the last
                                        // animation here, so the screen becomes idle only after it
                                        // ends.
                                        previousState = currentState
                                    }

                                    override fun onAnimationCancel(animation: Animator) {
                                    }

                                    override fun onAnimationRepeat(animation: Animator) {
                                    }

                                    override fun onAnimationStart(animation: Animator) {
                                    }
                                })
                                fadeInSet.duration = 1000L
                                fadeInSet.start()
                                showPinState()
                            }

                            override fun onAnimationCancel(animation: Animator) {
                            }

                            override fun onAnimationRepeat(animation: Animator) {
                            }

                            override fun onAnimationStart(animation: Animator) {
                            }
                        })
                        // A left pivot makes the line shrink toward its left edge instead of its
                        // centre.
                        magic_link_password_line.pivotX = 0.0f
                        animatorSet.duration = animationDuration
                        animatorSet.playTogether(shrinkLineAnimator, fadeHeaderAnimator, fadePasswordAnimator, fadeFooterAnimator)
                        animatorSet.start()
                    }
                    "email" -> {
                        val animatorSet = AnimatorSet()
                        val fadeEmailAnimator = ObjectAnimator.ofFloat(magic_link_email_edit_text, "alpha", 0.0f)
                        val shrinkLineAnimator = ObjectAnimator.ofFloat(magic_link_email_line, "scaleX",
                                DisplayUtils.dpToPx(context, 50).toFloat() / magic_link_header_container.width)
                        val fadeHeaderAnimator = ObjectAnimator.ofFloat(magic_link_header_container, "alpha", 1.0f, 0.0f)
                        // The listener sits on the line animator, not the set. It has the same 300
                        // ms, so it ends together with the header and email fades.
                        shrinkLineAnimator.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animation: Animator) {
                                val pinLinesSet = AnimatorSet()
                                magic_link_pin_line_2.scaleX = 0.0f
                                magic_link_pin_line_3.scaleX = 0.0f
                                magic_link_pin_line_4.scaleX = 0.0f
                                magic_link_pin_line_5.scaleX = 0.0f
                                magic_link_pin_line_6.scaleX = 0.0f
                                val line2Animator = ObjectAnimator.ofFloat(magic_link_pin_line_2, "scaleX", 1.0f)
                                val line3Animator = ObjectAnimator.ofFloat(magic_link_pin_line_3, "scaleX", 1.0f)
                                val line4Animator = ObjectAnimator.ofFloat(magic_link_pin_line_4, "scaleX", 1.0f)
                                val line5Animator = ObjectAnimator.ofFloat(magic_link_pin_line_5, "scaleX", 1.0f)
                                val line6Animator = ObjectAnimator.ofFloat(magic_link_pin_line_6, "scaleX", 1.0f)
                                // The PIN texts are set before the email input is hidden, so the
                                // header never shows email texts beside the PIN boxes.
                                showPinState()
                                magic_link_email_container.visibility = View.GONE
                                magic_link_email_line.scaleX = 1.0f
                                magic_link_pin_container.visibility = View.VISIBLE
                                magic_link_pin_edit_text_1.requestFocus()
                                pinLinesSet.playTogether(line2Animator, line3Animator, line4Animator, line5Animator, line6Animator)
                                pinLinesSet.duration = 250L
                                pinLinesSet.addListener(object : Animator.AnimatorListener {
                                    override fun onAnimationEnd(animation: Animator) {
                                        magic_link_pin_edit_text_1.requestFocus()
                                        toggleKeyboard(true)
                                    }

                                    override fun onAnimationCancel(animation: Animator) {
                                    }

                                    override fun onAnimationRepeat(animation: Animator) {
                                    }

                                    override fun onAnimationStart(animation: Animator) {
                                    }
                                })
                                pinLinesSet.start()
                                val fadeInSet = AnimatorSet()
                                fadeInSet.playTogether(
                                        ObjectAnimator.ofFloat(magic_link_header_container, "alpha", 1.0f),
                                        ObjectAnimator.ofFloat(magic_link_footer_left_container, "alpha", 1.0f))
                                fadeInSet.addListener(object : Animator.AnimatorListener {
                                    override fun onAnimationEnd(animation: Animator) {
                                        previousState = currentState
                                    }

                                    override fun onAnimationCancel(animation: Animator) {
                                    }

                                    override fun onAnimationRepeat(animation: Animator) {
                                    }

                                    override fun onAnimationStart(animation: Animator) {
                                    }
                                })
                                fadeInSet.duration = 1000L
                                fadeInSet.start()
                            }

                            override fun onAnimationCancel(animation: Animator) {
                            }

                            override fun onAnimationRepeat(animation: Animator) {
                            }

                            override fun onAnimationStart(animation: Animator) {
                            }
                        })
                        magic_link_email_line.pivotX = 0.0f
                        animatorSet.duration = animationDuration
                        animatorSet.playTogether(shrinkLineAnimator, fadeHeaderAnimator, fadeEmailAnimator)
                        animatorSet.start()
                    }
                }
            }
            "email" -> {
                when (previousState) {
                    "initial" -> {
                        val animatorSet = AnimatorSet()
                        // Fades out the icon, any error and the option buttons. After that the
                        // header layout animation is turned back on, and its end runs
                        // animateStateTransition, which settles the state as "email".
                        val iconAnimator = ObjectAnimator.ofFloat(magic_link_icon, "alpha", 0.0f)
                        val errorAnimator = ObjectAnimator.ofFloat(magic_link_error, "alpha", 0.0f)
                        val optionAnimator = ObjectAnimator.ofFloat(magic_link_option_container, "alpha", 1.0f, 0.0f)
                        animatorSet.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animation: Animator) {
                                magic_link_header_container.layoutTransition.setDuration(animationDuration)
                                animateCloseToBack()
                                magic_link_icon.visibility = View.GONE
                                ObjectAnimator.ofFloat(magic_link_email_container, "alpha", 0.0f, 1.0f).start()
                                magic_link_dummy_line.visibility = View.GONE
                                val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                layoutParams.gravity = Gravity.LEFT
                                layoutParams.bottomMargin = 0
                                magic_link_title.layoutParams = layoutParams
                                magic_link_footer_container.visibility = View.VISIBLE
                                // Alphas reset here on hidden views, so the next return to the
                                // initial screen shows them fully.
                                magic_link_option_container.alpha = 1.0f
                                magic_link_error.visibility = View.GONE
                                magic_link_error.alpha = 1.0f
                                magic_link_option_container.visibility = View.GONE
                            }

                            override fun onAnimationCancel(animation: Animator) {
                            }

                            override fun onAnimationRepeat(animation: Animator) {
                            }

                            override fun onAnimationStart(animation: Animator) {
                            }
                        })
                        animatorSet.playTogether(iconAnimator, optionAnimator, errorAnimator)
                        animatorSet.duration = animationDuration
                        animatorSet.start()
                    }
                    "password" -> {
                        val animatorSet = AnimatorSet()
                        val fadeHeaderAnimator = ObjectAnimator.ofFloat(magic_link_header_container, "alpha", 1.0f, 0.0f)
                        val fadePasswordAnimator = ObjectAnimator.ofFloat(magic_link_password_container, "alpha", 1.0f, 0.0f)
                        animatorSet.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animation: Animator) {
                                // The header and password fade out together, then the email input
                                // returns through animateCloseToBack and fades in with the header.
                                // The screen becomes idle when that fade-in ends.
                                animateCloseToBack()
                                magic_link_password_container.alpha = 1.0f
                                val fadeInSet = AnimatorSet()
                                fadeInSet.playTogether(
                                        ObjectAnimator.ofFloat(magic_link_header_container, "alpha", 0.0f, 1.0f),
                                        ObjectAnimator.ofFloat(magic_link_email_container, "alpha", 0.0f, 1.0f))
                                fadeInSet.duration = animationDuration
                                fadeInSet.addListener(object : Animator.AnimatorListener {
                                    override fun onAnimationEnd(animation: Animator) {
                                        previousState = currentState
                                    }

                                    override fun onAnimationCancel(animation: Animator) {
                                    }

                                    override fun onAnimationRepeat(animation: Animator) {
                                    }

                                    override fun onAnimationStart(animation: Animator) {
                                    }
                                })
                                fadeInSet.start()
                            }

                            override fun onAnimationCancel(animation: Animator) {
                            }

                            override fun onAnimationRepeat(animation: Animator) {
                            }

                            override fun onAnimationStart(animation: Animator) {
                            }
                        })
                        animatorSet.playTogether(fadeHeaderAnimator, fadePasswordAnimator)
                        animatorSet.duration = animationDuration
                        animatorSet.start()
                    }
                    "pin" -> {
                        clearPinErrors()
                        val animatorSet = AnimatorSet()
                        val line2Animator = ObjectAnimator.ofFloat(magic_link_pin_line_2, "scaleX", 0.0f)
                        val line3Animator = ObjectAnimator.ofFloat(magic_link_pin_line_3, "scaleX", 0.0f)
                        val line4Animator = ObjectAnimator.ofFloat(magic_link_pin_line_4, "scaleX", 0.0f)
                        val line5Animator = ObjectAnimator.ofFloat(magic_link_pin_line_5, "scaleX", 0.0f)
                        animatorSet.playTogether(ObjectAnimator.ofFloat(magic_link_pin_line_6, "scaleX", 0.0f),
                                line5Animator, line4Animator, line3Animator, line2Animator)
                        animatorSet.duration = 100L
                        animatorSet.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animation: Animator) {
                                // The email line starts at the same short width the PIN transition
                                // left it at, so it grows from there to full width.
                                magic_link_email_line.scaleX =
                                        DisplayUtils.dpToPx(context, 50).toFloat() / magic_link_header_container.width
                                magic_link_pin_container.visibility = View.GONE
                                magic_link_email_container.visibility = View.VISIBLE
                                magic_link_pin_line_2.scaleX = 1.0f
                                magic_link_pin_line_3.scaleX = 1.0f
                                magic_link_pin_line_4.scaleX = 1.0f
                                magic_link_pin_line_5.scaleX = 1.0f
                                magic_link_pin_line_6.scaleX = 1.0f
                                val growSet = AnimatorSet()
                                val growLineAnimator = ObjectAnimator.ofFloat(magic_link_email_line, "scaleX", 1.0f)
                                val fadeHeaderAnimator = ObjectAnimator.ofFloat(magic_link_header_container, "alpha", 1.0f, 0.0f)
                                val fadeFooterAnimator = ObjectAnimator.ofFloat(magic_link_footer_left_container, "alpha", 1.0f, 0.0f)
                                growSet.addListener(object : Animator.AnimatorListener {
                                    override fun onAnimationEnd(animation: Animator) {
                                        val fadeInSet = AnimatorSet()
                                        animateCloseToBack()
                                        fadeInSet.playTogether(
                                                ObjectAnimator.ofFloat(magic_link_email_edit_text, "alpha", 0.0f, 1.0f),
                                                ObjectAnimator.ofFloat(magic_link_header_container, "alpha", 1.0f))
                                        fadeInSet.duration = animationDuration
                                        fadeInSet.start()
                                        magic_link_footer_left_container.alpha = 1.0f
                                        // Set right after the fade-in starts, so the screen
                                        // accepts input while the email field is still appearing.
                                        previousState = currentState
                                    }

                                    override fun onAnimationCancel(animation: Animator) {
                                    }

                                    override fun onAnimationRepeat(animation: Animator) {
                                    }

                                    override fun onAnimationStart(animation: Animator) {
                                    }
                                })
                                magic_link_email_line.pivotX = 0.0f
                                growSet.duration = animationDuration
                                growSet.playTogether(growLineAnimator, fadeHeaderAnimator, fadeFooterAnimator)
                                growSet.start()
                            }

                            override fun onAnimationCancel(animation: Animator) {
                            }

                            override fun onAnimationRepeat(animation: Animator) {
                            }

                            override fun onAnimationStart(animation: Animator) {
                            }
                        })
                        animatorSet.start()
                    }
                }
            }
            "password" -> {
                toggleKeyboard(false)
                when (previousState) {
                    "email" -> {
                        // The header and email fade out together; the password screen is then
                        // drawn, and the header and password fade in over 300 ms.
                        val animatorSet = AnimatorSet()
                        val fadeHeaderAnimator = ObjectAnimator.ofFloat(magic_link_header_container, "alpha", 1.0f, 0.0f)
                        val fadeEmailAnimator = ObjectAnimator.ofFloat(magic_link_email_container, "alpha", 1.0f, 0.0f)
                        animatorSet.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animation: Animator) {
                                showPasswordState()
                                magic_link_email_container.alpha = 1.0f
                                val fadeInSet = AnimatorSet()
                                fadeInSet.playTogether(
                                        ObjectAnimator.ofFloat(magic_link_header_container, "alpha", 0.0f, 1.0f),
                                        ObjectAnimator.ofFloat(magic_link_password_container, "alpha", 0.0f, 1.0f))
                                fadeInSet.duration = animationDuration
                                fadeInSet.addListener(object : Animator.AnimatorListener {
                                    override fun onAnimationEnd(animation: Animator) {
                                        previousState = currentState
                                    }

                                    override fun onAnimationCancel(animation: Animator) {
                                    }

                                    override fun onAnimationRepeat(animation: Animator) {
                                    }

                                    override fun onAnimationStart(animation: Animator) {
                                    }
                                })
                                fadeInSet.start()
                            }

                            override fun onAnimationCancel(animation: Animator) {
                            }

                            override fun onAnimationRepeat(animation: Animator) {
                            }

                            override fun onAnimationStart(animation: Animator) {
                            }
                        })
                        animatorSet.playTogether(fadeHeaderAnimator, fadeEmailAnimator)
                        animatorSet.duration = animationDuration
                        animatorSet.start()
                    }
                    "pin" -> {
                        // Mirrors the PIN-to-email branch, but grows the password line. The
                        // password field stays invisible until showPasswordState makes it visible
                        // during the final fade-in.
                        clearPinErrors()
                        val animatorSet = AnimatorSet()
                        val line2Animator = ObjectAnimator.ofFloat(magic_link_pin_line_2, "scaleX", 0.0f)
                        val line3Animator = ObjectAnimator.ofFloat(magic_link_pin_line_3, "scaleX", 0.0f)
                        val line4Animator = ObjectAnimator.ofFloat(magic_link_pin_line_4, "scaleX", 0.0f)
                        val line5Animator = ObjectAnimator.ofFloat(magic_link_pin_line_5, "scaleX", 0.0f)
                        animatorSet.playTogether(ObjectAnimator.ofFloat(magic_link_pin_line_6, "scaleX", 0.0f),
                                line5Animator, line4Animator, line3Animator, line2Animator)
                        animatorSet.duration = 100L
                        animatorSet.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animation: Animator) {
                                magic_link_password_line.scaleX =
                                        DisplayUtils.dpToPx(context, 50).toFloat() / magic_link_header_container.width
                                magic_link_pin_container.visibility = View.GONE
                                magic_link_password_edit_text.visibility = View.INVISIBLE
                                magic_link_password_container.visibility = View.VISIBLE
                                magic_link_pin_line_2.scaleX = 1.0f
                                magic_link_pin_line_3.scaleX = 1.0f
                                magic_link_pin_line_4.scaleX = 1.0f
                                magic_link_pin_line_5.scaleX = 1.0f
                                magic_link_pin_line_6.scaleX = 1.0f
                                val growSet = AnimatorSet()
                                val growLineAnimator = ObjectAnimator.ofFloat(magic_link_password_line, "scaleX", 1.0f)
                                val fadeHeaderAnimator = ObjectAnimator.ofFloat(magic_link_header_container, "alpha", 1.0f, 0.0f)
                                val fadeFooterAnimator = ObjectAnimator.ofFloat(magic_link_footer_left_container, "alpha", 1.0f, 0.0f)
                                growSet.addListener(object : Animator.AnimatorListener {
                                    override fun onAnimationEnd(animation: Animator) {
                                        val fadeInSet = AnimatorSet()
                                        fadeInSet.playTogether(
                                                ObjectAnimator.ofFloat(magic_link_password_edit_text, "alpha", 0.0f, 1.0f),
                                                ObjectAnimator.ofFloat(magic_link_header_container, "alpha", 1.0f),
                                                ObjectAnimator.ofFloat(magic_link_footer_left_container, "alpha", 1.0f))
                                        fadeInSet.duration = animationDuration
                                        fadeInSet.start()
                                        showPasswordState()
                                        previousState = currentState
                                    }

                                    override fun onAnimationCancel(animation: Animator) {
                                    }

                                    override fun onAnimationRepeat(animation: Animator) {
                                    }

                                    override fun onAnimationStart(animation: Animator) {
                                    }
                                })
                                magic_link_password_line.pivotX = 0.0f
                                growSet.duration = animationDuration
                                growSet.playTogether(growLineAnimator, fadeHeaderAnimator, fadeFooterAnimator)
                                growSet.start()
                            }

                            override fun onAnimationCancel(animation: Animator) {
                            }

                            override fun onAnimationRepeat(animation: Animator) {
                            }

                            override fun onAnimationStart(animation: Animator) {
                            }
                        })
                        animatorSet.start()
                    }
                }
            }
            "initial" -> {
                // The back arrow fades out and the close icon fades in, each for 300 ms, one after
                // the other. The close icon becomes visible only when AppKeys.showCloseButton is
                // set, and otherwise keeps its earlier visibility.
                val animatorSet = AnimatorSet()
                val disappearBackAnimator = ObjectAnimator.ofFloat(magic_link_back, "alpha", 0.0f)
                disappearBackAnimator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {
                        magic_link_back.visibility = View.GONE
                        if (AppKeys.showCloseButton) {
                            magic_link_close.visibility = View.VISIBLE
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }
                })
                val appearCloseAnimator = ObjectAnimator.ofFloat(magic_link_close, "alpha", 1.0f)
                animatorSet.duration = animationDuration
                animatorSet.playSequentially(disappearBackAnimator, appearCloseAnimator)
                animatorSet.start()
                when (previousState) {
                    "pin" -> {
                        clearPinErrors()
                        // The layout animation is turned back on, so the visibility changes made
                        // by updateHeaderForState at the end of the fade animate.
                        magic_link_header_container.layoutTransition.setDuration(animationDuration)
                        val fadePinAnimator = ObjectAnimator.ofFloat(magic_link_pin_container, "alpha", 1.0f, 0.0f)
                        val fadeFooterAnimator = ObjectAnimator.ofFloat(magic_link_footer_container, "alpha", 1.0f, 0.0f)
                        val fadeOutSet = AnimatorSet()
                        fadeOutSet.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animation: Animator) {
                                updateHeaderForState()
                                magic_link_pin_container.alpha = 1.0f
                                magic_link_footer_container.visibility = View.GONE
                                magic_link_footer_container.alpha = 1.0f
                            }

                            override fun onAnimationCancel(animation: Animator) {
                            }

                            override fun onAnimationRepeat(animation: Animator) {
                            }

                            override fun onAnimationStart(animation: Animator) {
                            }
                        })
                        fadeOutSet.duration = animationDuration
                        fadeOutSet.playTogether(fadePinAnimator, fadeFooterAnimator)
                        fadeOutSet.start()
                        magic_link_icon.alpha = 1.0f
                        magic_link_option_container.visibility = View.VISIBLE
                        magic_link_option_container.alpha = 1.0f
                        magic_link_footer_container.visibility = View.GONE
                        // The screen becomes idle at once, while the fade is still running.
                        // previousState is already "initial" when the layout transition ends, so
                        // animateStateTransition's email branch is not taken.
                        previousState = currentState
                    }
                    "email" -> {
                        // previousState stays "email" here. The layout transition started by
                        // updateHeaderForState ends in animateStateTransition, which fades the
                        // icon and options in and only then settles the state.
                        magic_link_header_container.layoutTransition.setDuration(animationDuration)
                        val fadeEmailAnimator = ObjectAnimator.ofFloat(magic_link_email_container, "alpha", 1.0f, 0.1f)
                        val fadeFooterAnimator = ObjectAnimator.ofFloat(magic_link_footer_container, "alpha", 1.0f, 0.0f)
                        val fadeOutSet = AnimatorSet()
                        fadeOutSet.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animation: Animator) {
                                updateHeaderForState()
                                magic_link_email_container.alpha = 1.0f
                                magic_link_footer_container.visibility = View.GONE
                                magic_link_footer_container.alpha = 1.0f
                            }

                            override fun onAnimationCancel(animation: Animator) {
                            }

                            override fun onAnimationRepeat(animation: Animator) {
                            }

                            override fun onAnimationStart(animation: Animator) {
                            }
                        })
                        fadeOutSet.duration = animationDuration
                        fadeOutSet.playTogether(fadeEmailAnimator, fadeFooterAnimator)
                        fadeOutSet.start()
                    }
                    "password" -> {
                        // The password is cleared before the fade, so it is not kept for a later
                        // visit.
                        clearPasswordField()
                        magic_link_header_container.layoutTransition.setDuration(animationDuration)
                        val fadePasswordAnimator = ObjectAnimator.ofFloat(magic_link_password_container, "alpha", 1.0f, 0.0f)
                        val fadeFooterAnimator = ObjectAnimator.ofFloat(magic_link_footer_container, "alpha", 1.0f, 0.0f)
                        val fadeOutSet = AnimatorSet()
                        fadeOutSet.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animation: Animator) {
                                updateHeaderForState()
                                magic_link_password_container.alpha = 1.0f
                                magic_link_footer_container.visibility = View.GONE
                                magic_link_footer_container.alpha = 1.0f
                            }

                            override fun onAnimationCancel(animation: Animator) {
                            }

                            override fun onAnimationRepeat(animation: Animator) {
                            }

                            override fun onAnimationStart(animation: Animator) {
                            }
                        })
                        fadeOutSet.duration = animationDuration
                        fadeOutSet.playTogether(fadePasswordAnimator, fadeFooterAnimator)
                        fadeOutSet.start()
                        magic_link_icon.alpha = 1.0f
                        magic_link_option_container.visibility = View.VISIBLE
                        magic_link_option_container.alpha = 1.0f
                        magic_link_footer_container.visibility = View.GONE
                        previousState = currentState
                    }
                    "initial_toggle" -> {
                        // The header, the selector and the terms fade out, the header is redrawn
                        // for the new mode while invisible, and all three fade back in. The state
                        // settles when the fade-in ends.
                        val fadeOutSet = AnimatorSet()
                        val fadeHeaderAnimator = ObjectAnimator.ofFloat(magic_link_header_container, "alpha", 0.0f)
                        val fadeSelectorAnimator = ObjectAnimator.ofFloat(magic_link_text_selector_container, "alpha", 0.0f)
                        val fadeTermsAnimator = ObjectAnimator.ofFloat(magic_link_terms, "alpha", 0.0f)
                        fadeOutSet.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animation: Animator) {
                                updateHeaderForState()
                                magic_link_error.visibility = View.GONE
                                magic_link_icon.visibility = View.VISIBLE
                                magic_link_option_container.visibility = View.VISIBLE
                                magic_link_option_container.alpha = 1.0f
                                magic_link_footer_container.visibility = View.GONE
                                val fadeInSet = AnimatorSet()
                                val showHeaderAnimator = ObjectAnimator.ofFloat(magic_link_header_container, "alpha", 1.0f)
                                val showSelectorAnimator = ObjectAnimator.ofFloat(magic_link_text_selector_container, "alpha", 1.0f)
                                val showTermsAnimator = ObjectAnimator.ofFloat(magic_link_terms, "alpha", 1.0f)
                                fadeInSet.addListener(object : Animator.AnimatorListener {
                                    override fun onAnimationEnd(animation: Animator) {
                                        previousState = currentState
                                    }

                                    override fun onAnimationCancel(animation: Animator) {
                                    }

                                    override fun onAnimationRepeat(animation: Animator) {
                                    }

                                    override fun onAnimationStart(animation: Animator) {
                                    }
                                })
                                fadeInSet.playTogether(showHeaderAnimator, showSelectorAnimator, showTermsAnimator)
                                fadeInSet.duration = animationDuration
                                fadeInSet.start()
                            }

                            override fun onAnimationCancel(animation: Animator) {
                            }

                            override fun onAnimationRepeat(animation: Animator) {
                            }

                            override fun onAnimationStart(animation: Animator) {
                            }
                        })
                        fadeOutSet.playTogether(fadeHeaderAnimator, fadeSelectorAnimator, fadeTermsAnimator)
                        fadeOutSet.duration = animationDuration
                        fadeOutSet.start()
                    }
                    else -> {
                        // Covers the first draw and any other previous state, such as "initial".
                        // The header is drawn at once and the screen becomes idle.
                        updateHeaderForState()
                        previousState = currentState
                    }
                }
            }
        }
        // The next button is refreshed after each render, so its alpha matches the new state's
        // input.
        updateNextButton()
        // Onboarding hides the social login buttons, their separator and the register/login switch
        // on every render.
        if (isOnboarding) {
            magic_link_facebook.visibility = View.GONE
            magic_link_google.visibility = View.GONE
            magic_link_or.visibility = View.GONE
            magic_link_text_selector_container.visibility = View.GONE
        }
    }

    companion object
}
