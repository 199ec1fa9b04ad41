/*
 * A page of private messages from the records key, with a more flag and the unread count.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Messages extends BaseModel 
{ 
    @SerializedName("records")
	private List<Message> messages;
    
    @SerializedName("more")
    private boolean more;
    
    @SerializedName("unreadpmcount")
    private int unreadPmCount;
    
    public Messages() {}
	
	public List<Message> getMessages() {
		return messages;
	}
	
	/**
	 * Replaces the list reference; no copy is made.
	 */
	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}

	public boolean isMore() {
		return more;
	}

	public int getUnreadPmCount() {
		return unreadPmCount;
	}
}
