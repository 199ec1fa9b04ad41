/*
 * Runs a three-slide onboarding carousel that moves on by horizontal fling or by timer, and opens
 * a bottom sheet whose buttons hand sign-in off to the hosting AuthorizationActivity. After the
 * view is created, startIntroAnimation fades the first slide in and then clears the animating
 * flag, which showSlide checks so that no transition overlaps another. Each finished transition
 * posts autoAdvanceRunnable on handler, and that runnable advances only while the fragment is
 * resumed. onPause removes every pending post. currentIndex, furthestIndex and indicators are
 * shared by the gesture listener, the timer and the animation listeners, all on the main looper.
 */
package net.evlaro.android.authorization

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.math.abs
import net.evlaro.android.BaseFragment
import net.evlaro.android.R
import net.evlaro.android.utility.URLSpanNoUnderline

class OnboardingFragment : BaseFragment() {
    /**
     * Created in onCreateView on the main looper. onPause and showSlide clear all of its callbacks
     * at once, so it must carry nothing but the auto-advance posts.
     */
    lateinit var handler: Handler
    /**
     * Non-null only while a sheet built by showBottomSheet is open. Every exit path sets it back
     * to null, so the next tap builds a new sheet.
     */
    var bottomSheet: BottomSheetDialog? = null
        private set

    /**
     * showSlide's wrap-around keeps this in 0..2. It indexes indicators and picks each slide's
     * drawable and string array by name.
     */
    var currentIndex: Int = 0
        private set
    /**
     * Highest slide index reached so far. It decides whether a slide's content fades in one part
     * after the other (first visit) or all at once.
     */
    private var furthestIndex: Int = 0
    /**
     * Filled in index order in onViewCreated, so indicators[i] belongs to slide i.
     */
    val indicators = mutableListOf<ImageView>()

    /**
     * Starts true, so showSlide ignores flings and timer ticks until the intro animation ends.
     * Only animation end listeners set it back to false.
     */
    var animating = true
    /**
     * Starts true, so a timer callback that fires before onResume does nothing.
     */
    var paused = true
        private set
    /**
     * Set through AnimatorSet.duration, so it applies to every child animator. A sequence of three
     * children therefore lasts three times this value.
     */
    private val animationDuration = 500L
    val autoAdvanceDelay = 6000L
    /**
     * Posted after each finished transition. The intro takes 3 × 500 = 1500 ms; 6000 ms after it
     * ends, this moves one slide forward if the fragment is still resumed.
     */
    val autoAdvanceRunnable = object : Runnable {
        override fun run() {
            if (!paused) {
                showSlide(1)
            }
        }
    }

    /**
     * Returns the detector's result, so the touch listener consumes an event only when the
     * detector does.
     */
    private fun handleTouch(detector: GestureDetector, v: View, event: MotionEvent): Boolean {
        return detector.onTouchEvent(event)
    }

