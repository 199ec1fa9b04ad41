/*
 * Hosts the sign-up and sign-in screens in one fragment container. It picks the first screen from
 * intent extras and stored login state, and swaps screens by index into a resource array of
 * fragment class names. Fragments call the public methods to switch screens, show or hide a shared
 * progress dialog, and start Facebook or Google registration. When the service answers with a
 * "success" status, the callback stores the user and auth key, records analytics and registers for
 * push. loginComplete then routes onward by the IsCheckout extra and the login bypass flag.
 */
package net.evlaro.android.more.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;

import butterknife.ButterKnife;

import com.adobe.mobile.Config;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.CheckoutActivity;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.OnboardingGetNotified;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.User;
import net.evlaro.android.notifications.PushRegistration;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends FragmentActivity {
    private static final String TAG = LoginActivity.class.getName();
    /**
     * Fully qualified fragment class names from R.array.login_fragments, indexed by
     * changeFragment. onCreate loads them on every path that shows a screen but leaves the field
     * null on the path that just finishes.
     */
    private String[] fragmentClasses;
    /**
     * Created by the first showProgress call and reused afterwards, so one dialog serves every
     * progress message.
     */
    private ProgressDialog progressDialog;

    public void facebookLogin(User $user) {
        joinFacebook($user);
    }
    public void googleLogin(User $user) {
        joinGoogle($user);
    }
    public void showJoinEmail(Object $objectValue) {
        changeFragment(0, "JoinEmailFragment", $objectValue);
    }
    public void showLoginEmail(Object $objectValue) {
        changeFragment(3, "LoginEmailFragment", $objectValue);
    }
    public void showForgotPassword() {
        changeFragment(4, "ForgotPasswordFragment", null);
    }
    public void showNeedLink(Object $objectValue) {
        changeFragment(5, "NeedLinkFragment", $objectValue);
    }
    /**
     * Same index and back-stack name as showNeedLink, so both push an identical NeedLinkFragment
     * carrying the given value.
     */
    public void showNeedLinkAgain(Object $objectValue) {
        changeFragment(5, "NeedLinkFragment", $objectValue);
    }

    /**
     * Creates the class named at fragmentClasses[$position] through its no-argument constructor,
     * hands it $objectValue and puts it in the login_fragment container. For example, position 3
     * yields the LoginEmailFragment entry. Only the three reflection exceptions are caught and
     * logged. An index outside the array, or a class that is not a DealOutclickFragment, throws to
     * the caller.
     */
    public void changeFragment(int $position, String $name, Object $objectValue ) {
        Log.d( TAG, "changeFragments");

        try {
            Fragment f = (Fragment) Class.forName( fragmentClasses[$position] ).newInstance();

            ((DealOutclickFragment) f).setObjectValue( $objectValue );

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            // Each call adds a back-stack entry under $name, so back navigation can return to the
            // previous screen.
            ft.replace(R.id.login_fragment, f).addToBackStack($name);
            // Commits even after the activity state has been saved, for example when a switch
            // follows a callback. The transaction can then be lost if the activity is recreated.
            ft.commitAllowingStateLoss();

        } catch (ClassNotFoundException $e) {
            Log.e(TAG, $e.toString());
        } catch (IllegalAccessException $ie) {
            Log.e(TAG, $ie.toString());
        } catch (InstantiationException $in) {
            Log.e(TAG, $in.toString());
        }
    }

    /**
     * Exact, case-sensitive match on "email". An empty set gives false, and a null set throws
     * NullPointerException.
     */
    protected static boolean containsEmail(Set<String> accountScopes) {
        for (String scope : accountScopes) {
            if ("email".equals(scope)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Repeat calls only change the message on the existing dialog and show it again.
     */
    public void showProgress( String $message ) {
        if ( progressDialog == null ) {
            progressDialog = new ProgressDialog( this );
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        progressDialog.setMessage($message);
        progressDialog.show();
    }

    public void hideProgress() {
        // dismiss can throw once the activity window is gone, and any exception here is ignored so
        // late callbacks do not crash.
        try {
            if ( progressDialog !=null && progressDialog.isShowing() ) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    private void joinFacebook(final User user) {
        Log.d(TAG, "joinFacebook");
        // The social provider's token travels in the User's auth-token field.
        String socialToken = user.getAuthToken();

        // stopautocreate is sent as 0 on every social join from this screen.
        int stopAutoCreate = 0;

        String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID( this );
        // The chosen username is passed as null. Retrofit reports back through the anonymous
        // Callback, and both of its outcomes close the progress dialog.
        ServiceHelper.getService().facebookLoginWithChosenUsername(socialToken, null, stopAutoCreate, appsFlyerId, ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), new Callback() {
            @Override
            public void success(Object o, Response response) {
                onRegistrationResponse((User) o, response);
            }
            public void onRegistrationResponse(User $loginResponse, Response $response) {
                hideProgress();
                // Defaults to "failure" so that a null body is handled like a rejected
                // registration.
                String status = "failure";

                if ( $loginResponse != null ) {
                    status = $loginResponse.getStatus();
                }

                // Any status other than exactly "success" leaves the user on the current screen
                // without a message or stored state.
                if ( "success".equals(status) ) {
                    AppPreferences.setObject("evlaro_account_user", $loginResponse, User.class);
                    AppPreferences.setString("evlaro_account_authkey", $loginResponse.getAuthToken());

                    // This is set only on the Facebook path; the Google path leaves
                    // evlaro_first_launch_menu as it is.
                    AppPreferences.setBoolean("evlaro_first_launch_menu", false);
                    AppPreferences.setString("analytics_auth_state", "loggedIn");
                    AppPreferences.setString("analytics_auth_method", "facebook");
                    AppsFlyerLib.getInstance().trackEvent( LoginActivity.this, "accountRegistration", null);
                    AnalyticsTracker.trackAuthSuccess(1, "Facebook");
                    EvlaroApplication.kochavaTracker.event("registerAccount", $loginResponse.getName());

                    PushRegistration.registerPushToken(LoginActivity.this);

                    AppPreferences.setBoolean("evlaro_first_time_user", true);
                    AppPreferences.setBoolean("social_login", true);
                    // Passing true makes loginComplete also set registrationComplete before
                    // routing.
                    loginComplete(true);

                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Network and HTTP errors only close the dialog.
                hideProgress();
            }
        });

    }

    private void joinGoogle(final User user) {
        Log.d(TAG, "joinGoogle");
        String socialToken = user.getAuthToken();
        // Becomes "checkout" when the activity was opened with IsCheckout true, and an empty
        // string otherwise.
        String checkout = ((getIntent().getBooleanExtra("IsCheckout", false)) ? "checkout" : "");
        showProgress( getResources().getString(R.string.registering) );

        int stopAutoCreate = 0;
        String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID( this );
        ServiceHelper.getService().googleLoginWithChosenUsername(socialToken, null, checkout, stopAutoCreate, appsFlyerId, ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), new Callback() {
            @Override
            public void success(Object o, Response response) {
                onRegistrationResponse( (User) o, response );
            }
            public void onRegistrationResponse( User $loginResponse, Response $response ) {
                hideProgress();
                String status = "failure";

                if ( $loginResponse != null ) {
                    status = $loginResponse.getStatus();
                }

                // Success handling matches the Facebook path except for the googlePlus auth method
                // and the Google provider name.
                if ( "success".equals(status) ) {
                    AppPreferences.setObject( "evlaro_account_user", $loginResponse, User.class );
                    AppPreferences.setString( "evlaro_account_authkey", $loginResponse.getAuthToken() );
                    AppPreferences.setString( "analytics_auth_state", "loggedIn" );
                    AppPreferences.setString( "analytics_auth_method", "googlePlus" );

                    AppsFlyerLib.getInstance().trackEvent( LoginActivity.this, "accountRegistration", null);
                    AnalyticsTracker.trackAuthSuccess(1, "Google");
                    EvlaroApplication.kochavaTracker.event("registerAccount", $loginResponse.getName());

                    PushRegistration.registerPushToken(LoginActivity.this);

                    AppPreferences.setBoolean( "evlaro_first_time_user", true );
                    AppPreferences.setBoolean( "social_login", true );
                    loginComplete(true);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                hideProgress();
            }
        });

    }

    // login complete
    public void loginComplete(boolean isRegistration) {
        // Leaves the login screen once an account is stored. Checkout callers go to
        // CheckoutActivity, and other callers either start NavigationPage or receive a result.
        // Every branch finishes this activity.
        Log.d( TAG, "loginCompleteTap" );

        if (isRegistration) {
            AppPreferences.setBoolean("registrationComplete", true);
        }

        // Refreshes the forum summary cache only when a user is stored and that user's badge flag
        // is set.
        if (AppPreferences.user != null && AppPreferences.user.isShowBadge() == true) {
            NavigationPage.refreshForumSummaryCache();
        }

        if (getIntent().getBooleanExtra("IsCheckout", false) == true) {

            // Consumes the one-time change-password flag. It is cleared, and CheckoutActivity
            // opens in password-update mode with the intent's threadId, which is 0 when the extra
            // is absent.
            if ( AppPreferences.accountChangePassword ) {
                int threadId = getIntent().getIntExtra("threadId",0);

                AppPreferences.setBoolean( "evlaro_account_changepassword", false);
                Intent intent = new Intent( LoginActivity.this, CheckoutActivity.class );
                intent.putExtra( "IsUpdatePassword", true );
                intent.putExtra( "threadId", threadId );

                startActivity(intent);
                finish();

            } else {

                // Without that flag, CheckoutActivity opens with Reload true and IsUpdatePassword
                // false.
                Intent intent = new Intent(LoginActivity.this, CheckoutActivity.class);
                intent.putExtra( "IsUpdatePassword", false );
                intent.putExtra( "Reload", true );

                startActivity(intent);
                finish();

            }
        } else {

            // With the login bypass set, the caller receives RESULT_OK with its actionValue echoed back.
            // Otherwise NavigationPage is started fresh.
            if (AppConfig.loginBypass == false) {
                startActivity(new Intent(LoginActivity.this, NavigationPage.class));
            } else {
                Intent intent = new Intent();
                intent.putExtra( "actionValue", getIntent().getStringExtra("actionValue") );
                setResult(Activity.RESULT_OK, intent);
                AnalyticsTracker.lastPageData = null;
            }

            // Runs in both non-checkout cases; checkout callers never reset eventCount or the
            // bypass flag.
            AnalyticsTracker.eventCount = 1;
            AppConfig.setFlag("login_bypass", false);

            finish();
        }

    }
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data);

        // Forwards the result to whatever fragment fills the container. Anything that is not a
        // LoginFragment is cast to JoinEmailFragment, so any other fragment type there would throw
        // ClassCastException.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.login_fragment);

        if ( fragment != null ) {
            if (fragment instanceof LoginFragment) {
                ((LoginFragment) fragment).onActivityResult(requestCode, resultCode, data);
            } else {
                ((JoinEmailFragment) fragment).onActivityResult(requestCode, resultCode, data);
            }
        }


    }
    @Override
    public void onBackPressed() {
        // Checkout callers get RESULT_OK with Reload true instead of stepping back through the
        // fragments.
        if (getIntent().getBooleanExtra("IsCheckout", false) == true) {
            Intent intent = new Intent();
            intent.putExtra("Reload", true);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            // Back is otherwise handed entirely to the current fragment, and super.onBackPressed
            // is never called, so the fragment decides whether to pop or close. With an empty
            // container the press does nothing.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.login_fragment);
            if (fragment != null) {
                ((DealOutclickFragment) fragment).onBackPressed();
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views use it.
        setTheme( (AppPreferences.midnightTheme == true) ? R.style.Theme_Evlaro_Dark : R.style.Theme_Evlaro );
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        Log.d( TAG, "showLogin onCreate" );

        // The network-retry prompt takes priority over the GDPR prompt; onUserInteraction repeats
        // the same check.
        if (AppConfig.showRetryAppOpenPrompt == true) {
            EvlaroUtils.showNetworkErrorModal(this);
        } else if (AppConfig.showEuPrompt == true) {
            EvlaroUtils.showGdprModal(this);
        }

        ButterKnife.bind(this);

        // Bypass mode clears the first-launch-menu preference before the check below.
        if (AppConfig.loginBypass == true) {
            AppPreferences.setBoolean("evlaro_first_launch_menu", false);
        }

        // Entered only when the first-launch-menu flag is false and an auth key exists; otherwise
        // the join-by-email screen opens.
        if ( !(AppPreferences.firstLaunchMenu) && AppPreferences.authKey != null ) {

            if (getIntent().getBooleanExtra("IsCheckout", false) == true) {
                int threadId = getIntent().getIntExtra("threadId",0);
                Map<String,Object> overrideData = new HashMap<>();

                overrideData.put("omn.checkout.isAvailable", "Yes");
                overrideData.put("omn.checkout.isDisplayed", "Yes");
                overrideData.put("omn.checkout.trackableAction", "Login");
                // The product string is a semicolon followed by the thread id. For example,
                // threadId 42 gives ";42", and a missing extra gives ";0".
                overrideData.put("&&products", ";" + threadId);

                AnalyticsTracker.trackState("Login", overrideData);

                fragmentClasses = getResources().getStringArray( R.array.login_fragments );
                changeFragment( 3, "LoginEmailFragment", null );
            } else if (getIntent().getBooleanExtra(EvlaroUtils.forcedLogoutExtra, false) == true) {
                fragmentClasses = getResources().getStringArray( R.array.login_fragments );
                changeFragment( 3, "LoginEmailFragment", null );
            } else {

                // With neither checkout nor forced logout there is nothing to show, so the
                // activity closes at once.
                finish();

            }

        } else {
            String tabKey = getIntent().getStringExtra("TabKey");

            fragmentClasses = getResources().getStringArray(R.array.login_fragments);

            // The TabKey extra, which may be null, becomes the JoinEmailFragment's object value.
            changeFragment(0, "JoinEmailFragment", tabKey);

        }

    }
    public void onUserInteraction() {
        // Called on every touch, key or trackball event, so the modal appears again on each
        // interaction while its flag stays set.
        if (AppConfig.showRetryAppOpenPrompt) {
            EvlaroUtils.showNetworkErrorModal(this);
        } else if (AppConfig.showEuPrompt) {
            EvlaroUtils.showGdprModal(this);
        }
    }
    public void close() {
        finish();
    }
    public void showOnboarding() {

        // Opens onboarding only when no prompt is pending and isEu is false. Otherwise the call
        // does nothing and this screen stays.
        if ( AppConfig.showEuPrompt == false && AppConfig.showRetryAppOpenPrompt == false && AppConfig.isEu == false) {
            Intent intent = new Intent(LoginActivity.this, OnboardingGetNotified.class);

            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            finish();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause: lifecycle collection resumes here and pauses there.
        AnalyticsTracker.collectLifecycle(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Config.pauseCollectingLifecycleData();
    }

}
