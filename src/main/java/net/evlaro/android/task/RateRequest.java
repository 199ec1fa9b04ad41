/*
 * Submits a rating score to the score endpoint and returns the response's "status" and "message"
 * strings.
 */
package net.evlaro.android.task;

import android.content.ContentResolver;
import android.content.Context;

import org.json.JSONObject;

public class RateRequest extends SlickRequest<RateRequest.rateResult> {
	private ContentResolver resolver;
	private int rateScore;
	
	/**
	 * The score is sent as given; no range is checked here.
	 */
	public RateRequest(Context context, int rateScore, SlickResults<rateResult> listener) {
		super("https://api.dealsapp.example/api/1/npsscore.json", true, listener);
		append("score", rateScore);
		

		resolver = context.getContentResolver();
	}
	
	@Override
	protected rateResult processData(JSONObject response) throws Exception {
		
		return new rateResult(response);
	}
	
	public static class rateResult {
		
		public final String status;
		public final String message;
		
		/**
		 * optString gives an empty string rather than null when a key is missing.
		 */
		public rateResult(JSONObject response) {
			this.status = response.optString("status");
			this.message =response.optString("message");
		}
		
		
	}

}