    /**
     * Builds and shows a sheet only when none is open, so extra taps on the join button while the
     * sheet shows do nothing. The callbacks reach the fragment through the explicit parameter.
     */
    private fun showBottomSheet(fragment: OnboardingFragment, v: View) {
        if (fragment.bottomSheet == null) {
            val bsView = fragment.layoutInflater.inflate(R.layout.onboarding_bottom_sheet, null)
            // With no attached context the dialog stays null and the safe calls below skip it,
            // although the layout has already been inflated.
            fragment.bottomSheet = fragment.context?.let { BottomSheetDialog(it) }
            fragment.bottomSheet?.setContentView(bsView)
            fragment.bottomSheet?.setCancelable(true)
            fragment.bottomSheet?.setOnCancelListener { dialog -> onSheetCancelled(fragment, dialog) }
            bsView.findViewById<TextView>(R.id.onboarding_sheet_sign_in).setOnClickListener { onSignInClicked(fragment, it) }
            bsView.findViewById<ConstraintLayout>(R.id.onboarding_skip_button).setOnClickListener { onFacebookClicked(fragment, it) }
            bsView.findViewById<ConstraintLayout>(R.id.onboarding_create_account_button).setOnClickListener {onGoogleClicked(fragment, it)}
            // design_bottom_sheet is the Material dialog's own sheet container. Its background is
            // replaced so that the rounded drawable shows instead of the default.
            fragment.bottomSheet?.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.setBackgroundResource(R.drawable.rounded_corners_white_100dp_bg)
            // LinkMovementMethod is needed for the URL spans below to respond to taps.
            bsView.findViewById<TextView>(R.id.onboarding_sheet_terms).movementMethod = LinkMovementMethod.getInstance()
            val terms = SpannableString(fragment.getString(R.string.evlaro_terms))
            // The span offsets are fixed character positions. They line up only while the string
            // resource keeps a matching length, and a string shorter than an end offset makes
            // setSpan throw.
            terms.setSpan(URLSpanNoUnderline("https://shop.example/corp/terms-of-service.html"), 0, 27, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            terms.setSpan(ForegroundColorSpan(ContextCompat.getColor(fragment.requireContext(), R.color.blueberry_500)), 0, 27, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            terms.setSpan(ForegroundColorSpan(ContextCompat.getColor(fragment.requireContext(), R.color.grey_66)), 28, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            terms.setSpan(URLSpanNoUnderline("https://shop.example/corp/privacy-policy.html"), 32, 46, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            terms.setSpan(ForegroundColorSpan(ContextCompat.getColor(fragment.requireContext(), R.color.blueberry_500)), 32, 46, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            bsView.findViewById<TextView>(R.id.onboarding_sheet_terms).text = terms
            (fragment.activity as AuthorizationActivity?)?.trackRegistrationStarted()
            // Registration tracking runs once per sheet built, not once per tap. Showing the sheet
            // last means its listeners and text are in place before the user can touch it.
            fragment.bottomSheet?.show()
        }
    }

    /**
     * Cancel (back press or outside tap) only clears the reference. The button handlers below
     * clear it themselves because dismiss does not call the cancel listener.
     */
    private fun onSheetCancelled(fragment: OnboardingFragment, dialog: DialogInterface) {
        fragment.bottomSheet = null
    }

    /**
     * Closes the sheet first, then hands control to the activity. If the fragment is detached, the
     * nullable cast yields null and nothing further runs.
     */
    private fun onSignInClicked(fragment: OnboardingFragment, v: View) {
        fragment.bottomSheet?.dismiss()
        fragment.bottomSheet = null
        (fragment.activity as AuthorizationActivity?)?.apply {
            // The flag is set before showFragment so it is already in place when that fragment is
            // shown.
            magicLinkFragment.setOpenedFromOnboarding(true)
            showFragment(magicLinkFragment)
        }
    }

    /**
     * Same pattern as onSignInClicked: close the sheet, drop the reference, then delegate to the
     * activity.
     */
    private fun onFacebookClicked(fragment: OnboardingFragment, v: View) {
        fragment.bottomSheet?.dismiss()
        fragment.bottomSheet = null
        (fragment.activity as AuthorizationActivity?)?.startFacebookLogin()
    }

    /**
     * Same close-then-delegate pattern as the two handlers above.
     */
    private fun onGoogleClicked(fragment: OnboardingFragment, v: View) {
        fragment.bottomSheet?.dismiss()
        fragment.bottomSheet = null
        (fragment.activity as AuthorizationActivity?)?.startGoogleSignIn()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // onCreateView runs before onResume, so the handler exists by the time onResume posts to
        // it.
        handler = Handler(Looper.getMainLooper())
        return inflater.inflate(R.layout.onboarding_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Finds the indicators by the names onboarding_indicator_0 to _2. All but the first are
        // tinted as inactive, so the first keeps its drawable's own tint as the active one.
        indicators.clear()
        for (i in 0..2) {
            indicators.add(view.findViewById(resources.getIdentifier("onboarding_indicator_$i", "id", activity?.packageName)))
            if (i > 0) {
                context?.let { indicators[i].drawable.setTint(ContextCompat.getColor(it, R.color.neutral_700)) }
            }
        }

        val gestureDetector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(
                e1: MotionEvent,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                // A fling counts only when the horizontal travel exceeds 150 pixels. For example,
                // x going from 600 to 400 gives 200; the finger moved left, so the next slide is
                // shown.
                if (abs(e1.x - e2.x) > 150) {
                    if (e1.x > e2.x) {
                        showSlide(1)
                    } else {
                        // Going back from the first slide is blocked here, even though showSlide
                        // itself would wrap -1 to 2.
                        if (currentIndex != 0) {
                            showSlide(-1)
                        }
                    }
                }
                return true
            }

            // Returning true from onDown keeps the detector receiving the rest of the gesture.
            // Without it, onFling is never reached.
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }
        })

        requireView().findViewById<ConstraintLayout>(R.id.onboarding_main_view).setOnTouchListener { v, event -> handleTouch(gestureDetector, v, event) }
        requireView().findViewById<TextView>(R.id.join_now_button).setOnClickListener {showBottomSheet(this@OnboardingFragment, it)}

        // The intro leaves animating true until it ends, so flings during the intro are ignored.
        startIntroAnimation()
    }

    /**
     * Removes pending auto-advance posts. A transition still running posts again when it ends, and
     * the runnable's paused check stops that post from advancing.
     */
    override fun onPause() {
        paused = true
        super.onPause()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Resuming starts a full 6000 ms wait again rather than continuing any earlier countdown.
     */
    override fun onResume() {
        paused = false
        handler.postDelayed(autoAdvanceRunnable, autoAdvanceDelay)
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * From 2 with step 1 the index becomes 3 and wraps to 0; from 0 with step -1 it
     * wraps to 2. Pending posts are cleared so the timer cannot fire mid-transition, and a new one
     * is posted only when the whole slide ends.
     */
    fun showSlide(step: Int) {
        if (!animating) {
            animating = true
            handler.removeCallbacksAndMessages(null)
            val oldIndex = currentIndex
            currentIndex += step
            if (currentIndex > 2) {
                currentIndex = 0
            }
            if (currentIndex < 0) {
                currentIndex = 2
            }

            /* Actual slide set objects */
            val wholeSlide = AnimatorSet()
            // Only the outer set's end clears animating and re-arms the timer, so both the exit
            // and entry phases must finish first.
            wholeSlide.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    animating = false
                    handler.postDelayed(autoAdvanceRunnable, autoAdvanceDelay)
                }

                override fun onAnimationCancel(animation: Animator) {}

            })
            // Exit phase: image and text fade out while the old indicator shrinks from 1 to 0.7
            // and the new one grows from 0.7 to 1.
            val slideExit =  AnimatorSet()
            val array = mutableListOf<Animator>()

            /* 1. Fade out existing image and text */
            array.add(fadeOut(requireView().findViewById<ConstraintLayout>(R.id.onboarding_text_container)))
            array.add(fadeOut(requireView().findViewById<ImageView>(R.id.onboarding_image)))

            /* 2. At the same time, scale down the indicator that is "active" so it can unscale */
            array.addAll(scaleDown(indicators[oldIndex]))

            /* 3. At the same time, scale up the indicator that is going "active" */
            array.addAll(scaleUp(indicators[currentIndex]))

            slideExit.playTogether(array)

            /* When that's all done, set the new images and text for the "invisible" elements */
            slideExit.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                // Swaps content while the image and text are fully transparent. The drawable
                // vg_ic_onboarding_graphic_N and the string array onboarding_text_array_N are
                // chosen by the new index, and the array must hold at least three entries.
                override fun onAnimationEnd(animation: Animator) {
                    if (view == null) return
                    requireView().findViewById<ImageView>(R.id.onboarding_image).setImageResource(resources.getIdentifier("vg_ic_onboarding_graphic_$currentIndex", "drawable", activity?.packageName))
                    val array = resources.getStringArray(resources.getIdentifier("onboarding_text_array_$currentIndex", "array", activity?.packageName))
                    requireView().findViewById<TextView>(R.id.onboarding_text_1).text = array[0]
                    requireView().findViewById<TextView>(R.id.onboarding_text_2).text = array[1]
                    requireView().findViewById<TextView>(R.id.onboarding_text_3).text = array[2]
                    context?.let {
                        indicators[oldIndex].drawable.setTint(ContextCompat.getColor(it, R.color.neutral_700))
                        indicators[currentIndex].drawable.setTint(ContextCompat.getColor(it, R.color.blueberry_500))
                    }
                }

            })

            /* After setting the text and image, fade both back in - one after the other the first time a slide is reached, otherwise together */
            val slideIn = AnimatorSet()
            val fadeInImage = fadeIn(requireView().findViewById<ImageView>(R.id.onboarding_image))
            val fadeInText = fadeIn(requireView().findViewById<ConstraintLayout>(R.id.onboarding_text_container))
            // At 500 ms per child, a first visit takes 500 + 500 + 500 = 1500 ms and a revisit 500
            // + 500 = 1000 ms. Wrapping from slide 2 to 0 never counts as a first visit, because 0
            // is never above furthestIndex.
            if (currentIndex > furthestIndex) {
                furthestIndex = currentIndex
                slideIn.playSequentially(fadeInImage, fadeInText)
            } else {
                slideIn.playTogether(fadeInImage, fadeInText)
            }


            /* Combine all of the sets to make the entire slide and start it */
            wholeSlide.playSequentially(slideExit, slideIn)
            // Setting duration on the outer set overrides the duration of every nested animator as
            // well.
            wholeSlide.duration = animationDuration
            wholeSlide.start()
        }
    }


