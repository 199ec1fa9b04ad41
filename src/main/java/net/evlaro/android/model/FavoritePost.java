/*
 * Read-only record of one favorited forum post: the post and its thread, forum, author and body,
 * plus list ids and reminder and favorite flags. There are no setters, so every value comes from
 * Gson filling the fields from the JSON keys shown.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

public class FavoritePost extends BaseModel 
{
	@SerializedName("id")
	private int id;
	
	@SerializedName("permalink")
	private String permaLink;
	
	@SerializedName("threadid")
	private int threadId;
	
	@SerializedName("threadtitle")
	private String threadTitle;
	
	@SerializedName("forumid")
	private int forumId;
	
	/**
	 * Kept as the raw string from the JSON; nothing here parses it.
	 */
	@SerializedName("timeposted")
	private String timePosted; 
	
	@SerializedName("postusername")
	private String postUsername;
	
	@SerializedName("postuserid")
	private int postUserId;
	
	@SerializedName("body")
	private String body;
	
    /**
     * listId and listContentId stay 0 when their keys are absent.
     */
    @SerializedName("listid")
    private int listId;
    
    @SerializedName("listcontentid")
    private int listContentId;
    
    /**
     * JSON key hasreminder, exposed through isReminder.
     */
    @SerializedName("hasreminder")
    private boolean reminder;
    
    /**
     * False when the key is absent.
     */
    @SerializedName("isfavorite")
    private boolean isFavorite;

    public FavoritePost() {}

	public int getId() {
		return id;
	}
	
	public String getPermaLink() {
		return permaLink;
	}
	
	public int getThreadId() {
		return threadId;
	}
	
	public String getThreadTitle() {
		return threadTitle;
	}
	
	public int getForumId() {
		return forumId;
	}
	
	public String getTimePosted() {
		return timePosted;
	}
	
	public String getPostUsername() {
		return postUsername;
	}
	
	public int getPostUserId() {
		return postUserId;
	}
	
	public String getBody() {
		return body;
	}
	
    public int getListId() {
        return listId;
    }
    
    public int getListContentId() {
        return listContentId;
    }
    
    public boolean isReminder() {
    	return reminder;
    }
 
    public boolean isFavorite() {
        return isFavorite;
    }
}
