/*
 * One private message: id, unread flag, title, send time, two user records, content and quoted
 * content, plus titles for forwarding and replying. Most fields come from JSON; the setters let
 * code change the unread flag and fill content, titles, sender, recipient and reply text on this
 * object.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

public class Message extends BaseModel 
{  
    /**
     * pmid and timesent are longs, so values beyond int range fit.
     */
    @SerializedName("pmid")
	private long pmid;
	
    @SerializedName("isunread")
	private boolean isunread;
    
    @SerializedName("title")
    private String title;
    
    @SerializedName("timesent")
    private long timesent;
	
    @SerializedName("user")
    private User user;
 
    @SerializedName("fromuser")
    private User fromUser;
    
    @SerializedName("content")
    private String content;
    
    @SerializedName("quotedContent")
    private String quotedContent;
    
    @SerializedName("forwardtitle")
    private String forwardTitle;
    
    @SerializedName("replytitle")
    private String replyTitle;
    
    private String replyMessage;
    
    private String toUser;
    
    public Message() {}
	
	public long getPmid() {
		return pmid;
	}

	public boolean isunread() {
		return isunread;
	}
	
	/**
	 * The only setter for the flag; it changes just this object's field.
	 */
	public void setIsunread(boolean isunread) {
		this.isunread = isunread;
	}

	public String getTitle() {
		return title;
	}

	public long getTimesent() {
		return timesent;
	}

	public User getUser() {
		return user;
	}
	
	public User getFromUser() {
		return fromUser;
	}
	
	public void setFromUser(User fromUser) {
		this.fromUser =  fromUser;
	}
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public String getQuotedContent() {
		return quotedContent;
	}

	public void setQuotedContent(String quotedContent) {
		this.quotedContent = quotedContent;
	}
	
	public String getForwardTitle() {
		return forwardTitle;
	}
	
	public void setForwardTitle(String forwardTitle) {
		this.forwardTitle = forwardTitle;
	}
	
	public String getReplyTitle() {
		return replyTitle;
	}
	
	public void setReplyTitle(String replyTitle) {
		this.replyTitle = replyTitle;
	}
	
	public String getReplyMessage() {
		return replyMessage;
	}
	
	public void setReplyMessage(String replyMessage) {
		this.replyMessage = replyMessage;
	}
	
	public String getToUser() {
		return toUser;
	}
	
	public void setToUser(String toUser){
		this.toUser = toUser;
	}
}
