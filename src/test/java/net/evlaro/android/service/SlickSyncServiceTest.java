package net.evlaro.android.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.util.SlickPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The old background service runs the tasks it is sent, one at a time, and replies to the
 * sender: started (753), then done (755) with what the task found. Tasks sent to the back of
 * the queue run after every task already waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class SlickSyncServiceTest {

    private final List<Message> replies = new ArrayList<>();
    private Messenger service;
    private Messenger replyTo;

    @Before
    public void setUp() {
        // The API key was just registered, so no extra registration task joins the queue.
        SlickPreferences.setLong("last_registration_attempt", System.currentTimeMillis());
        service = new Messenger(Robolectric.setupService(SlickSyncService.class).onBind(new Intent()));
        replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = Message.obtain(msg);
                replies.add(copy);
            }
        });
    }

    private void send(int what, int arg1) throws Exception {
        Message msg = Message.obtain(null, what, arg1, 0);
        msg.replyTo = replyTo;
        service.send(msg);
    }

    private List<Integer> repliesOf(int what) {
        List<Integer> types = new ArrayList<>();
        for (Message m : replies) {
            if (m.what == what) types.add(m.arg1);
        }
        return types;
    }

    @Test
    public void updateCheckTaskRunsAndReportsTheNewerVersion() throws Exception {
        send(826, 0);

        assertTrue(TestEvlaroApplication.runUntil(() -> repliesOf(755).contains(826), Duration.ofSeconds(10)));
        assertEquals(Arrays.asList(826), repliesOf(753));
        Message done = replies.get(replies.size() - 1);
        assertEquals("9.9.9", done.getData().getString("appversion"));
    }

    @Test
    public void backQueuedTasksRunAfterTheWaitingOnes() throws Exception {
        send(826, 0);   // runs at once
        send(822, 3);   // waits
        send(822, 2);   // waits, runs before 822/3 (last in, first out)
        send(823, 3);   // to the back: runs last

        assertTrue(TestEvlaroApplication.runUntil(() -> repliesOf(755).size() == 4, Duration.ofSeconds(20)));
        assertEquals(Arrays.asList(826, 822, 822, 823), repliesOf(753));
    }
}
