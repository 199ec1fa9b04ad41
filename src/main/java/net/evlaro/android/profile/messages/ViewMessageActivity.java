package net.evlaro.android.profile.messages;

import android.content.Context;
import android.content.Intent;
import androidx.fragment.app.Fragment;

import net.evlaro.android.SingleFragmentActivity;

public class ViewMessageActivity extends SingleFragmentActivity {

    /**
     * Static, so createIntent writes it and createFragment reads it; the intent extra is ignored
     * here.
     */
    private static long messageId;

    public static Intent createIntent(Context context, long messageId) {
        Intent intent = new Intent(context, ViewMessageActivity.class);
        intent.putExtra("net.evlaro.android.profile.messages.message_id", messageId);
        // The last intent built wins, so two intents made before either opens both show the second
        // id.
        ViewMessageActivity.messageId = messageId;
        return intent;
    }


    @Override
    protected Fragment createFragment() {
        return MessageDetailFragment.newInstance(messageId);
    }

}
