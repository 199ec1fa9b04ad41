/*
 * Shows a screen where the user types an email address and asks for a password reset. Focus
 * changes restyle the email box as focused, in error (empty) or approved. Tapping reset runs
 * validateEmail and, only if it passes, submitPasswordReset sends the stored email to the
 * forgot-password service behind a progress dialog. The email field is written by both the focus
 * handler and validateEmail, and the request reads it, so validation must run before submission. A
 * "success" status opens a dialog whose button closes LoginActivity; any other status or a network
 * failure shows a message under the box.
 */
package net.evlaro.android.more.login;

import android.graphics.Typeface;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 *
 * Fragment for entering a email account to reset password
 */
public class ForgotPasswordFragment extends DealOutclickFragment {

    /**
     * Log tag, which is the fully qualified class name.
     */
    private static final String TAG = ForgotPasswordFragment.class.getName();

    /**
     * These view fields are filled by ButterKnife.bind in onCreateView and must not be used before
     * it.
     */
    @BindView(R.id.screen_title)
    TextView screenTitleText;

    @BindView(R.id.error_message)
    TextView errorMessageText;

    @BindView(R.id.email_address_edit)
    EditText emailAddressEdit;

    // User entered email
    private String email;

    /** The address typed on the screen that opened this one (authorization's MagicLinkFragment). */
    public void setEmail(String email) {
        this.email = email;
    }

    // Tracks visible keyboard
    private boolean keyboardVisible = false;

