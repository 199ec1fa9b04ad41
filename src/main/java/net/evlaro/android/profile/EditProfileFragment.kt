/*
 * Hosts three profile actions (email, password and username), each of which loads its page from
 * ApiConfig into an embedded SDWebViewFragment while a progress overlay is shown. onCreateView
 * binds the views. onViewCreated discards any web view fragment left under the tag
 * "webviewFrameEditProfile" and creates a new one. onResume wires the click listeners and attaches
 * that fragment to webview_frame, so onViewCreated must run first. Each action goes through
 * loadUrlInWebView, and completion flows into onLoadFinished and showLoadedContent, which swap the
 * overlay for the web view layout.
 */
package net.evlaro.android.profile

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import net.evlaro.android.BaseFragment
import net.evlaro.android.R
import net.evlaro.android.SDWebViewFragment
import net.evlaro.android.utility.AppSettings
import net.evlaro.android.utility.ApiConfig
import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask

class EditProfileFragment : BaseFragment() {
    private var changeEmailButton: LinearLayout? = null
    private var changePasswordButton: LinearLayout? = null
    private var changeUsernameButton: LinearLayout? = null
    @JvmField var changeEmailText: TextView? = null
    @JvmField var changePasswordText: TextView? = null
    @JvmField var changeUsernameText: TextView? = null

    private var rootView: View? = null

    var editProfileLayout: RelativeLayout? = null
        private set

    var progressBar: ProgressBar? = null
        private set
    private var progressbarLayout: RelativeLayout? = null
    @JvmField var webviewLayout: RelativeLayout? = null

    var webViewFragment: SDWebViewFragment? = null
        private set


    /**
     * Registered as the click handler for editProfileLayout in onResume; setting any listener
     * makes that layout clickable, so taps on it stop there instead of reaching views beneath.
     */
    fun doNothing() {
    }

    fun changeEmail() {
        loadUrlInWebView(ApiConfig.CHANGE_EMAIL_URL)
    }

    fun changeUsername() {
        loadUrlInWebView(ApiConfig.CHANGE_USERNAME_URL)
    }

    fun changePassword() {
        loadUrlInWebView(ApiConfig.CHANGE_PASSWORD_URL)
    }

    /**
     * Blanks the current page first, then picks how completion is detected: below Android O a
     * fixed 2000 ms timer reveals the content whatever the real load state, while on O and later
     * the progress callback drives the bar and reveals at 100.
     */
    private fun loadUrlInWebView(url: String) {
        webViewFragment?.webView?.loadUrl("about:blank")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    onLoadFinished()
                    // Cancelling inside the task ends the Timer's background thread after its
                    // single run.
                    timer.cancel()
                }
            }, 2000)
        } else {
            // A new client is set on every call and replaces the previous one, so only the latest
            // load reports progress.
            webViewFragment?.webView?.setWebChromeClient(object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    progressBar?.progress = newProgress
                    // If 100 is reported more than once, onLoadFinished repeats, but it only sets
                    // visibilities, so the result is the same.
                    if (newProgress == 100) {
                        onLoadFinished()
                    }
                }
            })
        }
        // The overlay is shown before the load starts, so the reveal always follows it.
        progressbarLayout?.visibility = View.VISIBLE
        webViewFragment?.setCurrentUrl(url)
        webViewFragment?.loadPage(false)
    }

    /**
     * May run on the Timer thread, so view changes are posted to the UI thread; the isAdded check
     * skips the work once the fragment is detached and activity may be null.
     */
    private fun onLoadFinished() {
        if (isAdded) {
            activity?.runOnUiThread { showLoadedContent() }
        }
    }

    private fun showLoadedContent() {
        progressbarLayout?.visibility = View.GONE
        webviewLayout?.visibility = View.VISIBLE
    }

    /**
     * Listeners are set again on every resume, and the web view fragment is attached only if it is
     * not yet added; webViewFragment!! throws if onViewCreated has not created it.
     */
    override fun onResume() {
        changeEmailButton?.setOnClickListener { changeEmail() }
        changePasswordButton?.setOnClickListener { changePassword() }
        changeUsernameButton?.setOnClickListener { changeUsername() }
        editProfileLayout?.setOnClickListener { doNothing() }
        if (!webViewFragment!!.isAdded) {
            val transaction = requireActivity().supportFragmentManager.beginTransaction()
            transaction.add(R.id.webview_frame, webViewFragment ?: return, "webviewFrameEditProfile").commit()
        }
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        //noinspection ConstantConditions
        super.onViewCreated(view, savedInstanceState)
        // Removing the fragment under the same tag first keeps an earlier instance from staying in
        // the activity's manager next to the new one.
        requireActivity().supportFragmentManager.findFragmentByTag("webviewFrameEditProfile")?.let {
            requireActivity().supportFragmentManager.beginTransaction().remove(it).commit()
        }
        // Only created here; onResume attaches it with the tag looked up above.
        webViewFragment = SDWebViewFragment()

        //Initialize theme view
        if (AppSettings.isMidnightTheme) {
            // The midnight theme only recolours the three labels to white; otherwise the layout's
            // colours stay.
            changeEmailText?.setTextColor(Color.WHITE)
            changePasswordText?.setTextColor(Color.WHITE)
            changeUsernameText?.setTextColor(Color.WHITE)
        }
    }

    /**
     * Binds every view field from edit_profile_layout; views missing from the layout leave their
     * field null, and the safe calls elsewhere then skip them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        //noinspection ConstantConditions
        rootView = inflater.inflate(R.layout.edit_profile_fragment, container, false)
        changeEmailText = rootView?.findViewById(R.id.change_email_text)
        changePasswordText = rootView?.findViewById(R.id.change_password_text)
        changeUsernameText = rootView?.findViewById(R.id.change_username_text)
        progressbarLayout = rootView?.findViewById(R.id.progressbar_layout)
        progressBar = rootView?.findViewById(R.id.progress_bar)
        webviewLayout = rootView?.findViewById(R.id.webview_layout)
        changeEmailButton = rootView?.findViewById(R.id.change_email)
        changePasswordButton = rootView?.findViewById(R.id.change_password)
        changeUsernameButton = rootView?.findViewById(R.id.change_username)
        editProfileLayout = rootView?.findViewById(R.id.edit_profile_layout)
        return rootView
    }

    /**
     * This method can be used to clear the view cache.
     */
    fun clearViewCache() {
        viewCache.clear()
    }

    @JvmField
    val viewCache: MutableMap<Int, View> = LinkedHashMap<Int, View>()

    override fun onDestroyView() {
        super.onDestroyView()
        // The cache is emptied each time the view is destroyed, so entries do not outlive the view
        // hierarchy.
        clearViewCache()
    }

    companion object {
    }
}
