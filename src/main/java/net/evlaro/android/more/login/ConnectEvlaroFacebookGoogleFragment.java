/*
 * Lets a user who signed in through Facebook or Google choose a Evlaro username and finishes
 * registration with the server. onCreateView restores the User from saved state or getObjectValue,
 * picks the Facebook or Google path from its request type, shows the avatar, name and email, and
 * suggests a username taken from the email. Tapping join validates the text locally with
 * validateUsername and then calls joinFacebook or joinGoogle. On success each saves the returned
 * user and auth key into AppPreferences, records registration analytics, registers for push and
 * shows a dialog whose callback tells LoginActivity the login is complete.
 */
package net.evlaro.android.more.login;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;
import butterknife.OnTextChanged;

import com.afollestad.materialdialogs.MaterialDialog;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.User;
import net.evlaro.android.notifications.PushRegistration;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * ConnectEvlaroFacebookGoogleFragment
 * <p/>
 * Fragment that handles the associating user accounts for Facebook/Google+ accounts.
 */
public class ConnectEvlaroFacebookGoogleFragment extends DealOutclickFragment {
    /**
     * View elements
     */
    private static final String LOG_TAG = ConnectEvlaroFacebookGoogleFragment.class.getName();
    @BindView(R.id.login_image) ImageView loginImage;
    @BindView(R.id.login_name) TextView loginNameText;
    @BindView(R.id.login_email_address) TextView loginEmailAddressText;
    @BindView(R.id.screen_title) TextView screenTitleText;
    @BindView(R.id.screen_message) TextView screenMessageText;
    @BindView(R.id.username_edit) EditText usernameEdit;
    @BindView(R.id.error_message) TextView errorMessageText;
    /**
     * Attributes
     */
    private boolean keyboardShown = false;
    /**
     * True only when the User's request type is exactly "Facebook"; joinTap uses it to choose
     * between joinFacebook and joinGoogle.
     */
    private boolean facebookLogin = false;
    /**
     * Holds the trimmed text of the username box; every validateUsername call refreshes it, and
     * both join calls send it.
     */
    private String username;
    /**
     * Account data handed over from the Facebook or Google sign-in. Its auth token is what both
     * join calls send, and onCreateView requires it to be non-null.
     */
    private User user;

