/*
 * Shows the Facebook or Google account the user signed in with and links it to their existing
 * account when they tap the link control. onCreateView takes the User from saved state under
 * "UserKey", or from getObjectValue() if that is missing. It uses the user's request type to pick
 * the Facebook or Google wording, then fills in the name, email and avatar. linkAccountsTap sends
 * the user's auth token and id to the matching service call and handles the reply in a Retrofit
 * callback. On a "success" status the returned User and token are stored in AppPreferences, push
 * registration runs, and an OK dialog hands control to LoginActivity.loginComplete(false);
 * otherwise an error message is shown.
 */
package net.evlaro.android.more.login;

import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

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

public class NeedLinkFragment extends DealOutclickFragment {
    
    private final static String TAG = NeedLinkFragment.class.getName();

   @BindView(R.id.screen_title)
    TextView screenTitleText;
    @BindView(R.id.screen_message)
    TextView screenMessageText;
    @BindView(R.id.link_message)
    TextView linkMessageText;
    @BindView(R.id.error_message)
    TextView errorMessageText;
    @BindView(R.id.link_name)
    TextView linkNameText;
    @BindView(R.id.link_email_address)
    TextView linkEmailAddressText;
    @BindView(R.id.link_image)
    ImageView linkImage;
    /**
     * Set once in onCreateView from the user's request type. linkAccountsTap reads it to choose
     * both the analytics label and the service call; it stays false, the Google path, unless the
     * type is exactly "Facebook".
     */
    private boolean isFacebook = false;
    /**
     * Filled in onCreateView and written out in onSaveInstanceState. Its id and auth token go into
     * the link request; the callbacks' own User parameter is the server's reply, not this field.
     */
    private User user;

    @OnClick(R.id.link_accounts_layout)
    public void linkAccountsTap(){
        // The attempt is recorded before the request starts, so it is counted even when the call
        // later fails.
        HashMap<String, Object> params = AnalyticsTracker.createAuthParams(isFacebook ? "Facebook" : "Google");
        params.put("omn.accountLinkedAttempt", 1);
        AnalyticsTracker.trackNamedEvent("AccountLink", "Authentication", "ClickedLink", params);

        // Both paths pass the same user id; only the endpoint, stored auth method and texts
        // differ.
        if (isFacebook){
            linkFacebook(user.getId());
        }else{
            linkGoogle(user.getId());
        }
    }

    @OnClick(R.id.cancel)
    public void cancelTap(){
        // Cancel does exactly what back does.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {

        // Pops the top back-stack entry, returning to the screen shown before this one in the host
        // activity.
        getActivity().getSupportFragmentManager().popBackStack();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.link_evlaro_fragment, container, false);

        ButterKnife.bind(this, rootView);

        // Restore order: the saved bundle first, then getObjectValue() when the bundle holds no
        // user. A first creation uses getObjectValue() directly.
        if (savedInstanceState != null){
            user = (User) savedInstanceState.getSerializable("UserKey");

            if (user == null){
                user = (User) getObjectValue();
            }

        }else{
            user = (User) getObjectValue();
        }

        // Calling equals on the literal tolerates a null request type; any value other than
        // "Facebook" takes the Google branch. The Facebook branch keeps the layout's own title and
        // message, while the Google branch replaces both.
        if ("Facebook".equals(user.getRequestType())){
            isFacebook = true;

            HashMap<String, Object> params = AnalyticsTracker.createAuthParams("Facebook");
            params.put("omn.accountLinkedImpression", 1);
            AnalyticsTracker.trackSectionPageWithData("AccountLink:Facebook", "Authentication", params);
        }else{
            screenTitleText.setText(getResources().getString(R.string.join_google));
            screenMessageText.setText(getResources().getString(R.string.link_google_message));

            HashMap<String, Object> params = AnalyticsTracker.createAuthParams("Google");
            params.put("omn.accountLinkedImpression", 1);
            AnalyticsTracker.trackSectionPageWithData("AccountLink:Google+", "Authentication", params);
        }

        // Needed so onOptionsItemSelected receives the home button.
        setHasOptionsMenu(true);

        applyTitleFont();

