/*
 * Hosts the message composer in a single-fragment activity and lets that fragment intercept the
 * back button. The static factories build launch intents, optionally with a message id extra.
 * createFragment reads that id, or a user-name extra, to pick the fragment factory. A fragment
 * registers its handler through setBackPressHandler, and onBackPressed asks it first.
 */
package net.evlaro.android.profile.messages;

import android.content.Context;
import android.content.Intent;
import androidx.fragment.app.Fragment;

import net.evlaro.android.SingleFragmentActivity;

public class ComposeMessageActivity extends SingleFragmentActivity implements BackPressHandler.Listener {
    private final static String className = ComposeMessageActivity.class.getName();

    private BackPressHandler backPressHandler;


    public static Intent createIntent(Context context) {
        return new Intent(context, ComposeMessageActivity.class);
    }


    public static Intent createIntentForMessage(Context context, long messageId) {
        Intent intent = new Intent(context, ComposeMessageActivity.class);
        // The key must match the one read in createFragment, where an id of 0 cannot be told apart
        // from no id.
        intent.putExtra("net.evlaro.android.profile.messages.message_id", messageId);
        return intent;
    }


    public static Intent newIntent(Context context, long messageId) {
        return createIntentForMessage(context, messageId);
    }


    // Activity implementation

    @Override
    protected Fragment createFragment() {
        Intent intent = getIntent();
        long messageId = intent.getLongExtra("net.evlaro.android.profile.messages.message_id", 0);
        String username = intent.getStringExtra("net.evlaro.android.profile.messages.user_name");

        // Zero means no message: createIntent sets no extra, getLongExtra returns 0, and the user
        // branch runs with a null username if that extra is also absent.
        return (messageId != 0) ? ComposeMessageFragment.newInstanceForMessage(messageId)
                : ComposeMessageFragment.newInstanceForUser(username);
    }


    @Override
    public void onBackPressed() {
        // Default back handling runs when no handler has registered, or when the handler returns
        // false.
        if ((backPressHandler == null) || (!backPressHandler.handleBackPressed())) {
            super.onBackPressed();
        }
    }


    // BackPressHandler.Listener implementation

    @Override
    public void setBackPressHandler(BackPressHandler backPressHandler) {
        this.backPressHandler = backPressHandler;
    }
}
