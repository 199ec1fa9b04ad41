/*
 * Downloads the forum index, replaces the whole local forum table with the parsed forums numbered
 * from 1 in response order, and records the update time in preferences.
 */
package net.evlaro.android.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

import net.evlaro.android.data.SlickForum;
import net.evlaro.android.request.SlickCache;
import net.evlaro.android.util.SlickPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumRequest extends SlickRequest<Void> {
    private ContentResolver provider;

    public ForumRequest(Context context, SlickResults<Void> listener) {
        super("https://api.shopapp.example/api/1/forums.json", false, listener);
        provider = context.getContentResolver();
        cacheResponse(123,123,SlickCache.TYPE_FORUM_INDEX);
    }

    @Override
    protected Void processData(JSONObject data) throws Exception {
        // getJSONArray throws when "forums" is missing, before the delete, so the stored forums
        // are kept.
        JSONArray forums = data.getJSONArray("forums");
        ArrayList<ContentValues> forumlist = new ArrayList<ContentValues>();
        for(int i = 0; i < forums.length(); i++){
            // Positions start at 1: the first forum gets 1, the second 2.
            forumlist.add(SlickForum.parseForum(forums.getJSONObject(i), i+1));
        }
        provider.delete(SlickForum.CONTENT_URI,null,null);
        provider.bulkInsert(SlickForum.CONTENT_URI, forumlist.toArray(new ContentValues[forumlist.size()]));
        // The timestamp is written only after the insert has run.
        SlickPreferences.setLong("evlaro_last_forumupdate",System.currentTimeMillis());
        return null;
    }
}
