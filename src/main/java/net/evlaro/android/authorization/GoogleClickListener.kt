/*
 * Sends the click to the hosting AuthorizationActivity's Google login; nothing happens when the
 * fragment has no activity.
 */
package net.evlaro.android.authorization

import android.view.View

/** ClickListener for Google login.   */
internal class GoogleClickListener(private val signInSheet: SignInSheetClickListener) : View.OnClickListener {

    override fun onClick(view: View?) {
        (signInSheet.fragment.activity as AuthorizationActivity?)?.loginWithGoogle()
    }
}
