/*
 * Lets the user edit the text of one post. The arguments carry the post and page ids as strings;
 * onCreateView parses them and fetches the current text with viewPost, and the send button sends
 * the edited text with updatePost. A successful update, or a back key caught on the root view,
 * hides the keyboard, posts an EditPostEvent with both ids on the shared Otto bus and finishes the
 * host activity. The fragment is on the bus only between onResume and onPause, which is also when
 * produceEditPostEvent acts as a producer for that event type. Server responses touch views only
 * while isAdded() holds.
 */
package net.evlaro.android.deals;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.squareup.otto.Produce;

import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.ApiResponse;
import net.evlaro.android.services.BusProvider;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Extends DealOutclickFragment, from which it inherits showLoadingProgressDialog and
 * dismissProgressDialog.
 */
public class EditPostFragment extends DealOutclickFragment {
    private static final String TAG = EditPostFragment.class.getName();

    /**
     * Returns the class-name tag; the update callback logs through it.
     */
    static String getLogTag() {
        return TAG;
    }

    /**
     * Filled by EditPostFragment_ViewBinding, whose focus listener on this view calls
     * editPostAreaEditTextFocusChange.
     */
    @BindView(R.id.edit_post_area)
    EditText editPostAreaEditText;
    @BindView(R.id.edit_post_layout)
    RelativeLayout topLevelLayout;

    /**
     * Parsed from the "post" argument in onCreateView, sent with both viewPost and updatePost, and
     * carried in EditPostEvent.
     */
    private int postId;
    /**
     * Parsed from the "page" argument and used only to fill EditPostEvent.
     */
    private int page;
    private String postMessage;

    //////////////////////////////////////////////////////////////////////////////
    /**
     * editPostAreaEditTextFocusChange - handles focus to post area, shows keyboard
     */
    //////////////////////////////////////////////////////////////////////////////
    @OnFocusChange(R.id.edit_post_area)
    public void editPostAreaEditTextFocusChange() {
        // The binding calls this both when focus is gained and when it is lost, so this check
        // limits the font change and keyboard to gaining focus.
        if(editPostAreaEditText.hasFocus()) {
            editPostAreaEditText.setTypeface(EvlaroApplication.Fonts.robotoLight);
            EvlaroUtils.showKeyboard(getActivity());
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * onBackPressed
     */
    //////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        // Only logs; back handling goes through allowBackPressed and the root view's key listener.
        Log.d(TAG, "onBackPressed");
    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * allowBackPressed
     *
     * @return boolean true - this is the furthest traversal
     */
    //////////////////////////////////////////////////////////////////////////////
    public boolean allowBackPressed() {
        Log.d(TAG, "allowBackPressed");
        // Finishes the host activity before returning true, so EditPostActivity.onBackPressed then
        // calls super.onBackPressed on an activity that is already finishing.
        getActivity().finish();
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * onResume - called when fragment becomes active
     */
    //////////////////////////////////////////////////////////////////////////////
    @Override
    public void onResume() {
        super.onResume();
        // Registering makes produceEditPostEvent a producer, so Otto hands the current
        // EditPostEvent to any subscribers for that type at once. onResume runs after
        // onCreateView, so postId and page are parsed by then.
        BusProvider.getBus().register(this);
    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * onPause - called when fragment becomes inactive
     */
    //////////////////////////////////////////////////////////////////////////////
    @Override
    public void onPause() {
        // remove the event producer
        try {
            // Otto throws IllegalArgumentException when this object is not registered; the catch
            // lets super.onPause still run in that case.
            BusProvider.getBus().unregister(this);
        } catch (IllegalArgumentException iae) { } // if already unregistered
        super.onPause();
    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * onCreateView - called when fragment needs view
     *
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    //////////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        // get id and page id of post from bundled data
        String sPostId = getArguments().getString("post");
        String sPage = getArguments().getString("page");
        // Both arguments must be decimal integer strings, for example "123" gives 123.
        // Integer.parseInt throws NumberFormatException on null or any other text.
        postId = Integer.parseInt(sPostId);
        page = Integer.parseInt(sPage);

        // The request starts before the layout is inflated. Its success callback writes to
        // editPostAreaEditText, so that field must be set by the bind below before the callback
        // runs.
        loadEditablePost(postId);

        Log.d(TAG, "postId : " + postId);

        final View rootView = inflater
                .inflate(R.layout.edit_post_fragment, container, false);

        // Bind annotated views
        ButterKnife.bind(this, rootView);

        // trap back button
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Any back key event delivered to the focused root view posts the event and
                // finishes the activity, and returning true consumes it. Other keys return false
                // and pass on.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    postEventAndFinish();
                    handled = true;
                }
                return handled;
            }
        });

        // occupy space depending on keyboard
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);
                        int screenHeight = rootView.getRootView().getHeight();
                        // Subtracts the visible frame height from the full root height. For
                        // example, a 1920-pixel root with a 1100-pixel visible frame gives 820.
                        int keyboardHeight = screenHeight-(r.bottom - r.top);

