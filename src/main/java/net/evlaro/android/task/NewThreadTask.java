/*
 * Creates a forum thread on a background thread from the title, message, forum id and optional
 * category id in the Message's Bundle. These are sent as a multipart post, and the new thread id
 * is stored as the return code. The task returns null on success and a short error string
 * otherwise: an IOException gives a network message, and any other exception gives a load failure.
 */
package net.evlaro.android.task;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;

import net.evlaro.android.service.SlickSyncService;
import net.evlaro.android.util.SlickNetwork;
import net.evlaro.android.util.SlickUtils;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class NewThreadTask extends SlickTask {
	
	private Bundle threadData;

	public NewThreadTask(SlickSyncService mService, Message msg) {
		super(mService, msg);
		threadData = msg.getData();
	}

	@Override
	protected String doInBackground(Void... params) {
		// Built with false, unlike NewPostTask, which uses the credentials builder.
		Uri.Builder request = SlickUtils.generateAPIBuilder("threadnew", false);
		
		try {
			MultipartEntity post = SlickUtils.generatePostEntity();
			
			post.addPart("title",new StringBody(threadData.getString("title")));
			post.addPart("message",new StringBody(threadData.getString("message")));
			post.addPart("forumid",new StringBody(threadData.getString("forumid")));
			// categoryid is optional and is sent only when the bundle contains it.
			if (threadData.getString("categoryid") != null)
				post.addPart("categoryid",new StringBody(threadData.getString("categoryid")));
			
			JSONObject data = SlickNetwork.post(SlickUtils.computeApiURL(request), post);
			Log.e("ThreadTask", "result: " + (data instanceof JSONObject ? JSONObjectInstrumentation.toString(data) : data.toString()));
			
			int errorCode = getAPIStatus(data);
			
			// A positive status returns before "threadid" is read. If the status is 0 but
			// "threadid" is missing, getInt throws and the generic catch returns "Failed to
			// Load!".
			if (errorCode > 0) {
				Log.e("ThreadTask", "API request failed: " + SlickUtils.getErrorMessage(errorCode));
				return "Failed to post!";
			} else {
				final int newThreadID = data.getInt("threadid");
				setReturnCode(newThreadID);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			return "Network failure!";
		} catch (Exception e) {
			e.printStackTrace();
			return "Failed to Load!";
		}
		return null;
	}
}
