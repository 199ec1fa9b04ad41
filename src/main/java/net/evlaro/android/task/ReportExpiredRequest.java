/*
 * Reports an item of the given kind and id as expired; the reply is ignored and the result is
 * null.
 */
package net.evlaro.android.task;

import org.json.JSONObject;

public class ReportExpiredRequest extends SlickRequest<Void> {
	
	public ReportExpiredRequest(long id, String type, SlickResults<Void> listener) {
		super("https://api.dealsapp.example/api/1/reportexpired.json", true, listener);
		append("id", id);
		append("kind", type);
	}

	@Override
	protected Void processData(JSONObject response) throws Exception {
		return null;
	}

}