    /**
     * joinFacebook
     * <p/>
     * Send chosen username to server with Facebook token.
     */
    private void joinFacebook() {
        Log.d(LOG_TAG, "joinFacebook");

        // keyboardShown is true after usernameFocusChange has asked for the keyboard. Here the
        // keyboard is requested once more and the flag is cleared, so the next focus change
        // requests it again.
        if (keyboardShown) {
            EvlaroUtils.showKeyboard(getActivity());
            keyboardShown = false;
        }

        // Show progress dialog
        showLoadingProgressDialog(getResources().getString(R.string.registering));

        // The AppsFlyer id for this device is sent with the request alongside the user's auth
        // token.
        String uid = AppsFlyerLib.getInstance().getAppsFlyerUID(getActivity());

        // Unlike joinGoogle, this path sends no checkout marker. A reply body goes to
        // handleFacebookResponse, while Retrofit network or HTTP errors go to failure.
        ServiceHelper.getService().facebookLoginWithChosenUsername(user.getAuthToken(),
                username,
                0,
                uid,
                ServiceHelper.getServiceUrl(),
                EvlaroUtils.getTimestampToken(),
                "android",
                ServiceHelper.getVersionCode(),
                new Callback<User>() {
                    @Override
                    public void success(User user, Response response) {
                        handleFacebookResponse(user, response);
                    }

                    public void handleFacebookResponse(User user, Response response) {
                        // Everything is skipped if the fragment was detached before the reply came
                        // back, because resources and the activity are needed below.
                        if (isAdded()) {
                            if (user != null) {
                                dismissProgressDialog();
                                // Any status other than "success" is treated as a rejected
                                // username, and the server's message is shown under the box.
                                if ("success".equals(user.getStatus())) {
                                    // These preference keys mark the account as logged in with
                                    // Facebook. This path also sets the first-launch menu flag to
                                    // false, which the Google path leaves unchanged.
                                    AppPreferences.setObject("evlaro_account_user", user, User.class);
                                    AppPreferences.setString("evlaro_account_authkey", user.getAuthToken());
                                    AppPreferences.setBoolean("evlaro_first_launch_menu", false);
                                    AppPreferences.setString("analytics_auth_state", "loggedIn");
                                    AppPreferences.setString("analytics_auth_method", "facebook");

                                    // AppsFlyer
                                    AppsFlyerLib.getInstance().trackEvent(getContext(),
                                            "accountRegistration",
                                            null);
                                    AnalyticsTracker.trackAuthSuccess(1, "Facebook");

                                    EvlaroApplication.kochavaTracker.event("registerAccount", user.getName());

                                    // Register for push notifications
                                    if (isAdded()) {
                                        PushRegistration.registerPushToken(getActivity());
                                    }

                                    // LoginActivity.loginComplete(true) is called only from the
                                    // callback passed to this dialog, never directly here. That
                                    // callback casts the host to LoginActivity, so a different
                                    // host activity makes the cast throw ClassCastException.
                                    new MaterialDialog.Builder(getActivity())
                                            .title(R.string.congratulations)
                                            .content(R.string.congratulations_message)
                                            .positiveText(R.string.ok)
                                            .positiveColor(getResources().getColor(R.color.material_design_green))
                                            .callback(new MaterialDialog.ButtonCallback() {
                                                @Override
                                                public void onPositive(MaterialDialog materialDialog) {
                                                    materialDialog.dismiss();

                                                    // Tell login fragment to complete the registration
                                                    LoginActivity activity = (LoginActivity) getActivity();
                                                    // getActivity returns null once the fragment is
                                                    // detached, so a late dialog callback skips
                                                    // loginComplete instead of crashing.
                                                    if (activity != null) {
                                                        activity.loginComplete(true);
                                                    }
                                                }
                                            })
                                            .show();

                                } else {
                                    // Username is not valid/available
                                    resetUsernameBorder();
                                    // Unlike the Google path, a rejected name here also gets the
                                    // error background and the exclamation icon.
                                    // resetUsernameBorder runs first, but its default background
                                    // is replaced at once.
                                    usernameEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_error));
                                    usernameEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_exclamation_left), null);
                                    errorMessageText.setVisibility(View.VISIBLE);
                                    errorMessageText.setText(user.getMessage());
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isAdded()) {
                            dismissProgressDialog();
                            // After a network or HTTP failure the username itself is not judged,
                            // so the box goes back to the default background and a generic server
                            // error is shown.
                            resetUsernameBorder();
                            errorMessageText.setVisibility(View.VISIBLE);
                            errorMessageText.setText(getResources().getString(R.string.server_error));
                        }
                    }
                });
    }

    /**
     * joinGoogle
     * <p/>
     * Send chosen username to server with Google token.
     */
    private void joinGoogle() {
        Log.d(LOG_TAG, "joinGoogle");

        if (keyboardShown) {
            EvlaroUtils.showKeyboard(getActivity());
            keyboardShown = false;
        }

        Log.d(LOG_TAG, "account_authkey: [redacted]");
        Log.d(LOG_TAG, "usernamne: " + username);
        Log.d(LOG_TAG, "timestampToken: " + EvlaroUtils.getTimestampToken());

        // Show progress dialog
        showLoadingProgressDialog(getResources().getString(R.string.registering));

        // Sent as "checkout" when the host activity's intent has the IsCheckout extra set to true,
        // and as an empty string otherwise.
        String checkout = "";
        if (getActivity().getIntent().getBooleanExtra("IsCheckout", false)) {
            checkout = "checkout";
        }

        String uid = AppsFlyerLib.getInstance().getAppsFlyerUID(getActivity());

        ServiceHelper.getService().googleLoginWithChosenUsername(user.getAuthToken(),
                username,
                checkout,
                0,
                uid,
                ServiceHelper.getServiceUrl(),
                EvlaroUtils.getTimestampToken(),
                "android",
                ServiceHelper.getVersionCode(),
                new Callback<User>() {
                    @Override
                    public void success(User user, Response response) {
                        handleGoogleResponse(user, response);
                    }

                    public void handleGoogleResponse(User user, Response response) {
                        if (isAdded()) {
                            if (user != null) {
                                dismissProgressDialog();
                                // Follows the same flow as the Facebook handler but records the
                                // auth method as "googlePlus" and does not touch the first-launch
                                // menu flag.
                                if ("success".equals(user.getStatus())) {
                                    AppPreferences.setObject("evlaro_account_user", user, User.class);
                                    AppPreferences.setString("evlaro_account_authkey", user.getAuthToken());
                                    AppPreferences.setString("analytics_auth_state", "loggedIn");
                                    AppPreferences.setString("analytics_auth_method", "googlePlus");

                                    // AppsFlyer
                                    AppsFlyerLib.getInstance().trackEvent(getContext(),
                                            "accountRegistration",
                                            null);
                                    AnalyticsTracker.trackAuthSuccess(1, "Google");

                                    EvlaroApplication.kochavaTracker.event("registerAccount", user.getName());

                                    // Register for push notifications.
                                    if (isAdded()) {
                                        PushRegistration.registerPushToken(getActivity());
                                    }

                                    new MaterialDialog.Builder(getActivity())
                                            .title(R.string.congratulations)
                                            .content(R.string.congratulations_message)
                                            .positiveText(R.string.ok)
                                            .positiveColor(getResources().getColor(R.color.material_design_green))
                                            .callback(new MaterialDialog.ButtonCallback() {
                                                @Override
                                                public void onPositive(MaterialDialog materialDialog) {
                                                    materialDialog.dismiss();

                                                    // Tell login fragment to complete the registration process
                                                    LoginActivity activity = (LoginActivity) getActivity();
                                                    if (activity != null) {
                                                        activity.loginComplete(true);
                                                    }
                                                }
                                            })
                                            .show();
                                } else {
                                    // Username not valid/available
                                    resetUsernameBorder();
                                    // On rejection only the default border and the server's
                                    // message are set; the compound icon stays as validateUsername
                                    // last left it.
                                    errorMessageText.setVisibility(View.VISIBLE);
                                    errorMessageText.setText(user.getMessage());
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isAdded()) {
                            dismissProgressDialog();
                            resetUsernameBorder();
                            errorMessageText.setVisibility(View.VISIBLE);
                            errorMessageText.setText(getResources().getString(R.string.server_error));
                        }
                    }
                });
    }

    /**
     * joinTap
     *
     * Listener that responds to the tapping of the join button.
     */
    @OnClick(R.id.join_button)
    public void joinTap() {
        // Focus is cleared first, so the manual usernameFocusChange call below takes its
        // not-focused branch and shows the validation result before any request starts.
        usernameEdit.clearFocus();

        // Reset username border, if there was a error.
        usernameFocusChange();

        // Validate username locally
        if (validateUsername()) {
            // Kick off server call to validate username.
            if (facebookLogin) {
                // Only a name that passed the local check reaches the server, and facebookLogin,
                // set in onCreateView, decides which call is made.
                joinFacebook();
            } else {
                joinGoogle();
            }
        }
    }

    /**
     * onCreateView
     * <p/>
     *
     * @param inflater LayoutInflater used to inflate views in this fragment.
     * @param container ViewGroup this fragment is being added to.
     * @param savedInstanceState If non-null, this fragment is re-constructed from previous saved state.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        View view = inflater.inflate(R.layout.connect_evlaro_facebook_fragment, container, false);
        // Binding must come before any view field is used. The Facebook path keeps the title and
        // message as inflated, while the Google path replaces them below.
        ButterKnife.bind(this, view);

        // Setup action bar for this view.
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setLogo(R.drawable.actionbar_space_between_icon_and_title);
            getActivity().getActionBar().setHomeButtonEnabled(true);
            setHasOptionsMenu(true);
        }

        // Facebook/Google have returned User object with new information that may be used to help user choose username.
        if (savedInstanceState != null) {
            // Saved state is tried first under "UserKey", and getObjectValue is the fallback when
            // that key holds nothing.
            user = (User) savedInstanceState.getSerializable("UserKey");
            if (user == null) {
                user = (User) getObjectValue();
            }
        } else {
            user = (User) getObjectValue();
        }

        // Determine if we are connecting Facebook or Google+.
        if ("Facebook".equals(user.getRequestType())) {
            // Any request type other than exactly "Facebook", including null, is treated as
            // Google+.
            facebookLogin = true;
            AnalyticsTracker.trackSectionPage("ChooseUsername:Facebook", "Authentication");
        } else {
            // Google+
            // Set screen title and message.
            screenTitleText.setText(getResources().getString(R.string.join_google));
            screenMessageText.setText(getResources().getString(R.string.join_google_message));
            AnalyticsTracker.trackSectionPage("ChooseUsername:Google+", "Authentication");
        }

        applyTitleTypeface();

        // Try to populate user image if possible.
        if (user.getAvatar() != null && user.getAvatar().getUrl() != null) {

            // Check to see if user has width/height for image, to help android display it correctly.
            if (user.getAvatar().getHeight() > 0 && user.getAvatar().getWidth() > 0) {
                // Both avatar dimensions must be positive to be passed into the Picasso request;
                // otherwise the request is built without them. In both cases midnightTheme chooses
                // the bordered round transformation over the no-op one, and ic_avatar is given to
                // the request.
                Picasso.with(getActivity()).load(user.getAvatar().getUrl())
                        .resize(user.getAvatar().getWidth(), user.getAvatar().getHeight()).centerCrop()
                        .transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation)
                        .placeholder(R.drawable.ic_avatar)
                        .error(R.drawable.ic_avatar).into(loginImage);
            } else {
                // No size defined, just show image without regard to size.
                Picasso.with(getActivity()).load(user.getAvatar().getUrl())
                        .placeholder(R.drawable.ic_avatar)
                        .transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation)
                        .error(R.drawable.ic_avatar).into(loginImage);
            }

        } else {
            // User does not have image. Use default android image.
            loginImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_avatar));
        }

        // Use users e-mail address to populate username field for facebook/google+ users.
        if (user.getEmail() != null && user.getEmail().trim().length() > 0) {
            // The part before the first "@" becomes the suggested username. An index of 0 (the
            // email starts with "@") or -1 (no "@") leaves the box empty.
            int index = user.getEmail().indexOf("@");
            if (index > 0) {
                // Username cannot be more than 20 characters
                String username = user.getEmail().substring(0, index);
                // The suggestion is capped at 20 characters, the upper bound validateUsername
                // allows, so a 25-character prefix keeps only its first 20. Characters outside
                // letters, digits, dot, hyphen and underscore are kept, so such a suggestion still
                // fails validation on join.
                if (username.length() <= 20) {
                    usernameEdit.setText(username);
                }
                else {
                    usernameEdit.setText(username.substring(0, 20));
                }
            }
        }

        loginNameText.setText(user.getName());
        loginEmailAddressText.setText(user.getEmail());

        // Google Analytics
        EvlaroApplication.tracker.setScreenName("Screen View");
        // Firebase gets the same fixed "Screen View" name as Google Analytics, with this class's
        // name as the screen class.
        EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Screen View", getClass().getName());
        EvlaroApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());

        return view;
    }

    /**
     * onOptionsItemSelected
     * <p/>
     * Method used to determine which menu item was selected, and handle it.
     *
     * @param item MenuItem the user selected.
     * @return Returns true.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the home caret pops the back stack, but true is returned for every item, so every
        // selection is reported as consumed.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
        }
        return true;
    }

    /**
     * resetUsernameBorder
     * <p/>
     * Resets username edit box border back to unfocused state.
     */
    private void resetUsernameBorder() {
        // Only the background is reset; any compound icon set by validateUsername or the Facebook
        // error path stays in place.
        usernameEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_default));
    }

    /**
     * applyTitleTypeface
     * <p/>
     * Applies typeface open sans bold to screen title.
     */
    private void applyTitleTypeface() {
        screenTitleText.setTypeface(EvlaroApplication.Fonts.openSansBold);
    }

    /**
     * usernameFocusChange
     * <p/>
     * Listener that responds to when the username edit text loses or receives focus.
     */
    @OnFocusChange(R.id.username_edit)
    public void usernameFocusChange() {
        // The flag guards the keyboard request: it runs the first time this handler fires and
        // again after joinFacebook or joinGoogle clears the flag.
        if (!keyboardShown) {
            EvlaroUtils.showKeyboard(getActivity());
            keyboardShown = true;
        }

        // Username is focused, set focused border.
        if (usernameEdit.isFocused()) {
            // While the box is focused, any error or approval border gives way to the focus
            // border, and the error text is hidden but not cleared. Losing focus instead runs
            // validateUsername so the result shows at once.
            usernameEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_focus));
            usernameEdit.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            errorMessageText.setVisibility(View.INVISIBLE);
        } else {
            // Not focused, validate username to give user immediate feedback.
            validateUsername();
        }
    }

    /**
     * usernameTextChange.
     *
     * Whenever username text is changed, manually clear the error message text.
     */
    @OnTextChanged(R.id.username_edit)
    public void usernameTextChange() {
        // Only the text is cleared; whether the error view is visible is left to
        // usernameFocusChange and validateUsername.
        errorMessageText.setText("");
    }

    /**
     * validateUsername
     * <p/>
     * Determines if username is correct format and satisfies 3->20 character range.
     *
     * @return Returns true if username is valid.
     */
    public boolean validateUsername() {
        boolean validUsername = false;
        // Trimming happens before both checks, so leading or trailing spaces never cause a
        // rejection. As a side effect the trimmed value is stored in the username field.
        username = usernameEdit.getText().toString().trim();

        // An empty name after trimming gets the required message. A non-empty name must be 3 to 20
        // letters, digits, dots, hyphens or underscores: "ab" fails on length, "deal hunter" fails
        // on its inner space, and "deal_hunter.1" passes.
        if (TextUtils.isEmpty(username)) {
            usernameEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_error));
            usernameEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_exclamation_left), null);
            errorMessageText.setVisibility(View.VISIBLE);
            errorMessageText.setText(getResources().getString(R.string.username_required));
        } else if (!username.matches("^[A-Za-z0-9.\\-_]{3,20}$")) {
            usernameEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_error));
            usernameEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_exclamation_left), null);
            errorMessageText.setVisibility(View.VISIBLE);
            errorMessageText.setText(getResources().getString(R.string.username_invalid));
        } else {
            // Username is valid.
            usernameEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_approved));
            // A valid name gets the approved background and checkmark and hides the error text;
            // this is the only branch that returns true.
            usernameEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_checkmark_left), null);
            errorMessageText.setVisibility(View.INVISIBLE);
            validUsername = true;
        }

        return validUsername;
    }
}
