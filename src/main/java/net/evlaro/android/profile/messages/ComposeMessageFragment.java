/*
 * Screen for writing a private message, new or as a reply to a stored message, and posting it to
 * the server. onCreate uses the factory arguments to look up the stored Message. onCreateView
 * wires the recipient, subject and body fields, whose watchers copy edits into that Message only
 * while editingExisting holds. Three or more recipient characters start a debounced server search
 * whose results reach SuggestionsAdapter through buildCursor. Back, home and send share the
 * discardConfirmed flag, so a confirmed discard or a successful send lets the next back press pass
 * without a prompt.
 */
package net.evlaro.android.profile.messages;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.heapanalytics.android.internal.HeapInternal;
import com.squareup.picasso.Picasso;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.ApiResponse;
import net.evlaro.android.model.AutoSuggestUsers;
import net.evlaro.android.model.Message;
import net.evlaro.android.model.User;
import net.evlaro.android.services.BusProvider;
import net.evlaro.android.services.RetrofitFactory;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.services.EvlaroApiServices;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.SDWebView;
import net.evlaro.android.utility.EvlaroUtils;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

public class ComposeMessageFragment extends BackPressHandler {

    private static final String TAG = ComposeMessageFragment.class.getName();
    /**
     * Column names of the suggestion cursor. CursorAdapter needs the "_id" column, and bindView
     * reads name and avatar URL at index 1 and 2, so this order must stay in step with it.
     */
    private static final String[] USER_COLUMNS = new String[]{"_id", "user_name", "avatar_url"};
    /**
     * Static, so it is shared by every instance of this fragment; buildCursor replaces it with
     * each new result set.
     */
    private static AutoSuggestUsers cachedUsers = new AutoSuggestUsers();
    private Message message;
    /**
     * Created on the main looper in onCreateView. searchUsers and sendMessage both post delayed
     * tasks to it, and each first removes all pending ones, so a new search within the delay
     * cancels a pending send and the other way round.
     */
    private Handler handler;
    private SuggestionsAdapter suggestionsAdapter;
    private EditText bodyInput;
    private EditText subjectInput;
    private AutoCompleteTextView recipientInput;
    private DialogInterface.OnClickListener discardListener;

    /**
     * True only for a reply whose Message was found. While it is true, the three text watchers
     * write field text into message, so message is non-null whenever they use it.
     */
    private boolean editingExisting = false;
    /**
     * Set by onItemClick just before it writes the picked name, so the recipient watcher skips one
     * search and then resets the flag.
     */
    private boolean suppressSearch = false;
    private String prefilledUser = null;
    /**
     * Set when the user confirms a discard or a send succeeds; confirmDiscard consumes it on its
     * next call and returns false without any prompt.
     */
    private boolean discardConfirmed = false;

    /**
     * Last query the server answered with an empty user list, or null; searchUsers skips queries
     * whose field text extends it.
     */
    private String lastEmptySearch = null;

    static String getLogTag() {
        return TAG;
    }

    /**
     * Turns a result set into rows of (id, name, avatar URL), numbering ids from 1 in list order,
     * so three users give ids "1", "2" and "3". It also replaces the static cachedUsers with a new
     * holder of the same User objects.
     */
    private static MatrixCursor buildCursor(AutoSuggestUsers autoSuggestUsers) {
        final MatrixCursor matrixCursor = new MatrixCursor(USER_COLUMNS);
        int index = 0;
        for (final User user : autoSuggestUsers.getUsers()) {
            matrixCursor.addRow(new String[]{
                    Integer.toString(++index),
                    user.getName(),
                    user.getAvatar().getUrl()
            });
        }

        cachedUsers = new AutoSuggestUsers();
        cachedUsers.getUsers().addAll(autoSuggestUsers.getUsers());

        return matrixCursor;
    }

