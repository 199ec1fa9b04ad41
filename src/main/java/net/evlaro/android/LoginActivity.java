/*
 * Runs the sign-in screen. On create it adds the initial login fragment, fetches an API key if
 * none is stored and then the app settings, registers the Facebook callback manager and builds the
 * Google+ client. Fragments call the public start methods, which swap fragments into one
 * container, or start a social login. A Google+ connection fetches an OAuth token on a background
 * task and posts it in a LoginRequest, while Facebook results pass through onSessionStateChange
 * into a LoginRequest of their own. Tokens, the Facebook session and the last failed
 * ConnectionResult are shared fields that the getters expose to the link fragment, and each
 * successful path ends in startMainActivity.
 */
package net.evlaro.android;

import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.kochava.android.tracker.Feature;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.quaderix.fastlibrary.request.FastVolley;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.evlaro.android.task.APIKeyRequest;
import net.evlaro.android.task.AppSettingRequest;
import net.evlaro.android.task.AppSettingRequest.SlickAppSettings;
import net.evlaro.android.task.GoogleIDRequest;
import net.evlaro.android.task.LoginRequest;
import net.evlaro.android.task.LoginRequest.LoginResult;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.task.SlickRequest.SlickResults;
import net.evlaro.android.util.SlickPreferences;

import org.json.JSONObject;

/**
 * Login screen that hosts the sign-in fragments and drives three paths: Google+ through
 * PlusClient, Facebook through the LoginManager, and the app's own account. Each social path ends in a
 * LoginRequest whose result either finishes login or routes to the account-link fragment.
 */
