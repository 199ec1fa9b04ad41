/*
 * Asks the API whether a username exists and pairs the answer with the name that was searched.
 */
package net.evlaro.android.task;

import org.json.JSONObject;

public class UserExistsRequest extends SlickRequest<UserExistsRequest.UserDetails>
{
	private String targetName;

	public UserExistsRequest(String userName, SlickResults<UserDetails> callback)
	{
		super("https://api-android.evlaro.net/api/1/userexists.json", true, callback);
		append("username", userName);
		targetName = userName;
	}

	@Override
	protected UserDetails processData(JSONObject data) throws Exception
	{
		return new UserDetails(data, targetName);
	}

	public static class UserDetails
	{
		public final boolean exists;
		public final String userName;
		public final int userId;
		public final String searchedUsername;

		/**
		 * Missing fields read as false, "" and 0, so a sparse reply means not found; the searched
		 * name lets callers match replies to queries.
		 */
		public UserDetails(JSONObject data, String toFindUsername)
		{
			exists = data.optBoolean("userexists");
			userName = data.optString("username");
			userId = data.optInt("userid");
			searchedUsername = toFindUsername;
		}
	}
}
