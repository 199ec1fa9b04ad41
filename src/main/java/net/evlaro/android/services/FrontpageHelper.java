package net.evlaro.android.services;

import android.content.Context;

import net.evlaro.android.model.Messages;
import net.evlaro.android.utility.AppPreferences;

/** ApiEventService under the name the newer screens use. */
public class FrontpageHelper extends ApiEventService {
    public FrontpageHelper(Context context) {
        super(context);
    }

    /** Loads one private message; the bus then gets a GetPrivateMessageEvent. */
    public void getPrivateMessage(long messageId) {
        loadPrivateMessage(messageId);
    }

    /** After the user's preferences change: the frontpage cache is dropped and the preferences reread. */
    public void refresh() {
        AppPreferences.setBoolean("frontpage_cache_clear", true);
        fetchCategoryPreferences();
    }

    /** The private message that loadPrivateMessage fetched (posted as ApiEventService.PrivateMessagesEvent). */
    public static class GetPrivateMessageEvent {
        public Messages data;

        public GetPrivateMessageEvent(Messages data) {
            this.data = data;
        }
    }
}
