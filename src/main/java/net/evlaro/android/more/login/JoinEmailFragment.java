/*
 * Runs a sign-up screen where a user registers with email and password, or with a Facebook or
 * Google account, and reports the outcome to the hosting LoginActivity. Edits and focus changes
 * restyle the two fields and restart a delayed background check. A join tap validates the form,
 * asks the server whether the email is taken, registers, and then tries to save the credential
 * through the Google credentials client before finishing. The Facebook path fetches the profile
 * and checks the address before the service login, while the Google path submits its ID token
 * directly, and provider results come back through onActivityResult by request code. The email,
 * password, keyboardShown and client fields are shared by these asynchronous callbacks, and server
 * callbacks check isAdded before touching views.
 */
package net.evlaro.android.more.login;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.afollestad.materialdialogs.MaterialDialog;
import com.appsflyer.AppsFlyerLib;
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
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvingResultCallbacks;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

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
import net.evlaro.android.utility.StringUtils;
import net.evlaro.android.widgets.BackAwareEditText;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as the connection-failure listener for the Google sign-in client built in
 * startGoogleSignIn, so onConnectionFailed below receives that client's failures.
 */
public class JoinEmailFragment extends DealOutclickFragment implements GoogleApiClient.OnConnectionFailedListener {
	private static final String logTag = JoinEmailFragment.class.getName();
	@BindView(R.id.screen_title)
	TextView screenTitleText;
	@BindView(R.id.screen_message)
	TextView screenMessageText;
	@BindView(R.id.join_now)
	TextView joinNowText;
	@BindView(R.id.log_in)
	TextView loginText;
	@BindView(R.id.back_to_deals)
	TextView backToDealsText;
	@BindView(R.id.error_message)
	TextView errorMessageText;
	@BindView(R.id.have_account)
	TextView haveAccountText;
	@BindView(R.id.with_facebook)
	TextView withFacebookButton;
	@BindView(R.id.with_google)
	TextView withGoogleButton;
	@BindView(R.id.screen_image)
	ImageView screenImage;
	/**
	 * Given a LinkMovementMethod in onCreateView so that links in the agreement text respond to
	 * taps.
	 */
	@BindView(R.id.terms_of_service_agreement)
	TextView termsOfServiceAgreement;
	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs the
	 * fragment, and ValidationTask runs on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * A single shared instance, because removeCallbacks in rescheduleValidation cancels by object
	 * identity; a new Runnable per post could not be cancelled.
	 */
	private ValidationTask validationTask = new ValidationTask();
	@BindView(R.id.email_address_edit)
	BackAwareEditText emailAddressEdit;
	@BindView(R.id.password_edit)
	BackAwareEditText passwordEdit;
	/**
	 * Trimmed copies of the field text, rewritten by validateForm and the focus handlers;
	 * confirmEmailUniqueness and registerWithEvlaro send these values rather than reading the
	 * edits.
	 */
	private String email;
	private String password;
	/**
	 * Tracks whether this fragment has opened the soft keyboard. It is set on the first focus
	 * change and cleared by the IME back listeners, onPause and joinNowTap, so the next focus
	 * opens the keyboard again.
	 */
	private boolean keyboardShown = false;
	/**
	 * Created afresh for each Facebook attempt; onActivityResult forwards Facebook results only
	 * when it is non-null.
	 */
	private CallbackManager facebookCallbackManager;
	private GestureDetector gestureDetector;
	/**
	 * True only when the argument object is the string "DealerRegistration"; loginTap passes the
	 * same tag on to the login screen.
	 */
	private boolean dealerRegistration = false;
	/**
	 * Built anew on each Google sign-in; onActivityResult uses it to reconnect after a resolution,
	 * and submitGoogleLogin uses it to revoke access.
	 */
	private GoogleApiClient googleApiClient;
	/**
	 * Built in onCreateView on the application context; it is connected in onStart and
	 * disconnected in onStop.
	 */
	private GoogleApiClient credentialsClient;
	/**
	 * Set true only when Google registration starts and false by the other entry points.
	 */
	private boolean googleLogin = false;


	/**
	 * Runs one second after the last edit or password focus, because rescheduleValidation cancels
	 * any pending run first. It validates only if a field has text or an error is already showing,
	 * so an untouched empty form stays unstyled. It checks uniqueness with registerIfFree false,
	 * which can only report a taken email and never registers.
	 */
	class ValidationTask implements Runnable {
		@Override
		public void run() {
			if (!passwordEdit.getText().toString().isEmpty() || !emailAddressEdit.getText().toString().isEmpty() || errorMessageText.getVisibility() == View.VISIBLE) {
				// Besides restyling both fields, validateForm refreshes the email field that the
				// uniqueness check sends.
				if (validateForm(false)) {
					confirmEmailUniqueness(false);
				}
			}
		}
	}

