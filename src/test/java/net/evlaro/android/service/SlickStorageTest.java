/*
 * Queues a ForumRequest through FastVolley twice and records each result's cached flag. The first
 * request reaches the server, stores three forums in slick_forum, and leaves one reply in the
 * request cache. The rows are then deleted and base_url is set to an unusable address before the
 * second request. A cached reply and three restored rows show that the cache both answered and
 * refilled the table; base_url is restored in a finally block.
 */
package net.evlaro.android.service;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.android.volley.VolleyError;
import com.quaderix.fastlibrary.request.FastVolley;

import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.data.SlickForum;
import net.evlaro.android.request.CacheDatabase;
import net.evlaro.android.request.SlickCache;
import net.evlaro.android.task.ForumRequest;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.utility.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The old storage: a forum list fetched from the server is stored in the content provider's
 * slick_forum table, and its reply is kept in the request cache, which answers (cached) when the
 * server can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class SlickStorageTest {

    /**
     * One entry per onResult call, in arrival order: the cached flag of that result.
     */
    private final List<Boolean> results = new ArrayList<>();

    private final SlickRequest.SlickResults<Void> listener = new SlickRequest.SlickResults<Void>() {
        @Override
        public void onResult(Void result, boolean cached) {
            results.add(cached);
        }

        // Errors are ignored, so a request that fails without a cached answer shows only as
        // runUntil timing out.
        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };

    private static List<String> storedForumTitles(Context context) {
        List<String> titles = new ArrayList<>();
        // Ordered by the forum index column, so the titles come back in the server's forum order.
        try (Cursor c = context.getContentResolver().query(SlickForum.CONTENT_URI, null, null, null, SlickForum.COLUMN_FORUM_INDEX)) {
            while (c.moveToNext()) {
                titles.add(c.getString(c.getColumnIndexOrThrow(SlickForum.COLUMN_FORUM_TITLE)));
            }
        }
        return titles;
    }

    private static long cachedReplies() {
        // Counts cache rows whose combined id is built from 123, 123 and the forum-index type, the
        // key the forum reply is expected to be stored under.
        return DatabaseUtils.queryNumEntries(CacheDatabase.getDatabase().getReadableDatabase(), CacheDatabase.TABLE_CACHE,
                CacheDatabase.CACHE_COMBINED_ID + "=?", new String[]{Long.toString(CacheDatabase.combineCacheId(123, 123, SlickCache.TYPE_FORUM_INDEX))});
    }

    @Test
    public void forumListIsStoredAndServedFromTheCacheWhenOffline() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FastVolley.queueRequest(new ForumRequest(context, listener).build());
        assertTrue(TestEvlaroApplication.runUntil(() -> results.size() == 1, Duration.ofSeconds(10)));
        assertEquals(Boolean.FALSE, results.get(0));
        assertEquals(3, storedForumTitles(context).size());
        assertTrue(storedForumTitles(context).toString(), storedForumTitles(context).contains("Hot Deals"));
        // Polled because the cache row may be written after the result has been delivered.
        assertTrue(TestEvlaroApplication.runUntil(() -> cachedReplies() == 1, Duration.ofSeconds(5)));

        // Kept so that the finally block below can restore it for later tests.
        String host = AppConfig.baseUrl;
        // Port 1 on the loopback address, so the request cannot reach the server.
        AppConfig.setString("base_url", "http://127.0.0.1:1/api/3/");
        try {
            // Emptying the table means the three rows checked below must come back from the cached
            // reply.
            context.getContentResolver().delete(SlickForum.CONTENT_URI, null, null);
            FastVolley.queueRequest(new ForumRequest(context, listener).build());
            // A longer wait, to leave time for the failed connection before the cache answers.
            assertTrue(TestEvlaroApplication.runUntil(() -> results.size() == 2, Duration.ofSeconds(20)));
        } finally {
            AppConfig.setString("base_url", host);
        }
        assertEquals(Boolean.TRUE, results.get(1));
        assertEquals(3, storedForumTitles(context).size());
    }
}
