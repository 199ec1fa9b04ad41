/*
 * Animates a horizontal card carousel on a MotionLayout, laying out each card by a numeric state
 * (1 focused, 2 faint, 3 far, 4 adjacent, 5 wide) that writes its own values into a ConstraintSet.
 * One transition, built once in onFinishInflate, carries the cards from its start set to its end
 * set. Once cards are assigned, buildCarousel lays them out and starts a chain of progress-bar
 * animations, one bar per card. Each finished transition schedules the next advanceCarousel after
 * slideDelay, and turns the direction backward once the last card is focused. A touch away from
 * the screen edges pauses auto scrolling, after which swipes step the cards manually.
 */
package net.evlaro.android.widgets

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.motion.widget.MotionScene
import androidx.constraintlayout.motion.widget.TransitionBuilder
import androidx.constraintlayout.widget.ConstraintSet
import net.evlaro.android.R
import net.evlaro.android.model.CarouselCard
import net.evlaro.android.screen.ScreenTypeFragment
import net.evlaro.android.utility.ProgressBarAnimation

/**
 * Expects a progress_bar_layout child in its inflated layout; onFinishInflate looks it up, and
 * every progress-bar method casts that layout's children to ProgressBar.
 */
class CarouselWidget constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int) : MotionLayout(context, attrs, defStyleAttr) {

    /**
     * Two-argument form used for XML inflation; it passes 0 as the default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    // Main transition to control the position of cards
    private var mainTransition: MotionScene.Transition? = null

    // Layout to hold progress bars at top of the widget
    private var progressBarLayout: LinearLayout? = null

    // Time delay between carousel advancement (default 3000ms)
    private var slideDelay : Long = 3000

    // Direction that the carousel should advance in
    private var reverseDirection = false

    // Track whether a card has moved into the adjacent state
    private var expandedSlotUsed = false

    // Track whether a card has moved into the faint state
    private var collapsedSlotUsed = false

    // Touch positions used to detect swipes
    private var touchDownX = 0.0f
    private var touchLastX = 0.0f
    /**
     * Measured in raw pixels, not dp: more than 5 px of horizontal travel between the down event
     * and the cancel event counts as a swipe.
     */
    private var swipeThreshold = 5.0f

    // Animation objects to apply to text field for fade in/out
    private var fadeInAnimation: AlphaAnimation? = null
    private var fadeOutAnimation: AlphaAnimation? = null

    /**
     * Starts true, is set to false by pauseAutoScroll, and is set back to true by
     * restartCarousel, which resumes the timed advance.
     */
    private var autoScrollEnabled = true

    // Flag to detect if a restart of the carousel is pending
    private var restartPending = false

    // List to hold card elements effected by transitions
    var cards: List<CarouselCard> = ArrayList()

    // Object to hold a reference to this objects parent
    var widgetParent : ScreenTypeFragment? = null

    var positionInList : Int = 0

    // Flag to detect if widget has been reset
    var didWidgetReset = false

    /**
     * Apply or reverse the main transition
     */
    private fun applyMainTransition() {
        // Both calls run with mainTransition as receiver and use its own start and end set ids, so
        // every advance reuses the same transition, with advanceCarousel rewriting the end set
        // before this runs.
        with(mainTransition!!) {
            setTransition(startConstraintSetId, endConstraintSetId)
            transitionToEnd()
        }
    }

    /**
     * Create a new Transition Builder object
     * @param scene Current Scene that the Transition Builder should reference
     */
    private fun createTransition(scene: MotionScene) : MotionScene.Transition {
        // First create two "start" and "end" ids. For most situations you might not
        // be working directly with them but they need to be defined
        val startId = View.generateViewId()
        // Start and end sets are made the same way; they only differ once the card state methods
        // write into the end set (advanceCarousel) or the start set (buildCarousel,
        // restartCarousel).
        val startSet = ConstraintSet().apply { clone(this@CarouselWidget) }

        val endId = View.generateViewId()
        val endSet = ConstraintSet().apply { clone(this@CarouselWidget) }


        // A third fresh id names the transition itself; generateViewId keeps it distinct from both
        // set ids and from the card ids that buildCarousel draws from the same generator.
        return TransitionBuilder.buildTransition(scene, View.generateViewId(),
            startId, startSet, endId, endSet)
    }

