package net.evlaro.android.model

import android.view.View

/**
 * Implmentation of a Carousel Card
 */
class CarouselCard {
    /**
     * Set by whoever builds the card; null until it is bound.
     */
    var view: View? = null
    var clickListener: View.OnClickListener? = null
    var currentState: Int? = null
}
