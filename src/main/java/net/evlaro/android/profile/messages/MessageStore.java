/*
 * Process-wide in-memory list of messages looked up by pmid, plus a static unread count;
 * ComposeMessageFragment reads replies from it through findByPmid.
 */
package net.evlaro.android.profile.messages;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.model.Message;

public class MessageStore {

    private static MessageStore instance;
    private static int unreadPmCount = 0;

    private List<Message> messages = new ArrayList<Message>();


    /**
     * Created on the first call; later calls return that instance and ignore their context.
     */
    public static MessageStore getInstance(final Context applicationContext) {
        if (instance == null) {
            instance = new MessageStore(applicationContext);
        }
        return instance;
    }


    public MessageStore(final Context applicationContext) {
        super();
    }

    public void add(final Message message) {
        messages.add(message);
    }

    /**
     * Swaps in the message at the position of the first stored one with the same pmid; nothing
     * changes when none matches.
     */
    public void replace(final Message message) {
        long pmid = message.getPmid();
        for (int i=0; i< messages.size(); i++) {
            Message mess = messages.get(i);
            if (mess.getPmid() == pmid) {
                messages.remove(i);
                messages.add(i, message);
                break;
            }
        }
    }

    public static int getUnreadPmCount() {
        return unreadPmCount;
    }

    public static void setUnreadPmCount(int unreadPmCount) {
        MessageStore.unreadPmCount = unreadPmCount;
    }

    /**
     * First message with that pmid, or null.
     */
    public Message findByPmid(final long pmid) {
        Message result = null;
        for (Message message : messages) {
            if (message.getPmid() ==  pmid) {
                result = message;
                break;
            }
        }
        return result;
    }

}
