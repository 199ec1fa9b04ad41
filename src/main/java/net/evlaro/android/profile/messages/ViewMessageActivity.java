package net.evlaro.android.profile.messages;

import android.content.Context;
import android.content.Intent;
import androidx.fragment.app.Fragment;

import net.evlaro.android.SingleFragmentActivity;

public class ViewMessageActivity extends SingleFragmentActivity {

    /**
     * Static, so createIntent writes it; createFragment reads the intent extra and uses this only
     * when the extra is absent.
     */
    private static long messageId;

    public static Intent createIntent(Context context, long messageId) {
        Intent intent = new Intent(context, ViewMessageActivity.class);
        intent.putExtra("net.evlaro.android.profile.messages.message_id", messageId);
        // Also kept in the static field, used only when an intent carries no id.
        ViewMessageActivity.messageId = messageId;
        return intent;
    }


    @Override
    protected Fragment createFragment() {
        return MessageDetailFragment.newInstance(getIntent().getLongExtra(
                "net.evlaro.android.profile.messages.message_id", messageId));
    }

}
