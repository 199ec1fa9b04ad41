/*
 * Sends a thumbs-up or thumbs-down for a post, then stores the local vote and the server's score
 * on every thread row whose post id matches, returning that score.
 */
package net.evlaro.android.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import net.evlaro.android.data.SlickThread;
import net.evlaro.android.util.SlickUtils;

import org.json.JSONObject;

public class VoteRequest extends SlickRequest<VoteRequest.VoteResult>
{
	private long postId;
	private int vote;
	private ContentResolver resolver;

	public VoteRequest(Context context, long postId, boolean direction, SlickResults<VoteResult> callback)
	{
		super("https://api-android.evlaro.net/api/1/vote.json", true, callback);

		append("id", postId);
		append("vote", direction ? "thumbup" : "thumbdown");
		this.postId = postId;
		// Stored locally as 1 for thumbup and -1 for thumbdown.
		this.vote = direction ? 1 : -1;

		resolver = context.getContentResolver();
	}

	@Override
	protected VoteResult processData(JSONObject data) throws Exception
	{
		ContentValues values = new ContentValues();
		values.put("slick_thread_vote", vote);
		// A reply without "score" writes 0 here and in VoteResult.
		values.put("slick_thread_score", data.optInt("score"));

		// Only existing rows change; if no thread row has this post id, nothing is written.
		resolver.update(
				SlickThread.CONTENT_URI,
				values,
				"slick_thread_postid=?",
				SlickUtils.l2StrA(postId));

		return new VoteResult(data);
	}

	public static class VoteResult
	{
		public final int score;

		public VoteResult(JSONObject data)
		{
			score = data.optInt("score");
		}
	}
}
