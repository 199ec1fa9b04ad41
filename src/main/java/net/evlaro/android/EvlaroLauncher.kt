/*
 * Entry activity that prepares the app on launch and then opens NavigationPage. onCreate either
 * sends the user to a redirect URL and ends the process, or records the launch and starts session,
 * tracking and analytics work. When not task root it only forwards a link and finishes; as task
 * root it either waits half a second or plays the logo animation, whose last stage starts a worker
 * thread that fills the progress bar and navigates at 100. The url extra always wins over
 * deep_link_url when building the NavigationPage intent.
 */
package net.evlaro.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.text.TextUtils
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.evlaro.android.analytics.AnalyticsEvent
import net.evlaro.android.analytics.EventType
import net.evlaro.android.notifications.NotificationHelper
import net.evlaro.android.utility.ApiConfig
import net.evlaro.android.utility.AppConfig
import net.evlaro.android.utility.AppSettings
import net.evlaro.android.utility.AppUtils
import org.json.JSONObject

class EvlaroLauncher : Activity() {
    private val className = EvlaroLauncher::class.java.name

    /**
     * Incremented by the worker thread in startProgressThread, which hands each value to the
     * runnable it posts to handler as that value stood when posted.
     */
    private var progress = 0
    /**
     * Created with the activity on the main thread, so it posts to the main looper and lets the
     * worker thread update views.
     */
    private var handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        AppUtils.isLaunching = true
        if (AppConfig.redirectToBrowser) {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(ApiConfig.redirectUrl))
            if (packageManager.resolveActivity(browserIntent, 0) != null) {
                startActivity(browserIntent)
            }
            finishAffinity()
            // Ending the process here keeps the rest of onCreate from running when the redirect is
            // on.
            Process.killProcess(Process.myPid())
        }

        if (AppConfig.pendingTaskEnabled) {
            AppUtils.runPendingTask()
        }
        // Stores the launch count plus one, e.g. a stored 4 becomes 5 on this launch.
        AppConfig.putLong(AppConfig.launchCountKey, AppConfig.launchCount + 1)

        FirebaseMessaging.getInstance().subscribeToTopic("marketing")

        AppUtils.initSession()
        AppUtils.initTracking()
        // Analytics work runs on the IO dispatcher so it does not hold up the launch; the provider
        // context is set, when that provider exists, before the Visit event is tracked.
        CoroutineScope(Dispatchers.IO).launch {
            val provider = EvlaroApplication.analyticsManager.getAnalyticsProvider("Audigent")
            if (provider != null) {
                provider.setContext(EvlaroApplication.getEventContext(application, applicationContext))
            }
            EvlaroApplication.analyticsManager.trackEvent(AnalyticsEvent(EventType.EVENT, "Visit", JSONObject()))
        }

        AppUtils.isLaunched = true

        // When another activity already roots the task, url, or else deep_link_url, is forwarded
        // to NavigationPage with the FCM extra; with neither key nothing is started and this
        // activity just finishes.
        if (!isTaskRoot) {
            val navigationIntent = Intent(this, NavigationPage::class.java)
            var fcmNotification = false
            if (intent.extras?.containsKey("url") == true) {
                intent.extras?.let { navigationIntent.data = Uri.parse(it.getString("url")) }
                fcmNotification = true
            } else if (intent.extras?.containsKey("deep_link_url") == true) {
                intent.extras?.let { navigationIntent.data = Uri.parse(it.getString("deep_link_url")) }
                fcmNotification = true
            }
            if (fcmNotification) {
                navigationIntent.putExtra("FCM", true)
                startActivity(navigationIntent)
            }
            finish()
            return
        }

        // The prompt is shown only when config is complete, prompts are not disabled and
        // isWithinDays returns false for its key and 30 days.
        Analytics.eventCount = 0
        if (hasRequiredConfig()) {
            AppSettings.putBoolean(AppSettings.setupPendingKey, false)
            AppSettings.putValue(AppSettings.previousVersionCodeKey, AppSettings.currentVersionCode)
            if (!AppConfig.notificationPromptDisabled) {
                if (!AppUtils.isWithinDays(AppSettings.notificationPromptKey, 30)) {
                    NotificationHelper.showPrompt(this)
                }
            }
        }
        if (EvlaroApplication.shouldAnimateSplash()) {
            this.playLogoAnimation()
        } else {
            delayedNavigate()
        }
    }

    /**
     * True only when the auth token and user id are both non-empty and the setup-complete flag is
     * set; an empty token returns false before the other checks.
     */
    private fun hasRequiredConfig(): Boolean {
        if (TextUtils.isEmpty(AppSettings.authToken)) {
            return false
        }
        if (TextUtils.isEmpty(AppConfig.userId)) {
            return false
        }
        return AppUtils.getFlag(AppConfig.setupCompleteKey)
    }

    /**
     * Posts navigation 500 ms later on the main thread; used when the splash animation is skipped.
     */
    private fun delayedNavigate() {
        val activity = this
        Handler().postDelayed({
            val intent = Intent(activity, NavigationPage::class.java)
            if (activity.intent.extras?.containsKey("url") == true) {
                activity.intent.extras?.let { intent.data = Uri.parse(it.getString("url")) }
            } else if (activity.intent.extras?.containsKey("deep_link_url") == true) {
                activity.intent.extras?.let { intent.data = Uri.parse(it.getString("deep_link_url")) }
            }
            activity.startActivity(intent)
            activity.finish()
        }, 500)
    }

    /**
     * Raises progress from 0 to 100 in steps of one, sleeping 40 ms between steps, so the bar
     * fills in about 100 × 40 = 4000 ms; the posted update that sees 100 saves or clears the
     * stored value and opens NavigationPage.
     */
    private fun startProgressThread() {
        val activity = this
        Thread(Runnable {
            while (progress < 100) {
                progress += 1
                val current = progress
                handler.post {
                    // The progress bar comes from the splash layout set in playLogoAnimation,
                    // which runs before this thread is started.
                    val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)!!
                    progressBar.progress = current
                    if (current == 100) {
                        if (!TextUtils.isEmpty(EvlaroApplication.getStoredValue())) {
                            AppConfig.putString(AppConfig.deferredDeepLinkKey, EvlaroApplication.getStoredValue())
                        } else {
                            EvlaroApplication.setHasStoredValue(false)
                        }
                        val intent = Intent(activity, NavigationPage::class.java)

                        if (activity.intent.extras?.containsKey("url") == true) {
                            activity.intent.extras?.let { intent.data = Uri.parse(it.getString("url")) }
                        } else if (activity.intent.extras?.containsKey("deep_link_url") == true) {
                            activity.intent.extras?.let { intent.data = Uri.parse(it.getString("deep_link_url")) }
                        }
                        activity.startActivity(intent)
                        activity.finish()
                    }
                }
                try {
                    // Sleep for 40 milliseconds.
                    // Just to display the progress slowly
                    Thread.sleep(40L)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
        }).start()
    }

    override fun onStart() {
        super.onStart()

    }

    /**
     * Chains three stages: the gray square rotates from -330 to -360 degrees while scaling from
     * nothing to full size about its centre; at its end the blue square and logo appear, the logo
     * fades in over 100 ms and the blue square scales up over 500 ms, started again when the fade
     * ends; the end of the blue scale starts the progress thread.
     */
    private fun playLogoAnimation() {

        setContentView(R.layout.activity_wait_spash_screen)
        val logoBg = findViewById<ImageView>(R.id.logo_square_gray)!!
        val logoBgBlue = findViewById<ImageView>(R.id.logo_square_blue)!!
        val sdLogo = findViewById<ImageView>(R.id.sd_logo)!!
        val animScale1 = ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        val animScale1Blue = ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        val animAlpha = AlphaAnimation(0.0f, 1.0f)
        animAlpha.duration = 100

        val animRot1 = RotateAnimation(-330.0f, -360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        animRot1.interpolator = FastOutSlowInInterpolator()
        val setScale1 = AnimationSet(true)
        // An AnimationSet's duration is applied to the animations it holds, so rotation and scale
        // both run for 350 ms.
        setScale1.duration = 350
        setScale1.addAnimation(animRot1)
        setScale1.addAnimation(animScale1)
        val setScale1Blue = AnimationSet(true)
        setScale1Blue.duration = 500
        setScale1Blue.addAnimation(animScale1Blue)
        animAlpha.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                logoBgBlue.startAnimation(setScale1Blue)
            }
        })
        setScale1.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                logoBgBlue.visibility = View.VISIBLE
                sdLogo.visibility = View.VISIBLE
                sdLogo.startAnimation(animAlpha)
                logoBgBlue.startAnimation(setScale1Blue)
            }
        })
        setScale1Blue.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                logoBgBlue.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation) {
                startProgressThread()
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        logoBg.startAnimation(setScale1)

    }


}
