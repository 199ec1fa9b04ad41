/*
 * Runs the sign-up screen. It reads an email, username, password and newsletter choice. As the
 * username is typed it is checked locally and the server is asked whether it is taken. It then
 * submits a registration request and moves on to settings or the main screen. Each username edit
 * enables or disables the submit button and queues a lookup whose answer is shown in an icon. That
 * answer is ignored if the field has changed since. The progress dialog opened for registration is
 * closed on success, on error and when the fragment pauses.
 */
package net.evlaro.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.android.volley.VolleyError;

import java.util.regex.Pattern;

import net.evlaro.android.analytics.MixPanelHelper;
import net.evlaro.android.task.CampaignRequest;
import net.evlaro.android.task.RegisterRequest;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.task.SlickRequest.SlickResults;
import net.evlaro.android.task.UserExistsRequest;
import net.evlaro.android.task.UserExistsRequest.UserDetails;
import net.evlaro.android.util.SlickError;
import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.util.SlickUtils;

public class LoginRegistrationFragment extends SlickFragment implements View.OnClickListener, TextWatcher {
	/**
	 * A username is valid only if the whole text is 3 to 20 letters, digits, dots, hyphens or
	 * underscores, because matches() must cover every character: "jo_e.9" passes, "jo" is too
	 * short and "jo e" fails on the space.
	 */
	private static final Pattern usernameCheck = Pattern.compile("^[A-Za-z0-9.\\-_]{3,20}");
	
	private EditText email;
	private EditText username;
	private EditText password;
	private CheckBox newsletter;
	
	/**
	 * Shows lookup progress, then an available or taken icon; it is hidden when there is nothing
	 * to check.
	 */
	private ImageView availableIcon;
	private View submitButton;
	/**
	 * Kept per fragment instance, so repeated resumes send the campaign request once.
	 */
	private boolean campaignSent;
	
	/**
	 * Lookup answers can arrive out of order, so one is shown only when its searched name still
	 * equals the field text, ignoring case; an answer for "ann" is dropped once the field reads
	 * "anna".
	 */
	private SlickResults<UserDetails> userExistsResult = new SlickResults<UserDetails>() {
		@Override
		public void onResult(UserDetails result, boolean cached) {
			if ((result.searchedUsername != null) && result.searchedUsername.equalsIgnoreCase(username.getText().toString())) {
				availableIcon.clearAnimation();
				
				// A free name that breaks the pattern, such as "a b c", still gets the taken icon,
				// so the available icon appears only for names the submit button would accept.
				if (!result.exists && usernameCheck.matcher(username.getText()).matches())
					availableIcon.setImageResource(R.drawable.login_user_available);
				else
					availableIcon.setImageResource(R.drawable.login_user_exists);
				
				availableIcon.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// A failed lookup hides the icon rather than showing either availability state.
			availableIcon.setVisibility(View.INVISIBLE);
		}
	};
	
	@Override
	public void onViewCreated(View frag, Bundle savedInstanceState) {
		super.onViewCreated(frag, savedInstanceState);
		
		email = (EditText) frag.findViewById(R.id.login_field_email);
		username = (EditText) frag.findViewById(R.id.login_field_username);
		password = (EditText) frag.findViewById(R.id.login_field_password);
		password.setOnEditorActionListener(new OnEditorActionListener() {		
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Either the keyboard's Done action or an Enter key-down submits, but only while
				// the button is enabled, that is while the username is valid; returning true marks
				// the action handled even when nothing is sent.
				if ((actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
						&& (event.getAction() == KeyEvent.ACTION_DOWN))) {
					if (submitButton.isEnabled())
						startRegistration();
					
					return true;
				}
				
				return false;
			}
		});
		availableIcon = (ImageView) frag.findViewById(R.id.login_link_available);
		username.addTextChangedListener(this);
		newsletter = (CheckBox) frag.findViewById(R.id.login_register_newsletter);
		
		TextView finePrint = (TextView) frag.findViewById(R.id.login_register_fineprint);
		finePrint.setText(Html.fromHtml(getString(R.string.login_register_fineprint)));
		finePrint.setOnClickListener(this);
		
		submitButton = frag.findViewById(R.id.login_register_submit);
		submitButton.setOnClickListener(this);
		// Set from the current text, so a restored username leaves the button in the right state
		// before any edit.
		submitButton.setEnabled(usernameCheck.matcher(username.getText()).matches());
		
		frag.findViewById(R.id.login_register_footer).setOnClickListener(this);
		
		frag.findViewById(R.id.login_register_fineprint).setOnClickListener(this);
		
		logEvent("ViewLogin", false);
		MixPanelHelper.trackViewScreen("login");
		MixPanelHelper.trackViewRegistrationScreen();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Closes any open progress dialog so it does not outlive the paused screen.
		cancelDialog();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Intent intent = getActivity().getIntent();
		
		// A campaign request is sent only when the launching intent carries either attribution
		// extra, and only once per fragment; all extras are passed on.
		if (!campaignSent && (intent.hasExtra("referrer") || intent.hasExtra("utm_source"))) {
			campaignSent = true;
			queueRequest(new CampaignRequest(intent.getExtras()), false);
		}
	}
	