        //set the user's avatar
        if (user.getAvatar() != null && user.getAvatar().getUrl() != null){

            // Resize only when both sizes are positive; for example, a 0 x 120 avatar falls to the
            // else branch and loads at its natural size. In night mode (midnightTheme) the image
            // gets a bordered round transform, otherwise a no-op one, and ic_avatar shows while
            // loading and on error.
            if (user.getAvatar().getHeight() > 0 && user.getAvatar().getWidth() > 0){
                Picasso.with(getActivity())
                        .load(user.getAvatar().getUrl())
                        .resize(user.getAvatar().getWidth(), user.getAvatar().getHeight())
                        .centerCrop()
                        .placeholder(R.drawable.ic_avatar)
                        .transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation)
                        .error(R.drawable.ic_avatar)
                        .into(linkImage);
            }else{


                Picasso.with(getActivity())
                        .load(user.getAvatar().getUrl())
                        .placeholder(R.drawable.ic_avatar)
                        .transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation)
                        .error(R.drawable.ic_avatar)
                        .into(linkImage);
            }
        }else{
            linkImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_avatar));
        }
        
        // Name and email come from the user passed in, not from the server reply.
        linkNameText.setText(user.getName());
        linkEmailAddressText.setText(user.getEmail());
        
        if (EvlaroUtils.isKeyboardShown(rootView)){

            EvlaroUtils.showKeyboard(getActivity());
        }

        // A screen view is sent to both trackers each time the view is created, including after
        // recreation.
        EvlaroApplication.tracker.setScreenName("Screen View");

        //firebase
        EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Screen View",  this.getClass().getName());
        EvlaroApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Lets the restore branch in onCreateView rebuild the screen from the same user after the
        // fragment is recreated.
        outState.putSerializable("UserKey",user);
    }

    /**
     * userId is the id of the user passed to this screen; the matching auth token is read from the
     * user field.
     */
    private void linkFacebook(int userId){

        Log.d(TAG, "linkFacebook");

        // The dialog stays up until a callback dismisses it.
        showLoadingProgressDialog(getResources().getString(R.string.registering));

        // The host activity's "IsCheckout" extra becomes the string "checkout" in the request, or
        // stays empty.
        boolean isCheckout = getActivity().getIntent().getBooleanExtra("IsCheckout", false);
        String checkoutParam = "";
        if (isCheckout){
            //this is returning from an in-checkout sign in

            checkoutParam = "checkout";
        }

        // The AppsFlyer UID is sent along with the link request.
        String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(getActivity());
        Log.d(TAG, "linkFacebook - appsFlyerId: " + appsFlyerId);

        // Asynchronous: this returns at once, and the reply arrives in success or failure below.
        ServiceHelper.getService().linkFacebookLogin(
                user.getAuthToken(), checkoutParam, userId, 1, appsFlyerId, ServiceHelper.getServiceUrl(),
                EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), new Callback<User>() {
            @Override
            public void success(User user, Response response) {

                onUserResponse(user, response);
            }

            // The reply can arrive after the fragment has left its activity. getActivity() would
            // then be null and getResources() would throw, so nothing is touched.
            public void onUserResponse(User user, Response response) {

                //ensure that we are added to activity before we finish callbacks
        		if (!isAdded()){
        			
        			return;
        		}
        		
				// The progress dialog is dismissed only when a User came back.
				if (user != null){
					dismissProgressDialog();
					
					if ("success".equals(user.getStatus())){
						// The linked account and its token replace any stored login; the analytics
						// state marks a Facebook login.
						AppPreferences.setObject("evlaro_account_user", user, User.class);
						AppPreferences.setString("evlaro_account_authkey", user.getAuthToken());
                        AppPreferences.setString("analytics_auth_state", "loggedIn");
                        AppPreferences.setString("analytics_auth_method", "facebook");
                        AnalyticsTracker.trackAuthSuccess(2, "Facebook");
                        EvlaroApplication.kochavaTracker.event("registerAccount", user.getName());

						if (isAdded()){
					        //push notification device tokens
					        PushRegistration.registerPushToken(getActivity());
						}

                        // The dialog is built from the current activity, which the isAdded check
                        // above guarantees exists.
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.congratulations)
                                .content(getResources().getString(R.string.congratulations_facebook_link_message))
                                .positiveText(R.string.ok)
                                .positiveColor(ContextCompat.getColor(getActivity(), R.color.material_design_green))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();

                                        // The host must be a LoginActivity. The null check covers
                                        // an OK tap made after the fragment was detached.
                                        LoginActivity activity = (LoginActivity) getActivity();
                                        if(activity != null)
                                            activity.loginComplete(false);
                                    }
                                }).show();

					}else{
                        // A non-success status shows the server's own message under the form.
                        errorMessageText.setVisibility(View.VISIBLE);
                        errorMessageText.setText(user.getMessage());
					}
				}    
            }

            @Override
            public void failure(RetrofitError error) {

				// A network or HTTP failure shows a generic server error, but only while the
				// fragment is still attached.
				if (isAdded()){
					
					dismissProgressDialog();
                    errorMessageText.setVisibility(View.VISIBLE);
                    errorMessageText.setText(getResources().getString(R.string.server_error));
				}
            }
        });
    }

    /**
     * Same flow as linkFacebook; only the endpoint, the stored auth method "googlePlus", the
     * analytics label "Google" and the congratulations text differ.
     */
    private void linkGoogle(int userId){

        Log.d(TAG, "linkGoogle");

        showLoadingProgressDialog(getResources().getString(R.string.registering));

        boolean isCheckout = getActivity().getIntent().getBooleanExtra("IsCheckout", false);
        String checkoutParam = "";
        if (isCheckout){
            //this is returning from an in-checkout sign in

            checkoutParam = "checkout";
        }

        String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(getActivity());
        Log.d(TAG, "linkGoogle - appsFlyerId: " + appsFlyerId);

        // Same arguments as the Facebook request, sent to the Google link endpoint.
        ServiceHelper.getService().linkGoogleLogin(user.getAuthToken(), checkoutParam, userId, 1, appsFlyerId, ServiceHelper.getServiceUrl(),
                EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), new Callback<User>() {
            @Override
            public void success(User user, Response response) {

                onUserResponse(user, response);
            }

            // Guard against a late reply after the fragment is detached, as in linkFacebook.
            public void onUserResponse(User user, Response response) {

                //ensure that we are added to activity before we finish callbacks
                if (!isAdded()){

                    return;
                }

                if (user != null){
                    dismissProgressDialog();

                    if ("success".equals(user.getStatus())){
                        AppPreferences.setObject("evlaro_account_user", user, User.class);
                        AppPreferences.setString("evlaro_account_authkey", user.getAuthToken());
                        AppPreferences.setString("analytics_auth_state", "loggedIn");
                        // Stored as "googlePlus", which matches the "AccountLink:Google+" page
                        // name used in onCreateView.
                        AppPreferences.setString("analytics_auth_method", "googlePlus");
                        AnalyticsTracker.trackAuthSuccess(2, "Google");
                        EvlaroApplication.kochavaTracker.event("registerAccount", user.getName());

                        if (isAdded()){
                            //push notification device tokens
                            PushRegistration.registerPushToken(getActivity());
                        }

                        // OK closes the dialog and finishes login on the host LoginActivity, if it
                        // is still attached.
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.congratulations)
                                .content(getResources().getString(R.string.congratulations_google_link_message))
                                .positiveText(R.string.ok)
                                .positiveColor(ContextCompat.getColor(getActivity(), R.color.material_design_green))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();

                                        LoginActivity activity = (LoginActivity) getActivity();
                                        if(activity != null)
                                            activity.loginComplete(false);
                                    }
                                }).show();

                    }else{
                        errorMessageText.setVisibility(View.VISIBLE);
                        errorMessageText.setText(user.getMessage());
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {

                // Failure handling matches the Facebook path: a generic server error, only while
                // attached.
                if (isAdded()){

                    dismissProgressDialog();
                    errorMessageText.setVisibility(View.VISIBLE);
                    errorMessageText.setText(getResources().getString(R.string.server_error));
                }
            }
        });
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // Only the toolbar home button acts, popping back like onBackPressed.
        switch (item.getItemId()) {
        case android.R.id.home:
            
            getActivity().getSupportFragmentManager().popBackStack();
            break;

        default:
            break;    
        }
        
        // Returns true for every item, so every item counts as handled, including ones this switch
        // ignores.
        return true;
    }

    /**
     * Only the title uses the bold face; the other texts keep their layout fonts.
     */
    private void applyTitleFont(){

        screenTitleText.setTypeface(EvlaroApplication.Fonts.openSansBold);
    }

}
