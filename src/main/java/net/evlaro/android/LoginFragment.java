/*
 * Shows the first sign-in screen, whose buttons hand off to LoginActivity for Google, Facebook,
 * registration, normal login, the tutorial and skipping login. On each resume it either starts a
 * task through the activity when no API key is stored or, once per fragment, forwards campaign
 * extras from the launching intent. It then sets the bypass button and help text from the
 * login-required preferences, and LoginActivity calls updateLoginRequired again when settings
 * arrive. Failures flagged for display show an alert; others go to the base handler.
 */
package net.evlaro.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;

import net.evlaro.android.analytics.MixPanelHelper;
import net.evlaro.android.task.CampaignRequest;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.util.SlickError;
import net.evlaro.android.util.SlickPreferences;

public class LoginFragment extends SlickFragment implements View.OnClickListener {

    private TextView loginBypassButton;
    private TextView loginTutorialButton;
    /**
     * Held per instance, so a recreated fragment may send the campaign request again.
     */
    private boolean campaignSent;

	@Override
	protected int getMenuId() {
		return 0;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.login_register_initial;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		v.findViewById(R.id.login_google_button).setOnClickListener(this);
		v.findViewById(R.id.login_facebook_button).setOnClickListener(this);
		v.findViewById(R.id.login_evlaro_button).setOnClickListener(this);
        loginBypassButton = ((TextView)v.findViewById(R.id.login_registration_bypass));
        SpannableString bypassText = new SpannableString(getString(R.string.login_registration_bypass));
        // The span covers index 0 to the full length, so the whole label is underlined like a
        // link.
        bypassText.setSpan(new UnderlineSpan(), 0, bypassText.length(), 0);
        loginBypassButton.setText(bypassText);
        loginBypassButton.setOnClickListener(this);
        loginTutorialButton = ((TextView)v.findViewById(R.id.login_registration_help));
        loginTutorialButton.setOnClickListener(this);
        TextView normalLogin = (TextView)v.findViewById(R.id.login_normal_button);
        normalLogin.setOnClickListener(this);
        SpannableString login = new SpannableString(getString(R.string.login_social_normal_account));
        login.setSpan(new UnderlineSpan(), 0, login.length(), 0);
        normalLogin.setText(login);

        logEvent("ViewLogin", false);

        MixPanelHelper.trackViewScreen("login");
        MixPanelHelper.trackViewRegistrationScreen();
	}

    @Override
    public void onPause() {
        super.onPause();
        // Closes any dialog once the fragment leaves the foreground.
        cancelDialog();
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getActivity().getIntent();
        // With no API key, a task is started through the activity, and campaign data is not sent
        // on this pass. Referrer and utm extras are forwarded only when a key is already present,
        // and only once per fragment.
        if(SlickPreferences.evlaro_api_key == null){
            getSlickActivity().startTask(this, 807, 0,0);
        } else if(!campaignSent && (intent.hasExtra("referrer") || intent.hasExtra("utm_source"))){
            campaignSent = true;
            queueRequest(new CampaignRequest(intent.getExtras()), false);
        }

        // Runs on every resume so the button and help text follow the current preferences.
        updateLoginRequired();
    }

    @Override
	protected void refreshData() {

	}

    public void updateLoginRequired(){
        // Login counts as required when login_required is set and either new users are also
        // required or this user is not new; e.g. required true, new-user flag false and
        // is_new_user true shows the bypass button.
        if(SlickPreferences.login_required && (SlickPreferences.login_required_new_users || !SlickPreferences.is_new_user)){
            loginBypassButton.setVisibility(View.GONE);
            SpannableString regText = new SpannableString(getString(R.string.login_why_registration_required));
            regText.setSpan(new UnderlineSpan(), 0, regText.length(), 0);
            loginTutorialButton.setText(regText);
        } else {
            loginBypassButton.setVisibility(View.VISIBLE);
            SpannableString regText = new SpannableString(getString(R.string.login_why_registration_tutorial));
            regText.setSpan(new UnderlineSpan(), 0, regText.length(), 0);
            loginTutorialButton.setText(regText);
        }
    }

	@Override
	public void onClick(View v) {
		// Each case casts the host to LoginActivity, so this fragment only works inside that
		// activity.
		switch(v.getId()){
		case R.id.login_google_button:
            MixPanelHelper.trackRegister("Google+");
			((LoginActivity)getActivity()).startGoogleLogin();
			break;
		case R.id.login_facebook_button:
            MixPanelHelper.trackRegister("Facebook");
			((LoginActivity)getActivity()).startFacebookLogin();
			break;
		case R.id.login_evlaro_button:
            MixPanelHelper.trackRegister("Email");
			((LoginActivity)getActivity()).startRegistration();
			break;
		case R.id.login_normal_button:
            MixPanelHelper.trackEmailLogin();
			((LoginActivity)getActivity()).startNormalLogin();
			break;
        case R.id.login_registration_help:
            MixPanelHelper.trackWhyRegister();
            ((LoginActivity)getActivity()).startTutorial();
            break;
        case R.id.login_registration_bypass:
            ((LoginActivity)getActivity()).skipLogin();
            break;
		}

	}
    @Override
    public void onFailure(SlickRequest request, VolleyError error) {

        // Only a SlickError that asks for display shows its message in an alert; every other error
        // goes to the base handling.
        if(error instanceof SlickError && ((SlickError)error).shouldDisplayErrorMessage()){
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.login_register_error)
                    .setMessage(error.getMessage())
                    .setNeutralButton(R.string.login_register_ok, null)
                    .show();
        } else {
            super.onFailure(request, error);
        }
    }
}
