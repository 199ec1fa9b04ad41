/*
 * Read-only tag for a deal alert, filled from the JSON keys tagId and name and Java-serializable.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DealAlertTag extends BaseModel implements Serializable 
{
	@SerializedName("tagId")
	private String tagId;
	
	@SerializedName("name")
	private String name;
	
	public String getTagId() {
		return tagId;
	}
	
	public String getName() {
		return name;
	}
}
