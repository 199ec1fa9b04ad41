/*
 * Fetches the category list for a given forum or, when forumId is not positive, the deal
 * categories, and bulk-inserts the parsed categories into the category provider. Deal categories
 * are stored under forum ID 1001 and cached under the key pair 9999/9999; forum lists also get a
 * "(None)" entry with ID 9998 and sort order 0.
 */
package net.evlaro.android.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

import net.evlaro.android.data.SlickCategory;
import net.evlaro.android.request.SlickCache;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryRequest extends SlickRequest<Void> {
    private ContentResolver provider;
    private int forumId;

    public CategoryRequest(Context context, int forumId, SlickResults<Void> listener){
        super("https://api.shopapp.example/api/1/categories.json", false, listener);
        this.forumId = forumId;
        provider = context.getContentResolver();
        // A forumId of 0 or less selects the deal categories.
        if(forumId > 0){
            append("forumid",forumId);
            cacheResponse(forumId,1,SlickCache.TYPE_CATEGORY_LIST);
        }else{
            append("deals","1");
            cacheResponse(9999,9999,SlickCache.TYPE_CATEGORY_LIST);
        }
    }

    @Override
    protected Void processData(JSONObject data) throws Exception {
        // For example, forumId 0 stores rows under forum 1001, while forumId 5 stores them under
        // 5.
        int dbForumId = (forumId > 0) ? forumId : 1001;
        JSONArray categories = data.getJSONArray("categories");
        ArrayList<ContentValues> catList = new ArrayList<ContentValues>();
        for(int i = 0; i < categories.length(); i++){
            catList.add(SlickCategory.parseCategory(categories.getJSONObject(i), dbForumId));
        }

        if(forumId > 0){
            //add a "(None)" category to the list
            ContentValues none = new ContentValues();
            none.put("_id", 9998);
            none.put("slick_category_name","(None)");
            none.put("slick_category_sortorder", 0);
            none.put("slick_category_forumid", dbForumId);
            catList.add(none);
        }
        // Existing rows are not deleted first; how repeated IDs are handled depends on the
        // provider behind SlickCategory.CONTENT_URI.
        provider.bulkInsert(SlickCategory.CONTENT_URI, catList.toArray(new ContentValues[catList.size()]));
        return null;
    }
}
