/*
 * Fetches one page of a forum's thread list, or of search results, and writes the threads into the
 * thread content provider, returning the cutoff time for the next request. The list constructor
 * adds sort, lastpost and id only when they are set, and caches by forum and page. The search
 * constructor always sends the query and page, and caches by the query's hash. Once the response
 * arrives, processData records whether more pages exist, numbers each thread, replaces this page's
 * rows and every later page's rows, and finds the oldest last-reply time among non-sticky threads.
 */
package net.evlaro.android.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

import net.evlaro.android.data.SlickForum;
import net.evlaro.android.data.SlickThread;
import net.evlaro.android.request.SlickCache;
import net.evlaro.android.util.SlickUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreadListRequest extends SlickRequest<ThreadListRequest.ThreadListResult>
{
	private static final String TAG = "ThreadListRequest";

	private int forumId, page;
	/**
	 * Zero means no cutoff was sent; numbering then starts at 1 rather than at a page offset.
	 */
	private long lastPostTime = 0;
	private String query = null;
	private ContentResolver provider;

	public ThreadListRequest(Context context, long lastPostTime, String sort, int forumId, int page, SlickResults<ThreadListResult> callback)
	{
		super("https://api-android.evlaro.net/api/1/threadslist.json", false, callback);
		this.lastPostTime = lastPostTime;
		this.page = page;
		this.forumId = forumId;
		if (sort != null)
		{
			append("sort", sort);
		}
		if (lastPostTime > 0)
		{
			append("lastpost", lastPostTime);
		}
		if (forumId > 0)
		{
			append("id", forumId);
			// Only a positive forum id gets a cache entry; with zero the list is fetched uncached.
			cacheResponse(forumId, page, SlickCache.TYPE_THREAD_LIST);
		}
		provider = context.getContentResolver();
	}

	public ThreadListRequest(Context context, String query, int page, SlickResults<ThreadListResult> callback)
	{
		super("https://api-android.evlaro.net/api/1/search.json", false, callback);
		this.query = query;
		this.page = page;
		append("q", query);
		append("page", page);
		// Searches are cached under the query's hashCode, so equal query strings share an entry
		// per page.
		cacheResponse(query.hashCode(), page, SlickCache.TYPE_THREAD_SEARCH);
		provider = context.getContentResolver();
	}

	@Override
	protected ThreadListResult processData(JSONObject data) throws Exception
	{
		int count = 0;
		long newLastPostTime = Long.MAX_VALUE;

		// When paging by cutoff, positions are offset by page*1000 so later pages sort after
		// earlier ones; on page 2 the third thread gets position 2003.
		if (lastPostTime > 0)
		{
			count = page * 1000;
		}

		// A true "more" stores page+1 as the forum's page count, matched on forumId, which is 0
		// for searches.
		if (data.optBoolean("more", false))
		{
			ContentValues values = new ContentValues();
			values.put("slick_forum_pagecount", page + 1);
			provider.update(SlickForum.CONTENT_URI, values, "_id=?", SlickUtils.i2StrA(forumId));
		}

		JSONArray array = data.optJSONArray("threads");
		ArrayList<ContentValues> threadlist = new ArrayList<>();

		for (int i = 0; i < array.length(); i++)
		{
			JSONObject j = array.getJSONObject(i);
			threadlist.add(SlickThread.parseThread(j, forumId, i + count + 1, page, query, false));

			// calculate new last post time for next call
			if (j.optBoolean("isusersticky") || j.optBoolean("isforumsticky"))
				continue;

			String tlr = j.optString("timelastreply");
			// Reply time becomes epoch seconds; the smallest over non-sticky threads becomes the
			// next cutoff.
			long convertedTLR = SlickUtils.convertAPIDate(tlr).toDate().getTime() / 1000;
			if (convertedTLR < newLastPostTime)
				newLastPostTime = convertedTLR;
		}

		// Rows on this page and all later pages of the forum are removed first, so stale later
		// pages don't survive a refresh.
		provider.delete(
				SlickThread.CONTENT_URI,
				"slick_thread_page>=? AND slick_thread_forumid=?",
				SlickUtils.i2StrA(page, forumId));

		provider.bulkInsert(
				SlickThread.CONTENT_URI,
				threadlist.toArray(new ContentValues[threadlist.size()]));

		final ThreadListResult result;
		if (query != null)
		{
			result = new ThreadListResult(query);
		}
		else
		{
			// MAX_VALUE remains when no non-sticky thread was seen, and is reported as 0.
			if (newLastPostTime >= Long.MAX_VALUE)
				newLastPostTime = 0;
			result = new ThreadListResult(newLastPostTime);
		}

		return result;
	}

	/**
	 * Holds either the search query or the list cutoff; the other field stays null or 0.
	 */
	public static class ThreadListResult
	{
		public final String query;
		public final long newLastPostTime;

		private ThreadListResult(long newLastPostTime)
		{
			this.newLastPostTime = newLastPostTime;
			query = null;
		}

		private ThreadListResult(String query)
		{
			this.query = query;
			newLastPostTime = 0;
		}
	}
}
