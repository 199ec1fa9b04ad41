/*
 * Loads a page of a thread, or the page holding a given post, and stores the thread's wiki, posts,
 * thread row and deal info through the content resolver. The post constructor caches under the
 * post id as page 1. The thread constructor caches under thread id and page, and may add a
 * launch-source flag that changes two shared static preference fields. processData rejects a
 * positive API status, then parses and writes in sequence, returning the thread id with current
 * and total page counts.
 */
package net.evlaro.android.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import net.evlaro.android.data.SlickDeal;
import net.evlaro.android.data.SlickPost;
import net.evlaro.android.data.SlickThread;
import net.evlaro.android.data.SlickWiki;
import net.evlaro.android.request.SlickCache;
import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.util.SlickUtils;

import org.json.JSONObject;

public class ThreadRequest extends SlickRequest<ThreadRequest.ThreadResult>
{
	private ContentResolver provider;

	public ThreadRequest(Context context, long postId, SlickResults<ThreadResult> callback)
	{
		super("https://api-android.evlaro.net/api/1/thread.json", false, callback);
		append("postid", postId);
		provider = context.getContentResolver();
		// The long post id is narrowed to int for the cache key.
		cacheResponse((int) postId, 1, SlickCache.TYPE_POST);
	}

	public ThreadRequest(Context context, long threadId, long page, boolean fromPushID, SlickResults<ThreadResult> callback)
	{
		super("https://api-android.evlaro.net/api/1/thread.json", false, callback);
		append("id", threadId);
		append("page", page);

		if (!SlickPreferences.application_opened_argument_sent
			|| SlickPreferences.application_was_running_in_background)
		{
			// report how the app was opened, once per launch or return from background
			append("sdao", fromPushID ? "push" : "organic");
			// Clearing both flags means later requests skip sdao until the background flag is set
			// again.
			SlickPreferences.application_opened_argument_sent = true;
			SlickPreferences.application_was_running_in_background = false;
		}

		provider = context.getContentResolver();
		cacheResponse((int) threadId, (int) page, SlickCache.TYPE_THREAD);
	}

	@Override
	protected ThreadResult processData(JSONObject data) throws Exception
	{
		int error = getAPIStatus(data);
		if (error > 0)
		{
			String message = SlickUtils.getErrorMessage(error);
			Log.e("ThreadTask", "API request failed: " + message);
			throw new Exception("Failed to load!");
		}

		int threadId = data.getInt("id");
		int forumId = data.getInt("forumid");
		// The page comes from the response, not the request, so a post-id request learns which
		// page it landed on.
		int startPage = data.getInt("currentpage");
		int perPage = data.getInt("perpage");
		int numPages = data.getInt("numpages");

		SlickWiki.parseWikiJSON(provider, data, forumId, threadId, startPage);
		SlickPost.parsePostJSON(provider, data, forumId, threadId, startPage, perPage);
		ContentValues threadsValues = SlickThread.parseThread(data, forumId, -1, -1, null, false);

		// Only the last page clears the new-post flag, e.g. page 5 of 5.
		if (startPage == numPages)
		{
			threadsValues.put("slick_thread_hasnewpost", 0); // mark thread as read
		}

		// An update is tried first, and an insert runs only if no row has this thread id, so the
		// thread row is never duplicated.
		int updated = provider.update(
				SlickThread.CONTENT_URI,
				threadsValues,
				"_id=?",
				SlickUtils.i2StrA(threadId));

		if (updated < 1)
		{
			provider.insert(SlickThread.CONTENT_URI, threadsValues);
		}

		ContentValues dealValues = SlickDeal.parseThreadInfo(data, threadId);
		// Deal info is only updated; no deal row is created if none exists for the thread.
		provider.update(SlickDeal.CONTENT_URI, dealValues, "slick_deal_threadid=?", SlickUtils.i2StrA(threadId));
		return new ThreadResult(threadId, startPage, numPages);
	}

	public static class ThreadResult
	{
		public final int threadId;
		public final int page, maxPage;

		private ThreadResult(int threadId, int page, int maxPage)
		{
			this.threadId = threadId;
			this.page = page;
			this.maxPage = maxPage;
		}
	}
}
