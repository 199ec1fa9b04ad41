/*
 * Builds a screen that attaches a Facebook or Google sign-in to an account: a userId of 0 creates
 * a new account under a chosen username, and any other value links to that account. Arguments from
 * linkAccount are read in onCreate, which fixes the layout. onViewCreated wires the views and, for
 * Google, reads profile data and fetches the Google id; Facebook profile data arrives later
 * through onCompleted, after onResume queries it. Each username edit re-checks the field and
 * queues an availability lookup. Submitting queues one of four login requests, whose results hand
 * the social id back to the activity.
 */
package net.evlaro.android;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.plus.model.people.Person;
import com.quaderix.fastlibrary.request.FastVolley;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evlaro.android.task.GoogleIDRequest;
import net.evlaro.android.task.LoginRequest;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.task.UserExistsRequest;
import net.evlaro.android.util.SlickError;
import net.evlaro.android.util.SlickPreferences;

import org.json.JSONObject;

/**
 * Screen for linking a Facebook or Google login to a Evlaro account. A userId of 0 means a new
 * Evlaro account is created with a chosen username; any other value links the social login to
 * that existing account.
 */
public class LoginLinkFragment extends SlickFragment implements View.OnClickListener, GraphRequest.GraphJSONObjectCallback, TextWatcher {
    /**
     * Values for the link_type argument; any other value makes getLayoutId throw.
     */
    public static final int TYPE_FACEBOOK = 1;
    public static final int TYPE_GOOGLE = 2;

    /**
     * Used with matches(), so the whole username must be 3 to 20 letters, digits, dots, hyphens or
     * underscores: "a.b_c" passes, while "ab" and "name!" fail.
     */
    private static final Pattern usernameCheck = Pattern.compile("^[A-Za-z0-9.\\-_]{3,20}");

    /**
     * Read from the arguments in onCreate; every branch between the new-account and linking flows
     * tests this against 0.
     */
    private int userId;
    private int linkType;
    /**
     * socialName and socialEmail come from the Google session in onViewCreated or from the Graph
     * response in onCompleted; googleId and facebookId are what the login results pass to the
     * activity.
     */
    private String avatar, username, googleId, facebookId, socialName, socialEmail;

    private TextView name, email;
    private ImageView availableIcon;
    private NetworkImageView slickAvatar, socialAvatar;
    private View submitButton;
    private EditText usernameField;

    /**
     * Packs the arguments that onCreate reads back, so the keys must match there; a slickId of 0
     * selects the new-account layouts.
     */
    public static LoginLinkFragment linkAccount(String sdUsername, String sdAvatarUrl, int slickId, int linkType){
        LoginLinkFragment frag = new LoginLinkFragment();
        Bundle args = new Bundle();
        args.putString("username", sdUsername);
        args.putString("avatar", sdAvatarUrl);
        args.putInt("slick_userid", slickId);
        args.putInt("link_type", linkType);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Runs before the view exists, so linkType and userId are set by the time getLayoutId
        // chooses a layout.
        Bundle args = getArguments();
        userId = args.getInt("slick_userid");
        linkType = args.getInt("link_type");
        username = args.getString("username");
        avatar = args.getString("avatar");
    }

