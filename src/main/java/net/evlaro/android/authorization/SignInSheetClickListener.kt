/*
 * Builds the sign-in bottom sheet on the first click and stores it in the fragment, so later
 * clicks only show it again. Each option in the sheet gets a listener that holds this object,
 * which lets it reach the fragment, its dialog and the AuthorizationActivity. Every click asks the
 * activity to show its sign-in panel and then shows the dialog.
 */
package net.evlaro.android.authorization

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import net.evlaro.android.R
import net.evlaro.android.ViewIds
import net.evlaro.android.utility.URLSpanNoUnderline

/** ClickListener for Bottom Sheet View for Signing in with Email or Third-Party providers.   */
internal class SignInSheetClickListener(internal val fragment: OnboardingFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        // Only a dialog that has not been built yet causes inflation, listener setup and span
        // styling, so this work happens once per stored dialog.
        if (fragment.bottomSheetDialog == null) {
            // The view is inflated with no parent because the dialog becomes its container.
            val view = fragment.layoutInflater.inflate(R.layout.onboarding_bottom_sheet, null)
            fragment.bottomSheetDialog = fragment.context?.let { BottomSheetDialog(it) }
            fragment.bottomSheetDialog?.setContentView(view)

            val emailContinue = view.findViewById<TextView>(ViewIds.continue_with_email_button)
            emailContinue.setOnClickListener(EmailClickListener(this))

            val magicLinkFacebook = view.findViewById<ConstraintLayout>(ViewIds.magic_link_facebook)
            magicLinkFacebook.setOnClickListener(FacebookClickListener(this))

            val magicLinkGoogle = view.findViewById<ConstraintLayout>(ViewIds.magic_link_google)
            magicLinkGoogle.setOnClickListener(GoogleClickListener(this))
            // This runs after setContentView, which places the content inside the Material bottom
            // sheet frame whose background is replaced here.
            fragment.bottomSheetDialog?.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                ?.setBackgroundResource(R.drawable.rounded_corners_white_100dp_bg)

            //Color the link text blue and the text between the links grey//
            val termsText = view.findViewById<TextView>(ViewIds.terms_and_policy)
            // Without LinkMovementMethod, the URL spans below would not respond to taps.
            termsText.movementMethod = LinkMovementMethod.getInstance()
            val termsAndPolicy = SpannableString(fragment.getString(R.string.evlaro_terms))
            // The offsets are fixed character positions in the evlaro_terms string, and each end
            // is exclusive, so 0 to 27 covers the first 27 characters. If that text changes, the
            // offsets must change too, and an end past the string's length throws
            // IndexOutOfBoundsException.
            termsAndPolicy.setSpan(
              URLSpanNoUnderline("https://www.shop-portal.example/corp/terms-of-service.html"),
              0,
              27,
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The link colour is set with a separate span over the same range as the link.
            termsAndPolicy.setSpan(
              ForegroundColorSpan(ContextCompat.getColor(fragment.requireContext(), R.color.blueberry_500)),
              0,
              27,
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Characters 28 to 30, between the two links, are grey; characters 27 and 31 get no
            // span.
            termsAndPolicy.setSpan(
              ForegroundColorSpan(ContextCompat.getColor(fragment.requireContext(), R.color.grey_66)),
              28,
              31,
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The second link covers characters 32 to 45.
            termsAndPolicy.setSpan(
              URLSpanNoUnderline("https://www.shop-portal.example/corp/privacy-policy.html"),
              32,
              46,
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            termsAndPolicy.setSpan(
              ForegroundColorSpan(ContextCompat.getColor(fragment.requireContext(), R.color.blueberry_500)),
              32,
              46,
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The text is assigned only after all spans are set.
            termsText.text = termsAndPolicy
        }
        (fragment.activity as AuthorizationActivity?)?.showSignInPanel()

        // The stored dialog is shown on every click, including clicks after it has been dismissed.
        fragment.bottomSheetDialog?.show()
    }
}