	/**
	 * Gaining focus applies the focus style, removes any icon and restarts the one-second
	 * validation timer. Losing focus checks only for emptiness; the length and character rules are
	 * left to validateForm.
	 */
	@OnFocusChange
	public void passwordFocusChange() {
		// Shared with the email handler, so whichever field takes focus first opens the keyboard
		// once.
		if (!keyboardShown) {
			EvlaroUtils.showKeyboard(getActivity());
			keyboardShown = true;
		}
		if (passwordEdit.isFocused()) {
			rescheduleValidation();
			// getResources throws when the fragment is detached, so every styling step is guarded
			// by an activity check.
			if (getActivity() != null) {
				passwordEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_focus));
				passwordEdit.setTypeface(EvlaroApplication.Fonts.openSansRegular);
				passwordEdit.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null );
			}
		} else {
			// Trimming means a password made only of spaces counts as empty here.
			password = passwordEdit.getText().toString() != null ? passwordEdit.getText().toString().trim() : null;
			if (TextUtils.isEmpty(password)) {
				if (getActivity() != null) {
					passwordEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_error));
					passwordEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_exclamation), null);
					passwordEdit.setTypeface(EvlaroApplication.Fonts.openSansItalic);
					errorMessageText.setVisibility(View.VISIBLE);
					// Both fields write to the same error view, so the most recent check's message
					// replaces any earlier one.
					errorMessageText.setText(getResources().getString(R.string.password_required));
				}
			} else {
				if (getActivity() != null) {
					passwordEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_approved));
					passwordEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_checkmark), null);
					errorMessageText.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Posts without cancelling first, so two calls queue two runs; rescheduleValidation removes
	 * the pending run before posting.
	 */
	public void scheduleValidation() {
		handler.postDelayed(validationTask, 1000);
	}

	@OnFocusChange
	public void emailAddressFocusChange() {
		if (!keyboardShown) {
			EvlaroUtils.showKeyboard(getActivity());
			keyboardShown = true;
		}
		if (emailAddressEdit.isFocused()) {
			if (getActivity() != null) {
				emailAddressEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_focus));
				emailAddressEdit.setTypeface(EvlaroApplication.Fonts.openSansRegular);
				emailAddressEdit.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null );
			}
		} else {
			email = emailAddressEdit.getText().toString() != null ? emailAddressEdit.getText().toString().trim() : null;
			if (getActivity() != null) {
				if (TextUtils.isEmpty(email)) {
					emailAddressEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_error));
					emailAddressEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_exclamation_left), null);
					emailAddressEdit.setTypeface(EvlaroApplication.Fonts.openSansItalic);
					errorMessageText.setVisibility(View.VISIBLE);
					errorMessageText.setText(getResources().getString(R.string.email_address_required));
				} else if (!EmailValidator.getInstance().isValid(email)) {
					emailAddressEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_error));
					emailAddressEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_exclamation_left), null);
					errorMessageText.setVisibility(View.VISIBLE);
					errorMessageText.setText(getResources().getString(R.string.email_address_invalid));
				} else {
					emailAddressEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_approved));
					emailAddressEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_checkmark_left), null);
					errorMessageText.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Refreshes the email and password fields from the edits, styles both edits and returns true
	 * only when both pass. The password is checked before the email, so when both fail, the email
	 * message replaces the password message in the shared error view.
	 */
	public boolean validateForm(boolean confirmOnly) {
		boolean isValid = false;
		// Filled by validatePassword, then joined into a single message for the error view.
		final List<String> errors = new ArrayList<>();
		email = emailAddressEdit.getText().toString() != null ? emailAddressEdit.getText().toString().trim() : null;
		password = passwordEdit.getText().toString() != null ? passwordEdit.getText().toString().trim() : null;
		if (getActivity() != null) {
			boolean isValidPassword;
			if (TextUtils.isEmpty(password)) {
				isValidPassword = false;
				passwordEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_error));
				passwordEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_exclamation), null);
				passwordEdit.setTypeface(EvlaroApplication.Fonts.openSansItalic);
				errorMessageText.setVisibility(View.VISIBLE);
				errorMessageText.setText(getResources().getString(R.string.password_required));
			} else {
				if (!validatePassword(password, errors)) {
					isValidPassword = false;
					passwordEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_box_error));
					passwordEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_register_exclamation), null);
					passwordEdit.setTypeface(EvlaroApplication.Fonts.openSansItalic);
					// The joined text starts with the requirements header that validatePassword
					// always adds first.
					final CharSequence pwError = StringUtils.joinLimited(20, errors.toArray(new CharSequence[errors.size()]));
					errorMessageText.setText(pwError);
					errorMessageText.setVisibility(View.VISIBLE);
				} else {
					isValidPassword = true;
					passwordEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_approved));
					passwordEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_checkmark_left), null);
				}
			}
			if (TextUtils.isEmpty(email)) {
				emailAddressEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_error));
				emailAddressEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_exclamation), null);
				emailAddressEdit.setTypeface(EvlaroApplication.Fonts.openSansItalic);
				errorMessageText.setVisibility(View.VISIBLE);
				errorMessageText.setText(getResources().getString(R.string.email_address_required));
			} else if (!EmailValidator.getInstance().isValid(email)) {
				emailAddressEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_error));
				emailAddressEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_exclamation), null);
				errorMessageText.setVisibility(View.VISIBLE);
				errorMessageText.setText(getResources().getString(R.string.email_address_invalid));
			} else {
				emailAddressEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_approved));
				emailAddressEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_checkmark_left), null);
				// isValid is assigned only in this branch, so an empty or malformed email returns
				// false even when the password passes.
				isValid = isValidPassword;
			}

		} else {
			// With no activity, nothing is styled or checked and the method reports the form as
			// valid.
			isValid = true;
		}

		return isValid;
	}

	/**
	 * With registerIfFree false, this only flags an address that already exists. With true, it also
	 * shows the registering dialog and, when the address is free, goes on to registration. A
	 * response whose status is not "success" flags nothing; with true, it ends the dialog with an error.
	 */
	private void confirmEmailUniqueness(final boolean registerIfFree) {
		Log.d(logTag, "confirmUniqueness");
		if(registerIfFree) {
			// Only the registering path shows a dialog; the one-second background check runs
			// without one.
			showLoadingProgressDialog(getResources().getString(R.string.registering));
		}
		// Sends the email field, so validateForm must have refreshed it first.
		ServiceHelper.getService().emailAddressExists(email, ServiceHelper.getServiceUrl(),
				EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), new Callback<UserExists>() {
			@Override
			public void success(UserExists userExists, Response response) {
				// The response can arrive after the fragment has left its activity; isAdded stops
				// view and resource access in that case.
				if(isAdded() && userExists != null && "success".equals(userExists.getStatus())) {
					if(userExists.isUserExists()) {
						if(getActivity() != null) {
							dismissProgressDialog();
							resetFieldStyles();
							emailAddressEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_error));
							emailAddressEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_register_exclamation_left), null);
							errorMessageText.setVisibility(View.VISIBLE);
							// The string resource takes the email as a format argument and is
							// rendered as HTML. The link movement method makes any link in it
							// respond to taps.
							final String emailUrl = String.format(getResources().getString(R.string.email_address_already_exist), email);
							errorMessageText.setMovementMethod(LinkMovementMethod.getInstance());
							errorMessageText.setText(Html.fromHtml(emailUrl));
						}
					} else if(registerIfFree) {
						// The email and password fields captured by validateForm are what
						// registerWithEvlaro sends.
						registerWithEvlaro();
					}
				} else if(isAdded() && registerIfFree) {
					dismissProgressDialog();
					resetFieldStyles();
					errorMessageText.setVisibility(View.VISIBLE);
					errorMessageText.setText(getResources().getString(R.string.server_error));
				}
			}
			@Override
			public void failure(RetrofitError error) {
				if(isAdded()) {
					dismissProgressDialog();
					resetFieldStyles();
					errorMessageText.setVisibility(View.VISIBLE);
					errorMessageText.setText(getResources().getString(R.string.server_error));
				}
			}
		});
	}

	/**
	 * Used only by the Facebook flow. It asks the service whether the profile's email address is
	 * taken. When the address is free, the registering dialog stays open and the submit callback
	 * dismisses it. A taken address or a non-success status ends the dialog with a message.
	 */
	private void confirmUsernameUniqueness(final boolean isFacebook, final FacebookGoogleUser userObject) {
		Log.d(logTag, "confirmUsernameUniqueness");
		showLoadingProgressDialog(getResources().getString(R.string.registering));
		ServiceHelper.getService().userNameExists(userObject.getEmailAddress(), ServiceHelper.getServiceUrl(),
				EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), new Callback<UserExists>() {
			@Override
			public void success(UserExists userExists, Response response) {
				if(isAdded() && userExists != null) {
					if("success".equals(userExists.getStatus())) {
						if(userExists.isUserExists()) {
							dismissProgressDialog();
							resetFieldStyles();
							errorMessageText.setVisibility(View.VISIBLE);
							errorMessageText.setText(getResources().getString(R.string.username_already_exist));
						} else {
							if(isFacebook) {
								submitFacebookLogin(userObject);
							} else {
								submitGoogleLogin(userObject);
							}
						}
					} else {
						dismissProgressDialog();
						resetFieldStyles();
						errorMessageText.setVisibility(View.VISIBLE);
						// Unlike the email check, a non-success status here shows the message
						// returned by the server.
						errorMessageText.setText(userExists.getMessage());
					}
				}
			}
			@Override
			public void failure(RetrofitError error) {
				if(isAdded()) {
					dismissProgressDialog();
					resetFieldStyles();
					errorMessageText.setVisibility(View.VISIBLE);
					errorMessageText.setText(getResources().getString(R.string.server_error));
				}
			}
		});
	}

	/**
	 * While the app-open request is in progress, an error is shown. When login or registration is
	 * disabled, the tap does nothing. Otherwise, uniqueness is checked with registerIfFree true,
	 * which registers on success.
	 */
	@OnClick
	public void joinNowTap() {
		if(AppConfig.retrievingAppOpen) {
			errorMessageText.setVisibility(View.VISIBLE);
			errorMessageText.setText(getResources().getString(R.string.retrieving_app_open_error));
		}
		else if(AppConfig.loginDisabled || AppConfig.registrationDisabled) {}
		else {
			// Clears the flag so that a join tap is not treated as a Google sign-in.
			googleLogin = false;
			Log.d(logTag, "joinNowTap");
			HashMap<String, Object> params = AnalyticsTracker.createAuthParams("Email");
			params.put("omn.registerAttempt", 1);
			AnalyticsTracker.trackNamedEvent("Registration", "Authentication", "ClickedJoinNow", params);
			// Clearing focus fires the focus-change handlers, which capture and style the field
			// before validateForm runs.
			if (keyboardShown) {
				View view = getActivity().getCurrentFocus();
				if (view != null) {
					view.clearFocus();
				}
				EvlaroUtils.showKeyboard(getActivity());
				keyboardShown = false;
			}
			// Registration continues only if both fields pass; confirmEmailUniqueness(true) then
			// leads to registerWithEvlaro.
			if (validateForm(false)) {
				confirmEmailUniqueness(true);
			}
		}
	}

	/**
	 * Switches the host to the email login screen, passing the dealer tag so the dealer context
	 * carries over.
	 */
	@OnClick
	public void loginTap() {
		googleLogin = false;
		// The cast requires the host to be a LoginActivity; any other host throws
		// ClassCastException.
		LoginActivity loginActivity = (LoginActivity) getActivity();
		if(dealerRegistration) {
			loginActivity.showLoginEmail("DealerRegistration");
		}
		else {
			loginActivity.showLoginEmail(null);
		}
	}

	/**
	 * Builds the client on the application context with only the credentials API and connects it
	 * at once. Each onCreateView replaces the field with a new client.
	 */
	private void initCredentialsClient() {
		credentialsClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
			.addApi(Auth.CREDENTIALS_API)
			.build();
		credentialsClient.connect();
	}
	
	/**
	 * Pairs with onStop, reconnecting the client that onStop disconnected when the fragment starts
	 * again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (credentialsClient != null) {
			credentialsClient.connect();
		}
	}
	
    @Override
    public void onStop() {
        // Disconnects only a connected client, so a stop before the connection completes leaves it
        // alone.
        if (credentialsClient != null && credentialsClient.isConnected()) {
			credentialsClient.disconnect();
        }
		super.onStop();
    }

	/**
	 * Finishes the whole host activity, not just this fragment.
	 */
	@OnClick
	public void backToDealsTap() {
		getActivity().finish();
	}

	/**
	 * Every request code reaches the chain below as well, so code 1 also falls to the final else,
	 * which dismisses any progress dialog.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(logTag, "onActivityResult");
		Log.d(logTag, "requestCode: [" + requestCode + "]");
		Log.d(logTag, "resultCode: [" + resultCode + "]");
 
		switch (requestCode) {
			// Request code 1 matches the one passed to ResolvingResultCallbacks in saveCredential.
			// Whatever the user chose, login is completed here with isRegistration false.
			case 1: { // credential save resolution
				if (resultCode == Activity.RESULT_OK) {
					Log.d(logTag, "Credential Save: OK");
				} else {
					Log.e(logTag, "Credential Save: NOT OK");
				}
				finishLogin(false);
				break;
			}
		}
		
		// 64206: Facebook login, 45433: Google sign-in, 45432: Google connection resolution
		if (64206 == requestCode && Activity.RESULT_OK == resultCode) {
			if (facebookCallbackManager != null) {
				facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
			}
		}else if (45433 == requestCode && Auth.GoogleSignInApi.getSignInResultFromIntent(data).isSuccess()) {
			handleGoogleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
		} else if(45432 == requestCode) {
			if(resultCode == Activity.RESULT_OK) {
				// After a successful resolution, the client reconnects only when it is neither
				// connecting nor connected. A null, connecting or connected client gets an
				// authentication error dialog instead.
				if (googleApiClient != null && !googleApiClient.isConnecting() & !googleApiClient.isConnected()) {
					googleApiClient.connect();
				}
				else {
					if (googleApiClient != null) {
						Log.d(logTag, "Something is wrong with GoogleApiClient, isConnecting: [" + googleApiClient.isConnecting() + "], isConnected: [" + googleApiClient.isConnected() + "]");
					}
					else {
						Log.d(logTag, "Somehow, the GoogleApiClient is null");
					}
					final String message = getResources().getString(R.string.authentication_error_message);
					EvlaroUtils.createOkDialog(getActivity(), getResources().getString(R.string.authentication_error), message).show();
				}
			}
			else {
				// The user declined or cancelled the resolution, so only the progress dialog is
				// closed.
				dismissProgressDialog();
			}
		}
		else {
			dismissProgressDialog();
		}
	}

	/**
	 * Sends the user through the resolution flow with request code 45432. If the intent cannot be
	 * sent, it retries the connection directly.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		try {
			connectionResult.startResolutionForResult(getActivity(), 45432);
		} catch(IntentSender.SendIntentException e) {
			googleApiClient.connect();
		}
	}

	/**
	 * Inflates and binds the views, then sets up the fling-to-onboarding gesture and the dealer
	 * variant. It then records the screen view and registration impression, and creates the
	 * credentials client that saveCredential uses later.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(logTag, "onCreateView");
        View view = inflater.inflate(R.layout.join_email_fragment, container, false);
		ButterKnife.bind(this, view);

		gestureDetector = new GestureDetector(new FlingListener());
		// The touch listener consumes an event only when the detector reports an accepted fling,
		// and at that point asks the host to show onboarding.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isFlingEvent = false;
				if (gestureDetector.onTouchEvent(event)) {
					((LoginActivity)getActivity()).showOnboarding();
					isFlingEvent = true;
				}
				return isFlingEvent;
			}
		});

		if(AppConfig.showBackToDeals) {
			backToDealsText.setVisibility(View.VISIBLE);
		}

		// Full-screen mode and hiding the action bar happen only when the activity has an action
		// bar.
		if(getActivity().getActionBar() != null) {
			getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			getActivity().getActionBar().hide();
		}

		// Once an auth key exists, the first-launch menu flag is cleared.
		if (AppPreferences.firstLaunchMenu && AppPreferences.authKey != null) {
			AppPreferences.setBoolean("evlaro_first_launch_menu", false);
		}
		// The argument object comes from the parent class; only the exact string
		// "DealerRegistration" changes the screen.
		Object object = getObjectValue();
		if (object instanceof String) {
			if(object.equals("DealerRegistration")) {
				dealerRegistration = true;
				screenTitleText.setText(getResources().getString(R.string.create_instant_deal_alerts));
				screenMessageText.setText(getResources().getString(R.string.register_now));
				// New layout params replace any rules from the layout XML, so only
				// centre-horizontal and below-title remain.
				RelativeLayout.LayoutParams messageLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				messageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				messageLayoutParams.addRule(RelativeLayout.BELOW, R.id.screen_title);
				// LayoutParams margins are in pixels, so this 15 is not scaled for screen density.
				messageLayoutParams.setMargins(0,15,0,0);
				screenMessageText.setLayoutParams(messageLayoutParams);
				screenImage.setVisibility(View.VISIBLE);
			}
		}

		termsOfServiceAgreement.setMovementMethod(LinkMovementMethod.getInstance());
		applyTypefaces();
		setupListeners();
        EvlaroApplication.tracker.setScreenName("Screen View");
		EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(),"Screen View", this.getClass().getName());
        EvlaroApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());

		HashMap<String, Object> params = AnalyticsTracker.createAuthParams(null);
		params.put("omn.registerImpression", 1);
		AnalyticsTracker.trackSectionPageWithData("Registration", "Authentication", params);

		// An IllegalStateException from building the client is logged and the view is still
		// returned.
		try {
			initCredentialsClient();
		}
		catch(IllegalStateException e) {
			Log.e(logTag, "Already managing a GoogleApiClient with id 0");
		}

        return view;
    }

	/**
	 * Moves focus to a dummy view so that no edit keeps focus while paused, which also fires the
	 * focus-change styling. The host layout must contain dummy_layout, or findViewById returns
	 * null.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The current focus is captured before focus moves, so hideKeyboard receives the view that
		// owned the keyboard.
		View currentFocus = getActivity().getCurrentFocus();
		getActivity().findViewById(R.id.dummy_layout).requestFocus();
		if(keyboardShown) {
			EvlaroUtils.hideKeyboard(getActivity(), currentFocus);
			keyboardShown = false;
		}
	}

	/**
	 * Each call builds a new client that requests the email and an ID token, then launches the
	 * sign-in intent with request code 45433. If Play services are unavailable, it shows an error
	 * dialog without opening the progress dialog.
	 */
	public void startGoogleSignIn() {
		if (keyboardShown) {
			EvlaroUtils.showKeyboard(getActivity());
		}
		int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if (availability == ConnectionResult.SUCCESS) {
			showLoadingProgressDialog(getResources().getString(R.string.authenticating));
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
					.build();

			googleApiClient = new GoogleApiClient.Builder(getActivity())
					.addOnConnectionFailedListener(this)
					.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
					.build();

			Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
			startActivityForResult(signInIntent, 45433);
		} else {
			String message = getString(R.string.google_play_services_missing);
			EvlaroUtils.createOkDialog(getActivity(), getString(R.string.authentication_error), message).show();
		}
	}

	/**
	 * Uses the same gating as joinNowTap: an error while the app-open request is in progress, and
	 * nothing at all when login or registration is disabled.
	 */
	@OnClick
	public void registerWithGoogleTap() {
		if(AppConfig.retrievingAppOpen) {
			errorMessageText.setVisibility(View.VISIBLE);
			errorMessageText.setText(getResources().getString(R.string.retrieving_app_open_error));
		}
		else if(AppConfig.loginDisabled || AppConfig.registrationDisabled) {}
		else {
			HashMap<String, Object> params = AnalyticsTracker.createAuthParams("Google");
			params.put("omn.registerAttempt", 1);
			AnalyticsTracker.trackNamedEvent("Registration", "Authentication", "ClickedGoogle", params);
			googleLogin = true;
			startGoogleSignIn();
		}
	}

	/**
	 * Uses the same gating as the other entry points. When a Facebook access token already exists,
	 * the tap only logs out and starts nothing, so a second tap begins the login.
	 */
	@OnClick
	public void registerWithFacebookTap() {
		if(AppConfig.retrievingAppOpen) {
			errorMessageText.setVisibility(View.VISIBLE);
			errorMessageText.setText(getResources().getString(R.string.retrieving_app_open_error));
		}
		else if(AppConfig.loginDisabled || AppConfig.registrationDisabled) {}
		else {
			HashMap<String, Object> params = AnalyticsTracker.createAuthParams("Facebook");
			params.put("omn.registerAttempt", 1);
			AnalyticsTracker.trackNamedEvent("Registration", "Authentication", "ClickedFacebook", params);
			googleLogin = false;
			Log.d(logTag, "registerWithFacebookTap");
			if (keyboardShown) {
				EvlaroUtils.showKeyboard(getActivity());
			}
			if (AccessToken.getCurrentAccessToken() == null) {
				showLoadingProgressDialog(getResources().getString(R.string.authenticating));
				final ArrayList<String> permissions = new ArrayList<String>();
				permissions.add("public_profile");
				permissions.add("email");
				LoginManager manager = LoginManager.getInstance();
				// A fresh manager for each attempt; onActivityResult forwards the Facebook result
				// to whichever manager was made last.
				facebookCallbackManager = CallbackManager.Factory.create();
				FacebookCallback<LoginResult> registerCallback = new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(final LoginResult result) {
						Log.d(logTag, "registerCallback Success");
						final LoginActivity loginActivity = (LoginActivity) getActivity();
						// Runs when LoginActivity.containsEmail reports the email permission among
						// those just denied. The progress dialog closes and the user can retry or
						// cancel.
						if(result.getRecentlyDeniedPermissions() != null && result.getRecentlyDeniedPermissions().size() > 0 && LoginActivity.containsEmail(result.getRecentlyDeniedPermissions())) {
							dismissProgressDialog();
							new MaterialDialog.Builder(loginActivity)
									.title(loginActivity.getResources().getString(R.string.facebook_permissions))
									.content(loginActivity.getResources().getString(R.string.facebook_permissions_email))
									.positiveText(R.string.try_again)
									.positiveColor(getResources().getColor(R.color.material_design_green))
									.negativeText(R.string.cancel)
									.negativeColor(getResources().getColor(R.color.material_design_green))
									.callback(new MaterialDialog.ButtonCallback() {
										@Override
										public void onPositive(MaterialDialog dialog) {
											dialog.dismiss();
											ArrayList<String> emailAccess = new ArrayList<>();
											emailAccess.add("email");
											// The retry asks only for the email permission and
											// does not reopen the progress dialog.
											LoginManager.getInstance().logInWithReadPermissions((LoginActivity) getActivity(), emailAccess);
										}
										@Override
										public void onNegative(MaterialDialog dialog) {
											dialog.dismiss();
											// Cancelling logs out, so the next Facebook tap starts
											// a fresh login.
											LoginManager.getInstance().logOut();
										}
									}).show();
						}
						else {
							// The profile fetch happens only when the branch above is not taken. A
							// null graph object dismisses the progress dialog and reports an error.
							GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
								@Override
								public void onCompleted(JSONObject object, GraphResponse response) {
									if (object != null) {
										// optString returns an empty string for a missing key, so
										// a profile without an email gives "" rather than null.
										FacebookGoogleUser facebookUser = new FacebookGoogleUser(object.optString("id"),
												object.optString("name"), object.optString("email"), object.optString("link"),
												result.getAccessToken().getToken());
										confirmUsernameUniqueness(true, facebookUser);
									} else if (isAdded()) {
										showAuthError(getResources().getString(R.string.authentication_error_message));
									}
								}
							});
							Bundle bundle = new Bundle();
							// Asks the Graph request for only the four fields read above.
							bundle.putString("fields", "id, name, email, link");
							request.setParameters(bundle);
							request.executeAsync();
						}
					}
					@Override
					public void onCancel() {
						Log.d(logTag, "registerCallback Cancel");
						dismissProgressDialog();
						// Cancellation and errors reuse the inline error view rather than a
						// dialog.
						errorMessageText.setVisibility(View.VISIBLE);
						errorMessageText.setText(getResources().getString(R.string.facebook_login_canceled));
					}
					@Override
					public void onError(FacebookException e) {
						Log.d(logTag, "registerCallback Error");
						dismissProgressDialog();
						errorMessageText.setVisibility(View.VISIBLE);
						errorMessageText.setText(e.getMessage());
					}
				};
				manager.registerCallback(facebookCallbackManager, registerCallback);
				manager.logInWithReadPermissions((LoginActivity) getActivity(), permissions);
			} else {
				LoginManager.getInstance().logOut();
			}
		}
	}

	/**
	 * Dismisses the progress dialog at once and posts the dialog to the UI thread. A null message
	 * only closes the progress dialog and shows nothing.
	 */
	private void showAuthError(final String message) {
		dismissProgressDialog();
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(message != null) {
					EvlaroUtils.createOkDialog(getActivity(), getString(R.string.authentication_error), message).show();
				}
			}
		});
	}

	/**
	 * A user object is built only when an ID token is present. A GoogleAuthException error clears
	 * the default account, disconnects the client and shows a dialog. A token equal to
	 * "NeedPermission" with no such error makes no further call. Any other case submits to the
	 * service.
	 */
	private void handleGoogleSignInResult(GoogleSignInResult result) {
		Log.d(logTag, "retrieveGooglePlusOAuth");

		GoogleSignInAccount account = result.getSignInAccount();
		FacebookGoogleUser userObject = null;

		String emailAddress = account.getEmail();
		String oAuthToken = account.getIdToken();
		Log.d(logTag, "oauthToken: " + (oAuthToken != null ? "[present]" : "null"));

		if(oAuthToken != null && account != null) {
			String accountId = account.getId();
			String displayName = account.getDisplayName();
			// A missing photo becomes an empty string, not null.
			String imageUserURL = account.getPhotoUrl() == null ? "" : account.getPhotoUrl().toString();
			userObject = new FacebookGoogleUser(accountId, displayName, emailAddress, imageUserURL, oAuthToken);
		}
		if (userObject != null) {
			if ("NeedPermission".equals(userObject.getAuthToken()) || userObject.getError() != null) {
				if ("GoogleAuthException".equals(userObject.getError())) {
					if (googleApiClient != null && googleApiClient.isConnected()) {
						googleApiClient.clearDefaultAccountAndReconnect();
						googleApiClient.disconnect();
					}
					showAuthError(getResources().getString(R.string.google_auth_exception));
				} else if (!"NeedPermission".equals(userObject.getAuthToken())) {
					showAuthError(null);
				}
			} else {
				submitGoogleLogin(userObject);
			}
		} else {
			showAuthError(null);
		}
	}

	/**
	 * Sends the ID token, tagging the source "checkout" when the host intent carries IsCheckout. A
	 * linked or new account is stored and login completes with isRegistration false. An account
	 * that needs linking is handed to LoginActivity.googleLogin with the provider token.
	 */
	private void submitGoogleLogin(final FacebookGoogleUser userObject) {
		Log.d(logTag, "submitGoogleLogin");
		boolean isCheckout = getActivity().getIntent().getBooleanExtra("IsCheckout", false);
		String source = isCheckout ? "checkout" : "";
		String afId = AppsFlyerLib.getInstance().getAppsFlyerUID(getActivity());
		ServiceHelper.getService().googleLogin(userObject.getAuthToken(), source, 1, afId, ServiceHelper.getServiceUrl(),
				EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), new Callback<User>() {
			@Override
			public void success(User user, Response response) {
				if(isAdded() && user != null) {
					dismissProgressDialog();
					if("success".equals(user.getStatus())) {
						AppPreferences.setBoolean("evlaro_first_launch_menu", false);
						final LoginActivity loginActivity = (LoginActivity) getActivity();
						if(user.isNeedLink()) {
							user.setRequestType("Google");
							user.setAuthToken(userObject.getAuthToken());
							if(loginActivity != null) {
								loginActivity.googleLogin(user);
							}
						} else {
							AppPreferences.setObject("evlaro_account_user", user, User.class);
							AppPreferences.setString("evlaro_account_authkey", user.getAuthToken());
							AppPreferences.setString("analytics_auth_state", "loggedIn");
							AppPreferences.setString("analytics_auth_method", "googlePlus");
							if (isAdded()) {
								PushRegistration.registerPushToken(getActivity());
							}
							AnalyticsTracker.trackAuthSuccess(0, "Google");
							EvlaroApplication.kochavaTracker.event("registerAccount", user.getName());
							if(loginActivity != null) {
								loginActivity.loginComplete(false);
							}
						}
					} else {
						// Code 21 is handled like a needLink response: the provider's name,
						// avatar, email and token are copied in, and the user goes to googleLogin.
						if(user.getCode() == 21) {
							AppPreferences.setBoolean("evlaro_first_launch_menu", false);
							user.setAuthToken(userObject.getAuthToken());
							user.setName(userObject.getName());
							user.setAvatar(userObject.getAvatarUrl());
							user.setEmail(userObject.getEmailAddress());
							user.setAuthToken(userObject.getAuthToken());
							user.setRequestType("Google");
							((LoginActivity) getActivity()).googleLogin(user);
						}else if (user.getMessage() != null && user.getMessage().contains("401")) {
							Log.d(logTag, "Revoke token");
							// Revokes access with the client from the last startGoogleSignIn; "try
							// again" builds a new client through startGoogleSignIn.
							Auth.GoogleSignInApi.revokeAccess(googleApiClient);
							final LoginActivity loginActivity = (LoginActivity) getActivity();
							new MaterialDialog.Builder(loginActivity)
								.title(loginActivity.getResources().getString(R.string.google_permissions))
								.content(loginActivity.getResources().getString(R.string.google_permissions_credential))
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
								}).show();
						} else {
							resetFieldStyles();
							errorMessageText.setVisibility(View.VISIBLE);
							errorMessageText.setText(user.getMessage());
						}
					}
				}
			}
			@Override
			public void failure(RetrofitError error) {
				if(isAdded()) {
					dismissProgressDialog();
					resetFieldStyles();
					errorMessageText.setVisibility(View.VISIBLE);
					errorMessageText.setText(getResources().getString(R.string.server_error));
				}
			}
		});
	}

	/**
	 * Sends the Facebook access token and always logs out of the Facebook session once a response
	 * arrives. Because of that logout, the next Facebook tap starts a fresh login instead of only
	 * logging out.
	 */
	private void submitFacebookLogin(final FacebookGoogleUser userObject) {
		Log.d(logTag, "submitFacebookLogin");
		String afId = AppsFlyerLib.getInstance().getAppsFlyerUID(getActivity());
		ServiceHelper.getService().facebookLogin(userObject.getAuthToken(), 1, afId, ServiceHelper.getServiceUrl(),
				EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), new Callback<User>() {
			@Override
			public void success(User user, Response response) {
				if(isAdded() && user != null) {
					dismissProgressDialog();
					LoginManager.getInstance().logOut();
					if("success".equals(user.getStatus())) {
						AppPreferences.setBoolean("evlaro_first_launch_menu", false);
						// The avatar comes from the Facebook profile, not from the server
						// response.
						user.setAvatar(userObject.getFacebookAvatarUrl());
						final LoginActivity loginActivity = (LoginActivity) getActivity();
						if(user.isNeedLink()) {
							user.setAuthToken(userObject.getAuthToken());
							user.setRequestType("Facebook");
							loginActivity.facebookLogin(user);
						} else {
							AppPreferences.setObject("evlaro_account_user", user, User.class);
							AppPreferences.setString("evlaro_account_authkey", user.getAuthToken());
							AppPreferences.setString("analytics_auth_state", "loggedIn");
							AppPreferences.setString("analytics_auth_method", "facebook");
							if (isAdded()) {
								PushRegistration.registerPushToken(getActivity());
							}
							AnalyticsTracker.trackAuthSuccess(0, "Facebook");
							EvlaroApplication.kochavaTracker.event("registerAccount", user.getName());
							if(loginActivity != null) {
								loginActivity.loginComplete(false);
							}
						}
					} else {
						// As on the Google path, code 21 copies the provider profile into the user
						// and hands it to facebookLogin.
						if(user.getCode() == 21) {
							user.setAuthToken(userObject.getAuthToken());
							user.setEmail(userObject.getEmailAddress());
							user.setName(userObject.getName());
							user.setAvatar(userObject.getFacebookAvatarUrl());
							user.setRequestType("Facebook");
							((LoginActivity) getActivity()).facebookLogin(user);
						} else {
							resetFieldStyles();
							errorMessageText.setVisibility(View.VISIBLE);
							errorMessageText.setText(user.getMessage());
						}
					}
				}
			}
			@Override
			public void failure(RetrofitError error) {
				if(isAdded()) {
					dismissProgressDialog();
					resetFieldStyles();
					errorMessageText.setVisibility(View.VISIBLE);
					errorMessageText.setText(getResources().getString(R.string.server_error));
				}
			}
		});
	}

	/**
	 * Sends the password and email fields, which validateForm refreshed before the uniqueness
	 * check. It closes the dialog that confirmEmailUniqueness opened. On success it stores the
	 * user and auth key, records the registration and registers for push, then passes the account
	 * name to saveCredential, which finishes the login.
	 */
	private void registerWithEvlaro() {
		Log.d(logTag, "registerWithEvlaro");
		String afId = AppsFlyerLib.getInstance().getAppsFlyerUID(getActivity());
		// This sends the trimmed password field, whereas saveCredential reads the untrimmed text
		// from the edit.
		ServiceHelper.getService().userRegister(password, email, 1, afId, ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(), "android",
				ServiceHelper.getVersionCode(), new Callback<User>(){

			@Override
			public void success(User user, Response response) {
				if(isAdded() && user != null) {
					dismissProgressDialog();
					if("success".equals(user.getStatus())) {
						AppPreferences.setBoolean("evlaro_first_launch_menu", false);
						AppPreferences.setObject("evlaro_account_user", user, User.class);
						AppPreferences.setString("evlaro_account_authkey", user.getAuthToken());
						AppPreferences.setString("analytics_auth_state", "loggedIn");
						AppPreferences.setString("analytics_auth_method", "evlaro");
						AppsFlyerLib.getInstance().trackEvent(getContext(), "accountRegistration", null);
						AnalyticsTracker.trackAuthSuccess(1, "Email");
						if (isAdded()) {
							PushRegistration.registerPushToken(getActivity());
						}
						EvlaroApplication.kochavaTracker.event("registerAccount", user.getName());
						Log.d(logTag, "registerWithEvlaro success");
						saveCredential(user.getName());
					} else {
						resetFieldStyles();
						errorMessageText.setVisibility(View.VISIBLE);
						errorMessageText.setText(user.getMessage());
					}
				}
			}

			@Override
			public void failure(RetrofitError error) {
				if(isAdded()) {
					dismissProgressDialog();
					resetFieldStyles();
					errorMessageText.setVisibility(View.VISIBLE);
					errorMessageText.setText(getResources().getString(R.string.server_error));
				}
			}
		});
	}

	/**
	 * If the credentials client is not connected, login finishes at once as a registration.
	 * Otherwise a save that succeeds or fails outright also finishes as a registration. A failure
	 * that needs the user's input launches a resolution with request code 1, and onActivityResult
	 * finishes from there.
	 */
	private void saveCredential(String name) {
		if(!credentialsClient.isConnected()) {
			finishLogin(true);
		}
		else {
			// This local value shadows the field and holds the edit's untrimmed text.
			String password = passwordEdit.getText().toString();
			Credential credential = new Credential.Builder(name).setPassword(password).build();
			if (credentialsClient.isConnected()) {
				Auth.CredentialsApi.save(credentialsClient, credential).setResultCallback(new ResolvingResultCallbacks<Status>(getActivity(), 1) {
					@Override
					public void onSuccess(Status status) {
						finishLogin(true);
					}

					@Override
					public void onUnresolvableFailure(Status status) {
						Log.d(logTag, "Save Failed:" + status);
						finishLogin(true);
					}
				});
			}
		}
	}

	/**
	 * Marks the user as first-time before notifying the host. The preference is written even when
	 * the activity is gone and loginComplete is skipped.
	 */
	private void finishLogin(boolean isRegistration) {
		LoginActivity loginActivity = (LoginActivity) getActivity();
		AppPreferences.setBoolean("evlaro_first_time_user", true);
		if(loginActivity != null) {
			loginActivity.loginComplete(isRegistration);
		}
	}

	/**
	 * Restores the default backgrounds and removes icons from both edits. Typeface and error text
	 * are untouched, so callers set the error message afterwards.
	 */
	private void resetFieldStyles() {
		emailAddressEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_default));
		passwordEdit.setBackground(getResources().getDrawable(R.drawable.edit_box_default));
		emailAddressEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		passwordEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	}

	/**
	 * Accepts only a mostly horizontal left-to-right fling. For example, from (100,500) to
	 * (300,520) the vertical change is 20, which is within 200, and x rises by 200, which is over
	 * 80. With a horizontal velocity over 80, that returns true. Any exception yields false.
	 */
	private class FlingListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
							   float velocityY) {
			boolean result = false;
			try {
				if(Math.abs(e1.getY() - e2.getY()) > 200) result = false;                   //Reject off balanced swipes
				else if((e1.getX() - e2.getX() > 80) && (Math.abs(velocityX) > 80)) result = false; //Reject right to left swipe
				else if((e2.getX() - e1.getX() > 80) && (Math.abs(velocityX) > 80)) result = true; //Accept left to right swipe
			}
			catch(Exception e) {/*Ignore*/}
			return result;
		}
	}


	/**
	 * Cancelling before posting makes quick typing produce one run about a second after the last
	 * change. Typing "abc" queues and removes two runs and leaves only the third.
	 */
	public void rescheduleValidation() {
		handler.removeCallbacks(validationTask);
		scheduleValidation();
	}
	/**
	 * Back listeners and text watchers are attached here. Each text change restarts the validation
	 * timer.
	 */
	private void setupListeners() {
		// IME back clears focus, which fires the focus-change styling. It also resets
		// keyboardShown so the next focus opens the keyboard again.
		passwordEdit.setBackPressedListener(new BackAwareEditText.BackPressedListener() {
			@Override
			public void onImeBack(BackAwareEditText editText) {
				View currentFocus = getActivity().getCurrentFocus();
				if (currentFocus != null) {
					currentFocus.clearFocus();
				}
				keyboardShown = false;
			}
		});
		passwordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				rescheduleValidation();
			}
		});

		emailAddressEdit.setBackPressedListener(new BackAwareEditText.BackPressedListener() {
			@Override
			public void onImeBack(BackAwareEditText editText) {
				View currentFocus = getActivity().getCurrentFocus();
				if (currentFocus != null) {
					currentFocus.clearFocus();
				}
				keyboardShown = false;
			}
		});
		emailAddressEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				rescheduleValidation();
			}
		});
	}

	/**
	 * Both edits start in italic. Focus switches them to regular, and the empty-field error sets
	 * italic again.
	 */
	private void applyTypefaces() {
		screenTitleText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
		screenMessageText.setTypeface(EvlaroApplication.Fonts.openSansRegular);
		emailAddressEdit.setTypeface(EvlaroApplication.Fonts.openSansItalic);
		passwordEdit.setTypeface(EvlaroApplication.Fonts.openSansItalic);
		joinNowText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
		loginText.setTypeface(EvlaroApplication.Fonts.openSansBold);
		haveAccountText.setTypeface(EvlaroApplication.Fonts.openSansRegular);
		withFacebookButton.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
		withGoogleButton.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
	}

	/**
	 * Checks a non-empty password against the length and character-class rules and appends
	 * messages to errors. The first entry is always the requirements header, so errors is never
	 * empty, even when the password passes. Each class pattern matches only its own characters,
	 * so a space satisfies none of the checks. For example, "abcdefg1" has 8
	 * characters but no uppercase letter, so it fails. "Abcdefg1" passes.
	 */
	private boolean validatePassword(String password, List<String> errors) {
		Pattern upperCasePattern = Pattern.compile("[A-Z]");
		Pattern lowerCasePattern = Pattern.compile("[a-z]");
		Pattern digitCasePattern = Pattern.compile("[0-9]");
		boolean isValid = true;
		errors.add(getResources().getString(R.string.password_requirements));
		// The length check and the class check are independent, so "abc" adds both messages after
		// the header.
		if (password.length() < 8) { errors.add(getResources().getString(R.string.password_min_8_chars)); isValid = false; }
		// One message covers all three classes, so "Abcdefgh", which lacks only a digit, gets the
		// same text as a password with no letters.
		if(!upperCasePattern.matcher(password).find() ||
		   !lowerCasePattern.matcher(password).find() ||
		   !digitCasePattern.matcher(password).find()) {
			errors.add(getResources().getString(R.string.password_upper_lower_number_case));
			isValid = false;
		}
		return isValid;
	}
}
