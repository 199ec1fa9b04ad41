/*
 * Sends the click to the hosting AuthorizationActivity's Facebook login; nothing happens when the
 * fragment has no activity.
 */
package net.evlaro.android.authorization

import android.view.View

/** ClickListener for Facebook login.   */
internal class FacebookClickListener(private val signInSheet: SignInSheetClickListener) : View.OnClickListener {

    override fun onClick(view: View?) {
        (signInSheet.fragment.activity as AuthorizationActivity?)?.loginWithFacebook()
    }
}