    /**
     * Runs on both focus gain and loss; isFocused tells which. Gaining focus clears styling and
     * hides the error. Losing focus checks the trimmed text: "  " trims to "" and gets the error
     * styling and required message, while "a@b" gets the checkmark. Only emptiness is checked, not
     * address format.
     */
    @OnFocusChange(R.id.email_address_edit)
    public void emailAddressFocusChange() {
        if (emailAddressEdit.isFocused()) {
            emailAddressEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_box_focus));
            emailAddressEdit.setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
            emailAddressEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            errorMessageText.setVisibility(View.INVISIBLE);
        }
        else {
            // Stores the trimmed text in email, the same field the reset request later reads.
            email = emailAddressEdit.getText().toString().trim();
            if (TextUtils.isEmpty(email)) {
                emailAddressEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_box_error));
                emailAddressEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_register_exclamation), null);
                errorMessageText.setVisibility(View.VISIBLE);
                errorMessageText.setText(getResources().getString(R.string.email_address_required));
            }
            else {
                emailAddressEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_box_approved));
                emailAddressEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_register_checkmark), null);
                errorMessageText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The request is sent only when validateEmail returns true; on an empty address the error
     * styling is shown instead.
     */
    @OnClick(R.id.reset_password)
    public void resetPasswordTap() {
        boolean isValid = validateEmail();
        if (isValid) submitPasswordReset();
    }

    /**
     * Popping the top back-stack entry returns to whatever screen was added before this one.
     */
    @Override
    public void onBackPressed() {
        // Pop this fragment out of the backstack
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Fetches the Layout, initializes ButterKnife
     * and applies fonts.
     * @param inflater {@link LayoutInflater}
     * @param container The parent view.
     * @param savedInstanceState Saved state from system
     * @return The inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.forgot_password, container, false);

        // Bind Views
        ButterKnife.bind(this, view);
        // Must follow bind, because it uses screenTitleText.
        applyScreenTitleFont();
        if (email != null) {
            emailAddressEdit.setText(email);
        }

        // Without this, onOptionsItemSelected would never receive the home item.
        setHasOptionsMenu(true);

        // keyboardVisible starts false, so on first creation the keyboard is always shown. Later
        // it is shown only when the flag is set but the keyboard is not on screen.
        if (!keyboardVisible || !EvlaroUtils.isKeyboardShown(view)) {
            EvlaroUtils.showKeyboard(getActivity());
            keyboardVisible = true;
        }

        // Focusing the box triggers emailAddressFocusChange's gain branch, which clears any
        // leftover error styling.
        emailAddressEdit.requestFocus();

        // Google analytics
        EvlaroApplication.tracker.setScreenName("Screen View");
        // Records the screen view for Firebase under this fragment's class name.
        EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Screen View", getClass().getName());
        EvlaroApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Tags this page as section "ForgotPassword" within "Authentication".
        AnalyticsTracker.trackSectionPage("ForgotPassword", "Authentication");

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home returns to the email login screen through LoginActivity, so the host activity must
        // be a LoginActivity or the cast throws. Every other item id also returns true, marking it
        // handled.
        switch (item.getItemId()) {
            case (android.R.id.home):
                if (keyboardVisible) {
                    EvlaroUtils.showKeyboard(getActivity());
                    keyboardVisible = false;
                }
                ((LoginActivity)getActivity()).showLoginEmail(null);
                return true;
            default:
                return true;
        }
    }

    /**
     * Restores the default background and removes the side icon, so after a server-side error
     * neither the error nor the checkmark styling remains beside the message.
     */
    private void resetEmailFieldStyle() {
        emailAddressEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_box_default));
        emailAddressEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * Applies fonts to labels and buttons.
     */
    private void applyScreenTitleFont() {
        // Only the title gets the bold font; other labels keep their layout fonts.
        screenTitleText.setTypeface(EvlaroApplication.Fonts.openSansBold);
    }

    /**
     * Validate user entered data.
     * @return True if valid.
     */
    public boolean validateEmail() {
        // Non-empty input returns true and leaves the current styling alone. Empty input applies
        // the same error styling and message as losing focus.
        boolean isValid = true;
        email = emailAddressEdit.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            emailAddressEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_box_error));
            emailAddressEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_register_exclamation), null);
            errorMessageText.setVisibility(View.VISIBLE);
            errorMessageText.setText(getResources().getString(R.string.email_address_required));
            isValid = false;
        }
        return isValid;
    }

    private void submitPasswordReset() {
        Log.d(TAG, "forgotPassword");

        // Clears keyboardVisible so later checks treat the keyboard as not shown.
        if (keyboardVisible) {
            EvlaroUtils.showKeyboard(getActivity());
            keyboardVisible = false;
        }

        // Both callbacks dismiss this dialog, but only while the fragment is still added.
        showLoadingProgressDialog(getResources().getString(R.string.sending));

        // Sends the email with the service URL, a timestamp token, the platform "android" and the
        // app version code. The answer arrives in one of the two callbacks below.
        ServiceHelper.getService().forgotPassword(email, ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), new Callback<BaseModel>() {
            @Override
            public void success(BaseModel result, Response response) {
                // The response can arrive after the fragment is detached, when getActivity and
                // getResources are no longer usable. A null result skips the rest of the branch,
                // but the dialog is still dismissed.
                if (isAdded() && result == null) {
                    dismissProgressDialog();
                }
                if (isAdded() && result != null) {
                    dismissProgressDialog();
                    // Comparing with "success".equals means a null status counts as failure.
                    if ("success".equals(result.getStatus())) {
                        // Success
                        String message = String.format(getResources().getString(R.string.password_instructions_message), email);
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.password_instructions)
                                .content(message)
                                .positiveText(R.string.ok)
                                .positiveColor(ContextCompat.getColor(getActivity(), R.color.material_design_green))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                        // Dismisses the dialog, then closes LoginActivity, which
                                        // again assumes that host type.
                                        materialDialog.dismiss();
                                        ((LoginActivity)getActivity()).close();
                                    }
                                })
                                .show();

                    }
                    else {
                        // Failure
                        resetEmailFieldStyle();
                        errorMessageText.setVisibility(View.VISIBLE);
                        // The server's own message is shown as-is.
                        errorMessageText.setText(result.getMessage());
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Network and HTTP errors land here and show a generic server_error text instead
                // of a server message.
                if (isAdded()) {
                    dismissProgressDialog();
                    resetEmailFieldStyle();
                    errorMessageText.setVisibility(View.VISIBLE);
                    errorMessageText.setText(getResources().getString(R.string.server_error));
                }
            }
        });
    }
}