    /**
     * Helper method to accurately map pixels to display density
     */
    private fun dpToPx(context: Context, dp: Int): Int {
        // Truncates toward zero: 651 dp at density 2.75 is 1790.25, returned as 1790 px; at
        // density 1.0 the value is unchanged.
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    /**
     * Recursively finds all child views of a supplied root view
     */
    private fun collectViews(root: View): ArrayList<View> {
        // Base case: it is not a ViewGroup, so it has no children
        if (root !is ViewGroup) {
            // A leaf view comes back as a single-element list, which is how TextViews reach the
            // callers' visibility loops.
            return arrayListOf(root)
        }

        // Recursive case: it's a ViewGroup, recursively collect from children
        val list = arrayListOf<View>()

        // A ViewGroup with no children returns an empty list, without an entry for itself.
        for (i in 0 until root.childCount) {
            // Each child's collected views are appended after an entry for this group; callers
            // only act on TextView entries, so group entries are passed over.
            list.addAll(collectViews(root.getChildAt(i)).let {
                mutableListOf<View>(root)
                    .apply { addAll(it) }
            })
        }

        return ArrayList(list)
    }

    /**
     * Creates fade in and fade out animations for card title elements
     */
    private fun initAnimations() {
        // Fade in animation
        fadeInAnimation = AlphaAnimation(0f, 1f).apply {
            // Fades text from transparent to opaque over 500 ms; fillAfter keeps it opaque after
            // the animation ends instead of snapping back.
            duration = 500
            fillAfter = true
        }

        // Fade out animation
        fadeOutAnimation = AlphaAnimation(0f, 0f).apply {
            // Both endpoints are zero alpha, so this hides text within 5 ms, and fillAfter keeps
            // it hidden even though its visibility stays VISIBLE.
            duration = 5
            fillAfter = true
        }
    }

    /**
     * Empties and reloads the CarouselCard ProgressBar objects
     */
    private fun updateProgressBars() {
        // Requires progressBarLayout to have at least as many children as there are cards;
        // getChildAt gives null for a missing index and the cast below then throws.
        for (i in cards.indices) {
            val c = cards[i]
            val p = progressBarLayout?.getChildAt(i) as ProgressBar

            // Restores the forward drawable, replacing the reverse drawable that
            // runProgressAnimation may have left on the bar.
            p.progressDrawable = context.getDrawable(R.drawable.carousel_widget_progressbar)

            // Default for every card that is not focused: a 1 ms animation built with 0f and 0f,
            // leaving the bar empty.
            var anim: Animation = ProgressBarAnimation(p, 0f, 0f).apply {
                duration = 1
            }

            // Only state 1 gets the animation built with 100f and 100f, so after a manual step
            // only the bar at the focused card's own index is shown full.
            when(c.currentState) {
                1->{
                    anim = ProgressBarAnimation(p, 100f, 100f)
                }
            }

            p.startAnimation(anim)
        }
    }

    /**
     * Contains basic constraint parameters shared among all cards
     */
    private fun applyCardBaseConstraints(c : ConstraintSet, id : Int) {
        // Every state method calls this after writing its own values, so all cards share the same
        // bottom, start and top anchors.
        c.apply {
            setVerticalBias(id, 0f)
            connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            // Top is tied to the bottom of this widget's first child, so a child must already
            // exist at index 0 when the first card is laid out.
            connect(id, ConstraintSet.TOP, getChildAt(0).id, ConstraintSet.BOTTOM)
        }
    }

    /**
     * Constraints for card in "max" active state
     */
    private fun applyWideCardState(c : ConstraintSet, card : CarouselCard) {
        // A card without a view is skipped entirely and its currentState is left unchanged; the
        // other state methods behave the same way.
        card.view?.let {
            val cardId = it.id

            // The state number is what applyCardState, updateProgressBars and updateCardVisibility
            // read back later.
            card.currentState = 5

            c.apply {
                setAlpha(cardId, 1.0f)

                // Values are in dp and converted per device: at density 2.0 this gives 1302 px,
                // and the next two give 496 px and 278 px.
                setMargin(cardId, ConstraintSet.START, dpToPx(context, 651))

                constrainWidth(cardId, dpToPx(context, 248))
                constrainHeight(cardId, dpToPx(context, 139))
            }

            applyCardBaseConstraints(c, cardId)

            return
        }

        return
    }

    /**
     * Constraints for card in "partial" active state
     */
    private fun applyAdjacentCardState(c : ConstraintSet, card : CarouselCard) {
        card.view?.let {
            val cardId = it.id

            card.currentState = 4

            c.apply {
                setAlpha(cardId, 1.0f)

                setMargin(cardId, ConstraintSet.START, dpToPx(context, 362))

                constrainWidth(cardId, dpToPx(context, 279))
                constrainHeight(cardId, dpToPx(context, 156))
            }

            applyCardBaseConstraints(c, cardId)

            return
        }

        return
    }

    /**
     * Constraints for card in the "faint" state
     */
    private fun applyFaintCardState(c : ConstraintSet, card : CarouselCard) {
        // Passes 0.5f to setAlpha, where the focused, adjacent and wide states pass 1.0f and the far
        // state passes 0.2f.
        card.view?.let {
            val cardId = it.id

            card.currentState = 2

            c.apply {
                setAlpha(cardId, 0.5f)

                setMargin(cardId, ConstraintSet.START, dpToPx(context, 15))

                constrainWidth(cardId, dpToPx(context, 279))
                constrainHeight(cardId, dpToPx(context, 156))
            }

            applyCardBaseConstraints(c, cardId)

            return
        }

        return
    }

    /**
     * Constraints for card in "far" state
     */
    private fun applyFarCardState(c : ConstraintSet, card : CarouselCard) {
        card.view?.let {
            val cardId = it.id

            // FAR is where cards settle behind the focus; moving forward, applyCardState keeps a
            // FAR card in this state.
            card.currentState = 3

            c.apply {
                setAlpha(cardId, 0.2f)

                setMargin(cardId, ConstraintSet.START, dpToPx(context, 10))

                constrainWidth(cardId, dpToPx(context, 248))
                constrainHeight(cardId, dpToPx(context, 139))
            }

            applyCardBaseConstraints(c, cardId)

            return
        }

        return
    }

    /**
     * Iterates through all cards and applies the expected state for them
     * @param c Current Card ConstraintSet of the widget
     */
    private fun applyCardStates(c: ConstraintSet) {
        // Set up slot counters
        expandedSlotUsed = false
        // Each flag allows one promotion per pass: moving forward, only the first WIDE card met
        // becomes ADJACENT; moving backward, only the first FAR card met becomes FAINT.
        collapsedSlotUsed = false

        when(reverseDirection) {
            // Handle logic when advancing forward
            false-> {
                // Forward pass in list order. With four cards in [1,4,5,5], card 0 becomes 2, card
                // 1 becomes 1, card 2 takes the adjacent slot as 4, and card 3 stays 5, giving
                // [2,1,4,5].
                cards.forEach { applyCardState(c, it) }
            }

            // Handle logic when advancing backwards
            true-> {
                when (autoScrollEnabled) {
                    // For auto scrolling, sequence through states again to reset positions
                    true-> {
                        // Runs cards.size-1 backward passes. With [3,3,2,1], the first pass gives
                        // [3,2,1,4], the second [2,1,4,5] and the third [1,4,5,5], which is the
                        // layout buildCarousel starts from.
                        for (i in 0 until cards.size-1) {
                            // The flags are cleared for each pass so that every pass can promote
                            // one FAR card again.
                            expandedSlotUsed = false
                            collapsedSlotUsed = false

                            // Iterates from the last card, so the FAINT slot goes to the FAR card
                            // nearest the focus.
                            for (v in cards.size-1 downTo 0) {
                                applyCardState(c, cards[v])
                            }
                        }

                        // Reset the direction once we've repeated the # of cards to reset visuals
                        reverseDirection = false
                    }

                    // For manual scrolling, simply apply the current state of elements
                    false-> {
                        // A manual backward step is a single pass that moves each card one state
                        // back; advanceCarousel has already refused this step if the first card is
                        // focused.
                        for (i in cards.size-1 downTo 0) {
                            applyCardState(c, cards[i])
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a CarouselCard state to a ConstraintSet object
     */
    private fun applyCardState(c : ConstraintSet, card : CarouselCard) {
        // A state outside 1..5 matches no branch, so that card is left out of the set.
        when(card.currentState) {
            // Handle case where card was previously in FOCUS state
            1-> { if (reverseDirection) { applyAdjacentCardState(c, card) } else { applyFaintCardState(c, card) }}

            // Moving forward, a FAINT card drops to FAR; moving backward, it becomes the new
            // focus.
            2-> {
                if (reverseDirection) {
                    applyFocusedCardState(c, card)
                } else {
                    applyFarCardState(c, card)
                }
            }

            // Handle case where card was previously in FAR state
            3-> {
                when(reverseDirection) {
                    true-> {
                        when (collapsedSlotUsed) {
                            true-> { applyFarCardState(c, card) }

                            false-> {
                                applyFaintCardState(c, card)

                                collapsedSlotUsed = true
                            }
                        }
                    }

                    // Moving forward, FAR cards stay FAR, so several cards can sit in state 3
                    // behind the focus.
                    false-> { applyFarCardState(c, card) }
                }
            }

            // Handle case where card was previously in ADJACENT state
            4-> {
                // An ADJACENT card becomes the focus when moving forward, or widens back to WIDE
                // when moving backward.
                when(reverseDirection) {
                    true-> { applyWideCardState(c, card) }
                    false-> { applyFocusedCardState(c, card) }
                }
            }

            // Handle case where card was previously in WIDE state
            5-> {
                when(reverseDirection) {
                    true-> { applyWideCardState(c, card) }

                    false-> {
                        // Only the first WIDE card in list order moves up to ADJACENT; later WIDE
                        // cards keep their state this pass.
                        when (expandedSlotUsed) {
                            true-> { applyWideCardState(c, card) }

                            false-> {
                                applyAdjacentCardState(c, card)

                                expandedSlotUsed = true
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a new ConstraintSet from scratch that contains all values
     * for the corresponding supplied CarouselCard objects
     */
    fun buildCarousel() {

        // The initial layout is written into the transition's start set;
        // applyTransitionConstraints afterwards calls clone on the end set with this set.
        var c = getConstraintSet(mainTransition!!.startConstraintSetId).apply { clone(this@CarouselWidget) }

        // Iterate through each card and set the state
        for (i in cards.indices) {
            // Cards must be assigned before this runs; each call adds one progress bar and one
            // view per card, so it runs once per card list.
            val card = cards[i]

            // Give each card view a new ID
            card.view?.id = View.generateViewId()

            // Add a progress bar for the card to the progress bar layout
            val view = inflate(context, R.layout.carousel_progressbar, null)

            // Full width with a weight of 1 splits the row evenly among the bars, each 3 dp tall
            // with a 1 dp gap on either side.
            val margin = dpToPx(context,1)

            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(context,3), 1F)

            params.leftMargin = margin
            params.rightMargin = margin

            view.layoutParams = params
            progressBarLayout?.addView(view)

            // Set up initial visual state
            when(i) {
                // Set up the FOCUS state
                0-> {
                    // The first card's view must be a ViewGroup; the cast throws otherwise,
                    // including when the view is null.
                    val cardViews = card.view.let { collectViews(it as ViewGroup) }

                    // Set all child text views to start visible
                    for (v in cardViews) {
                        if (v is TextView) {
                            v.visibility = View.VISIBLE
                            // Only the first focused card fades its text in here; the other cards'
                            // text is left as inflated until a transition completes.
                            v.startAnimation(fadeInAnimation)
                        }
                    }

                    // Index 0 is FOCUSED, index 1 ADJACENT and every later card WIDE, so four
                    // cards start as [1,4,5,5].
                    applyFocusedCardState(c, card)
                }

                // Set up the ADJACENT state
                1-> applyAdjacentCardState(c, card)

                // Set up the WIDE state
                else-> applyWideCardState(c, card)
            }

            // Add all target views to CarouselWidget objects
            addView(card.view)
        }

        // Apply the ConstraintSet to the layout
        c.applyTo(this)

        // Runs after applyTo(this) and after every card view is added, then starts the first progress
        // bar.
        applyTransitionConstraints()
    }

    /**
     * Methods to setup the motion layouts init and final transition sequences
     */
    fun applyTransitionConstraints() {
        // Both sets are fetched by the transition's ids; clone is called on the end set with the start
        // set before setTransition, the same order restartCarousel uses.
        val srcSet = getConstraintSet(mainTransition!!.startConstraintSetId)
        val destSet = getConstraintSet(mainTransition!!.endConstraintSetId)

        // Setup the animation that will happen
        destSet.clone(srcSet)
        setTransition(mainTransition!!.startConstraintSetId, mainTransition!!.endConstraintSetId)

        // Start indicator progress bars
        runProgressAnimation(0)
    }

    /**
     * Method to assist with the back animations of indicator bars
     */
    fun stepProgressBack(index: Int) {

        // Return early if index is -1. This is
        // used as the "return" marker.
        if (index == -1) {
            // -1 means every bar has been stepped back, so the forward cycle restarts at bar 0.
            runProgressAnimation(index+1)
            return
        }

        // The cast throws if progressBarLayout is null or has no child at this index.
        val p = progressBarLayout?.getChildAt(index) as ProgressBar

        p.progressDrawable = context.getDrawable(R.drawable.carousel_widget_progressbar)

        // This 1 ms animation, built with 5f and 5f, mainly triggers PreviousProgressListener,
        // which empties the bar and moves to index-1, walking down from the last bar to -1.
        val anim = ProgressBarAnimation(p, 5f, 5f).apply {
            duration = 1
            interpolator = AccelerateInterpolator()

            setAnimationListener(PreviousProgressListener(
                p, this@CarouselWidget, index
            ))
        }

        p.startAnimation(anim)
    }

    /**
     * Restart the carousel after it has been paused
     */
    fun restartCarousel() {
        // Reuses the existing transition sets and rewrites the start set from each card's recorded
        // state, without rebuilding the carousel.
        val cTarget = getConstraintSet(mainTransition!!.startConstraintSetId)

        reverseDirection = false

        // A running carousel's timers never see the pause below, so only a paused one gets new ones
        val wasPaused = !autoScrollEnabled

        // Pause the autocarousel while restarting
        pauseAutoScroll()

        // Iterate through cards resetting their states
        // to update the carousel visuals
        var c = cTarget.apply { clone(this@CarouselWidget) }

        // The state methods write each card's current state back into the start set, so the layout
        // matches where the cards stopped.
        for (card in cards) {
            when(card.currentState) {
                1-> {
                    applyFocusedCardState(c, card)

                    val cardViews = card.view.let { collectViews(it as ViewGroup) }

                    // Set all child text views to start visible
                    for (v in cardViews) {
                        // The focused card's text is made visible without the fade-in that
                        // buildCarousel uses.
                        if (v is TextView) {
                            v.visibility = View.VISIBLE
                        }
                    }
                }

                2-> applyFaintCardState(c, card)

                3-> applyFarCardState(c, card)

                4-> applyAdjacentCardState(c, card)

                5-> applyWideCardState(c, card)
            }
        }

        // Reapply constraints and set visual motion paths
        c = cTarget.apply { applyTo(this@CarouselWidget) }

        // Add transitions as current state before re-applying
        val srcSet = getConstraintSet(mainTransition!!.startConstraintSetId)
        val destSet = getConstraintSet(mainTransition!!.endConstraintSetId)

        // Same clone then setTransition sequence as applyTransitionConstraints, but without runProgressAnimation;
        // auto scroll is paused at this point, so that call would return at once.
        destSet.clone(srcSet)
        setTransition(mainTransition!!.startConstraintSetId, mainTransition!!.endConstraintSetId)

        // Update progress indicator positions
        updateProgressBars()

        // Resume auto scrolling from the card that is currently focused
        autoScrollEnabled = true
        setTransitionDuration(1000)
        reverseDirection = cards.isNotEmpty() && cards[cards.size-1].currentState == 1
        if (wasPaused) {
            runProgressAnimation(cards.indexOfFirst { it.currentState == 1 }.coerceAtLeast(0))
            Handler().postDelayed({ if (autoScrollEnabled) advanceCarousel() }, slideDelay)
        }

        // Set true here and never cleared by this class; code outside can read it to learn that a
        // restart happened.
        didWidgetReset = true
    }

    /**
     * Updates the visibility of the text field in each card when carousel elements have
     * transitioned into the FOCUS or WIDE state.
     */
    fun updateCardVisibility() {
        // Runs after every completed transition, so it sees the states that the last advance
        // wrote.
        for (card in cards) {
            // Show new active card text view text
            if (card.currentState == 1 && !reverseDirection) {
                // Text fades in on the card that just became focused, but only when moving
                // forward.
                val cardViews = card.view.let { collectViews(it as ViewGroup) }

                for (v in cardViews) {
                    if (v is TextView) {
                        v.visibility = View.VISIBLE
                        v.startAnimation(fadeInAnimation)
                    }
                }
            }

            // Hide previous active text views
            if (card.currentState == 4 || card.currentState == 5) {
                // ADJACENT and WIDE cards have their text hidden by the zero-alpha fade; FAINT and
                // FAR cards are left unchanged.
                val cardViews = card.view.let { collectViews(it as ViewGroup) }

                for (v in cardViews) {
                    if (v is TextView) {
                        v.visibility = View.VISIBLE
                        v.startAnimation(fadeOutAnimation)
                    }
                }
            }
        }
    }

    /**
     * Constraints for card in active state
     */
    fun applyFocusedCardState(c: ConstraintSet, card: CarouselCard) {
        // Public, unlike the other state methods, but it behaves the same way: nothing happens
        // when the card has no view.
        card.view?.let {
            val cardId = it.id

            card.currentState = 1

            c.apply {
                setAlpha(cardId, 1.0f)
                // At density 2.0 these come to 40, 684 and 382 px.
                setMargin(cardId, ConstraintSet.START, dpToPx(context, 20))
                constrainWidth(cardId, dpToPx(context, 342))
                constrainHeight(cardId, dpToPx(context, 191))
            }

            applyCardBaseConstraints(c, cardId)

            return
        }

        return
    }

    /**
     * Stops auto scrolling so that a user
     * can manually scroll the objects
     */
    fun pauseAutoScroll() {
        // Disable paging on parent object
        widgetParent?.setPagingEnabled(false)

        // The timed advance, runProgressAnimation and NextProgressListener all check this flag, so
        // clearing it stops each of them at its next check.
        autoScrollEnabled = false
        // Manual steps use a 300 ms transition instead of the 1000 ms set in onFinishInflate.
        setTransitionDuration(300)
    }

    /**
     * Recursively animates the indicator progress bars behind the carousel.
     * Performs the "next" operation to allow for circular nav.
     * @param index Current position of the progress bar being animated (starting at 0)
     */
    fun runProgressAnimation(index: Int) {

        // Return early if auto scroll has been disabled
        if (!autoScrollEnabled) {
            return
        }

        // Step the bars back once the index is past the last progress bar
        val progressBarChildCount : Int? = progressBarLayout?.childCount

        // The !! throws if progressBarLayout is null. With four bars, index 4 fails this check and
        // hands bar 3 to stepProgressBack to begin the backward reset.
        if (progressBarChildCount!! < index+1) {
            stepProgressBack(index-1)
            return
        }

        // Forward animation
        val p = progressBarLayout?.getChildAt(index) as ProgressBar

        p.progressDrawable = context.getDrawable(R.drawable.carousel_widget_progressbar)

        // First stage: a 3000 ms animation built with 10f and 100f. Its length matches the default
        // slideDelay only by value; the two timers run independently.
        val anim = ProgressBarAnimation(p, 10f, 100f).apply {
            duration = 3000

            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {

                    // A pause during the first stage ends the chain here and leaves the bar where
                    // it stopped.
                    if (!autoScrollEnabled) {
                        return
                    }

                    // Second stage: switches to the reverse drawable and runs 1000 ms with 0f and
                    // 100f, after which NextProgressListener moves on to the next bar.
                    p.progressDrawable = context.getDrawable(R.drawable.carousel_widget_progressbar_reverse)

                    val a = ProgressBarAnimation(p, 0f, 100f).apply {
                        duration = 1000

                        setAnimationListener(
                            NextProgressListener(
                                this@CarouselWidget, index
                            )
                        )
                    }

                    p.startAnimation(a)
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
        }

        p.startAnimation(anim)
    }

    /**
     * Applies one step of animation for the active cards
     */
    fun advanceCarousel() {

        // Check to see if carousel has been requested to "restart"
        if (!autoScrollEnabled && !restartPending) {
            // On the first advance after a pause, the flag is set and the method re-enters once;
            // the re-entry skips this branch because the flag is now true, and reaches the bounds
            // checks below.
            restartPending = true

            advanceCarousel()
            return
        }

        if (!autoScrollEnabled) {
            // Manual steps stop at the ends: no backward step when the first card is focused, and
            // no forward step when the last card is.
            when(cards[0].currentState) {
                1-> {
                    if (reverseDirection) return
                }
            }

            when(cards[cards.size-1].currentState) {
                1-> {
                    if (!reverseDirection) return
                }
            }
        }

        // The same two set objects are used for every advance; clone is called on the start set with
        // the end set before the end set is rewritten with the next states.
        var c = getConstraintSet(mainTransition!!.startConstraintSetId)
        val destSet = getConstraintSet(mainTransition!!.endConstraintSetId)

        c.clone(destSet)

        // Set each card to the target state
        applyCardStates(destSet)

        // Update the indicator progress bars
        if (!autoScrollEnabled) { updateProgressBars() }

        // Apply transitions
        applyMainTransition()
    }

    /**
     * Sets up the initial state of the widget, targets, animations, and
     * creates the motion layouts object and the transition to be used
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        // Must exist in the inflated layout, because every progress-bar method goes through it.
        progressBarLayout = findViewById(R.id.progress_bar_layout)

        // Build the animation objects used in the carousel
        initAnimations()

        // Setup the initial MotionLayout scene
        val scene = MotionScene(this)

        // Now connect the start and end set with a transition
        mainTransition = createTransition(scene).apply {
            // The transition is given to the scene through addTransition and setTransition before setScene, and
            // mainTransition keeps it for every later call.
            scene.addTransition(this)
            scene.setTransition(this)
        }

        setScene(scene)

        // Set slide (animation) speed
        setTransitionDuration(1000)

        // Add listener to detect motion layout transitions
        setTransitionListener(object : MotionLayout.TransitionListener {
            // Drives the auto loop: each finished transition updates the card text, checks whether
            // the end has been reached, and schedules the next advance.
            override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {

                /**
                 * Trigger animation loop after set amount of time
                 */

                updateCardVisibility()

                // Reverse direction once the last card is focused
                val lastCardIndex = cards.size-1

                // Throws if the card list is empty, so cards must be filled in before any
                // transition completes.
                val cardState = cards[lastCardIndex].currentState

                if (cardState == 1) {
                    // Once the last card is focused, the next advance runs backward; with auto
                    // scroll on, that replays the layout back to its start and then turns the
                    // direction forward again.
                    reverseDirection = true
                }

                // Handler() binds to the current thread's looper, so advanceCarousel runs on the
                // thread that completed the transition, after slideDelay.
                Handler().postDelayed({
                    // The flag is checked when the delay fires, so a pause during the delay
                    // cancels the pending advance.
                    if (autoScrollEnabled) {
                        advanceCarousel()
                    }
                }, slideDelay)
            }

            override fun onTransitionChange(motionLayout: MotionLayout?, startId: Int, endId: Int, progress: Float) {}

            override fun onTransitionStarted(motionLayout: MotionLayout?, startId: Int, endId: Int) {}

            override fun onTransitionTrigger(motionLayout: MotionLayout?, triggerId: Int, positive: Boolean, progress: Float) {}
        })
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A null event throws here.
        val x = event!!.x
        val width = resources.displayMetrics.widthPixels
        // The position is a percent of the screen width, not the widget width. On a 1080 px
        // screen, x = 1050 gives about 97.2 and x = 80 about 7.4, both edge touches, while x = 540
        // gives 50.
        val xPercentCoor = x*100 / width

        // Touches near the screen edges re-enable paging on the parent
        if (xPercentCoor > 95 || xPercentCoor < 10) {
            // An edge touch hands paging back to the parent and is consumed without pausing or
            // moving the carousel.
            widgetParent?.setPagingEnabled(true)

            return true
        }

        // Manually disable auto scrolling
        pauseAutoScroll()

        // Handle touch events
        when(event.action) {
            MotionEvent.ACTION_DOWN-> touchDownX = event.x

            // Swipes are judged on a cancel event: a down at 400 and a cancel at 380 is a 20 px
            // leftward travel, above the threshold, so the carousel steps forward; a rightward
            // travel steps it backward.
            MotionEvent.ACTION_CANCEL-> {
                touchLastX = event.x

                if (touchDownX - event.x > swipeThreshold) {
                    reverseDirection = false

                    advanceCarousel()
                } else if (event.x - touchDownX > swipeThreshold) {
                    reverseDirection = true

                    advanceCarousel()
                }
            }

            // A lift that reaches this branch counts as a tap on the focused card, and calls its
            // clickListener with null as the view.
            MotionEvent.ACTION_UP-> {
                for (c in cards) {
                    // Handle click events for active card cards
                    if (c.currentState == 1) {
                        c.clickListener?.onClick(null)
                    }
                }
            }
        }

        // Every event is consumed, so touches inside the widget do not fall through to views
        // beneath it.
        return true
    }

    /**
     * Resets a progress bar once its animation completes and steps back to the previous one
     */
    private class PreviousProgressListener(
        private val p: ProgressBar,
        private val widget : CarouselWidget,
        private val position : Int) : Animation.AnimationListener {

        override fun onAnimationStart(animation: Animation?) {}

        override fun onAnimationEnd(animation: Animation?) {
            // Duration 0 with 0f and 0f empties the bar immediately before the chain steps to the
            // previous bar.
            val anim = ProgressBarAnimation(p, 0f, 0f).apply {
                duration = 0
            }

            p.startAnimation(anim)

            // At position 0 this calls stepProgressBack(-1), which restarts the forward cycle at
            // bar 0.
            widget.stepProgressBack(position-1)
        }

        override fun onAnimationRepeat(animation: Animation?) {}
    }

    /**
     * Moves on to the next progress bar once an animation is completed
     */
    private class NextProgressListener(
        private val widget : CarouselWidget,
        private val position : Int) : Animation.AnimationListener {

        override fun onAnimationStart(animation: Animation?) {}

        override fun onAnimationEnd(animation: Animation?) {

            // Return early if carousel has been stopped
            if (!widget.autoScrollEnabled) {
                return
            }

            // Bars advance one at a time; once past the last bar, runProgressAnimation switches to
            // the backward reset.
            widget.runProgressAnimation(position+1)
        }

        override fun onAnimationRepeat(animation: Animation?) {}
    }

    companion object
}