    @Override
    protected int getLayoutId() {
        // Four layouts, one per link type and per new or existing account; a linkType left at its
        // default of 0 falls through to the exception.
        switch (linkType){
            case TYPE_FACEBOOK:
                return (userId == 0)?R.layout.login_link_fragment_facebook_newaccount:R.layout.login_link_fragment_facebook;
            case TYPE_GOOGLE:
                return (userId == 0)?R.layout.login_link_fragment_google_newaccount:R.layout.login_link_fragment_google;
            default:
                throw new IllegalArgumentException("INVALID TYPE");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        TextView cancel = (TextView) view.findViewById(R.id.login_link_cancel);
        cancel.setOnClickListener(this);
        // Underlines the whole cancel label, whose text differs between the new-account and
        // linking flows.
        if(userId == 0) {
            SpannableString tryagain = new SpannableString(getString(R.string.login_link_tryagain_newuser));
            tryagain.setSpan(new UnderlineSpan(), 0, tryagain.length(), 0);
            cancel.setText(tryagain);
        }else{
            SpannableString tryagain = new SpannableString(getString(R.string.login_link_tryagain));
            tryagain.setSpan(new UnderlineSpan(), 0, tryagain.length(), 0);
            cancel.setText(tryagain);
        }

        name = (TextView) view.findViewById(R.id.login_link_social_name);
        email = (TextView) view.findViewById(R.id.login_link_social_email);
        slickAvatar = (NetworkImageView) view.findViewById(R.id.login_link_evlaro_image);
        socialAvatar = (NetworkImageView) view.findViewById(R.id.login_link_social_image);
        availableIcon = (ImageView) view.findViewById(R.id.login_link_available);
        usernameField = (EditText) view.findViewById(R.id.login_link_evlaro_name_field);
        // Registering here means every edit, including the suggested username set below, runs
        // afterTextChanged.
        usernameField.addTextChangedListener(this);
        submitButton = view.findViewById(R.id.login_link_submit);
        submitButton.setOnClickListener(this);

        slickAvatar.setErrorImageResId(R.drawable.login_image_placeholder);
        slickAvatar.setDefaultImageResId(R.drawable.login_image_placeholder);

        socialAvatar.setErrorImageResId(R.drawable.login_image_placeholder);
        socialAvatar.setDefaultImageResId(R.drawable.login_image_placeholder);

        // The activity already holds the Google profile, so its avatar loads now; a missing person
        // or image falls back to the placeholder.
        if(linkType == TYPE_GOOGLE){
            Person user = getLoginActivity().getGoogleUserInfo();

            if(user != null && user.hasImage()){
                socialAvatar.setImageUrl(user.getImage().getUrl(), FastVolley.getImageLoader());
            }else{
                socialAvatar.setImageResource(R.drawable.login_image_placeholder);
            }
        }

        TextView usernameview = (TextView) view.findViewById(R.id.login_link_evlaro_name);
        if(!TextUtils.isEmpty(username)) {
            usernameview.setText(username);
        }

        LoginActivity act = getLoginActivity();
        switch(linkType){
            case TYPE_FACEBOOK:
                // The Facebook avatar stays a placeholder until onCompleted supplies the user id
                // that forms the picture URL.
                socialAvatar.setImageResource(R.drawable.login_image_placeholder);

                if(!act.hasFacebookSession()){
                    //session lost, cancel auth
                    act.cancelSocialLink();
                }

                break;
            case TYPE_GOOGLE:
                if(act.hasGoogleSession()){
                    Person userInfo = act.getGoogleUserInfo();
                    socialName = userInfo.getDisplayName();
                    socialEmail = act.getGoogleEmail();
                    // Only an empty field gets a suggestion, so text already in the field is kept.
                    if(userId == 0 && usernameField.length() == 0){
                        usernameField.setText(suggestUsername(socialEmail));
                    }

                    // The Google id arrives asynchronously and is stored for googleLoginResult; a
                    // failed request leaves the field as it was.
                    queueRequest(new GoogleIDRequest(act.getGoogleAuth(), new SlickRequest.SlickResults<String>() {
                        @Override
                        public void onResult(String result, boolean cached) {
                            googleId = result;
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }));
                }else{
                    //session lost, cancel auth
                    act.cancelSocialLink();
                }
                break;
            default:
        }

        // Shows whatever profile data is known now; onCompleted calls this again once the Facebook
        // data arrives.
        updateUserData();
    }

    /**
     * Takes the part of the email before the first "@" and cuts it at the first "+", returning ""
     * when the email is empty or has no "@". For a local part "box+news" the result is "box"; a
     * local part that starts with "+" keeps the plus, because the second pattern needs at least
     * one character before it.
     */
    private String suggestUsername(String email){
        if(!TextUtils.isEmpty(email)){
            Matcher emailPattern = Pattern.compile("^([^@]+)@").matcher(email);
            if(emailPattern.find()){
                String name = emailPattern.group(1);

                Matcher plusSign = Pattern.compile("^([^\\+]+)\\+").matcher(name);
                if(plusSign.find()){
                    name = plusSign.group(1);
                }

                return name;
            }
        }
        return "";
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every resume, so the Facebook profile is requested again each time the screen
        // returns; the answer comes back through onCompleted.
        if(linkType == TYPE_FACEBOOK){
            //query Facebook user data
            getLoginActivity().queryFacebookUser(this);
        }
    }

    /**
     * Name and email lines are hidden, not shown blank, when their value is null or empty.
     */
    private void updateUserData(){
        if(!TextUtils.isEmpty(socialName)) {
            name.setText(socialName);
            name.setVisibility(View.VISIBLE);
        }else{
            name.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(socialEmail)){
            email.setText(socialEmail);
            email.setVisibility(View.VISIBLE);
        }else{
            email.setVisibility(View.GONE);
        }

        // New accounts gate the submit button on the username rule. Existing accounts show the
        // stored Evlaro avatar instead.
        if(userId == 0) {
            submitButton.setEnabled(usernameCheck.matcher(usernameField.getText()).matches());
        }else{
            slickAvatar.setImageUrl(avatar, FastVolley.getImageLoader());
        }
    }

    private LoginActivity getLoginActivity(){
        return (LoginActivity) getActivity();
    }

    @Override
    protected void refreshData() {}

    private SlickRequest.SlickResults<LoginRequest.LoginResult> facebookLoginResult = new SlickRequest.SlickResults<LoginRequest.LoginResult>() {
        @Override
        public void onResult(LoginRequest.LoginResult result, boolean cached) {
            // Closes the wait dialog opened in onClick, then reports the Facebook id to the
            // activity only if the login succeeded and the fragment is still attached.
            cancelDialog();
            if (SlickPreferences.logged_in && getActivity() != null) {
                getLoginActivity().socialLinkComplete(facebookId, null);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            cancelDialog();
        }
    };

    private SlickRequest.SlickResults<LoginRequest.LoginResult> googleLoginResult = new SlickRequest.SlickResults<LoginRequest.LoginResult>() {
        @Override
        public void onResult(LoginRequest.LoginResult result, boolean cached) {
            // Same as the Facebook result, but passes googleId as the second argument.
            cancelDialog();
            if (SlickPreferences.logged_in && getActivity() != null) {
                getLoginActivity().socialLinkComplete(null, googleId);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            cancelDialog();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_link_submit:
                // The dialog stays up until a login result or onFailure closes it.
                createDialog(getString(R.string.login_message_pleasewait), null);
                // A username is sent only when creating an account; linking sends userId instead.
                switch (linkType) {
                    case TYPE_FACEBOOK:
                        if(userId == 0){
                            queueRequest(LoginRequest.facebookAuth(getLoginActivity().getFacebookAuth(), usernameField.getText().toString(), facebookLoginResult));
                        }else {
                            queueRequest(LoginRequest.facebookAuthLink(getLoginActivity().getFacebookAuth(), userId, facebookLoginResult));
                        }
                        break;
                    case TYPE_GOOGLE:
                        if(userId == 0){
                            queueRequest(LoginRequest.googleAuth(getLoginActivity().getGoogleAuth(), usernameField.getText().toString(), googleLoginResult));
                        }else {
                            queueRequest(LoginRequest.googleAuthLink(getLoginActivity().getGoogleAuth(), userId, googleLoginResult));
                        }
                        break;
                }
                break;
            case R.id.login_link_cancel:
                ((LoginActivity) getActivity()).cancelSocialLink();
                break;
        }
    }

    @Override
    public void onCompleted(JSONObject user, GraphResponse response) {
        // optString gives "" when the name is absent, which updateUserData treats as hidden.
        socialName = user.optString("name");
        // opt returns null for a missing email, so in that case the stored email and the
        // suggestion are left untouched.
        Object socialEmail = user.opt("email");
        if(socialEmail != null) {
            this.socialEmail = socialEmail.toString();
            if(userId == 0 && usernameField.length() == 0){
                usernameField.setText(suggestUsername(this.socialEmail));
            }
        }

        facebookId = user.optString("id");
        // Loads the Graph picture endpoint for this id as the social avatar.
        socialAvatar.setImageUrl("https://graph.facebook.com/"+facebookId+"/picture", FastVolley.getImageLoader());

        updateUserData();
    }

    private SlickRequest.SlickResults<UserExistsRequest.UserDetails> userExistsResult = new SlickRequest.SlickResults<UserExistsRequest.UserDetails>() {
        @Override
        public void onResult(UserExistsRequest.UserDetails result, boolean cached) {
            // Responses can return out of order while the user types; a result is shown only if
            // the username it searched equals the current field text, ignoring case.
            if(result.searchedUsername != null && result.searchedUsername.equalsIgnoreCase(usernameField.getText().toString())) {
                availableIcon.clearAnimation();
                // A taken name and a name that fails the pattern both get the exists icon.
                if (!result.exists && usernameCheck.matcher(usernameField.getText()).matches()) {
                    availableIcon.setImageResource(R.drawable.login_user_available);
                } else {
                    availableIcon.setImageResource(R.drawable.login_user_exists);
                }
                availableIcon.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            availableIcon.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //unimplemented
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //unimplemented
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Linking an existing account ignores the typed username, so only the new-account flow
        // gates the button.
        if(userId == 0) {
            submitButton.setEnabled(usernameCheck.matcher(s).matches());
        }
        // Checks start at three characters, the pattern's minimum; each such edit queues a new
        // request and restarts the spinner.
        if(!TextUtils.isEmpty(s) && s.length() > 2) {
            availableIcon.setVisibility(View.VISIBLE);
            availableIcon.setImageResource(R.drawable.inline_progress_link);
            // Loading the animation needs a Context, so it is skipped while the fragment is
            // detached.
            if(getActivity() != null) {
                availableIcon.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.progress_login_user));
            }
            queueRequest(new UserExistsRequest(s.toString(), userExistsResult));
        }else{
            availableIcon.clearAnimation();
            availableIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onFailure(SlickRequest request, VolleyError e) {
        // Closes the wait dialog on any failed request before deciding how to report it.
        cancelDialog();

        // Errors flagged for display show their message in a dialog; all others go to the base
        // class handling.
        if (e instanceof SlickError && ((SlickError) e).shouldDisplayErrorMessage()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.login_register_error)
                    .setMessage(e.getMessage())
                    .setNeutralButton(R.string.login_register_ok, null)
                    .show();
        } else {
            super.onFailure(request, e);
        }
    }
}
