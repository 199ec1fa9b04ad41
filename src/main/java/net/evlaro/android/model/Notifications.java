/*
 * Batch of notifications from the records key, with a last timestamp and the ids of subscribed
 * threads kept as strings. Every field has a setter, so the object can be updated after parsing.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Notifications extends BaseModel 
{ 
    @SerializedName("records")
	private List<Notification> notifications;
    
    /**
     * A long; the two lists stay null when their keys are absent, since no constructor sets them.
     */
    @SerializedName("lasttimestamp")
	private long lasttimestamp;
    
    @SerializedName("subscribedthreadids")
	private List<String> subscribedthreadids;
    
    public Notifications() {}

	public List<Notification> getNotifications() {
		return notifications;
	}

	public void setNotifications(List<Notification> notifications) {
		this.notifications = notifications;
	}

	public long getLasttimestamp() {
		return lasttimestamp;
	}

	public void setLasttimestamp(long lasttimestamp) {
		this.lasttimestamp = lasttimestamp;
	}

	public List<String> getSubscribedthreadids() {
		return subscribedthreadids;
	}

	public void setSubscribedthreadids(List<String> subscribedthreadids) {
		this.subscribedthreadids = subscribedthreadids;
	}
}
