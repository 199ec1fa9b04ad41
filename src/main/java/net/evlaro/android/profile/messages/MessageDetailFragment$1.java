package net.evlaro.android.profile.messages;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.heapanalytics.android.internal.HeapInternal;

/**
 * Click handler for the floating button in the message detail screen; it opens the compose screen
 * as a reply.
 */
class MessageDetailFragment$1 implements View.OnClickListener {

    final MessageDetailFragment this$0;

    MessageDetailFragment$1(final MessageDetailFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(final View v) {
        HeapInternal.captureClick(v);
        Log.d(MessageDetailFragment.TAG, "FloatingActionButton onClick: ");
        // Passes only the pmid; the compose screen looks the message up again in MessageStore.
        final Intent intent = ComposeMessageActivity.createIntentForMessage(this$0.getActivity(), this$0.message.getPmid());
        this$0.startActivity(intent);
    }
}
