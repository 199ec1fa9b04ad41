/*
 * Signs a user in with a username and password, started by the submit button or by the keyboard's
 * done or Enter key on the password field. On success it notifies the activity, then opens the
 * settings screen for a user who has not yet viewed it or the main screen otherwise, and closes
 * the login activity. On resume, referral or campaign extras in the launch intent are reported
 * once per fragment instance. Failed requests marked for display are shown in a dialog.
 */
package net.evlaro.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;

import net.evlaro.android.analytics.MixPanelHelper;
import net.evlaro.android.task.CampaignRequest;
import net.evlaro.android.task.LoginRequest;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.util.SlickError;
import net.evlaro.android.util.SlickPreferences;

public class LoginNormalFragment extends SlickFragment implements View.OnClickListener{
    private EditText username, password;
    /**
     * Set in onResume once the campaign request is queued; the flag lives only in this instance.
     */
    private boolean campaignSent;

    @Override
    public void onViewCreated(View frag, Bundle savedInstanceState) {
        super.onViewCreated(frag, savedInstanceState);

        username = (EditText) frag.findViewById(R.id.login_field_username);
        password = (EditText) frag.findViewById(R.id.login_field_password);

        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Enter counts only on its key-down event, so one press starts a single login; IME
                // actions can arrive with a null event, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    startLogin();
                    handled = true;
                }
                // Returning false lets other keys and actions keep their default handling.
                return handled;
            }
        });

        frag.findViewById(R.id.login_normal_submit).setOnClickListener(this);
        TextView register = (TextView) frag.findViewById(R.id.login_normal_register);
        register.setOnClickListener(this);
        SpannableString regText = new SpannableString(getString(R.string.login_normal_register));
        regText.setSpan(new UnderlineSpan(), 0, regText.length(), 0);
        register.setText(regText);

        logEvent("ViewLogin", false);
        MixPanelHelper.trackViewScreen("login");
    }

    @Override
    public void onPause(){
        super.onPause();
        // Closes any wait dialog so it does not outlive the screen.
        cancelDialog();
    }

    @Override
    protected void refreshData() {}

    @Override
    public void onResume() {
        super.onResume();
        Intent launch = getActivity().getIntent();
        // Launch intents that carry referral or UTM extras are reported through a campaign
        // request, only once per fragment.
        if(!campaignSent && (launch.hasExtra("referrer") || launch.hasExtra("utm_source"))){
            campaignSent = true;
            queueRequest(new CampaignRequest(launch.getExtras()),false);
        }
    }

    @Override
    protected int getMenuId() {
        return 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.login_normal;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.login_normal_submit:
                logEvent("LoggingIn", "LoginType", "SDLogin", false);
                this.startLogin();
                break;
            case R.id.login_normal_register:
                ((LoginActivity)getActivity()).startInitialLogin();
                break;
            default:
                break;
        }
    }

    private void startMainActivity(){
        Activity act = getActivity();

        if(act != null) {
            // Users who have not viewed settings are sent there with the flag extra; everyone else
            // goes to the main screen.
            if (!SlickPreferences.newuserSettingsViewed) {
                SlickPreferences.setBoolean("evlaro_newuser_settingsflag", true);
                startActivity(new Intent(getActivity(), SettingsActivity.class).putExtra("evlaro_newuser_settingsflag", true));
            } else {
                startActivity(new Intent(act, MainActivity.class));
            }
            // Finishing the login activity keeps back navigation from returning to it.
            act.finish();
        }
    }

    private void startLogin(){
        // The dialog is closed by the result callbacks below or by the base failure handling.
        createDialog(getString(R.string.login_message), getString(R.string.login_message_pleasewait));
        queueRequest(new LoginRequest(username.getText().toString(), password.getText().toString(), new SlickRequest.SlickResults<LoginRequest.LoginResult>() {
            @Override
            public void onResult(LoginRequest.LoginResult result, boolean cached) {
                cancelDialog();
                // The activity may be gone by the time the request finishes; startMainActivity
                // makes the same check.
                if (getActivity() != null) {
                    ((LoginActivity) getActivity()).onUserLogin(null, null);
                }
                startMainActivity();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                cancelDialog();
            }
        }));
    }

    @Override
    public void onFailure(SlickRequest request, VolleyError e) {
        // Errors flagged for display show their message in a dialog, and others go to the base
        // handling; the wait dialog is closed by the request's onErrorResponse, not here.
        if(e instanceof SlickError && ((SlickError)e).shouldDisplayErrorMessage()){
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.login_register_error)
                    .setMessage(e.getMessage())
                    .setNeutralButton(R.string.login_register_ok, null)
                    .show();
        }else{
            super.onFailure(request, e);
        }
    }
}