	@Override
	protected int getMenuId() {
		return 0;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.login_register_evlaro;
	}

	@Override
	protected void refreshData() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.login_register_submit:
				// Reached only while the button is enabled, since a disabled view gets no clicks,
				// so the username matches the pattern here.
				logEvent("LoggingIn", "LoginType", "SDLogin", false);
				startRegistration();
				break;
			case R.id.login_register_fineprint:
				SlickUtils.startUrlIntent(getActivity(), "http://shop.example/legal.php");
				break;
			case R.id.login_register_footer:
				((LoginActivity) getActivity()).startInitialLogin();
				break;
		}
	}
	
	/**
	 * Does nothing once detached. A user whose new-user settings have not been viewed gets the
	 * preference flag set and is sent to settings with the same flag as an extra, and everyone
	 * else goes to the main screen. The current activity is finished in both cases.
	 */
	private void startMainActivity() {
		Activity activity = getActivity();
		
        if (activity != null) {
			if (!SlickPreferences.newuserSettingsViewed) {
				SlickPreferences.setBoolean("evlaro_newuser_settingsflag", true);
			
				startActivity(new Intent(getActivity(), SettingsActivity.class)
					.putExtra("evlaro_newuser_settingsflag", true)
				);
			}
			else
				startActivity(new Intent(activity, MainActivity.class));
			
			activity.finish();
		}
	}
	
	private void startRegistration() {
		// The dialog stays up until one of the callbacks below or onPause cancels it.
		createDialog(getString(R.string.login_registering), getString(R.string.login_message_pleasewait));
		
		queueRequest(new RegisterRequest(
				email.getText().toString(),
				username.getText().toString(),
				password.getText().toString(),
				newsletter.isChecked(),
				new SlickResults() {
					@Override
					public void onResult(Object result, boolean cached) {
						cancelDialog();
						
						// The callback can arrive after the fragment is detached, so the host is
						// told only while still attached; startMainActivity makes the same check.
						if (getActivity() != null)
							((LoginActivity) getActivity()).onUserRegistered(null, null);
						MixPanelHelper.trackSignUp("Email");
						startMainActivity();
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						cancelDialog();
					}
				}
			)
		);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Do nothing
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs on every edit. The button follows the pattern, while a lookup starts at three
		// characters even for names the pattern rejects, such as 25-character ones.
		submitButton.setEnabled(usernameCheck.matcher(s).matches());
		
		if (!TextUtils.isEmpty(s) && (s.length() > 2)) {
			availableIcon.setVisibility(View.VISIBLE);
			availableIcon.setImageResource(R.drawable.inline_progress_link);
			availableIcon.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.progress_login_user));
			
			// One request per edit; stale answers are filtered in userExistsResult.
			queueRequest(new UserExistsRequest(s.toString(), userExistsResult));
		}
		else {
			// Below three characters any running progress animation is stopped and the icon
			// hidden.
			availableIcon.clearAnimation();
			availableIcon.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onFailure(SlickRequest request, VolleyError error) {
		// Only errors marked for display get a titled alert with their message; every other
		// failure goes to the base class.
		if ((error instanceof SlickError) && ((SlickError) error).shouldDisplayErrorMessage()) {
			new AlertDialog.Builder(getActivity())
				.setTitle(R.string.login_register_error)
				.setMessage(error.getMessage())
				.setNeutralButton(R.string.login_register_ok, null)
			.show();
		}
		else
			super.onFailure(request, error);
	}
}
