/*
 * newInstance puts the pmid in the arguments, and onCreate reads it back and takes the inbox copy
 * from MessageStore so showMessage can draw at once. onStart registers on the Otto bus before
 * asking FrontpageHelper for the full message, and onGetPrivateMessageEvent stores the answer and
 * redraws. onStop unregisters, so an answer that arrives after the fragment stops is not delivered
 * to it. Deleting runs from the menu through a confirmation dialog, then a delayed deleteMessage
 * on the main looper, then DeleteCallback, which goes back on success.
 */
package net.evlaro.android.profile.messages;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.heapanalytics.android.internal.HeapInternal;
import com.squareup.otto.Subscribe;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;

import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.R;
import net.evlaro.android.model.ApiResponse;
import net.evlaro.android.model.Message;
import net.evlaro.android.services.BusProvider;
import net.evlaro.android.services.ErrorParser;
import net.evlaro.android.services.FrontpageHelper;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.AppUtils;
import net.evlaro.android.utility.SDWebView;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

/**
 * Shows one private message of the inbox: the copy MessagesFragment put in MessageStore at once,
 * then the full message the server sends (which also marks it read). The floating button
 * (ReplyClickListener) opens the reply; the menu deletes the message.
 */
public class MessageDetailFragment extends Fragment {

    /**
     * Package visible so ReplyClickListener logs under the same tag.
     */
    static final String TAG = MessageDetailFragment.class.getName();
    private static final String MESSAGE_ID = "Message_ID";

    /**
     * Package visible for ReplyClickListener. It is null until a copy is found, either in
     * MessageStore or from the server.
     */
    Message message;
    private long messageId;
    private WebView contentView;
    private Handler handler;

