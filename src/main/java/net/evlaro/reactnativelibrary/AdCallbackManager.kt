package net.evlaro.reactnativelibrary

/**
 * What the React Native screen asks of the app: the headers its own API calls send (read each
 * time, so the app may refresh them), and opening a deal the screen shows.
 */
interface AdCallbackManager {
    val aPIHeaders: HashMap<String?, String?>?

    fun onDealClicked(dealId: String?)
}
