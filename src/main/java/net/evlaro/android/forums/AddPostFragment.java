/*
 * Shows a form for starting a new thread in the forum held in Globals.currentForum. The form has a
 * title, a message and, when that forum has categories, a category picked from a single-choice
 * dialog. The binding class injects the view fields and routes taps and focus changes to the
 * annotated handlers. On submit, validateForm trims and checks the inputs into postTitle and
 * postMessage, and only then does submitPostTap send them, with the chosen category id and the
 * session credentials, through the REST service. A success shows a confirmation and, after a short
 * delay, asks the hosting NavigationPage to open the new thread; other outcomes show an error or
 * end the session.
 */
package net.evlaro.android.forums;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.google.android.gms.analytics.HitBuilders;
import com.heapanalytics.android.internal.HeapInternal;

import java.util.List;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.BaseFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.ForumAddPostResponse;
import net.evlaro.android.model.ForumCategory;
import net.evlaro.android.services.RestClient;
import net.evlaro.android.utility.Globals;
import net.evlaro.android.utility.Utility;
import net.evlaro.android.widgets.BackAwareEditText;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddPostFragment extends BaseFragment {

    private static final String logTag = AddPostFragment.class.getName();

    @BindView(R.id.category_dropdown) TextView categoryDropdown;
    @BindView(R.id.category_dropdown_indicator) ImageView categoryDropdownIndicator;
    @BindView(R.id.post_title_edit) BackAwareEditText postTitleEditText;
    @BindView(R.id.post_message) BackAwareEditText postMessageEditText;
    @BindView(R.id.error_message) TextView errorMessageText;
    /**
     * Set when focusing the title or the message box calls toggleKeyboard. Cleared when the
     * category dropdown toggles the keyboard back or when either edit box reports an IME back
     * press. While it is set, focusing either box does not call toggleKeyboard again.
     */
    private boolean keyboardShown = false;
    /**
     * Trimmed copies of the inputs, filled by validateForm and read by submitPostTap and its
     * success callback, so they hold the text as of the last validation.
     */
    private String postTitle;
    private String postMessage;
    /**
     * Parallel to categories: categoryTitles[i] is the title of categories.get(i), so a dialog
     * position maps straight back to a category. Both stay null when the forum has no categories,
     * in which case the dropdown is hidden.
     */
    private String[] categoryTitles;
    private List<ForumCategory> categories;
    /**
     * Null until the user picks a category; while null, submitPostTap sends 0 as the category id.
     */
    private ForumCategory selectedCategory;

    @OnClick(R.id.category_dropdown)
    public void categoryDropdownTap() {
        // If the title raised the keyboard, toggles it off before the dialog opens and clears the
        // flag, so the message box will toggle it again later.
        if (keyboardShown) {
            Utility.toggleKeyboard(getActivity());
            keyboardShown = false;
        }

        // Finds the current choice by id so the dialog pre-checks it; e.g. categories with ids 3,
        // 7, 9 and a selected id of 7 give 1. With nothing selected, -1 leaves every item
        // unchecked.
        int selectedIndex = -1;
        if (selectedCategory != null)
            for (int i = 0; i < categories.size(); i++)
                if (selectedCategory.getId() == categories.get(i).getId())
                    selectedIndex = i;

        // Picks the radio dialog style that matches the dark or light theme flag.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), (Globals.darkTheme) ? R.style.DarkAppCompatRadioDialog : R.style.AppCompatDialog);
        builder.setSingleChoiceItems(this.categoryTitles, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HeapInternal.captureClick(dialog, which);
                // which is the tapped position in categoryTitles, and so also in categories; the
                // choice takes effect on the tap itself, before any button is pressed.
                selectedCategory = categories.get(which);
                categoryDropdown.setText(selectedCategory.getTitle());
                categoryDropdown.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_box_default));
                // Clears the error line only when it shows the missing-category message, so an
                // unrelated title or message error stays visible.
                if (errorMessageText.getText().equals(getResources().getString(R.string.category_required))) {
                    errorMessageText.setText("");
                    errorMessageText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }
        })
                .setPositiveButton(R.string.choose, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button only records the click; the category was already stored when
                        // its item was tapped.
                        HeapInternal.captureClick(dialog, which);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public AddPostFragment() {
        // Required empty public constructor
    }

    @Override
    public void onBackPressed() {
        Log.d(logTag, "onBackPressed");
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items the activity already added before inflating menu_none, so actions from
        // earlier screens don't carry over.
        menu.clear();
        inflater.inflate(R.menu.menu_none, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView");
        View view = inflater.inflate(R.layout.forum_add_post, container, false);
        ButterKnife.bind(this, view);

        // Action-bar setup, including enabling this fragment's options menu, runs only when the
        // activity has a platform action bar; without that, setHasOptionsMenu is never called and
        // the menu callbacks here don't run.
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle(getResources().getString(R.string.post_new_thread));
            getActivity().getActionBar().setLogo(R.drawable.actionbar_back_arrow_right_white);
            getActivity().getActionBar().setDisplayShowTitleEnabled(false);
            getActivity().getActionBar().setDisplayShowTitleEnabled(true);
            getActivity().getActionBar().setHomeButtonEnabled(true);
            setHasOptionsMenu(true);
        }

        if (getActivity() instanceof NavigationPage)
            ((NavigationPage)getActivity()).dismissSearchPanel();

        applyTypefaces();
        setBackPressedListeners();

        EvlaroApplication.tracker.setScreenName("Screen View");
        EvlaroApplication.firebaseAnalytics.setCurrentScreen(this.getActivity(), "Screen View", this.getClass().getName());
        EvlaroApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Reads the current forum's title, so Globals.currentForum must be set before this
        // fragment is shown; it is read again below and on submit.
        AnalyticsTracker.trackSectionPage(Globals.currentForum.getTitle(), "PostADeal");

        ((NavigationPage)getActivity()).selectForumsTab();

        //prepare the list of category titles and category lookup in case there is a dropdown to choose a category
        if (Globals.currentForum.getCategories() != null && Globals.currentForum.getCategories().size() > 0) {
            // Keeps a reference to the forum's own list, so positions from the dialog index that
            // same list.
            categories = Globals.currentForum.getCategories();
            categoryTitles = new String[categories.size()];
            for (int i = 0; i < Globals.currentForum.getCategories().size(); i++) {
                categoryTitles[i] = categories.get(i).getTitle();
            }
        } else {
            // Hiding the dropdown also makes validateForm skip the category check, since that
            // check tests the dropdown's visibility.
            categoryDropdown.setVisibility(View.GONE);
            categoryDropdownIndicator.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true and counts as consumed; only the home/up button acts, popping
        // the back stack like onBackPressed.
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d(logTag, "Up caret pressed");
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            default:
                break;
        }

        return true;
    }

    @OnFocusChange(R.id.post_title_edit)
    public void postTitleEditFocusChange() {
        // Runs on both gaining and losing focus, so it checks hasFocus itself; gaining focus
        // switches to the regular font and, unless keyboardShown is already set, calls
        // toggleKeyboard, which it records in keyboardShown.
        if (postTitleEditText.hasFocus()) {
            postTitleEditText.setTypeface(EvlaroApplication.Fonts.openSansRegular);
            if (!keyboardShown) Utility.toggleKeyboard(getActivity());
            keyboardShown = true;
        } else {
            // On losing focus with blank text, the italic font returns, matching the initial look
            // set in applyTypefaces.
            if (postTitleEditText.getText().toString() == null || postTitleEditText.getText().toString().trim().length() == 0)
                postTitleEditText.setTypeface(EvlaroApplication.Fonts.openSansItalic);
        }
    }

    @OnFocusChange(R.id.post_message)
    public void postMessageEditFocusChange() {
        if (postMessageEditText.hasFocus()) {
            postMessageEditText.setTypeface(EvlaroApplication.Fonts.openSansRegular);
            // When focus comes from the title or the box had it before, keyboardShown is still
            // set, so the keyboard is not toggled a second time.
            if (!keyboardShown) Utility.toggleKeyboard(getActivity());
            keyboardShown = true;
        } else {
            if (postMessageEditText.getText().toString() == null || postMessageEditText.getText().toString().trim().length() == 0)
                postMessageEditText.setTypeface(EvlaroApplication.Fonts.openSansItalic);
        }
    }

    private void setBackPressedListeners() {
        // An IME back press from either box clears keyboardShown, so the next focus change calls
        // toggleKeyboard again.
        postTitleEditText.setBackPressedListener(new BackAwareEditText.BackPressedListener() {
            @Override
            public void onImeBack(BackAwareEditText editText) {
                keyboardShown = false;
            }
        });
        postMessageEditText.setBackPressedListener(new BackAwareEditText.BackPressedListener() {
            @Override
            public void onImeBack(BackAwareEditText editText) {
                keyboardShown = false;
            }
        });
    }

    private void applyTypefaces() {
        postTitleEditText.setTypeface(EvlaroApplication.Fonts.openSansItalic); //initial state is not in focus, so italicize starter text
        postMessageEditText.setTypeface(EvlaroApplication.Fonts.openSansItalic); //initial state is not in focus, so italicize starter text
    }

    @OnClick(R.id.submit_post_layout)
    public void submitPostTap() {
        Log.d(logTag, "submitFeedback");

        // Stays 0 when no category was chosen, including forums whose dropdown is hidden.
        int categoryId = 0;
        if (selectedCategory != null)
            categoryId = Integer.valueOf(selectedCategory.getId());

        // Nothing is sent unless every check passes; validateForm also refreshes postTitle and
        // postMessage, which the request reads.
        if (validateForm()) {
            //make the web service call
            showLoadingProgressDialog(getResources().getString(R.string.posting_thread));
            // Sends the thread fields, the current forum id, the session token and device and app
            // identifiers; the result arrives in one of the two callbacks below.
            RestClient.getService().addThread(
                    postTitle,
                    postMessage,
                    categoryId,
                    Globals.currentForum.getId(),
                    Globals.authToken,
                    RestClient.getApiKey(), Utility.getDeviceId(), "android", RestClient.getAppVersion(),
                    new Callback<ForumAddPostResponse>() {
                        @Override
                        public void success(ForumAddPostResponse forumAddPostResponse, Response response) {
                            // Callbacks can arrive after the user has left the screen, so views
                            // and resources are touched only while the fragment is still added.
                            if (isAdded() && forumAddPostResponse != null) {
                                dismissProgressDialog();
                                // Three outcomes: "success" shows a confirmation and opens the
                                // thread; an "error" whose message is exactly the
                                // invalid-credentials text is treated as an expired session;
                                // anything else shows the server's message in the error line.
                                if ("success".equals(forumAddPostResponse.getStatus())) {
                                    if (getActivity() != null) {
                                        Globals.currentForum.setNewPostIdentifier(forumAddPostResponse.getThreadId());

                                        // The success string is a format pattern whose placeholder
                                        // is filled with the trimmed title.
                                        String message = String.format(getResources().getString(R.string.post_new_thread_success_message), postTitle);
                                        errorMessageText.setVisibility(View.VISIBLE);
                                        errorMessageText.setText(message);
                                        errorMessageText.setTextColor(ContextCompat.getColor(getActivity(), R.color.green_sd));
                                        errorMessageText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_register_checkmark), null, null, null);

                                        // Waits 1500 ms so the confirmation can be read before
                                        // NavigationPage opens the thread, passing this fragment
                                        // along.
                                        Handler handler = new Handler();
                                        handler.postDelayed(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // the fragment may have been left during the delay
                                                        if (getActivity() != null)
                                                            ((NavigationPage) getActivity()).openThread(forumAddPostResponse.getThreadId(), AddPostFragment.this, false);
                                                    }
                                                }, 1500
                                        );
                                    }
                                } else if ("error".equals(forumAddPostResponse.getStatus()) && "Invalid auth_token and apikey".equals(forumAddPostResponse.getMessage())) {
                                    if (getActivity() != null) Utility.handleInvalidSession(getActivity());
                                } else {
                                    if (getActivity() != null) {
                                        errorMessageText.setVisibility(View.VISIBLE);
                                        errorMessageText.setText(forumAddPostResponse.getMessage());
                                        errorMessageText.setTextColor(ContextCompat.getColor(getActivity(), R.color.editbox_error));
                                        errorMessageText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_register_exclamation), null, null, null);
                                    }
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // A network or HTTP failure shows a generic alert; the form keeps its
                            // text, so the user can submit again.
                            if (isAdded()) {
                                dismissProgressDialog();
                                Utility.createAlertDialog(getActivity(), getResources().getString(R.string.post_error), getResources().getString(R.string.post_error_message)).show();
                            }
                        }
                    });
        }
    }

    /**
     * Checks title, category and message in that order, gives each field the error or default
     * background, and returns true only if all pass. Each failing check overwrites the one error
     * line, so the last failure's message wins; e.g. an empty title and an empty message show
     * message_required.
     */
    public boolean validateForm() {
        boolean result = true;
        // Trimming makes whitespace-only input count as empty.
        postTitle = postTitleEditText.getText().toString().trim();
        postMessage = postMessageEditText.getText().toString().trim();

        if (TextUtils.isEmpty(postTitle)) {
            postTitleEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_box_error));
            errorMessageText.setVisibility(View.VISIBLE);
            errorMessageText.setText(getResources().getString(R.string.title_required));
            result = false;
        } else {
            postTitleEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_box_default));
        }

        // A category is required only while the dropdown is visible, that is, when the forum has
        // categories.
        if (categoryDropdown.getVisibility() == View.VISIBLE && selectedCategory == null) {
            categoryDropdown.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_box_error));
            errorMessageText.setVisibility(View.VISIBLE);
            errorMessageText.setText(getResources().getString(R.string.category_required));
            result = false;
        } else {
            categoryDropdown.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_box_default));
        }

        // The message must have at least five characters after trimming; e.g. "  abc  " trims to
        // "abc", length 3, which fails with message_length_invalid.
        if (TextUtils.isEmpty(postMessage)) {
            postMessageEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_box_error));
            errorMessageText.setVisibility(View.VISIBLE);
            errorMessageText.setText(getResources().getString(R.string.message_required));
            result = false;
        } else if (postMessage.length() < 5) {
            //Check for minimum length of five characters
            postMessageEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_box_error));
            errorMessageText.setVisibility(View.VISIBLE);
            errorMessageText.setText(getResources().getString(R.string.message_length_invalid));
            result = false;
        } else {
            postMessageEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_box_default));
        }

        return result;
    }
}
