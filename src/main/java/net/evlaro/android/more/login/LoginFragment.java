/*
 * Runs the login screen, where the user signs in with an email address or user name and password,
 * with Facebook, or with Google. Every path ends by telling LoginActivity that login is complete
 * or by handing it a user to join or link. When the view is created, the code asks the Credentials
 * API for a stored credential and fills both fields with it. After a successful password login, it
 * saves the typed pair back before finishing. Email login first asks the server whether the
 * account exists and only then calls authenticateUser. Facebook and Google results come back
 * through callbacks and onActivityResult, and all paths share the progress dialog,
 * errorMessageText and fields such as email, password and keyboardVisible.
 */
package net.evlaro.android.more.login;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnFocusChange;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvingResultCallbacks;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.FacebookGoogleUser;
import net.evlaro.android.model.User;
import net.evlaro.android.model.UserExists;
import net.evlaro.android.notifications.PushRegistration;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;
import net.evlaro.android.widgets.BackAwareEditText;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements OnConnectionFailedListener so that signInClient, which registers this fragment as its
 * failure listener, reports connection failures to onConnectionFailed.
 */
public class LoginFragment extends DealOutclickFragment implements GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = LoginFragment.class.getName();
    @BindView(R.id.login_text) TextView loginText;
    @BindView(R.id.back_to_deals) TextView backToDealsText;
    @BindView(R.id.screen_title_text) TextView screenTitleText;
    @BindView(R.id.screen_message_text) TextView screenMessageText;
    @BindView(R.id.error_message_text) TextView errorMessageText;
    @BindView(R.id.password_forgot) TextView passwordForgot;
    @BindView(R.id.dont_have_account_text) TextView dontHaveAccountText;
    @BindView(R.id.join_now_text) TextView joinNowText;
    @BindView(R.id.join_now_text_layout) RelativeLayout joinNowTextLayout;
    @BindView(R.id.with_facebook_button) TextView withFacebookButton;
    @BindView(R.id.with_google_button) TextView withGoogleButton;
    @BindView(R.id.email_address_edit) BackAwareEditText emailAddressEdit;
    @BindView(R.id.password_edit_layout) RelativeLayout passwordEditLayout;
    @BindView(R.id.password_edit) BackAwareEditText passwordEdit;
    /**
     * Created again on every Facebook attempt that has no current access token. onActivityResult
     * forwards RC_FACEBOOK_LOGIN results to it only when it is non-null and the result is
     * RESULT_OK.
     */
    private CallbackManager callbackManager;
    /**
     * These request codes pass through startActivityForResult and the resolution intents, and
     * onActivityResult branches on them, so each value must stay distinct from the others.
     */
    private static final int RC_RESOLVE_CONNECTION = 45432;
    private static final int RC_FACEBOOK_LOGIN = 64206;
    private static final int SIGN_IN = 45433;
    /**
     * RC_READ marks the resolution of a credential read, and RC_SAVE marks the resolution of a
     * credential save started through ResolvingResultCallbacks.
     */
    private static final int RC_READ = 3;
    private static final int RC_SAVE = 1;
    /**
     * Hold the trimmed field text, refreshed by the focus handlers and by validateInput.
     * authenticateUser sends these copies rather than the live fields, so validateInput must run
     * before it.
     */
    private String email;
    private String password;
    /**
     * Set when either field's focus handler first runs, and cleared on IME back, onPause and
     * completeLogin. Several handlers call EvlaroUtils.showKeyboard only when it is true.
     */
    private boolean keyboardVisible = false;
    /**
     * Set in onCreateView when the fragment's object value is the string "DealerRegistration".
     * joinNowTap then passes that same tag on to showJoinEmail.
     */
    private boolean fromDealerRegistration = false;
    private boolean googleSignInRequested = false;
    /**
     * credentialsClient serves the Credentials API for the life of this fragment instance.
     * signInClient is rebuilt on every call to startGoogleSignIn.
     */
    private GoogleApiClient credentialsClient;
    private GoogleApiClient signInClient;
    /**
     * Taken from the host intent's "IsCheckout" extra. When true, the join-now row is hidden and
     * "checkout" is sent to the password and Google login calls.
     */
    private boolean isCheckout = false;
    /**
     * Becomes true only when a credential arrives through the RC_READ resolution. authenticateUser
     * then reports 3 instead of 0 to trackAuthSuccess.
     */
    private boolean credentialRetrieved = false;
    /**
     * Holds the credential last written into the fields by fillCredentials or last built by
     * saveCredential.
     */
    private Credential savedCredential;

    /**
     * Back on this screen does not close it. It asks LoginActivity to switch, with index 0, to the
     * fragment tagged "JoinEmailFragment".
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");

        ((LoginActivity) getActivity()).changeFragment(0, "JoinEmailFragment", null);
    }

    /**
     * Binding must come before applyTypefaces and setBackPressedListeners, because both use the
     * bound views. The credential request starts on every view creation, and its answer may fill
     * the fields after the view is already returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.login_email_fragment, container, false);

        ButterKnife.bind(this, view);

        if(AppConfig.showBackToDeals)
            backToDealsText.setVisibility(View.VISIBLE);

        // Fullscreen mode and hiding the action bar are applied only when the host activity has an
        // action bar.
        if(getActivity().getActionBar() != null) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            getActivity().getActionBar().hide();
        }

        setHasOptionsMenu(true);
        applyTypefaces();
        setBackPressedListeners();

        // The instanceof test guards the equals call, so any other kind of object value leaves
        // fromDealerRegistration false.
        if(getObjectValue() instanceof String) {
            if(getObjectValue().equals("DealerRegistration")) {
                fromDealerRegistration = true;
            }
        }

        EvlaroApplication.tracker.setScreenName("Screen View");
        EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Screen View", this.getClass().getName());
        EvlaroApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // No login method is chosen yet, so the auth parameters are built with null, and one login
        // impression is counted each time the view is created.
        HashMap<String, Object> data = AnalyticsTracker.createAuthParams(null);
        data.put("omn.loginImpression", 1);
        AnalyticsTracker.trackSectionPageWithData("Login", "Authentication", data);


        requestSavedCredentials();

        // In checkout mode the join-now prompt is hidden and the screen message is replaced, since
        // only sign-in is offered.
        if(getActivity().getIntent().getBooleanExtra("IsCheckout", false)) {
            isCheckout = true;
            dontHaveAccountText.setVisibility(View.GONE);
            joinNowTextLayout.setVisibility(View.GONE);
            screenMessageText.setText(getString(R.string.checkout_login_message));
        }

        return view;
    }


    /**
     * Builds a credential request, makes sure credentialsClient exists, and sends the request with
     * a callback that handles the answer asynchronously.
     */
    private void requestSavedCredentials() {
        CredentialRequest request = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true).build();

        // The client is built only once per fragment instance. If building it throws
        // IllegalStateException, the exception is only logged and credentialsClient is left as it
        // was.
        if(credentialsClient == null) {
            try {
                initGoogleApiClient();
            } catch(IllegalStateException e) {
                Log.e(TAG, "Already managing a GoogleApiClient with id 0");
            }
        }
        // Three outcomes are handled. Success fills both fields directly. RESOLUTION_REQUIRED
        // starts a chooser under RC_READ, whose answer arrives in onActivityResult.
        // SIGN_IN_REQUIRED is ignored without logging, and any other status code is only logged as
        // a warning.
        Auth.CredentialsApi.request(credentialsClient, request).setResultCallback(new ResultCallback<CredentialRequestResult>() {
            @Override
            public void onResult(CredentialRequestResult credentialRequestResult) {


                Status status = credentialRequestResult.getStatus();
                if(status.isSuccess()) {
                    fillCredentials(credentialRequestResult.getCredential());
                } else if(status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                    resolveStatus(status, RC_READ);
                } else if(status.getStatusCode() != CommonStatusCodes.SIGN_IN_REQUIRED) {
                    Log.w(TAG, "Unexpected status code: " + status.getStatusCode());
                }
            }
        });
    }

    /**
     * Builds the client on the application context rather than the activity. connect() returns at
     * once and the connection completes in the background.
     */
    private void initGoogleApiClient() {
        credentialsClient = new GoogleApiClient
                .Builder(getActivity().getApplicationContext())
                .addApi(Auth.CREDENTIALS_API).build();

        credentialsClient.connect();
    }

    /**
     * Called only after a successful password login. Every branch ends in completeLogin: both save
     * callbacks call it, the disconnected branch calls it directly, and a save that needs user
     * input resolves under RC_SAVE, where onActivityResult calls it too.
     */
    private void saveCredential() {
        if(credentialsClient.isConnected()) {

            // Reads the live field text rather than the trimmed email and password fields, so the
            // credential stores exactly what was typed.
            String username = emailAddressEdit.getText().toString();
            String password = passwordEdit.getText().toString();


            Log.d(TAG, "Saving Credential:" + username + ":" + maskPassword(password) + " " + credentialsClient.isConnected());

            // The new credential is also kept in savedCredential.
            Credential credential = savedCredential = new Credential.Builder(username)
                    .setPassword(password)
                    .build();

            Auth.CredentialsApi.save(credentialsClient, credential).setResultCallback(new ResolvingResultCallbacks<Status>(getActivity(), RC_SAVE) {
                @Override
                public void onSuccess(Status status) {

                    Log.d(TAG, "Save Successful:" + status);
                    completeLogin();
                }
                @Override
                public void onUnresolvableFailure(Status status) {

                    Log.d(TAG, "Save Failed:" + status);
                    completeLogin();
                }
            });

        } else {
            completeLogin();
        }
    }

    /**
     * Writes the credential id and password into the two edit fields. The email and password
     * fields are refreshed from these later, when validateInput or a focus handler runs.
     */
    private void fillCredentials(Credential credential) {
        Log.d(TAG, "Credential Retrieved: " + credential.getId() + ":" + maskPassword(credential.getPassword()));

        savedCredential = credential;
        emailAddressEdit.setText(credential.getId());
        passwordEdit.setText(credential.getPassword());
    }

    /**
     * Replaces every character with '*' so that logs show only the length. For example, "abc"
     * becomes "***", and a null password gives the literal text "null".
     */
    private String maskPassword(String password) {
        String output = "null";

        if(password != null) {
            StringBuilder sb = new StringBuilder();

            for(int i = 0; i < password.length(); i++) {
                sb.append('*');
            }
            output = sb.toString();
        }

        return output;
    }
    /**
     * Reconnects a client that was built earlier. On first creation, initGoogleApiClient has
     * already called connect.
     */
    @Override
    public void onStart() {
        super.onStart();

        if(credentialsClient != null) {
            credentialsClient.connect();
        }
    }
    /**
     * Disconnects only a client that is connected, and does so before the superclass stops the
     * fragment.
     */
    @Override
    public void onStop() {
        if(credentialsClient != null && credentialsClient.isConnected()) {
            credentialsClient.disconnect();
        }

        super.onStop();
    }

    /**
     * When the status carries a resolution, it starts that intent under requestCode, and the
     * result comes back to onActivityResult. If sending the intent fails, or there is no
     * resolution, the failure is only logged and nothing else happens.
     */
    private void resolveStatus(Status status, int requestCode) {
        Log.d(TAG, "Resolving: " + status);

        if(status.hasResolution()) {
            Log.d(TAG, "STATUS: RESOLVING");
            try {
                status.startResolutionForResult(getActivity(), requestCode);
            } catch(IntentSender.SendIntentException e) {
                Log.e(TAG, "STATUS: Failed to send resolution.", e);
            }
        } else {
            Log.e(TAG, "STATUS: FAIL");
        }
    }

    /**
     * Ends a password login after the credential save step. The null check covers a fragment that
     * was detached before the asynchronous callbacks ran.
     */
    private void completeLogin() {
        Log.d(TAG, "loginCompleted()");

        LoginActivity activity = (LoginActivity) getActivity();

        if (activity != null) {

            activity.loginComplete(false);


            // If the keyboard flag is set, it clears focus, calls EvlaroUtils.showKeyboard,
            // and resets the flag so that the next focus starts fresh.
            if (keyboardVisible) {
                View view = activity.getCurrentFocus();

                if (view != null) {
                    view.clearFocus();
                }

                EvlaroUtils.showKeyboard(activity);

                keyboardVisible = false;
            }
        }
    }

    /**
     * Runs both when the password field gains focus and when it loses focus. Gaining focus applies
     * the focus style, shows the forgot-password link and removes the status icon. Losing focus
     * stores the trimmed password and marks the field with an error or a checkmark.
     */
    @OnFocusChange(R.id.password_edit)
    public void passwordFocusChange() {
        if (!keyboardVisible) {
                EvlaroUtils.showKeyboard(getActivity());
                keyboardVisible = true;
        }

        if (passwordEdit.isFocused()){
            passwordEditLayout.setBackground(getResources().getDrawable(R.drawable.edit_box_focus));
            passwordEdit.setTypeface(EvlaroApplication.Fonts.openSansRegular);
            passwordForgot.setVisibility(View.VISIBLE);
            passwordEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            // Trimming means a password made only of spaces counts as empty and is flagged as
            // required.
            password = (passwordEdit.getText().toString() != null) ? passwordEdit.getText().toString().trim() : null;
            passwordForgot.setVisibility(View.INVISIBLE);

            if(TextUtils.isEmpty(password)) {
                passwordEditLayout.setBackground(getResources().getDrawable(R.drawable.edit_box_error));
                passwordEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_exclamation_left), null);
                passwordEdit.setTypeface(EvlaroApplication.Fonts.openSansItalic);

                errorMessageText.setVisibility(View.VISIBLE);
                errorMessageText.setText(getResources().getString(R.string.password_required));
            } else {
                passwordEditLayout.setBackground(getResources().getDrawable(R.drawable.edit_box_approved));
                passwordEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_checkmark_left), null);

                errorMessageText.setVisibility(View.GONE);
            }
        }
    }




    /**
     * Asks LoginActivity to show the forgot-password screen.
     */
    @OnClick(R.id.password_forgot)
    public void passwordForgotTap() {
        googleSignInRequested = false;

        ((LoginActivity)getActivity()).showForgotPassword();
    }

    /**
     * Follows the same pattern as passwordFocusChange. On focus loss, text without '@' is treated
     * as a user name and approved without any check. Text containing '@' must pass EmailValidator.
     * For example, "bob" gets a checkmark, while "bob@" is marked invalid.
     */
    @OnFocusChange(R.id.email_address_edit)
    public void emailAddressFocusChange() {
        if (!keyboardVisible) {
                EvlaroUtils.showKeyboard(getActivity());
                keyboardVisible = true;
        }

        if (emailAddressEdit.isFocused()){
            emailAddressEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_focus));
            emailAddressEdit.setTypeface(EvlaroApplication.Fonts.openSansRegular);
            emailAddressEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            email = (emailAddressEdit.getText().toString() != null) ? emailAddressEdit.getText().toString().trim() : null;

            if(TextUtils.isEmpty(email)) {
                emailAddressEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_error));
                emailAddressEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_exclamation_left), null);
                emailAddressEdit.setTypeface(EvlaroApplication.Fonts.openSansItalic);

                errorMessageText.setVisibility(View.VISIBLE);
                errorMessageText.setText(getResources().getString(R.string.email_address_required));
            } else {
                if(email.contains("@")) {
                    EmailValidator emailValidator = EmailValidator.getInstance();

                    if(!emailValidator.isValid(email)) {
                        emailAddressEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_error));
                        emailAddressEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_exclamation_left), null);

                        errorMessageText.setVisibility(View.VISIBLE);
                        errorMessageText.setText(getResources().getString(R.string.email_address_invalid));
                    } else {
                        emailAddressEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_approved));
                        emailAddressEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_checkmark_left), null);
                        errorMessageText.setVisibility(View.GONE);
                    }
                } else {
                    emailAddressEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_approved));
                    emailAddressEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_checkmark_left), null);
                    errorMessageText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Handles the keyboard's Done action or a hardware Enter key. It returns true so the key is
     * consumed even when validation fails. It returns false for any other action so default
     * handling still applies. loginTap validates the input a second time.
     */
    @OnEditorAction(R.id.password_edit)
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {

            if(validateInput()) {
                loginTap();
            }

            return true;
        }

        return false;
    }

    /**
     * Opens the join-by-email screen and carries the dealer-registration tag forward when this
     * screen was opened from there.
     */
    @OnClick(R.id.join_now_text)
    public void joinNowTap() {
        googleSignInRequested = false;

        LoginActivity activity = (LoginActivity) getActivity();

        if(fromDealerRegistration) {
            activity.showJoinEmail("DealerRegistration");
        } else {
            activity.showJoinEmail(null);
        }
    }

    /**
     * If an app-open retrieval is in progress, it shows an error. If login or auth is blocked, it
     * does nothing at all. Otherwise it records the attempt and starts the Facebook login.
     */
    @OnClick(R.id.with_facebook_button)
    public void registerWithFacebookTap() {
        if(AppConfig.retrievingAppOpen) {
            errorMessageText.setVisibility(View.VISIBLE);
            errorMessageText.setText(getResources().getString(R.string.retrieving_app_open_error));
        } else if(!AppConfig.loginBlocked && !AppConfig.authBlocked) {
            googleSignInRequested = false;

            Log.d(TAG, "registerWithFacebookTap");


            HashMap<String, Object> authData = AnalyticsTracker.createAuthParams("Facebook");
            authData.put("omn.loginAttempt", 1);
            AnalyticsTracker.trackNamedEvent("Login", "Authentication", "ClickedFacebook", authData);

            if(keyboardVisible) {
                EvlaroUtils.showKeyboard(getActivity());
            }

            // With no current access token, it registers a fresh callback and asks for
            // public_profile and email. When a token already exists, it only logs out, so the user
            // must tap again to start a new login.
            if(AccessToken.getCurrentAccessToken() == null) {
                showLoadingProgressDialog(getResources().getString(R.string.authenticating));

                List<String> permissions = new ArrayList<String>();
                permissions.add("public_profile");
                permissions.add("email");
                LoginManager loginManager = LoginManager.getInstance();


                callbackManager = CallbackManager.Factory.create();

                loginManager.registerCallback(callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(final LoginResult loginResult) {
                                Log.d(TAG, "Facebook Login Success: [" + maskPassword(loginResult.getAccessToken().getToken()) + "]");

                                final LoginActivity activity = (LoginActivity)getActivity();

                                // When the result's recently denied permissions are non-empty and
                                // LoginActivity.containsEmail accepts it, a dialog is shown
                                // instead of continuing. "Try again" asks only for the email
                                // permission. "Cancel" logs out of Facebook.
                                if(loginResult.getRecentlyDeniedPermissions() != null && loginResult.getRecentlyDeniedPermissions().size() > 0 && LoginActivity.containsEmail(loginResult.getRecentlyDeniedPermissions())) {
                                    dismissProgressDialog();

                                    new MaterialDialog.Builder(activity)
                                            .title(activity.getResources().getString(R.string.facebook_permissions))
                                            .content(activity.getResources().getString(R.string.facebook_permissions_email))
                                            .positiveText(R.string.try_again)
                                            .positiveColor(getResources().getColor(R.color.material_design_green))
                                            .negativeText(R.string.cancel)
                                            .negativeColor(getResources().getColor(R.color.material_design_green))
                                            .callback(new MaterialDialog.ButtonCallback() {
                                                @Override
                                                public void onPositive(MaterialDialog dialog) {
                                                    dialog.dismiss();

                                                    List<String> permissions = new ArrayList<String>();
                                                    permissions.add("email");

                                                    LoginManager.getInstance().logInWithReadPermissions((LoginActivity)getActivity(), permissions);
                                                }

                                                @Override
                                                public void onNegative(MaterialDialog dialog) {
                                                    dialog.dismiss();

                                                    LoginManager.getInstance().logOut();
                                                }
                                            })
                                            .show();
                                } else {
                                    // Otherwise it fetches the profile fields id, name, email and
                                    // link through a Graph "me" request, builds a
                                    // FacebookGoogleUser from them plus the access token, and
                                    // sends it to the server.
                                    GraphRequest request = GraphRequest.newMeRequest(
                                            AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                                                @Override
                                                public void onCompleted(JSONObject object, GraphResponse response) {
                                                    if (object != null) {
                                                        FacebookGoogleUser facebookUser = new FacebookGoogleUser(object.optString("id"), object.optString("name"), object.optString("email"), object.optString("link"), loginResult.getAccessToken().getToken());

                                                        submitFacebookLogin(facebookUser);
                                                    } else {
                                                        dismissProgressDialog();

                                                        if (isAdded()) {
                                                            errorMessageText.setVisibility(View.VISIBLE);
                                                            errorMessageText.setText(getResources().getString(R.string.server_error));
                                                        }
                                                    }
                                                }
                                            });
                                    Bundle parameters = new Bundle();
                                    parameters.putString("fields", "id, name, email, link");
                                    request.setParameters(parameters);
                                    request.executeAsync();
                                }
                            }

                            // Both cancel and error remove the progress dialog. Cancel shows a
                            // fixed message, while error shows the exception's own message.
                            @Override
                            public void onCancel() {
                                dismissProgressDialog();

                                errorMessageText.setVisibility(View.VISIBLE);
                                errorMessageText.setText(getResources().getString(R.string.facebook_login_canceled));
                            }

                            @Override
                            public void onError(FacebookException e) {
                                dismissProgressDialog();

                                errorMessageText.setVisibility(View.VISIBLE);
                                errorMessageText.setText(e.getMessage());
                            }
                        });

                // The Facebook SDK's result comes back through onActivityResult, which passes it
                // to callbackManager.
                loginManager.logInWithReadPermissions(((LoginActivity)getActivity()), permissions);
            } else {
                LoginManager.getInstance().logOut();
            }
        }
    }

    /**
     * Exchanges the Facebook token for a site user. Every response is ignored once the fragment is
     * detached. A null user does nothing. A "success" status either hands the user to joinFacebook
     * when linking is needed, or stores the session and finishes login. Code 21 fills in missing
     * profile data and passes the user to googleLogin. Anything else shows the server's message.
     */
    private void submitFacebookLogin(final FacebookGoogleUser facebookUser) {
        Log.d(TAG, "submitFacebookLogin");

        String appsFlyerId = com.appsflyer.AppsFlyerLib.getInstance().getAppsFlyerUID(getActivity());

        ServiceHelper.getService().facebookLogin(facebookUser.getAuthToken(), 1, appsFlyerId, ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                if (isAdded()) {

                    if (user != null) {
                        dismissProgressDialog();

                        // Ends the Facebook SDK session once the server has answered, so the next
                        // tap finds no current token and starts a fresh login instead of only
                        // logging out.
                        LoginManager.getInstance().logOut();

                        if("success".equals(user.getStatus())) {
                            AppPreferences.setBoolean("evlaro_first_launch_menu", false);

                            LoginActivity activity = (LoginActivity)getActivity();

                            if(user.isNeedLink()) {
                                user.setRequestType("Facebook");
                                user.setAuthToken(facebookUser.getAuthToken());

                                activity.facebookLogin(user);
                            } else {
                                // Stores the user object, its auth key and the analytics login
                                // state in AppPreferences before notifying LoginActivity, so the
                                // stored session exists when the activity acts on it.
                                AppPreferences.setObject("evlaro_account_user", user, User.class);
                                AppPreferences.setString("evlaro_account_authkey", user.getAuthToken());
                                AppPreferences.setString("analytics_auth_state", "loggedIn");
                                AppPreferences.setString("analytics_auth_method", "facebook");

                                AnalyticsTracker.trackAuthSuccess(0, "Facebook");

                                EvlaroApplication.kochavaTracker.event("login", user.getName());

                                if(isAdded()) {
                                    PushRegistration.registerPushToken(getActivity());
                                }

                                if (activity != null) {
                                    activity.loginComplete(false);
                                }
                            }
                        } else if(user.getCode() == 21) {
                            // Blank or whitespace-only server values for name and email are
                            // replaced with the Facebook profile values. The avatar is replaced
                            // only when it is null.
                            if(user.getName() == null || user.getName().trim().length() == 0) {
                                user.setName(facebookUser.getName());
                            }
                            if(user.getEmail() == null || user.getEmail().trim().length() == 0) {
                                user.setEmail(facebookUser.getEmailAddress());
                            }
                            if(user.getAvatar() == null) {
                                user.setAvatar(facebookUser.getFacebookAvatarUrl());
                            }

                            user.setAuthToken(facebookUser.getAuthToken());
                            user.setRequestType("Facebook");

                            AppPreferences.setBoolean("evlaro_first_launch_menu", false);

                            ((LoginActivity)getActivity()).googleLogin(user);
                        } else {
                            dismissProgressDialog();
                            resetFieldStyles();

                            errorMessageText.setVisibility(View.VISIBLE);
                            errorMessageText.setText(user.getMessage());
                        }
                    }
                }
            }

            // A transport or server failure resets the field styles and shows the generic server
            // error.
            @Override
            public void failure(RetrofitError error) {
                if (isAdded()) {
                    dismissProgressDialog();

                    resetFieldStyles();

                    errorMessageText.setVisibility(View.VISIBLE);
                    errorMessageText.setText(getResources().getString(R.string.server_error));
                }
            }
        });
    }

    /**
     * Uses the same gating as the Facebook button: app-open retrieval shows an error, and blocked
     * login or auth does nothing.
     */
    @OnClick(R.id.with_google_button)
    public void registerWithGoogleTap() {
        Log.d(TAG, "registerWithGoogleTap");


        if(AppConfig.retrievingAppOpen) {
            errorMessageText.setVisibility(View.VISIBLE);
            errorMessageText.setText(getResources().getString(R.string.retrieving_app_open_error));
        } else if(!AppConfig.loginBlocked && !AppConfig.authBlocked) {

            HashMap<String, Object> authData = AnalyticsTracker.createAuthParams("Google");
            authData.put("omn.loginAttempt", 1);

            AnalyticsTracker.trackNamedEvent("Login", "Authentication", "ClickedGoogle", authData);


            googleSignInRequested = true;

            startGoogleSignIn();
        }
    }

    /**
     * Public because the 401 retry dialog in submitGoogleLogin also calls it. When the Play
     * services availability check returns SUCCESS, it builds sign-in options that request email,
     * builds a new signInClient, and launches the sign-in intent under SIGN_IN. Otherwise it shows
     * a missing-services dialog.
     */
    public void startGoogleSignIn() {
        if(keyboardVisible) {
            EvlaroUtils.showKeyboard(getActivity());
        }

        if(com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
            showLoadingProgressDialog(getResources().getString(R.string.authenticating));

            GoogleSignInOptions gso = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                    .build();

            signInClient = new GoogleApiClient.Builder(getActivity())
                    .addOnConnectionFailedListener(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            // The result of this intent is read in onActivityResult and, if successful, passed to
            // handleGoogleSignInResult.
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(signInClient);

            startActivityForResult(signInIntent, SIGN_IN);
        } else {
            EvlaroUtils.createOkDialog(getActivity(), getString(R.string.authentication_error), getString(R.string.google_play_services_missing)).show();
        }
    }

    /**
     * Tries the resolution under RC_RESOLVE_CONNECTION. If that succeeds, onActivityResult
     * reconnects signInClient once the user finishes.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed");

        try {
            Log.d(TAG, "startResolutionForResult");
            connectionResult.startResolutionForResult(getActivity(), RC_RESOLVE_CONNECTION);
        } catch (IntentSender.SendIntentException e) {
            // There was an error with the resolution intent. Try again.
            Log.d(TAG, "SendIntentException");
            signInClient.connect();
        }
    }

    /**
     * Validates the fields before any network call. The progress dialog stays up from here through
     * both server calls, until one of them fails or succeeds.
     */
    @OnClick(R.id.login_text)
    public void loginTap() {
        if(AppConfig.retrievingAppOpen) {
            errorMessageText.setVisibility(View.VISIBLE);
            errorMessageText.setText(getResources().getString(R.string.retrieving_app_open_error));
        } else if(!AppConfig.loginBlocked && !AppConfig.authBlocked) {
            googleSignInRequested = false;

            Log.d(TAG, "loginTap");


            HashMap<String, Object> authData = AnalyticsTracker.createAuthParams("Email");
            authData.put("omn.loginAttempt", 1);


            AnalyticsTracker.trackNamedEvent("Login", "Authentication", "ClickedLogin", authData);

            if(validateInput()) {
                showLoadingProgressDialog(getResources().getString(R.string.authenticating));

                submitEmailLogin();
            }
        }
    }

    /**
     * Refreshes email and password from the fields, trims them, and checks both without stopping
     * at the first problem, so both fields get marked. Because errorMessageText is set last by the
     * password check, leaving both empty ends with the password_required message and a false
     * result. Unlike the focus handlers, it never applies the approved style.
     */
    public boolean validateInput() {
        boolean valid = true;

        email = (emailAddressEdit.getText().toString() != null) ? emailAddressEdit.getText().toString().trim() : null;
        password = (passwordEdit.getText().toString() != null) ? passwordEdit.getText().toString().trim() : null;

        if(TextUtils.isEmpty(email)) {
            emailAddressEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_error));
            emailAddressEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_exclamation_left), null);
            emailAddressEdit.setTypeface(EvlaroApplication.Fonts.openSansItalic);

            errorMessageText.setVisibility(View.VISIBLE);
            errorMessageText.setText(getResources().getString(R.string.email_address_required));

            valid = false;
        } else {
            // Only text containing '@' goes through EmailValidator. Anything else passes as a user
            // name, matching how submitEmailLogin chooses its lookup.
            if(email.contains("@")) {
                EmailValidator emailValidator = EmailValidator.getInstance();

                if(!emailValidator.isValid(email)) {
                    emailAddressEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_error));
                    emailAddressEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_exclamation_left), null);

                    errorMessageText.setVisibility(View.VISIBLE);
                    errorMessageText.setText(getResources().getString(R.string.email_address_invalid));

                    valid = false;
                }
            }
        }

        if(TextUtils.isEmpty(password)) {
            passwordEditLayout.setBackground(getResources().getDrawable(R.drawable.edit_box_error));
            passwordEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_exclamation_left), null);
            passwordEdit.setTypeface(EvlaroApplication.Fonts.openSansItalic);
            passwordForgot.setVisibility(View.INVISIBLE);

            errorMessageText.setVisibility(View.VISIBLE);
            errorMessageText.setText(getResources().getString(R.string.password_required));

            valid = false;
        }

        return valid;
    }

    /**
     * Puts both fields back to the default background with no icon after a server-side failure, so
     * earlier checkmarks do not suggest the credentials were accepted. Typefaces are left
     * unchanged.
     */
    private void resetFieldStyles() {
        emailAddressEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_default));
        passwordEditLayout.setBackground(getResources().getDrawable(R.drawable.edit_box_default));
        emailAddressEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        passwordEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    private void applyTypefaces() {
        screenTitleText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
        screenMessageText.setTypeface(EvlaroApplication.Fonts.openSansRegular);

        // The edit fields start in italic. The focus handlers switch to regular on focus and back
        // to italic when a field is left empty.
        emailAddressEdit.setTypeface(EvlaroApplication.Fonts.openSansItalic);
        passwordEdit.setTypeface(EvlaroApplication.Fonts.openSansItalic);

        joinNowText.setTypeface(EvlaroApplication.Fonts.openSansBold);
        loginText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
        dontHaveAccountText.setTypeface(EvlaroApplication.Fonts.openSansRegular);

        withFacebookButton.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
        withGoogleButton.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
    }

    /**
     * When the keyboard is dismissed with back, focus is cleared, which fires the OnFocusChange
     * handlers and their validation. The flag is reset so the next focus shows the keyboard again.
     */
    private void setBackPressedListeners() {
        passwordEdit.setBackPressedListener(new BackAwareEditText.BackPressedListener() {
            @Override
            public void onImeBack(BackAwareEditText editText) {
                View view = getActivity().getCurrentFocus();
                if(view != null) {
                    view.clearFocus();
                }
                keyboardVisible = false;
            }
        });

        emailAddressEdit.setBackPressedListener(new BackAwareEditText.BackPressedListener() {
            @Override
            public void onImeBack(BackAwareEditText editText) {
                View view = getActivity().getCurrentFocus();
                if(view != null) {
                    view.clearFocus();
                }
                keyboardVisible = false;
            }
        });
    }

    /**
     * Runs in two stages. The switch first handles the credential codes. Then the chain below runs
     * for every code, so RC_SAVE and RC_READ also reach the final else and dismiss the progress
     * dialog.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case RC_SAVE:
                // The save result only changes what is logged. completeLogin runs whether or not
                // the user agreed to save.
                if(resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "Credential Save: OK");
                } else {
                    Log.e(TAG, "Credential Save: NOT OK");
                }

                completeLogin();
                break;

            case RC_READ:
                if(resultCode == Activity.RESULT_OK) {
                    // The chosen credential is read from its intent extra and marked as retrieved,
                    // which changes the value later passed to trackAuthSuccess.
                    Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                    fillCredentials(credential);
                    credentialRetrieved = true;
                } else {
                    Log.e(TAG, "Credential Read: NOT OK");
                }

                break;
        }

        Log.d(TAG, "requestCode: [" + requestCode + "]");
        Log.d(TAG, "resultCode: [" + resultCode + "]");

        // Only a successful RC_FACEBOOK_LOGIN result is forwarded to the Facebook callback manager.
        // A non-OK result falls to the final else and just dismisses the dialog.
        if(RC_FACEBOOK_LOGIN == requestCode && resultCode == Activity.RESULT_OK) {
            if(callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
         } else {
            // The request code is compared first, so the sign-in result is parsed only for
            // SIGN_IN. A failed or cancelled Google sign-in falls through to the last else, which
            // dismisses the dialog without a message.
            if(SIGN_IN == requestCode && Auth.GoogleSignInApi.getSignInResultFromIntent(data).isSuccess()) {
                handleGoogleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
            } else if(RC_RESOLVE_CONNECTION == requestCode) {
                // After the user resolves a connection problem, signInClient is reconnected only
                // when it exists and is idle. Any other state gets an error dialog.
                if(resultCode == Activity.RESULT_OK) {
                    if(signInClient != null && !signInClient.isConnecting() && !signInClient.isConnected()) {
                        signInClient.connect();
                    } else {
                        if(signInClient != null) {
                            Log.d(TAG, "Something is wrong with GoogleApiClient, isConnecting: [" + signInClient.isConnecting() + "], isConnected: [" + signInClient.isConnected() + "]");
                        } else {
                            Log.d(TAG, "Somehow, the GoogleApiClient is null");
                        }

                        dismissProgressDialog();

                        EvlaroUtils.createOkDialog(getActivity(), getResources().getString(R.string.authentication_error), getResources().getString(R.string.authentication_process_error_message)).show();
                    }
                } else {
                    dismissProgressDialog();
                }
            } else {
                dismissProgressDialog();
            }
        }
    }

    /**
     * Sends the trimmed email and password, plus "checkout" or an empty string. On a "success"
     * status it stores the session and the change-password flag, reports the login, registers
     * push, and then calls saveCredential, which is the only route to completeLogin on this path.
     * Any other status shows a fixed authentication message rather than the server's text.
     */
    private void authenticateUser() {
        Log.d(TAG, "authenticateUser");

        String checkoutParam = "";
        if(isCheckout) {
            checkoutParam = "checkout";
        }

        ServiceHelper.getService().login(email, password, checkoutParam, ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                if (isAdded()) {

                    if (user != null) {
                        dismissProgressDialog();
                        if("success".equals(user.getStatus())) {
                            AppPreferences.setObject("evlaro_account_user", user, User.class);
                            AppPreferences.setString("evlaro_account_authkey", user.getAuthToken());
                            AppPreferences.setBoolean("evlaro_first_launch_menu", false);


                            AppPreferences.setString("analytics_auth_state", "loggedIn");
                            AppPreferences.setString("analytics_auth_method", "evlaro");


                            AppPreferences.setBoolean("evlaro_account_changepassword", user.isChangePassword());

                            if(credentialRetrieved) {
                                AnalyticsTracker.trackAuthSuccess(3, "Email");
                            } else {
                                AnalyticsTracker.trackAuthSuccess(0, "Email");
                            }

                            if(isAdded()) {
                                PushRegistration.registerPushToken(getActivity());
                            }

                            EvlaroApplication.kochavaTracker.event("login", user.getName());

                            saveCredential();
                        } else {
                            resetFieldStyles();

                            errorMessageText.setVisibility(View.VISIBLE);
                            errorMessageText.setText(getResources().getString(R.string.authentication_error_message));
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (isAdded()) {
                    dismissProgressDialog();

                    resetFieldStyles();

                    errorMessageText.setVisibility(View.VISIBLE);
                    errorMessageText.setText(getResources().getString(R.string.server_error));
                }
            }
        });
    }

    /**
     * Chooses the lookup from the same '@' rule used by validateInput. For example, "bob" goes to
     * userNameExists, and any value containing '@' goes to emailAddressExists. An existing account
     * continues to authenticateUser. A "success" status without the account shows a not-exist
     * message. Any other status shows the server's message.
     */
    private void submitEmailLogin() {
        Log.d(TAG, "submitEmailLogin");

        if(email.contains("@")) {
            ServiceHelper.getService().emailAddressExists(email, ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), new Callback<UserExists>() {
                @Override
                public void success(UserExists userExists, Response response) {
                    if (isAdded()) {

                        if(userExists != null) {
                            if ("success".equals(userExists.getStatus()) && userExists.isUserExists()) {
                                authenticateUser();
                            } else if("success".equals(userExists.getStatus())) {
                                dismissProgressDialog();

                                resetFieldStyles();

                                errorMessageText.setVisibility(View.VISIBLE);
                                errorMessageText.setText(getResources().getString(R.string.email_address_not_exist));
                            } else {
                                dismissProgressDialog();

                                resetFieldStyles();

                                errorMessageText.setVisibility(View.VISIBLE);
                                errorMessageText.setText(userExists.getMessage());
                            }
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (isAdded()) {
                        dismissProgressDialog();

                        resetFieldStyles();

                        errorMessageText.setVisibility(View.VISIBLE);
                        errorMessageText.setText(getResources().getString(R.string.server_error));
                    }
                }
            });
        } else {
            // Mirrors the email branch, except for the not-exist message it shows.
            ServiceHelper.getService().userNameExists(email, ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), new Callback<UserExists>() {
                @Override
                public void success(UserExists userExists, Response response) {
                    if (isAdded()) {

                        if(userExists != null) {
                            if ("success".equals(userExists.getStatus()) && userExists.isUserExists()) {
                                authenticateUser();
                            } else if("success".equals(userExists.getStatus())) {
                                dismissProgressDialog();

                                resetFieldStyles();

                                errorMessageText.setVisibility(View.VISIBLE);
                                errorMessageText.setText(getResources().getString(R.string.username_not_exist));
                            } else {
                                dismissProgressDialog();

                                resetFieldStyles();

                                errorMessageText.setVisibility(View.VISIBLE);
                                errorMessageText.setText(userExists.getMessage());
                            }
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (isAdded()) {
                        dismissProgressDialog();

                        resetFieldStyles();

                        errorMessageText.setVisibility(View.VISIBLE);
                        errorMessageText.setText(getResources().getString(R.string.server_error));
                    }
                }
            });
        }
    }

    /**
     * Builds a FacebookGoogleUser from the signed-in account and the oauthToken value. A null
     * token leaves the user null, which ends in showAuthenticationError(null), so the dialog is
     * dismissed without a message.
     */
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "retrieveGooglePlusOAuth");

        FacebookGoogleUser facebookGoogleUser = null;

        GoogleSignInAccount acct = result.getSignInAccount();
        String email = acct.getEmail();

        String oauthToken = acct.getIdToken();
        Log.d(TAG, "oauthToken: " + maskPassword(oauthToken));

        if(oauthToken != null) {
            if(acct != null) {
                String name = acct.getDisplayName();
                // A missing photo URL becomes an empty string, so the constructor always receives
                // a non-null image value.
                String imageUrl = acct.getPhotoUrl() == null ? "" : acct.getPhotoUrl().toString();

                facebookGoogleUser = new FacebookGoogleUser(acct.getId(), name, email, imageUrl, oauthToken);
            } else {
                facebookGoogleUser = new FacebookGoogleUser(oauthToken);
            }
        }

        if(facebookGoogleUser != null) {
            // There are three cases. A usable token with no error is sent to the server. A
            // "GoogleAuthException" error clears the connected account and shows a message. Any
            // other token except "NeedPermission" just dismisses the dialog. A "NeedPermission"
            // token with no matching error meets none of these branches, so the progress dialog is
            // left as it is.
            if(!"NeedPermission".equals(facebookGoogleUser.getAuthToken()) && facebookGoogleUser.getError() == null) {
                submitGoogleLogin(facebookGoogleUser);
            } else if("GoogleAuthException".equals(facebookGoogleUser.getError())) {
                //Only clear the account and disconnect if the error is an exception.
                //If it is user intervention, like canceling the automatic authentication, don't do anything
                if(signInClient != null && signInClient.isConnected()) {
                    signInClient.clearDefaultAccountAndReconnect();
                    signInClient.disconnect();
                }

                showAuthenticationError(getResources().getString(R.string.google_auth_exception));
            } else if(!"NeedPermission".equals(facebookGoogleUser.getAuthToken())) {
                showAuthenticationError(null);
            }
        } else {
            showAuthenticationError(null);
        }
    }

    /**
     * Always dismisses the progress dialog. An ok dialog follows only when a message is given,
     * posted with runOnUiThread so it is shown on the UI thread.
     */
    private void showAuthenticationError(String message) {
        dismissProgressDialog();

        final String error = message;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(error != null) {
                    EvlaroUtils.createOkDialog(getActivity(), getString(R.string.authentication_error), error).show();
                }
            }
        });
    }

    /**
     * Exchanges the Google token for a site user, with the same detachment and null guards as the
     * Facebook path. Missing email, name and avatar are filled from the Google profile before the
     * status check, so every branch sees them. Unlike the Facebook path, it also sends the
     * checkout parameter.
     */
    private void submitGoogleLogin(final FacebookGoogleUser facebookGoogleUser) {
        Log.d(TAG, "submitGoogleLogin");

        String checkoutParam = "";
        if(isCheckout) {
            checkoutParam = "checkout";
            Log.i(TAG, "LOGIN_SUCCESS checkoutParam=" + checkoutParam);
        }

        String appsFlyerId = com.appsflyer.AppsFlyerLib.getInstance().getAppsFlyerUID(getActivity());
        ServiceHelper.getService().googleLogin(facebookGoogleUser.getAuthToken(), checkoutParam, 1, appsFlyerId, ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                Log.i(TAG, "LOGIN_SUCCESS GOOGLE ");
                if (isAdded()) {

                    if (user != null) {
                        dismissProgressDialog();

                        if(TextUtils.isEmpty(user.getEmail())) {
                            user.setEmail(facebookGoogleUser.getEmailAddress());
                        }
                        if(TextUtils.isEmpty(user.getName())) {
                            user.setName(facebookGoogleUser.getName());
                        }
                        if(user.getAvatar() == null) {
                            user.setAvatar(facebookGoogleUser.getAvatarUrl());
                        }

                        // A "success" status either passes the user to joinGoogle when linking is
                        // needed, or stores the session with method "googlePlus" and completes
                        // login.
                        if("success".equals(user.getStatus())) {
                            AppPreferences.setBoolean("evlaro_first_launch_menu", false);

                            LoginActivity activity = (LoginActivity)getActivity();

                            if(user.isNeedLink()) {
                                user.setRequestType("Google");
                                user.setAuthToken(facebookGoogleUser.getAuthToken());

                                if(activity != null) {
                                    activity.googleLogin(user);
                                }
                            } else {
                                AppPreferences.setObject("evlaro_account_user", user, User.class);
                                AppPreferences.setString("evlaro_account_authkey", user.getAuthToken());
                                AppPreferences.setString("analytics_auth_state", "loggedIn");
                                AppPreferences.setString("analytics_auth_method", "googlePlus");

                                AnalyticsTracker.trackAuthSuccess(0, "Google");

                                EvlaroApplication.kochavaTracker.event("login", user.getName());

                                if(isAdded()) {
                                    PushRegistration.registerPushToken(getActivity());
                                }

                                if (activity != null) {
                                    activity.loginComplete(false);
                                }
                            }
                        } else if(user.getCode() == 21) {
                            user.setAuthToken(facebookGoogleUser.getAuthToken());
                            user.setRequestType("Google");

                            AppPreferences.setBoolean("evlaro_first_launch_menu", false);

                            LoginActivity activity = (LoginActivity)getActivity();

                            if(activity != null) {
                                activity.googleLogin(user);
                            }
                        } else if (user.getMessage() != null && user.getMessage().contains("401")) {
                            Log.d(TAG, "Revoke token");
                            Auth.GoogleSignInApi.revokeAccess(signInClient);

                            LoginActivity activity = (LoginActivity)getActivity();

                            new MaterialDialog.Builder(activity)
                                    .title(activity.getResources().getString(R.string.google_permissions))
                                    .content(activity.getResources().getString(R.string.google_permissions_credential))
                                    .positiveText(R.string.try_again)
                                    .positiveColor(getResources().getColor(R.color.material_design_green))
                                    .negativeText(R.string.cancel)
                                    .negativeColor(getResources().getColor(R.color.material_design_green))
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            dialog.dismiss();

                                            startGoogleSignIn();
                                        }

                                        @Override
                                        public void onNegative(MaterialDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            dismissProgressDialog();

                            resetFieldStyles();

                            errorMessageText.setVisibility(View.VISIBLE);
                            errorMessageText.setText(user.getMessage());
                        }
                    }
                }
            }

            // On a failed request, the field styles are reset and the generic server error is
            // shown.
            @Override
            public void failure(RetrofitError error) {
                if (isAdded()) {
                    dismissProgressDialog();

                    resetFieldStyles();

                    errorMessageText.setVisibility(View.VISIBLE);
                    errorMessageText.setText(getResources().getString(R.string.server_error));
                }
            }
        });
    }

    /**
     * Closes the whole host activity, not just this fragment.
     */
    @OnClick(R.id.back_to_deals)
    public void backToDealsTap() {
        getActivity().finish();
    }

    /**
     * Treats the home button as finishing the login flow. It returns true for every item, so no
     * menu item is passed on to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                LoginActivity activity = (LoginActivity) getActivity();

                if(activity != null) {
                    activity.loginComplete(false);
                }
        }

        return true;
    }

    /**
     * Clears focus and hides the keyboard when it was flagged as shown. The focused view is
     * captured before clearFocus and passed to hideKeyboard, and it may be null.
     */
    @Override
    public void onPause() {
        super.onPause();

        View view = getActivity().getCurrentFocus();

        if (view != null) {
            view.clearFocus();
        }

        if(keyboardVisible) {
            EvlaroUtils.hideKeyboard(getActivity(), view);
            keyboardVisible = false;
        }
    }
}