    /**
     * Always starts from alpha 0, so the view drops to transparent first, whatever its current
     * alpha.
     */
    fun fadeIn(view: View) : ObjectAnimator {
        return ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
    }

    fun fadeOut(view: View) : ObjectAnimator {
        return ObjectAnimator.ofFloat(view, "alpha", 1f, 0f)
    }

    /**
     * Counterpart of scaleUp. The two use the same 0.7 factor, so an indicator shrunk here is
     * grown back to exactly full size.
     */
    fun scaleDown(view: View) : List<ObjectAnimator> {
        val outList = mutableListOf<ObjectAnimator>()
        outList.add(ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.7f))
        outList.add(ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.7f))
        return outList
    }

    fun scaleUp(view: View) : List<ObjectAnimator> {
        val outList = mutableListOf<ObjectAnimator>()
        outList.add(ObjectAnimator.ofFloat(view, "scaleX", 0.7f, 1f))
        outList.add(ObjectAnimator.ofFloat(view, "scaleY", 0.7f, 1f))
        return outList
    }

    /**
     * Reveals the image, then the text, then the join button and indicators together, each step
     * lasting 500 ms. Each view is made VISIBLE just as its own fade begins.
     */
    fun startIntroAnimation() {
        val introAnimationSet = AnimatorSet()

        /* Fade in to the first screen */
        val fadeInText = fadeIn(requireView().findViewById<ConstraintLayout>(R.id.onboarding_text_container)).apply {
            addListener(object: Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    view?.findViewById<ConstraintLayout>(R.id.onboarding_text_container)?.visibility = View.VISIBLE
                }

                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}

            })
        }
        val fadeInImage = fadeIn(requireView().findViewById<ImageView>(R.id.onboarding_image)).apply {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    view?.findViewById<ImageView>(R.id.onboarding_image)?.visibility = View.VISIBLE
                }

                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}

            })
        }
        val fadeInOthers = mutableListOf<Animator>()
        fadeInOthers.add(fadeIn(requireView().findViewById<TextView>(R.id.join_now_button)))
        for (i in 0..2) {
            fadeInOthers.add(fadeIn(indicators[i]))
        }
        val fadeBoth = AnimatorSet().apply {
            playTogether(fadeInOthers)
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    view?.findViewById<TextView>(R.id.join_now_button)?.visibility = View.VISIBLE
                    for (i in 0..2) {
                        indicators[i].visibility = View.VISIBLE
                    }
                }

                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}

            })
        }

        // playSequentially fixes the reveal order; with the duration below, the whole intro lasts
        // 1500 ms.
        introAnimationSet.playSequentially(fadeInImage, fadeInText, fadeBoth)
        introAnimationSet.duration = animationDuration
        introAnimationSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
            // Unlike the slide end listener, this one checks paused before posting, so an intro
            // that ends while paused leaves the first timer post to onResume.
            override fun onAnimationEnd(animation: Animator) {
                animating = false
                if (!paused) {
                    handler.postDelayed(autoAdvanceRunnable, autoAdvanceDelay)
                }
            }

            override fun onAnimationCancel(animation: Animator) {}

        })
        introAnimationSet.start()
    }
}
