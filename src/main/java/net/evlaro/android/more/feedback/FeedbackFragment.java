/*
 * Lets the user type feedback and send it to the service, then shows either a thank-you screen or
 * an error dialog. onCreateView binds the views, takes the logged-in User from AppPreferences and
 * prefills the email box from it. submitFeedbackTap checks the text and calls sendFeedback, whose
 * Retrofit callback reports the outcome. The two focus handlers share the emailFocused flag, so
 * the keyboard request is not repeated once the email box has been focused. The back button and
 * the home caret both pop the fragment back stack.
 */
package net.evlaro.android.more.feedback;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.google.android.gms.analytics.HitBuilders;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.NoData;
import net.evlaro.android.model.User;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FeedbackFragment extends DealOutclickFragment {

    private static final String LOG_TAG = FeedbackFragment.class.getName();

    @BindView(R.id.give_feedback_layout) RelativeLayout topLevelLayout;

    @BindView(R.id.feedback_label) TextView feedbackLabel;

    @BindView(R.id.email_address_edit) EditText emailAddressEditText;

    @BindView(R.id.feedback_edit) EditText feedbackEditText;

    @BindView(R.id.feedback_message_label) TextView feedbackMessageLabel;

    /**
     * Set the first time the email box gains focus and never cleared; feedbackEditFocusChange
     * reads it to skip its own showKeyboard call.
     */
    private boolean emailFocused = false;

    /**
     * Taken from AppPreferences.user in onCreateView; when it is null nobody is logged in, and
     * submitFeedbackTap then sends the email typed in the email box, or null if it is blank.
     */
    private User user;

    @OnFocusChange(R.id.email_address_edit)
    public void emailAddressEditFocusChange() {

        // The binding calls this both when focus is gained and when it is lost, so the hasFocus
        // check limits the font change and keyboard request to gaining focus.
        if (emailAddressEditText.hasFocus()) {
            emailAddressEditText.setTypeface(EvlaroApplication.Fonts.robotoLight);
            EvlaroUtils.showKeyboard(getActivity());
            emailFocused = true;
        }
    }

    @OnFocusChange(R.id.feedback_edit)
    public void feedbackEditFocusChange() {
        if (feedbackEditText.hasFocus()) {
            feedbackEditText.setTypeface(EvlaroApplication.Fonts.robotoLight);

            // Once the email box has been focused, showKeyboard has already been requested, so it
            // is not called again here.
            if (!emailFocused) {
                EvlaroUtils.showKeyboard(getActivity());
            }
        }
    }

    /**
     * Called only from the success branch of the feedback callback; swapNoData replaces this
     * fragment's content with a thanks title and message.
     */
    private void showThankYou(){
        // Display thank you screen
        swapNoData(this,
                new NoData(getResources().getString(R.string.thanks),
                        getResources().getString(R.string.appreciate_feedback)));
    }

    /**
     * Has the same effect as the home caret in onOptionsItemSelected: it removes this fragment by
     * popping the activity's back stack.
     */
    @Override
    public void onBackPressed() {
        Log.d(LOG_TAG, "onBackPressed");
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        Log.d(LOG_TAG, "onCreateView");
        View view = inflater.inflate(R.layout.give_feedback_fragment, container, false);
        // Every @BindView field used below is filled by this call, so it must run before any of
        // them is touched.
        ButterKnife.bind(this, view);

        // Setup action bar and menu for this fragment.
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle(getResources().getString(R.string.give_feedback));
            getActivity().getActionBar().setLogo(R.drawable.actionbar_back_arrow_right_white);
            getActivity().getActionBar().setDisplayShowTitleEnabled(false);
            getActivity().getActionBar().setDisplayShowTitleEnabled(true);
            getActivity().getActionBar().setHomeButtonEnabled(true);
            setHasOptionsMenu(true);
        }

        // Dismiss search panel if needed.
        if (getActivity() instanceof NavigationPage) {
            ((NavigationPage) getActivity()).dismissSearchPanel();
        }

        // Pre-populate the email address field
        user = AppPreferences.user;
        if (user != null) {
            // applyTypefaces runs after this and sets openSansRegular, so the robotoLight set here
            // is replaced until the box gains focus again.
            emailAddressEditText.setText(user.getEmail());
            emailAddressEditText.setTypeface(EvlaroApplication.Fonts.robotoLight, Typeface.NORMAL);
        }

        applyTypefaces();

        // Google Analytics
        EvlaroApplication.tracker.setScreenName("Screen View");
        // Google Analytics and Firebase both get the same fixed screen name, "Screen View", for
        // this screen; Firebase also receives the class name as the screen class.
        EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Screen View", getClass().getName());
        EvlaroApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());

        AnalyticsTracker.trackSectionPage("Settings:GiveFeedback", "Profile");

        // Ensure that the nav bar is set to profile.
        ((NavigationPage) getActivity()).selectProfileTab();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the home caret is handled, but true is returned for every item, so every menu
        // selection is reported as consumed.
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d(LOG_TAG, "Up caret pressed");
                getActivity().getSupportFragmentManager().popBackStack();
                break;
        }
        return true;
    }

    private void applyTypefaces() {
        feedbackLabel.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
        emailAddressEditText.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        feedbackEditText.setTypeface(EvlaroApplication.Fonts.openSansRegular);
    }

    private void sendFeedback(String email, String feedback) {
        Log.d(LOG_TAG, "submitFeedback");

        // Show loading progress dialog
        showLoadingProgressDialog(getResources().getString(R.string.sending));

        // The request carries the email (which may be null), the feedback text, the stored auth
        // key, and the service URL, timestamp token, platform string and version code. The reply
        // arrives through the Callback below, possibly after the fragment has been detached.
        ServiceHelper.getService().feedback(
                email,
                feedback,
                AppPreferences.authKey,
                ServiceHelper.getServiceUrl(),
                EvlaroUtils.getTimestampToken(),
                "android",
                ServiceHelper.getVersionCode(),
                new Callback<BaseModel>() {
                    @Override
                    public void success(BaseModel baseModel, Response response) {
                        handleFeedbackResponse(baseModel, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The reply can arrive after the user has left the screen; isAdded guards
                        // the getResources and getActivity calls, which would fail on a detached
                        // fragment.
                        if (isAdded()) {
                            dismissProgressDialog();
                            EvlaroUtils.createOkDialog(getActivity(),
                                    getResources().getString(R.string.feedback_error),
                                    getResources().getString(R.string.feedback_error_message)).show();
                        }
                    }

                    public void handleFeedbackResponse(BaseModel baseModel, Response response) {
                        if (isAdded()) {
                            if (baseModel != null) {
                                dismissProgressDialog();
                                // There are three outcomes. Status "success" shows the thank-you
                                // screen. Status "error" with exactly the invalid-auth message
                                // goes to showAuthError. Anything else, including other errors,
                                // shows the generic feedback error dialog.
                                if ("success".equals(baseModel.getStatus())) {
                                    showThankYou();
                                } else if ("error".equals(baseModel.getStatus())
                                        && "Invalid auth_token and apikey".equals(baseModel.getMessage())) {
                                    // Auth token issue
                                    if (null != getActivity()) {
                                        EvlaroUtils.showAuthError(getActivity());
                                    }
                                } else {
                                    EvlaroUtils.createOkDialog(getActivity(),
                                            getResources().getString(R.string.feedback_error),
                                            getResources().getString(R.string.feedback_error_message)).show();
                                }
                            }
                        }
                    }
                });
    }

    @OnClick(R.id.submit_feedback_layout)
    public void submitFeedbackTap() {
        // For a logged-in user the email that is sent comes from the user captured in
        // onCreateView; otherwise it is read from the email box.
        String feedback = feedbackEditText.getText().toString();
        // Whitespace-only text counts as empty. For example, "   " trims to length 0 and leads to
        // the no-text dialog without any network call.
        if (null != feedback && feedback.trim().length() > 0) {
            if (user != null) {
                sendFeedback(user.getEmail(), feedback);
            } else {
                String email = emailAddressEditText.getText().toString().trim();
                sendFeedback(email.length() > 0 ? email : null, feedback);
            }
        } else {
            // Prompt user that they need to type something in feedback box
            EvlaroUtils.createOkDialog(getActivity(),
                    getResources().getString(R.string.feedback_error),
                    getResources().getString(R.string.feedback_no_text_message)).show();
        }
    }
}