    /**
     * The pmid goes in the arguments, which the system keeps when it recreates the fragment.
     */
    public static MessageDetailFragment newInstance(long messageId) {
        Bundle args = new Bundle();
        args.putLong(MESSAGE_ID, messageId);
        MessageDetailFragment fragment = new MessageDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on the activity in onCreate, before onCreateView inflates the layout, so views
        // inflated after this use the chosen theme.
        getActivity().setTheme(AppPreferences.midnightTheme ? R.style.Theme_Evlaro_AppCompat_Midnight : R.style.Theme_Evlaro_AppCompat);
        setHasOptionsMenu(true);
        // Expects the arguments newInstance sets; a fragment made another way has none.
        messageId = getArguments().getLong(MESSAGE_ID);
        // Null when the inbox never held this message; the screen then stays empty until the
        // server answers.
        message = MessageStore.getInstance(getActivity()).findByPmid(messageId);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered before the request is sent, so the answer cannot arrive before the fragment
        // listens. Each start fetches the message again.
        BusProvider.getBus().register(this);
        new FrontpageHelper(getActivity()).getPrivateMessage(messageId);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onStart, so the fragment is registered only once while it is started.
        BusProvider.getBus().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_view_fragment, container, false);
        ((TextView) view.findViewById(R.id.label_from)).setTypeface(EvlaroApplication.Fonts.openSansRegular);
        contentView = (WebView) view.findViewById(R.id.msg_content);
        SDWebView.configure(getActivity(), contentView);
        view.findViewById(R.id.fab).setOnClickListener(new ReplyClickListener(this));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First draw, from the inbox copy.
        showMessage();
    }

    private void showMessage() {
        View view = getView();
        // Called from onViewCreated and from the bus event, which may come while no view exists.
        // In that case the event's message is still kept and drawn at the next onViewCreated.
        if (view == null || message == null) {
            return;
        }
        // Sender name: fromUser, else user, else empty.
        String from = message.getFromUser() != null ? message.getFromUser().getName()
                : message.getUser() != null ? message.getUser().getName() : "";
        TextView fromView = (TextView) view.findViewById(R.id.msg_from);
        fromView.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
        fromView.setText(from);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(from);
        }
        TextView subjectView = (TextView) view.findViewById(R.id.msg_subject);
        subjectView.setTypeface(EvlaroApplication.Fonts.openSansBold);
        subjectView.setText(message.getTitle());
        TextView timestampView = (TextView) view.findViewById(R.id.msg_timestamp);
        timestampView.setTypeface(EvlaroApplication.Fonts.openSansItalic);
        timestampView.setText(AppUtils.formatTimestamp(message.getTimesent()));
        String content = message.getContent() != null ? message.getContent() : "";
        // The midnight theme wraps the message in a page that sets text and link colours, edits
        // one colour code in the message first, and sets the WebView's background from a colour
        // resource.
        if (AppPreferences.midnightTheme) {
            content = "<html><head><style>body{color:white;} a:link {color: #ffdc9c}</style></head><body>"
                    + content.replace("f4f4f4", "999999") + "</body></html>";
            contentView.setBackgroundColor(getResources().getColor(R.color.grey_3b));
        }
        // No base URL, so relative links in the message have nothing to resolve against.
        contentView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
    }

    /** The full message (markasread=1): it replaces the inbox copy, so the reply quotes it. */
    @Subscribe
    public void onGetPrivateMessageEvent(FrontpageHelper.GetPrivateMessageEvent event) {
        // Ignored once detached, and when the answer holds no message.
        if (!isAdded() || event.data == null || event.data.getMessages() == null || event.data.getMessages().isEmpty()) {
            return;
        }
        Message loaded = event.data.getMessages().get(0);
        // An answer for another pmid is ignored.
        if (loaded.getPmid() != messageId) {
            return;
        }
        MessageStore store = MessageStore.getInstance(getActivity());
        // The store's lookup decides between add and replace, since the inbox may never have held
        // this pmid.
        if (store.findByPmid(messageId) == null) {
            store.add(loaded);
        } else {
            store.replace(loaded);
        }
        message = loaded;
        // The server's unread count goes both to MessageStore and to the logged-in user, the
        // latter only when one is set.
        MessageStore.setUnreadPmCount(event.data.getUnreadPmCount());
        if (AppPreferences.user != null) {
            AppPreferences.user.setUnreadpmcount(event.data.getUnreadPmCount());
        }
        showMessage();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_view_message, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.delete_message_title)
                    .setMessage(R.string.delete_message_text)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        // Drops a deletion that is still pending, so confirming twice quickly
                        // sends one request.
                        handler.removeCallbacksAndMessages(null);
                        // deleteMessage runs on the main thread 180 ms after the confirmation.
                        handler.postDelayed(this::deleteMessage, 180);
                    })
                    .setNegativeButton(R.string.not_now, null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void deleteMessage() {
        Map<String, String> params = new HashMap<>();
        params.put("apikey", ServiceHelper.getApiKey());
        params.put("auth_token", AppPreferences.authKey);
        params.put("tstoken", AppUtils.getTimestampToken());
        params.put("appdevice", "android");
        params.put("appversion", ServiceHelper.getVersionCode());
        // An array-style key carrying the single pmid of this message.
        params.put("pmids[]", String.valueOf(messageId));
        EvlaroApplication.apiService().deleteMessages(params).enqueue(new DeleteCallback());
    }

    private class DeleteCallback implements Callback<ApiResponse> {
        @Override
        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
            ApiResponse apiResponse = response.body();
            // An invalid login is recognised by exact status and message text in a parsed body,
            // and is checked before success.
            if (apiResponse != null && "error".equals(apiResponse.getStatus()) && "Invalid auth_token and apikey".equals(apiResponse.getMessage())) {
                AppUtils.handleInvalidAuth(getActivity());
            } else if (response.isSuccessful()) {
                // The answer may come after the fragment has left its activity, so the toast and
                // the back step happen only while it is attached.
                if (isAdded()) {
                    Toast.makeText(getActivity(), R.string.message_deleted, Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                }
            } else {
                try {
                    // A failed answer's error body is parsed into ApiError for its text; a parse
                    // failure is only logged.
                    Converter<ResponseBody, ErrorParser.ApiError> converter =
                            ErrorParser.retrofit.responseBodyConverter(ErrorParser.ApiError.class, new Annotation[0]);
                    ErrorParser.ApiError error = converter.convert(response.errorBody());
                    if (isAdded()) {
                        Toast.makeText(getActivity(), error.errorMessage(), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onResponse: ", e);
                }
            }
        }

        @Override
        public void onFailure(Call<ApiResponse> call, Throwable t) {
            // A network failure is only logged; the user sees nothing and the message stays on
            // screen.
            Log.e(TAG, "onFailure message: " + t.getLocalizedMessage());
        }
    }

    /**
     * Click handler for the floating button in the message detail screen; it opens the compose screen
     * as a reply.
     */
    static class ReplyClickListener implements View.OnClickListener {

        final MessageDetailFragment fragment;

        ReplyClickListener(final MessageDetailFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(final View v) {
            // Records the tap for Heap analytics before the reply opens.
            HeapInternal.captureClick(v);
            Log.d(MessageDetailFragment.TAG, "FloatingActionButton onClick: ");
            // Passes only the pmid; the compose screen looks the message up again in MessageStore.
            final Intent intent = ComposeMessageActivity.createIntentForMessage(fragment.getActivity(), fragment.message.getPmid());
            fragment.startActivity(intent);
        }
    }
}
