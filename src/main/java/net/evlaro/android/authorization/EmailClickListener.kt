/*
 * Closes the sign-in sheet, then, if the fragment's activity is an AuthorizationActivity, turns on
 * email login in its settings, tells the fragment, and opens email login.
 */
package net.evlaro.android.authorization

import android.view.View

/** ClickListener for Email button inside of bottom sheet.   */
internal class EmailClickListener(private val signInSheet: SignInSheetClickListener) : View.OnClickListener {

    override fun onClick(view: View?) {
        signInSheet.fragment.bottomSheetDialog?.dismiss()
        (signInSheet.fragment.activity as AuthorizationActivity?)?.let { activity ->
            activity.loginSettings.setEmailLogin(true)
            signInSheet.fragment.onEmailSelected()
            activity.openEmailLogin(activity.loginSettings)
        }
    }
}
