/*
 * Wraps the forums list under the JSON key forums, null when that key is missing.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ForumSummary extends BaseModel
{
	
	@SerializedName("forums")
	private List<Forum> forums;

	public List<Forum> getForums() {
		return forums;
	}

}
