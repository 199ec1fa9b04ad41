/*
 * Loads one page of deal threads for a category and, on success, rewrites the local thread rows
 * for that category from this page onward. processData checks the API status, raises the
 * category's stored page count when the server reports more, parses threads with running
 * positions, replaces rows on this and later pages, and returns the page count with the last
 * thread's ID as the cursor for the next call.
 */
package net.evlaro.android.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import net.evlaro.android.data.SlickCategory;
import net.evlaro.android.data.SlickThread;
import net.evlaro.android.request.SlickCache;
import net.evlaro.android.util.SlickUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryDealRequest extends SlickRequest<CategoryDealRequest.CategoryDealResult> {
    private int categoryId = 0;
    private ContentResolver provider;
    private long lastPostId = 0;
    private int page;

    public CategoryDealRequest(Context context, int categoryId, long lastPostId, String sort, int page, SlickResults<CategoryDealResult> listener){
        super("https://api.shopapp.example/api/1/categorydeals.json", false, listener);
        this.categoryId = categoryId;
        this.lastPostId = lastPostId;
        this.page = page;
        // A null sort falls back to "lastpost".
        if(sort != null){
            append("sort",sort);
        }else{
            append("sort", "lastpost");
        }
        append("id",categoryId);
        // ido is sent only for a positive lastPostId; 0 means the first load.
        if(lastPostId > 0){
            append("ido",lastPostId);
        }
        cacheResponse(categoryId,page,SlickCache.TYPE_CATEGORY_DEAL_LIST);
        provider = context.getContentResolver();
    }

    @Override
    protected CategoryDealResult processData(JSONObject data) throws Exception {
        long threadlistLastId = 0;
        int offset = 0;
        // Positions are offset only when continuing from a cursor: page 2 gives positions 2001,
        // 2002 and so on, while a first load (lastPostId 0) numbers from 1.
        if(lastPostId > 0){
            offset = (page*1000);
        }

        int status = getAPIStatus(data);
        // Any status of 1 or more is an error: the exception carries getErrorMessage's text, and
        // the database is left untouched.
        if(status >= 1){
            Log.e("CategoryDealRequest","API-ERROR: "+SlickUtils.getErrorMessage(status));
            throw new Exception(SlickUtils.getErrorMessage(status));
        }

        int newPages;
        // When "more" is true, the category's page count is stored as page+1 and returned;
        // otherwise the count stays at page.
        if(data.optBoolean("more",false)){
            ContentValues category = new ContentValues();
            category.put("slick_category_pagecount", page+1);
            provider.update(SlickCategory.CONTENT_URI,category,"_id=?",SlickUtils.i2StrA(categoryId));
            newPages = page+1;
        }else{
            newPages = page;
        }

        JSONArray threads = data.optJSONArray("threads");
        ArrayList<ContentValues> threadlist = new ArrayList<ContentValues>();
        for(int i = 0; i < threads.length(); i++){
            threadlist.add(SlickThread.parseThread(threads.getJSONObject(i), categoryId, i+1+offset, page, null, true));
        }
        Log.d("CategoryDealRequest","found threads: "+threadlist.size());
        if(threadlist.size() > 0){
            // The last row's _id becomes the cursor; it stays 0 when the page is empty.
            threadlistLastId = threadlist.get(threadlist.size() - 1).getAsLong("_id");
            Log.d("CategoryDealRequest","Page: "+page+" - lastPost: "+threadlistLastId);
        }
        // Rows on this page and all later pages of the category are deleted before inserting, so
        // stale later pages disappear; an empty response still clears them.
        provider.delete(SlickThread.CONTENT_URI, "slick_thread_page>=? AND slick_thread_forumid=?", SlickUtils.i2StrA(page, categoryId));
        provider.bulkInsert(SlickThread.CONTENT_URI, threadlist.toArray(new ContentValues[threadlist.size()]));
        return new CategoryDealResult(newPages,threadlistLastId);
    }

    public static class CategoryDealResult {
        public final int pages;
        public final long lastPostId;

        public CategoryDealResult(int pages, long lastPostId) {
            this.pages = pages;
            this.lastPostId = lastPostId;
        }
    }
}
