/*
 * Lets a signed-in user change their password. Focus changes style each field as focused, empty or
 * filled. Each change to the new password counts four strength rules and enables the update
 * control only when all four are met. On tap, validateForm must pass and all rules must hold
 * before ApiEventService.updatePassword runs. Its result arrives later as an UpdatePasswordEvent
 * on the event bus, and the fragment receives it only while it is registered, from onResume to
 * onStop. An "error" status shows a message; a "success" status is tracked and reopens
 * CheckoutActivity with Reload set.
 */
package net.evlaro.android.more.login;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;
import butterknife.OnTextChanged;

import com.google.android.gms.analytics.HitBuilders;
import com.rw.keyboardlistener.KeyboardUtils;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.CheckoutActivity;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.ApiResponse;
import net.evlaro.android.services.ApiEventService;
import net.evlaro.android.services.BusProvider;

public class UpdatePasswordFragment extends DealOutclickFragment {
    
    private final static String TAG = UpdatePasswordFragment.class.getName();

   @BindView(R.id.screen_title)
    TextView screenTitleText;
    @BindView(R.id.current_password)
    EditText currentPasswordEdit;
    @BindView(R.id.new_password)
    EditText newPasswordEdit;
    @BindView(R.id.confirm_password)
    EditText confirmPasswordEdit;
    @BindView(R.id.title_layout)
    LinearLayout titleLayout;
    @BindView(R.id.filler)
    View filler;
    @BindView(R.id.scroll_layout)
    ScrollView scrollLayout;
    @BindView(R.id.error_message)
    TextView errorMessageText;
    @BindView(R.id.update_password_layout)
    RelativeLayout updatePasswordLayout;
    @BindView(R.id.update)
    TextView updateText;
    @BindView(R.id.instruction_1_lowercase)
    TextView instruction1Lowercase;
    @BindView(R.id.instruction_1_uppercase)
    TextView instruction1Uppercase;
    @BindView(R.id.instruction_1_number)
    TextView instruction1Number;
    @BindView(R.id.instruction_8_characters)
    TextView instruction8Characters;
    /**
     * Trimmed copies written by validateForm. The request itself reads the edit boxes directly,
     * untrimmed.
     */
    private String currentPassword;
    private String newPassword;
    private String confirmPassword;
    /**
     * Written only by newPasswordTextChange; it stays false until the new password first meets all
     * four rules.
     */
    private boolean canUpdate = false;
    /**
     * A tally used within one newPasswordTextChange call: setRequirementState adds 1 per rule met,
     * and the count is reset to 0 afterwards.
     */
    private int metRequirementCount = 0;

    /**
     * Each pattern is a single character class. find() succeeds as soon as any one character
     * anywhere in the string falls in that class.
     */
    Pattern uppercasePattern = Pattern.compile("[A-Z]");
    Pattern lowercasePattern = Pattern.compile("[a-z]");
    Pattern digitPattern = Pattern.compile("[0-9]");

    private KeyboardUtils.SoftKeyboardToggleListener keyboardToggleListener;

    /**
     * All three focus handlers share validateField and differ only in the field and its "required"
     * message.
     */
    @OnFocusChange
    public void currentPasswordFocusChange(){
        validateField(currentPasswordEdit, R.string.current_password_required);
    }

    @OnFocusChange
    public void newPasswordFocusChange(){
        validateField(newPasswordEdit, R.string.new_password_required);
    }

    @OnFocusChange
    public void confirmPasswordFocusChange(){
        validateField(confirmPasswordEdit, R.string.confirm_password_required);
    }

