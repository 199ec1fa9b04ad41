/*
 * Posts a reply on a background thread. The message text comes from msg.obj, the thread id from
 * arg1 and an optional post id from arg2, and everything is sent as a multipart form using the
 * user's credentials. On success the new post id becomes the task's return code.
 */
package net.evlaro.android.task;

import android.net.Uri;
import android.os.Message;
import android.util.Log;

import net.evlaro.android.service.SlickSyncService;
import net.evlaro.android.util.SlickNetwork;
import net.evlaro.android.util.SlickUtils;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class NewPostTask extends SlickTask {
	
	private String message;

	public NewPostTask(SlickSyncService mService, Message msg) {
		super(mService, msg);
		// msg.obj must be non-null here, or toString throws NullPointerException.
		this.message = msg.obj.toString();
	}

	@Override
	protected String doInBackground(Void... params) {
		Uri.Builder request = SlickUtils.generateAPIBuilderWithCredentials("postnew");
		
		try {
			MultipartEntity post = SlickUtils.generatePostEntity();
			
			post.addPart("message", new StringBody(message));
			post.addPart("threadid", new StringBody(Integer.toString(getArg1())));
			// Only a positive arg2 adds "postid"; 0 or a negative value sends the reply without
			// one.
			if (getArg2() > 0)
				post.addPart("postid", new StringBody(Integer.toString(getArg2())));
	
			JSONObject result = SlickNetwork.post(SlickUtils.computeApiURL(request), post);
			
			int errorCode = getAPIStatus(result);
			// Any positive status is a failure and returns a user-facing message. Exceptions are
			// logged and return the same message; only success returns null.
			if (errorCode > 0) {
				Log.e("VoteTask", "Failed to post: " + result.optString("message", Integer.toString(errorCode)));
				return "Could not post, check network connection and try again.";
			}
			
			// A response without "postid" sets the return code to 0.
			setReturnCode(result.optInt("postid", 0));

		} catch(Exception e) {
			e.printStackTrace();
			return "Could not post, check network connection and try again.";
		}
		
		return null;
	}

}
