/*
 * Holds the URL under the JSON key goto, a reserved word in Java, hence the field name gotoUrl.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

public class NewsletterTracking extends BaseModel 
{
    @SerializedName("goto")
	private String gotoUrl;
	
	public String getGotoUrl() {
		return gotoUrl;
	}
}