    /**
     * Runs on both gaining and losing focus. Gaining focus resets the field to the focus style,
     * removes its icon and hides the error line. Losing focus marks the field as an error if its
     * trimmed text is empty, or as approved if not.
     */
    private void validateField(EditText editText, int errorId){

        if (editText.isFocused()){
            editText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_box_focus));
            editText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            errorMessageText.setVisibility(View.INVISIBLE);
        }else{

            // Whitespace-only input counts as empty here, just as in validateForm.
            if (TextUtils.isEmpty(editText.getText().toString().trim())){
                editText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_box_error));
                editText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getActivity(), 
                        R.drawable.ic_register_exclamation), null);

                errorMessageText.setVisibility(View.VISIBLE);

                String existingErrorMessages = errorMessageText.getText().toString();
                if (TextUtils.isEmpty(existingErrorMessages)){
                    existingErrorMessages = getResources().getString(errorId);
                }else{
                    existingErrorMessages += "\n" + getResources().getString(errorId);
                }

                errorMessageText.setText(existingErrorMessages);
            }else{

                editText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_box_approved));
                editText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getActivity(), 
                        R.drawable.ic_register_checkmark), null);

                // A filled field hides the shared error line, even if it held messages about other
                // fields.
                errorMessageText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Worked example: "abcdefg1" meets length, lowercase and digit, which gives 3, so the control
     * is dimmed to 0.5 and canUpdate is false. "Abcdefg1" gives 4, which enables it.
     */
    @OnTextChanged
    public void newPasswordTextChange(){

        updateRequirements(newPasswordEdit.getText().toString());

        if (metRequirementCount >= 4) {
            canUpdate = true;
            updatePasswordLayout.setAlpha(1.0f);
            updateText.setAlpha(1.0f);
        }else{
            canUpdate = false;
            updatePasswordLayout.setAlpha(0.5f);
            updateText.setAlpha(0.5f);
        }

        // The reset is needed: without it the count would keep growing across keystrokes, so 4
        // would soon be reached with rules still unmet.
        metRequirementCount = 0;
    }

    /**
     * Always calls setRequirementState exactly four times, once per rule, so the count can reach
     * at most 4.
     */
    private void updateRequirements(String passedString){

        // The length counts untrimmed characters, spaces included.
        if (passedString.length() >= 8){

            setRequirementState(instruction8Characters, true);
        }else{

            setRequirementState(instruction8Characters, false);
        }

        Matcher uppercaseMatcher = uppercasePattern.matcher(passedString);
        if (uppercaseMatcher.find()){

            setRequirementState(instruction1Uppercase, true);
        }else{

            setRequirementState(instruction1Uppercase, false);
        }

        Matcher lowercaseMatcher = lowercasePattern.matcher(passedString);
        if (lowercaseMatcher.find()){

            setRequirementState(instruction1Lowercase, true);
        }else{

            setRequirementState(instruction1Lowercase, false);
        }

        Matcher digitMatcher = digitPattern.matcher(passedString);
        if (digitMatcher.find()){

            setRequirementState(instruction1Number, true);
        }else{

            setRequirementState(instruction1Number, false);
        }
    }

    /**
     * Needs a left compound drawable on the view, index 0, to tint. onCreateView mutates each one
     * first, so the tint does not carry over to other views that share the same drawable.
     */
    private void setRequirementState(TextView requirementTextView, boolean met){

        if (met){

            metRequirementCount += 1;
            requirementTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.green_checkmark));
            requirementTextView.getCompoundDrawables()[0].setColorFilter(ContextCompat.getColor(getContext(), R.color.green_checkmark), PorterDuff.Mode.SRC_ATOP);
        }else{

            requirementTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.MedGray));
            requirementTextView.getCompoundDrawables()[0].clearColorFilter();
        }
    }

    @Override
    public void onResume() {
        // Registration comes before any reply can be delivered to onPostUpdatePasswordEvent.
        super.onResume();

        // Any exception from registering is swallowed, and the fragment carries on either way.
        try{
            BusProvider.getBus().register(this);
        }catch(Exception e){


        }
    }

    @Override
    public void onStop() {
        // After onStop, update events are no longer delivered to this fragment.
        super.onStop();

        try{
            BusProvider.getBus().unregister(this);
        }catch(Exception e){


        }
    }

    private void submitPasswordChange() {

        Log.d(TAG, "forgotPassword");

        // Sends the untrimmed current and new passwords. The reply is posted back as an
        // UpdatePasswordEvent rather than returned here.
        ApiEventService apiEventService = new ApiEventService(getActivity());
        apiEventService.updatePassword(currentPasswordEdit.getText().toString(), newPasswordEdit.getText().toString());
    }
    
    /**
     * Called by the bus with the update's result. A null response, or a status other than "error"
     * or "success", changes nothing on screen.
     */
    @Subscribe
    public void onPostUpdatePasswordEvent(ApiEventService.UpdatePasswordEvent updatePasswordEvent) {

        ApiResponse response = updatePasswordEvent.response;

        if (response != null && response.getStatus().equals("error")){

            errorMessageText.setVisibility(View.VISIBLE);

            // One known server message is replaced with a shorter local text; any other message is
            // shown as sent.
            if (response.getMessage().contains("The password you have entered does not match your current one")){

                errorMessageText.setText("The current password you have entered is incorrect.");
            }else{

                errorMessageText.setText(response.getMessage());
            }
        }else if (response != null && response.getStatus().equals("success")){

            // Falls back to 0 when the host intent has no "threadId" extra. The products value is
            // ";" plus the id, so thread 123 gives ";123".
            int threadId = getActivity().getIntent().getIntExtra("threadId", 0);

            Map<String,Object> params = new HashMap<>();
            params.put("omn.checkout.isAvailable", "Yes");
            params.put("omn.checkout.isDisplayed", "Yes");
            params.put("omn.checkout.trackableAction", "Change Password");
            params.put("&&products", ";" + threadId);
            AnalyticsTracker.trackAction("Change Password", params);

            // Opens the checkout screen with "Reload" true and "IsUpdatePassword" false.
            Intent checkoutIntent = new Intent(getActivity(), CheckoutActivity.class);
            checkoutIntent.putExtra("Reload", true);
            checkoutIntent.putExtra("IsUpdatePassword", false);
            startActivity(checkoutIntent);
        }
    }


    @Override
    public void onBackPressed() {

        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onDestroyView() {
        if (keyboardToggleListener != null) {
            KeyboardUtils.removeKeyboardToggleListener(keyboardToggleListener);
            keyboardToggleListener = null;
        }
        super.onDestroyView();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.update_password, container, false);

        ButterKnife.bind(this, rootView);

        applyFonts();

        // mutate gives each left drawable its own state, so the color filters set later in
        // setRequirementState affect only that view.
        instruction8Characters.getCompoundDrawables()[0].mutate();
        instruction1Uppercase.getCompoundDrawables()[0].mutate();
        instruction1Lowercase.getCompoundDrawables()[0].mutate();
        instruction1Number.getCompoundDrawables()[0].mutate();


        scrollLayout.setSmoothScrollingEnabled(true);

        // Be sure keyboard doesn't cover screen
        keyboardToggleListener = new KeyboardUtils.SoftKeyboardToggleListener() {
            @Override
            public void onToggleSoftKeyboard(boolean shown) {
    
                // While the keyboard is up the title is removed and the filler shown, so the
                // fields stay in view; the title comes back when the keyboard closes.
                if (shown){

                    titleLayout.setVisibility(View.GONE);
                    filler.setVisibility(View.VISIBLE);
                }else{

                    titleLayout.setVisibility(View.VISIBLE);
                    filler.setVisibility(View.GONE);
                }
            }
        };
        KeyboardUtils.addKeyboardToggleListener(getActivity(), keyboardToggleListener);

        // Needed for this fragment to take part in the options menu.
        setHasOptionsMenu(true);

        EvlaroApplication.tracker.setScreenName("Screen View");

        //firebase
        EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Screen View",  this.getClass().getName());
        EvlaroApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());

        //omniture tracking
        AnalyticsTracker.trackSectionPage("UpdatePassword", "Authentication");

        return rootView;
    }

    /**
     * validateForm runs first and always, so field errors show even while the strength rules are
     * unmet. canUpdate is checked only when the form is valid.
     */
    @OnClick
    public void updatePasswordTap(){

        if (validateForm() && canUpdate){
            submitPasswordChange();
        }
    }

    /**
     * The password boxes use italic text; validateField switches a focused box to the default
     * face.
     */
    private void applyFonts(){

        screenTitleText.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        currentPasswordEdit.setTypeface(EvlaroApplication.Fonts.openSansItalic);
        newPasswordEdit.setTypeface(EvlaroApplication.Fonts.openSansItalic);
        confirmPasswordEdit.setTypeface(EvlaroApplication.Fonts.openSansItalic);
    }
    
    /**
     * Checks every field instead of stopping at the first problem, adding one message line per
     * failure. For example, an empty current password with mismatched new and confirm entries
     * shows two lines. Valid fields keep whatever style they had, and the error line is never
     * hidden here.
     */
    public boolean validateForm(){
        
        String existingErrorMessages = "";
        
        boolean validForm = true;

        //current password
        currentPassword = currentPasswordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(currentPassword)){

            currentPasswordEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_box_error));
            currentPasswordEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getActivity(),
                    R.drawable.ic_register_exclamation), null);

            errorMessageText.setVisibility(View.VISIBLE);
            // The first check starts the message text; the later checks append to it.
            existingErrorMessages = getResources().getString(R.string.current_password_required) + "\n";
            errorMessageText.setText(existingErrorMessages);
            validForm = false;
        }

        //new password
        newPassword = newPasswordEdit.getText().toString().trim();
        // Only emptiness is checked here; the strength rules are enforced separately through
        // canUpdate.
        if (TextUtils.isEmpty(newPassword)){

            newPasswordEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_box_error));
            newPasswordEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getActivity(),
                    R.drawable.ic_register_exclamation), null);

            errorMessageText.setVisibility(View.VISIBLE);
            existingErrorMessages += getResources().getString(R.string.new_password_required) + "\n";
            errorMessageText.setText(existingErrorMessages);
            validForm = false;
        }

        //confirm password
        confirmPassword = confirmPasswordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPassword)){

            confirmPasswordEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_box_error));
            confirmPasswordEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getActivity(),
                    R.drawable.ic_register_exclamation), null);

            errorMessageText.setVisibility(View.VISIBLE);
            existingErrorMessages += getResources().getString(R.string.confirm_password_required) + "\n";
            errorMessageText.setText(existingErrorMessages);
            validForm = false;
        }
        
        // check if password is equal to confirm password
        if (!TextUtils.isEmpty(confirmPassword) && !(confirmPasswordEdit.getText().toString().equals(newPasswordEdit.getText()
                .toString()))){

            confirmPasswordEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_box_error));
            confirmPasswordEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getActivity(),
                    R.drawable.ic_register_exclamation), null);

            errorMessageText.setVisibility(View.VISIBLE);
            existingErrorMessages += getResources().getString(R.string.passwords_should_match) + "\n";
            errorMessageText.setText(existingErrorMessages);
            validForm = false;
        }
        
        // True only when none of the four checks failed.
        return validForm;
    }
}