                        int rootViewHeight = rootView.getHeight();

                        // A gap of 150 pixels or less is not treated as a keyboard, so the
                        // listener stays attached and checks again on the next layout pass.
                        if (keyboardHeight > 150) {

                            int keyboardMargin = (int) (
                                    getResources()
                                            .getDimension(R.dimen.xlarge_padding));
                            int submitButtonHeight =
                                    rootView.findViewById(R.id.edit_post_button).getHeight();
                            // Fits the text area above the keyboard and the send button. For
                            // example, a root height of 1600 minus 820 for the keyboard, 120 for
                            // the button and 48 for the margin gives 612.
                            int desiredHeight = rootViewHeight -
                                    keyboardHeight -
                                    submitButtonHeight -
                                    keyboardMargin;

                            editPostAreaEditText.setHeight(desiredHeight);
                            // Removed after the first resize so that later layout passes,
                            // including the one caused by setHeight, do not resize the area again.
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
        );

        // Request focus so the key listener receives the back key
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        return rootView;
    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * loadEditablePost - Loads editable post content from Evlaro API
     */
    //////////////////////////////////////////////////////////////////////////////
    private void loadEditablePost(int postId) {
        Log.d(TAG, "loadEditablePost");
        // The progress dialog is shown only when authKey is set and a request is made.
        if (AppPreferences.authKey != null) {
            showLoadingProgressDialog(getResources().getString(R.string.loading));
            // Argument order is service URL, timestamp token, auth key, platform, post id, version
            // code, then the callback.
            ServiceHelper.getService().viewPost(
                    ServiceHelper.getServiceUrl(),
                    EvlaroUtils.getTimestampToken(),
                    AppPreferences.authKey,
                    "android",
                    postId,
                    ServiceHelper.getVersionCode(),
                    new Callback() {

                        @Override
                        public void success(Object o, Response response) {
                            // The body is cast to ApiResponse. A null body passes through
                            // handleResponse with no UI change.
                            handleResponse((ApiResponse)o, response);
                        }

                        public void handleResponse(ApiResponse resp, Response response) {

                            if (isAdded() && resp != null) {
                                // The invalid-credentials case is matched by the exact status and
                                // message strings and goes to the auth error display.
                                if ("error".equals(resp.getStatus()) && "Invalid auth_token and apikey".equals(resp.getMessage())) {
                                    EvlaroUtils.showAuthError(getActivity());
                                }
                                else {
                                    dismissProgressDialog();
                                    if ("success".equals(resp.getStatus())) {
                                        Log.d(EditPostFragment.getLogTag(), "update post accepted");
                                        postMessage = resp.getPostMessage();
                                        // On success the server text fills the editor and the
                                        // editor takes focus, which triggers
                                        // editPostAreaEditTextFocusChange and shows the keyboard.
                                        editPostAreaEditText.setText(postMessage);
                                        editPostAreaEditText.setTypeface(EvlaroApplication.Fonts.robotoLight, Typeface.NORMAL);
                                        editPostAreaEditText.requestFocus();
                                    } else {
                                        // Any other status shows the server's message as a short
                                        // toast.
                                        String errorMessage = resp.getMessage();
                                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Transport or conversion failures show an OK dialog, and only while
                            // the fragment is still attached, so getActivity and getResources are
                            // usable.
                            if (isAdded()) {
                                dismissProgressDialog();
                                EvlaroUtils.createOkDialog(getActivity(),
                                        getResources().getString(R.string.feedback_error),
                                        getResources().getString(R.string.feedback_error_message)).show();
                            }
                        }
                    }
            );

        }
    }
    //////////////////////////////////////////////////////////////////////////////
    /**
     * submitPost - Accepts filled editable post and sends to Evlaro API
     */
    //////////////////////////////////////////////////////////////////////////////
    @OnClick(R.id.edit_post_button)
    public void submitPost() {
        Log.d(TAG, "submitPost");
        // The text is read once here; edits made while the request is running are not sent.
        String postText = editPostAreaEditText.getText().toString();
        showLoadingProgressDialog(getResources().getString(R.string.sending));
        // Uses the same argument order as viewPost, with the edited text added after the post id.
        ServiceHelper.getService().updatePost(
                ServiceHelper.getServiceUrl(),
                EvlaroUtils.getTimestampToken(),
                AppPreferences.authKey,
                "android",
                postId,
                postText,
                ServiceHelper.getVersionCode(),
                new retrofit.Callback() {

                    @Override
                    public void success(Object o, Response response) {
                        handleResponse((ApiResponse)o, response);
                    }

                    public void handleResponse(ApiResponse resp, Response response) {
                        if (isAdded() && resp != null) {
                            if ("error".equals(resp.getStatus()) && "Invalid auth_token and apikey".equals(resp.getMessage())) {
                                EvlaroUtils.showAuthError(getActivity());
                            }
                            else {
                                dismissProgressDialog();
                                if ("success".equals(resp.getStatus())) {
                                    Log.d(getLogTag(), "update post accepted");
                                    // Only a success status closes the screen. Error statuses
                                    // leave the editor open with its text.
                                    postEventAndFinish();
                                } else {
                                    String errorMessage = resp.getMessage();
                                    Toast.makeText(
                                            getActivity(),
                                            errorMessage,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Failures keep the editor and its text; the dialog appears only while the
                        // fragment is attached.
                        if (isAdded()) {
                            dismissProgressDialog();
                            EvlaroUtils.createOkDialog(getActivity(),
                                    getResources().getString(R.string.feedback_error),
                                    getResources().getString(R.string.feedback_error_message)).show();
                        }
                    }
                }
        );

    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * produceEditPostEvent - Produces the edit post event for the edited post and page.
     *
     */
    //////////////////////////////////////////////////////////////////////////////
    @Produce
    public EditPostEvent produceEditPostEvent() {
        Log.v(TAG, "produceEditPostEvent...");
        // Builds a new event from the current ids on every call, both when Otto asks the producer
        // and when postEventAndFinish posts it.
        return new EditPostEvent(postId, page);
    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * postEventAndFinish - Posts the edit post event and closes the activity
     */
    //////////////////////////////////////////////////////////////////////////////
    private void postEventAndFinish() {
        // The keyboard is hidden while the activity and the text field still exist, before finish
        // is called.
        EvlaroUtils.hideKeyboard(getActivity(), editPostAreaEditText);
        // post the selection through the bus
        BusProvider.getBus().post(produceEditPostEvent());

        // close the activity
        getActivity().finish();
    }

    /**
     * Carries the edited post id and its page. The fields are package-private, so subscribers in
     * this package can read them.
     */
    public static class EditPostEvent {
            int postId;
            int page;

            public EditPostEvent(int postId, int page) {
                this.postId = postId;
                this.page = page;
        }
    }
}