public class LoginActivity extends SlickActivity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

    /**
     * Built once in onCreate and disconnected in onStop; it only connects again through
     * startGoogleLogin, onActivityResult or the retry paths.
     */
    PlusClient gPlusClient;
    /**
     * Written by the background token task and read later in onPostExecute; it is cleared on
     * disconnect, on token failure and on sign-out, and hasGoogleSession reports whether it is
     * non-empty.
     */
    String gpAuthToken;
    /**
     * Shared by both resolution launches and the recoverable-auth intent, so onActivityResult
     * handles all three with one case.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 101;
    /**
     * Last failed connection, kept so startGoogleLogin can launch its resolution instead of
     * connecting blindly; it is set to null once resolved or before a retry.
     */
    private ConnectionResult mConnectionResult;

    /**
     * Must receive onActivityResult, or LoginManager results never reach the callback below.
     */
    private CallbackManager fbCallbacks;

	/**
	 * Set when a Facebook login succeeds and cleared when it ends. hasFacebookSession also
	 * requires this to be non-empty, not just a valid token.
	 */
	private String fbToken = null;
    private String fbId = null;
    /**
     * Last token given to onSessionStateChange, null after a cancel or an error; while it is
     * non-null, a new login or cancelSocialLink logs out first.
     */
    private AccessToken fbSession = null;

    /**
     * Every Facebook login result goes through onSessionStateChange.
     */
    private FacebookCallback<com.facebook.login.LoginResult> callback = new FacebookCallback<com.facebook.login.LoginResult>() {
        @Override
        public void onSuccess(com.facebook.login.LoginResult result) {
            onSessionStateChange(result.getAccessToken(), null);
        }

        @Override
        public void onCancel() {
            // A cancel passes null, so the token is cleared without logging any exception.
            onSessionStateChange(null, null);
        }

        @Override
        public void onError(FacebookException exception) {
            onSessionStateChange(null, exception);
        }
    };

	@Override
	protected int getLayoutId() {
		return R.layout.login_activity;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        // The initial fragment is added only when the manager holds none, so a restored fragment
        // stack survives recreation instead of being replaced.
        List<Fragment> frags = getSupportFragmentManager().getFragments();
        if(frags == null || frags.size() == 0) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(0,0,R.anim.fragment_in_left,R.anim.fragment_out_right)
                    .replace(R.id.login_fragment_container, new LoginFragment(), "login_initial")
                    .commitAllowingStateLoss();
        }

        // Settings need an API key: with none stored, the key request runs first and apiKeyResult
        // queues the settings request; otherwise settings are fetched at once.
        if (TextUtils.isEmpty(SlickPreferences.evlaro_api_key)) {
            FastVolley.queueRequest(new APIKeyRequest(this, apiKeyResult).build());
        } else {
            FastVolley.queueRequest(new AppSettingRequest(false, appSettingResults).build());
        }

        fbCallbacks = CallbackManager.Factory.create();
        // Paired with unregisterCallback in onDestroy.
        LoginManager.getInstance().registerCallback(fbCallbacks, callback);

        // The activity is both connection and failure listener, so onConnected and
        // onConnectionFailed carry Google sign-in forward; these scopes match the oauth2 scope
        // string built in startLoginGooglePlus.
        gPlusClient = new PlusClient.Builder(this, this, this)
                .setActions("http://schemas.google.com/AddActivity")
                .setScopes("https://www.googleapis.com/auth/plus.login", "https://www.googleapis.com/auth/userinfo.email")
                .build();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(!SlickPreferences.first_launch_tutorial_shown) {
            SlickPreferences.setBoolean("evlaro_first_launch_tutorial", true);
            startTutorial();
        }
	}

    @Override
    public void onStop() {
        super.onStop();
        // Nothing reconnects on start; startGoogleLogin connects on demand.
        gPlusClient.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LoginManager.getInstance().unregisterCallback(fbCallbacks);
    }

	public void startNormalLogin(){
        // Each pushed fragment gets a back-stack entry, so Back returns to the initial fragment
        // and startInitialLogin can pop them all.
        getSupportFragmentManager().beginTransaction()
            .setCustomAnimations(R.anim.fragment_in_right,R.anim.fragment_out_left,R.anim.fragment_in_left,R.anim.fragment_out_right)
            .replace(R.id.login_fragment_container, new LoginNormalFragment(), "login_normal")
            .addToBackStack("normal_login")
            .commit();
	}

    /**
     * linkType is 1 from the Facebook callbacks and 2 from the Google ones. It runs from request
     * callbacks that may fire after state is saved, hence commitAllowingStateLoss, which does not
     * throw there as commit would.
     */
    public void startSocialLink(String username, String avatar, int slickId, int linkType) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fragment_in_right,R.anim.fragment_out_left,R.anim.fragment_in_left,R.anim.fragment_out_right)
                .replace(R.id.login_fragment_container, LoginLinkFragment.linkAccount(username, avatar, slickId, linkType), "login_social_link")
                .addToBackStack("link_login")
                .commitAllowingStateLoss();
    }

	public void startRegistration(){
        getSupportFragmentManager().beginTransaction()
            .setCustomAnimations(R.anim.fragment_in_right,R.anim.fragment_out_left,R.anim.fragment_in_left,R.anim.fragment_out_right)
            .replace(R.id.login_fragment_container, new LoginRegistrationFragment(), "login_registration")
            .addToBackStack("registration")
            .commit();
	}

    public void startTutorial(){
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fragment_in_right,R.anim.fragment_out_left,R.anim.fragment_in_left,R.anim.fragment_out_right)
                .replace(R.id.login_fragment_container, new LoginTutorialFragment(), "login_tutorial")
                .addToBackStack("tutorial")
                .commit();
    }
    
	public void startInitialLogin(){
		FragmentManager fragMan = getSupportFragmentManager();
		// Pops one entry at a time until none remain, leaving the initial fragment, which was
		// added without a back-stack entry.
		while(fragMan.getBackStackEntryCount() > 0){
			fragMan.popBackStackImmediate();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to Facebook first, since its login also returns here; the Google
		// resolution code is handled after.
		fbCallbacks.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_RESOLVE_ERR:
                // On success the stored failure is dropped and the client reconnects, which leads
                // back to onConnected; a cancelled resolution just closes the wait dialog.
                if (resultCode == RESULT_OK) {
                    mConnectionResult = null;
                    gPlusClient.connect();
                } else {
                    cancelDialog();
                }
                break;
        }

	}

    private void startMainActivity(){
        // With from_dialog set, the activity only finishes and opens nothing.
        if(getIntent().getBooleanExtra("from_dialog", false)) {
            finish(); 
        } else {
            // The first time, the flag is set and the settings screen opens with the new-user
            // extra in place of the main screen.
            if (SlickPreferences.newuserSettingsViewed) {
                startActivity(new Intent(this, MainActivity.class));
            } else {
                SlickPreferences.setBoolean("evlaro_newuser_settingsflag", true);
                startActivity(new Intent(this, SettingsActivity.class).putExtra("evlaro_newuser_settingsflag", true));
            }
            finish();
        }
    }

    private SlickResults apiKeyResult = new SlickResults() {
        @Override
        public void onResult(Object result, boolean notModified) {
            // The settings request is queued whatever the key result holds; a key error does
            // nothing.
            FastVolley.queueRequest(new AppSettingRequest(false, appSettingResults).build());
        }

        @Override
        public void onErrorResponse(VolleyError error) {

        }
    };

    private SlickResults<SlickAppSettings> appSettingResults = new SlickResults<SlickAppSettings>() {
        @Override
        public void onResult(SlickAppSettings result, boolean notModified) {
            // Install tracking is set up each time settings arrive.
            trackInstall();
            if (result.showSplash) {
                startActivity(new Intent(LoginActivity.this, WebkitActivity.class).putExtra("webkit_html", result.splashHtml));
            }
            // True unless both flags are set; e.g. loginRequired true and loginRequiredNewUser
            // false still refreshes the fragment, which reads its own flags from SlickPreferences.
            // The resumed check keeps it from touching a fragment whose views may not be in use.
            if (!result.loginRequired || !result.loginRequiredNewUser){
                Fragment loginFrag = getSupportFragmentManager().findFragmentByTag("login_initial");
                if(loginFrag instanceof LoginFragment && loginFrag.isResumed()){
                    ((LoginFragment)loginFrag).updateLoginRequired();
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {

        }
    };

	public void startFacebookLogin(){
        // On later attempts, the previous session's token is cleared before a new login starts.
        if(fbSession != null){
            LoginManager.getInstance().logOut();
        }
        AccessToken session = AccessToken.getCurrentAccessToken();
        // When a valid token exists, no login is shown. The state change handles the open
        // session.
        if(session != null && !session.isExpired()){
            onSessionStateChange(session, null);
        } else {
            debugLogI("FB: OPENING...");
            logEvent("LoggingIn", "LoginType", "FacebookLogin", false);
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
        }
	}

    /**
     * Handles the reply to the googleAuth request. Without a link step, a Google id request
     * follows, and the main screen opens whether that request succeeds or fails.
     */
    SlickResults<LoginResult> googleLoginResult = new SlickResults<LoginResult>(){
        @Override
        public void onResult(LoginResult result, boolean cached) {
            cancelDialog();
            if(result.linkSocialAccount){
                startSocialLink(result.linkUsername, result.linkAvatar, result.slickUserId, 2);
            } else {
                //log into evlaro for google user
                queueRequest(new GoogleIDRequest(gpAuthToken, new SlickRequest.SlickResults<String>() {
                    @Override
                    public void onResult(String response, boolean notModified) {
                        onUserLogin(null, response);
                        startMainActivity();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //allow login even if the google id request fails
                        onUserLogin(null, null);
                        startMainActivity();
                    }
                }));
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            cancelDialog();
            // An unknown user goes to the link fragment with nothing prefilled; any other error
            // resets the client and its stored account and token, then reconnects.
            if(error instanceof LoginRequest.UserDoesNotExistError){
                startSocialLink(null, null, 0, 2);
            } else {
				mConnectionResult = null;
				gpAuthToken = null;
				gPlusClient.clearDefaultAccount();
				gPlusClient.disconnect();
				gPlusClient.connect();
			}
        }
    };

    /**
     * Same shape as the Google handler with link type 1; on other errors an open Facebook session
     * is logged out.
     */
    private SlickResults<LoginResult> facebookLoginResult = new SlickResults<LoginResult>() {
        @Override
        public void onResult(LoginResult result, boolean notModified) {
            cancelDialog();
            if(result.linkSocialAccount){
                startSocialLink(result.linkUsername, result.linkAvatar, result.slickUserId, 1);
            } else {
                //log into evlaro for fb user
                onUserLogin(fbId, null);
                startMainActivity();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            cancelDialog();
            if(error instanceof LoginRequest.UserDoesNotExistError){
                startSocialLink(null, null, 0, 1);
            } else if(fbSession != null) {
                LoginManager.getInstance().logOut();
            }
        }
    };

	/**
	 * Stores the session first, so hasFacebookSession and the logout checks see the latest state.
	 * A non-null session saves its token and either opens the main screen, when an app auth key is
	 * already stored, or shows a dialog and sends facebookAuth; a null one clears the token. Any
	 * exception is logged in both cases.
	 */
	private void onSessionStateChange(AccessToken session, Exception exception) {
        fbSession = session;
        debugLogE("session: " + session);

        if(session != null){
            debugLogI( "Logged in...");
            fbToken = session.getToken();

			GraphRequest.newMeRequest(session, new GraphRequest.GraphJSONObjectCallback() {
				@Override
				public void onCompleted(JSONObject user, GraphResponse response) {
					try {
						if (!isFinishing()) {
                            fbId = user.optString("id");
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			debugLogI("FB: OPENED...");
            if(SlickPreferences.account_authkey != null){
                debugLogI("Already Logged in...");
                startMainActivity();
            } else {
                createDialog(getString(R.string.login_message), null);
                queueRequest(LoginRequest.facebookAuth(fbToken, null, facebookLoginResult));
            }
		} else {
			fbToken = null;
			debugLogI("Logged out...");
		}

		if (exception != null) {
			logE("FB Exception: " + exception.getMessage());
			exception.printStackTrace();
		}
	}

    private Feature kochavaTracker;
    private void trackInstall() {
        // Tracking starts only when an anonymous uid exists. If it is absent, kochavaTracker stays null
        // and the login and registration events are silently skipped.
        if(!TextUtils.isEmpty(SlickPreferences.anon_uid)){
            HashMap<String, Object> options = new HashMap<String, Object>();
            options.put("kochava_app_id", "YOUR_KOCHAVA_APP_ID");
            options.put("identity_link", SlickPreferences.anon_uid);
            kochavaTracker = new Feature(this, options);
        }
    }

    /**
     * Both ids are ignored; only the stored username goes into the event, and nothing is sent when
     * tracking was never set up.
     */
    public void onUserLogin(String facebookId, String googleId){
        if(kochavaTracker != null){
            kochavaTracker.event("login", SlickPreferences.account_username);
        }
    }

    public void onUserRegistered(String facebookId, String googleId){
        if(kochavaTracker != null){
            kochavaTracker.event("registerAccount", SlickPreferences.account_username);
        }
    }

    @Override
    protected int getMenuLayout() {
        return 0;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // A completed connection always moves straight on to fetching a token.
        startLoginGooglePlus();
    }

    /**
     * Any open dialog is closed before the wait dialog is shown, so only one is on screen.
     * getToken blocks, so it runs in doInBackground. IOException and GoogleAuthException null the
     * token and call publishProgress, whose onProgressUpdate shows the error dialog on the UI
     * thread. A recoverable exception launches its consent intent under REQUEST_CODE_RESOLVE_ERR,
     * whose success reconnects and starts this method again.
     */
    private void startLoginGooglePlus() {
        cancelDialog();
        createDialog("Please Wait", "Signing in...");
        debugLogI("LOGGED IN G+: " + gPlusClient.getAccountName());

        AsyncTask<Void, Void, Void> gpTokenRequest = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Yields "oauth2:" followed by the two scope URLs separated by one space, the form
                // getToken takes for several scopes.
                String scopes = "oauth2:" + "https://www.googleapis.com/auth/plus.login" + " https://www.googleapis.com/auth/userinfo.email";
			try {
				gpAuthToken = GoogleAuthUtil.getToken(LoginActivity.this, gPlusClient.getAccountName(), scopes);
            } catch (IOException transientEx) {
                // network or server error, the call is expected to succeed if you try again later.
                // Don't attempt to call again immediately - the request is likely to
                // fail, you'll hit quotas or back-off.
                gpAuthToken = null;
                publishProgress();
                return null;
            } catch (UserRecoverableAuthException e) {
                // Recover
                startActivityForResult(e.getIntent(), REQUEST_CODE_RESOLVE_ERR);
                return null;
            } catch (GoogleAuthException authEx) {
                gpAuthToken = null;
                publishProgress();
                return null;
            }
            debugLogI("G+ TOKEN FOUND");
                return null;
            }
            @Override
            protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
                cancelDialog();
                trackError("Error. Google Plus Login.");
            createSimpleDialog(getString(R.string.login_error), getString(R.string.login_google_generic_error), getString(R.string.login_register_ok));
            }
            @Override
            protected void onPostExecute(Void result) {
                // Error paths leave the token null, so no login request is sent after a failure.
                if(!TextUtils.isEmpty(gpAuthToken)){
                    queueRequest(LoginRequest.googleAuth(gpAuthToken, SlickPreferences.anon_uid, googleLoginResult));
                }
			}
        };
        if (!(gpTokenRequest instanceof AsyncTask)) {
            gpTokenRequest.execute(new Void[]{});
        } else {
            AsyncTaskInstrumentation.execute((AsyncTask) gpTokenRequest, (Object[]) new Void[]{});
        }
    }

    @Override
    public void onDisconnected() {

        debugLogI("G+ disconnected.");
        // Clearing the token makes hasGoogleSession false once the client drops.
        gpAuthToken = null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        debugLogE("G+ onConnectionFailed " + connectionResult.toString());
        // A resolution is launched only while a dialog is showing, as startGoogleLogin sets one up
        // before connect; otherwise the failure is just stored below.
        if(dialogIsShowing()){
            if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult(LoginActivity.this, REQUEST_CODE_RESOLVE_ERR);
                } catch (IntentSender.SendIntentException e) {
                    // Try connecting again.
                    gPlusClient.connect();
                    cancelDialog();
                }
            } else {
                cancelDialog();
            }
        }
        // Stored even after a resolution starts; onActivityResult clears it when the resolution
        // succeeds.
        mConnectionResult = connectionResult;
    }

	private void closeGPSession(){
		// Does nothing when not connected; otherwise it clears the account and token, then
		// connects again.
		if(gPlusClient.isConnected()){
			gPlusClient.clearDefaultAccount();
			gPlusClient.disconnect();
			gpAuthToken = null;
			debugLogI("G+ Signed out.");
			gPlusClient.connect();
		}
	}

    public void startGoogleLogin(){
        // Three cases: connected fetches a token now; no stored failure shows a dialog and
        // connects, and the callbacks continue; a stored failure launches its resolution, and if
        // that cannot start the failure is dropped and a plain connect follows.
        if (gPlusClient.isConnected()) {
            startLoginGooglePlus();
        } else {
            if (mConnectionResult == null) {
                createDialog("Please Wait", "Signing in...");
                gPlusClient.connect();
            } else {
                try {
                    mConnectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
                } catch (IntentSender.SendIntentException e) {
                    // Try connecting again.
                    mConnectionResult = null;
                    gPlusClient.connect();
                }
            }
        }
    }

	public void cancelSocialLink(){
		// Ends both social sessions before returning to the initial fragment.
		closeGPSession();
		if(fbSession != null) LoginManager.getInstance().logOut();
		startInitialLogin();
	}

	public boolean hasFacebookSession(){
		// A token that has not expired is not enough: fbToken must also be non-empty.
		return fbSession != null && !fbSession.isExpired() && !TextUtils.isEmpty(fbToken);
	}

	public void queryFacebookUser(GraphRequest.GraphJSONObjectCallback callback){
		// Without a session the request is not sent and the callback is never called.
		if(hasFacebookSession()){
			GraphRequest.newMeRequest(fbSession, callback).executeAsync();
		}
	}

	public String getFacebookAuth(){
		return fbToken;
	}

	public boolean hasGoogleSession(){
		return (!TextUtils.isEmpty(gpAuthToken));
	}

	public String getGoogleAuth(){
		return gpAuthToken;
	}

	public Person getGoogleUserInfo(){
		// Returns null while not connected.
		return (gPlusClient.isConnected()) ? gPlusClient.getCurrentPerson() : null;
	}

    public void socialLinkComplete(String facebookId, String googleId){
		// Finishing a link counts as a registration, not a login, for tracking.
		onUserRegistered(facebookId, googleId);
        startMainActivity();
    }

    public String getGoogleEmail() {
        return gPlusClient.getAccountName();
    }

    public void skipLogin() {
        // The bypass preference is written before leaving, so the main screen opens without an
        // account.
        SlickPreferences.setBoolean("evlaro_login_new_user_bypass", true);
        startMainActivity();
    }
}