    /**
     * The arguments carry only the name. onCreate reads it into prefilledUser and, finding no
     * message id, leaves message null, so the screen acts as a new message addressed to that name.
     */
    public static ComposeMessageFragment newInstanceForUser(String username) {
        final Bundle args = new Bundle();
        args.putString("User_Name", username);
        final ComposeMessageFragment fragment = new ComposeMessageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * onCreate looks the id up in MessageStore. editingExisting lives in the field rather than in
     * the arguments, so an instance the system re-creates from its arguments starts with it false.
     */
    public static ComposeMessageFragment newInstanceForMessage(long pmid) {
        final Bundle args = new Bundle();
        args.putLong("Message_ID", pmid);
        final ComposeMessageFragment fragment = new ComposeMessageFragment();
        fragment.setArguments(args);
        // With this flag true, the text watchers write into message; onCreate clears the flag
        // when message is not found in MessageStore.
        fragment.editingExisting = true;
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop; the two calls must stay paired.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getBus().unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // arguments carry either the message being replied to or the recipient's name
        if (getArguments() != null) {
            // getLong yields 0 when the key is absent, so instances made by newInstanceForUser
            // skip the store lookup. A lookup that finds nothing also leaves message null.
            final long pmid = getArguments().getLong("Message_ID");
            if (pmid != 0) {
                message = MessageStore.getInstance(getActivity()).findByPmid(pmid);
            }
            // Example: newInstanceForMessage(42) with no message 42 in the store gives message
            // null and editingExisting false, so the screen behaves as a new message.
            editingExisting = editingExisting && message != null;
            prefilledUser = getArguments().getString("User_Name");
        }
        int themeId = R.style.Theme_Evlaro_AppCompat;
        if (AppPreferences.midnightTheme) {
            themeId = R.style.Theme_Evlaro_AppCompat_Midnight;
        }
        // The theme is applied here, before onCreateView inflates the layout, so the views pick up
        // the normal or midnight styles.
        getActivity().setTheme(themeId);
        setHasOptionsMenu(true);

        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setCustomView(R.layout.compose_message_toolbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getResources().getText(R.string.message_new));

        final View view = inflater.inflate(R.layout.message_compose_fragment, container, false);

        // set header "To:"
        TextView toLabel = (TextView) view.findViewById(R.id.label_to);
        toLabel.setTypeface(EvlaroApplication.Fonts.openSansRegular);

        handler = new Handler(getActivity().getMainLooper());
        // Starts with no cursor; rows appear once updateUsers supplies one. bindView fills each
        // row itself instead of using a column-to-view mapping.
        suggestionsAdapter = new SuggestionsAdapter(getActivity(), R.layout.auto_suggest_contact_row, null, null, -1000);
        recipientInput = (AutoCompleteTextView) view.findViewById(R.id.msg_to);
        recipientInput.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        recipientInput.clearComposingText();
        // Matches the length check in the watcher below, so the dropdown and the server search
        // both begin at three characters.
        recipientInput.setThreshold(3);
        recipientInput.setAdapter(suggestionsAdapter);
        recipientInput.clearFocus();
        // For a reply, the recipient is the sender of the original message. This and the prefill
        // below run before the watcher is attached, so neither starts a search nor writes into
        // message.
        if (message != null) {
            if (message.getFromUser() != null) {
                recipientInput.setText(message.getFromUser().getName());
            }
        }
        recipientInput.setOnItemClickListener(suggestionsAdapter);
        if (prefilledUser != null) {
            // The false argument sets the text without running the completion filter, so no
            // dropdown opens for the prefilled name.
            recipientInput.setText(prefilledUser, false);
        }
        recipientInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Searches on each change that leaves three or more characters, unless the change
                // came from picking a suggestion. The flag is cleared either way, so only that one
                // change is skipped.
                if (s.length() >= 3 && !suppressSearch) {
                    searchUsers(s);
                }
                if (suppressSearch) {
                    suppressSearch = false;
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (editingExisting) {
                    message.setToUser(s.toString());
                }
            }
        });


        // set header Subject
        TextView subjectLabel = (TextView) view.findViewById(R.id.label_subject);
        subjectLabel.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        subjectInput = (EditText) view.findViewById(R.id.msg_subject);
        subjectInput.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        subjectInput.clearComposingText();

        subjectInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (editingExisting) {
                    message.setReplyTitle(s.toString());
                }
            }
        });

        // get body of the message
        bodyInput = (EditText) view.findViewById(R.id.msg_compose_area);
        bodyInput.clearComposingText();
        bodyInput.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        bodyInput.requestFocus();

        bodyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (editingExisting) {
                    message.setContent(s.toString());
                }
            }
        });

        // Reply mode: the recipient is locked, the subject is prefilled and the original text is
        // shown in the quote WebView.
        if (message != null) {
            AnalyticsTracker.trackSectionPage("Messages:Reply", "Profile");
            recipientInput.setEnabled(false);

            // Setting the subject fires its watcher, which for a found reply writes the same title
            // back into message.
            subjectInput.setText(message.getReplyTitle());

            final WebView quoted = (WebView) view.findViewById(R.id.msg_quoted);
            final FrameLayout quotedHolder = (FrameLayout) view.findViewById(R.id.msg_quoted_container);
            SDWebView.clearAppViewCookie(getActivity(), quoted);
            // In midnight theme the quoted HTML is wrapped in a page with its own text and link
            // colours for the dark background; otherwise it is loaded as it is.
            if (AppPreferences.midnightTheme) {
                quoted.loadDataWithBaseURL(null, "<html><head><style>body{color: #505050;} " +
                        "a:link {color: #ffdc9c}</style></head><body>" + message.getQuotedContent() + "</body></html>", "text/html", "utf-8", null);
                quoted.getSettings();
                quoted.setBackgroundColor(getResources().getColor(R.color.grey_99));
                quotedHolder.setBackgroundResource(R.drawable.rounded_corners_quote_midnight);
            } else {
                quoted.loadDataWithBaseURL(null, message.getQuotedContent(), "text/html", "utf-8", null);
                quoted.getSettings();
                quoted.setBackgroundColor(getResources().getColor(R.color.grey_f5));
            }
        } else {
            // New message: the quote area is hidden and focus moves to the recipient, overriding
            // the body focus requested above.
            AnalyticsTracker.trackSectionPage("Messages:View", "Profile");
            FrameLayout quotedHolder = (FrameLayout) view.findViewById(R.id.msg_quoted_container);
            quotedHolder.setVisibility(View.GONE);
            WebView quoted = (WebView) view.findViewById(R.id.msg_quoted);
            quoted.setVisibility(View.GONE);
            recipientInput.requestFocus();
        }

        // Shared by both dialog buttons, but only the positive one acts. It sets discardConfirmed
        // before calling the activity's onBackPressed, so the next confirmDiscard call passes
        // without prompting again.
        discardListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                HeapInternal.captureClick(dialog, whichButton);
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        discardConfirmed = true;
                        Toast toast = Toast.makeText(getActivity(), "Message discarded", Toast.LENGTH_SHORT);
                        toast.show();
                        getActivity().onBackPressed();
                        break;
                    default:
                        break;
                }
            }
        };

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean onBackPressed() {
        Log.d(TAG, "onBackPressed: ");
        // Returns confirmDiscard's result: true while a discard dialog is showing, false when
        // nothing is pending.
        return confirmDiscard();
    }

    /**
     * Decides what a back or home action does. A set discardConfirmed is cleared and the action
     * passes. If all three fields are blank after trimming, a discarded toast is shown and the
     * action passes with no dialog. Otherwise a yes/no dialog opens and the method returns true.
     * Example: a recipient of "  " with an empty subject and body counts as blank, so no dialog
     * appears.
     */
    private boolean confirmDiscard() {
        boolean confirmationPending = false;
        if (discardConfirmed) {
            //reset confirmed flag
            discardConfirmed = false;
        } else if (recipientInput.getText().toString().trim().equals("")
                && subjectInput.getText().toString().trim().equals("")
                && bodyInput.getText().toString().trim().equals("")) {
            Toast toast = Toast.makeText(getActivity(), "Message discarded", Toast.LENGTH_SHORT);
            toast.show();
        } else {
            confirmationPending = true;
            Log.d(TAG, "onOptionsItemSelected: Send message!");
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.discard_message_title)
                    .setMessage(R.string.discard_message_question)
                    .setPositiveButton(R.string.yes, discardListener)
                    .setNegativeButton(R.string.no, discardListener)
                    .show();
        }
        return confirmationPending;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_compose_message, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // False when nothing is pending, which leaves the home item unhandled here; true
                // while the discard dialog is open.
                handled = confirmDiscard();
                break;
            }
            case R.id.action_send:
                sendMessage();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Checks recipient, subject and body in that order, trimming each; the first blank one gets a
     * toast and focus, and nothing is sent. Only when all three hold text is the post scheduled,
     * 180 ms later, on the handler.
     */
    private void sendMessage() {
        // before we send message check to make sure all the required fields were filled
        if (recipientInput.getText().toString().trim().equals("")) {
            Toast toast = Toast.makeText(getActivity(), R.string.message_choose_recepient, Toast.LENGTH_LONG);
            toast.show();
            recipientInput.requestFocus();
        } else if (subjectInput.getText().toString().trim().equals("")) {
            Toast toast = Toast.makeText(getActivity(), R.string.message_fill_subject, Toast.LENGTH_LONG);
            toast.show();
            subjectInput.requestFocus();
        } else if (bodyInput.getText().toString().trim().equals("")) {
            Toast toast = Toast.makeText(getActivity(), R.string.message_fill_message, Toast.LENGTH_LONG);
            toast.show();
            bodyInput.requestFocus();
        } else {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Field text is read when this task runs, not when send was pressed, so edits
                    // made during the delay are included.
                    final EvlaroApiServices evlaroApiServices = RetrofitFactory.createService(EvlaroApiServices.class);

                    final Map<String, String> params = new HashMap<>();
                    // Common auth and client fields, built the same way as in searchUsers.
                    params.put("apikey", ServiceHelper.getApiKey());
                    params.put("auth_token", AppPreferences.authKey);
                    params.put("tstoken", EvlaroUtils.getTimestampToken());
                    params.put("appdevice", "android");
                    params.put("appversion", ServiceHelper.getVersionCode());

                    // parentpmid marks the post as a reply; a new message omits it.
                    if (message != null) {
                        params.put("parentpmid", String.valueOf(message.getPmid()));
                    }
                    // The recipient field's whole text goes as the single recipients[] entry.
                    params.put("recipients[]", recipientInput.getText().toString());
                    params.put("title", subjectInput.getText().toString());
                    params.put("message", bodyInput.getText().toString());

                    final Call<ApiResponse> call = evlaroApiServices.postMessage(params);
                    call.enqueue(new Callback<ApiResponse>() {
                        @Override
                        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                            Log.v(getLogTag(), "onResponse code: " + response.code());
                            Log.v(getLogTag(), "onResponse message: " + response.message());

                            final ApiResponse apiResponse = response.body();
                            // A null body is ignored only for a successful reply; a non-2xx
                            // reply, for which Retrofit gives a null body, reaches the
                            // error-body branch below.
                            if (apiResponse != null || !response.isSuccessful()) {
                                // The auth error reply is recognised by exact status and message
                                // strings and handed to showAuthError.
                                if (apiResponse != null && "error".equals(apiResponse.getStatus()) && "Invalid auth_token and apikey".equals(apiResponse.getMessage())) {
                                    EvlaroUtils.showAuthError(getActivity());
                                } else {
                                    // An error reply carries a status body. It is converted with
                                    // the shared Retrofit instance and its message is shown as a
                                    // toast; a conversion failure is only logged.
                                    if (!response.isSuccessful()) {
                                        Converter<ResponseBody, RetrofitFactory.StatusResponse> converter =
                                                RetrofitFactory.retrofit.responseBodyConverter(RetrofitFactory.StatusResponse.class, new Annotation[0]);
                                        try {
                                            RetrofitFactory.StatusResponse statusResponse = converter.convert(response.errorBody());
                                            if (isAdded()) {
                                                Toast toast = Toast.makeText(getActivity(), statusResponse.getMessage(), Toast.LENGTH_LONG);
                                                toast.show();
                                            }
                                        } catch (Exception e) {
                                            Log.e(getLogTag(), "APIError Exception: ", e);
                                        }
                                    } else {
                                        // Any other successful reply counts as sent.
                                        // discardConfirmed is set first, so the following back
                                        // press closes the screen without the discard prompt.
                                        discardConfirmed = true;

                                        EvlaroUtils.hideKeyboard(getActivity(), bodyInput);

                                        // The toast and the back press need the activity, so they
                                        // run only while the fragment is still added.
                                        if (isAdded()) {
                                            Toast toast = Toast.makeText(getActivity(), R.string.message_sent, Toast.LENGTH_LONG);
                                            toast.show();
                                            getActivity().onBackPressed();
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse> call, Throwable t) {
                            Log.e(getLogTag(), "onFailure message: " + t.getLocalizedMessage());
                            // A transport failure shows the discarded-message string and leaves
                            // the fields as typed.
                            if (isAdded()) {
                                Toast toast = Toast.makeText(getActivity(), R.string.message_discarded, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    });
                }
            }, 180);
        }
    }

    /**
     * Debounced server lookup of users for the recipient dropdown. A query is skipped when the
     * field text starts with the last query that found nobody: after "xyz" returned no users,
     * "xyza" is not sent, while "xzz" is. Otherwise pending tasks are cleared and a new one runs
     * 180 ms later, so fast typing sends only the last query.
     */
    private void searchUsers(final CharSequence query) {
        boolean searchUsers = true;
        // if we already had a search with no results, and this search would be a superset,
        // don't do another query.
        if (lastEmptySearch != null) {
            if (recipientInput.getText().toString().startsWith(lastEmptySearch)) {
                searchUsers = false;
            }
        }
        if (searchUsers) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Filters and re-attaches the adapter with the rows it already holds before
                    // the request is sent.
                    suggestionsAdapter.getFilter().filter(query, null);
                    recipientInput.setAdapter(suggestionsAdapter);
                    suggestionsAdapter.notifyDataSetChanged();

                    final EvlaroApiServices evlaroApiServices = RetrofitFactory.createService(EvlaroApiServices.class);

                    final Map<String, String> params = new HashMap<>();
                    params.put("apikey", ServiceHelper.getApiKey());
                    params.put("auth_token", AppPreferences.authKey);
                    params.put("tstoken", EvlaroUtils.getTimestampToken());
                    params.put("appdevice", "android");
                    params.put("appversion", ServiceHelper.getVersionCode());

                    params.put("q", query.toString());
                    // Asks the server for at most 10 matches.
                    params.put("limit", "10");

                    final Call<AutoSuggestUsers> call = evlaroApiServices.autoSuggestUsers(params);
                    call.enqueue(new Callback<AutoSuggestUsers>() {
                        @Override
                        public void onResponse(Call<AutoSuggestUsers> call, Response<AutoSuggestUsers> response) {
                            Log.v(getLogTag(), "onResponse code: " + response.code());
                            // Non-2xx replies are ignored; a successful reply carrying the auth
                            // error goes to showAuthError.
                            if (response.isSuccessful()) {
                                final AutoSuggestUsers autoSuggestUsers = response.body();
                                if (autoSuggestUsers != null && "error".equals(autoSuggestUsers.getStatus()) && "Invalid auth_token and apikey".equals(autoSuggestUsers.getMessage())) {
                                    EvlaroUtils.showAuthError(getActivity());
                                } else {
                                    if (autoSuggestUsers != null) {
                                        if (autoSuggestUsers.getUsers() != null) {
                                            // An empty list records the query in lastEmptySearch,
                                            // and a non-empty one clears it. Either way the
                                            // adapter gets the new rows, so an empty result
                                            // empties the dropdown. A null user list leaves
                                            // everything unchanged.
                                            if (autoSuggestUsers.getUsers().size() > 0) {
                                                lastEmptySearch = null;
                                            } else {
                                                lastEmptySearch = query.toString();
                                            }
                                            suggestionsAdapter.updateUsers(autoSuggestUsers);
                                            suggestionsAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<AutoSuggestUsers> call, Throwable t) {
                            // Failures are only logged; the dropdown keeps its last rows and
                            // lastEmptySearch is unchanged.
                            Log.v(getLogTag(), "onFailure message: " + t.getLocalizedMessage());
                        }
                    });
                }
            }, 180);
        }
    }

    /**
     * Supplies the recipient dropdown rows and also handles picks, so the recipient field uses one
     * object for both rows and clicks.
     */
    private class SuggestionsAdapter extends SimpleCursorAdapter implements AdapterView.OnItemClickListener {
        public SuggestionsAdapter(final Context context, final int layout, final Cursor c, final int[] to, final int flags) {
            // The column list is always USER_COLUMNS, whatever the caller passes.
            super(context, layout, c, ComposeMessageFragment.USER_COLUMNS, to, flags);
            Log.i(ComposeMessageFragment.getLogTag(), "UsersSuggestionsAdapter()...");
        }

        /**
         * changeCursor swaps in the new rows and closes the previous cursor.
         */
        public void updateUsers(AutoSuggestUsers autoSuggestUsers) {
            Log.i(ComposeMessageFragment.getLogTag(), "update: ");
            final MatrixCursor cursor = buildCursor(autoSuggestUsers);
            Log.i(ComposeMessageFragment.getLogTag(), "this.changeCursor(matrixCursor)...");
            changeCursor(cursor);
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            final ImageView avatar = (ImageView) view.findViewById(R.id.contact_avatar);
            final TextView name = (TextView) view.findViewById(R.id.contact_name);
            name.setTypeface(EvlaroApplication.Fonts.openSansRegular);
            // Index 1 is user_name and index 2 is avatar_url in USER_COLUMNS.
            name.setText(cursor.getString(1));
            final String avatarUrl = cursor.getString(2);
            // A failed load shows the fallback drawable. An exception thrown while starting the
            // load is swallowed, leaving the image view as it was.
            try {
                Picasso.with(context)
                        .load(avatarUrl)
                        .error(R.drawable.ic_sd)
                        .transform(EvlaroUtils.roundRadius35Transformation)
                        .into(avatar);
            } catch (Exception e) {
                // avatar loading errors are ignored
            }
        }

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            HeapInternal.captureClick(view);
            // The adapter's item is its cursor moved to the clicked row, so column 1 gives that
            // row's name.
            final Cursor cursor = (Cursor) parent.getItemAtPosition(position);
            final String username = cursor.getString(1);
            // Set before setText so the recipient watcher skips the search this programmatic
            // change would start.
            suppressSearch = true;
            recipientInput.setText(username);
        }
    }

}
