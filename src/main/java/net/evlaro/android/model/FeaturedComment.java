/*
 * Featured comment on a thread: the comment text and its original form, position, vote data, and
 * the posting user's profile figures and avatar. Gson fills the fields from the JSON keys, and
 * every field also has a setter, so the object can be built or changed in code too. Only avatar is
 * private; the other fields are package-private.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

public class FeaturedComment extends BaseModel
{

    @SerializedName("postid")
    int postid;

    @SerializedName("threadid")
    int threadid;

    public int getPostid() {
        return postid;
    }

    public int getThreadid() {
        return threadid;
    }

    public String getComment() {
        return comment;
    }

    public int getPosition() {
        return position;
    }

    public String getOriginal() {
        return original;
    }

    public int getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public int getVote() {
        return vote;
    }

    public boolean isAutoselected() {
        return autoselected;
    }

    public int getUservoted() {
        return uservoted;
    }

    public int getPostusernumdeals() {
        return postusernumdeals;
    }

    public int getPostuserreputation() {
        return postuserreputation;
    }

    public String getPostuserreputationcolor() {
        return postuserreputationcolor;
    }

    public String getPostuserjoindate() {
        return postuserjoindate;
    }

    public int getPostusernumposts() {
        return postusernumposts;
    }

    @SerializedName("comment")
    String comment;

    @SerializedName("position")
    int position;

    /**
     * JSON key originalcomment; a second text held next to comment.
     */
    @SerializedName("originalcomment")
    String original;

    @SerializedName("userid")
    int userid;

    /**
     * The display name comes from the JSON key user.
     */
    @SerializedName("user")
    String username;

    /**
     * Read from the plural key votes.
     */
    @SerializedName("votes")
    int vote;

    /**
     * False when the key is absent.
     */
    @SerializedName("autoselected")
    boolean autoselected;

    /**
     * An int, not a boolean; its value is passed through unchanged.
     */
    @SerializedName("uservoted")
    int uservoted;

    @SerializedName("postusernumdeals")
    int postusernumdeals;

    @SerializedName("postuserreputation")
    int postuserreputation;

    /**
     * Colour and join date stay strings exactly as received; nothing here parses them.
     */
    @SerializedName("postuserreputationcolor")
    String postuserreputationcolor;

    @SerializedName("postuserjoindate")
    String postuserjoindate;

    @SerializedName("postusernumposts")
    int postusernumposts;

    /**
     * The only private field, reached only through getAvatar and setAvatar.
     */
    @SerializedName("avatar")
    private Avatar avatar;

    public Avatar getAvatar() {
        return avatar;
    }

    public void setAvatar(Avatar avatar){
        this.avatar = avatar;
    }

    /**
     * Setters store the given value without checks; reference fields accept null.
     */
    public void setPostid(int postid) {
        this.postid = postid;
    }

    public void setThreadid(int threadid) {
        this.threadid = threadid;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setOriginal(String original) {
        this.original = original;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVote(int vote) {
        this.vote = vote;
    }

    public void setAutoselected(boolean autoselected) {
        this.autoselected = autoselected;
    }

    public void setUservoted(int uservoted) {
        this.uservoted = uservoted;
    }

    public void setPostusernumdeals(int postusernumdeals) {
        this.postusernumdeals = postusernumdeals;
    }

    public void setPostuserreputation(int postuserreputation) {
        this.postuserreputation = postuserreputation;
    }

    public void setPostuserreputationcolor(String postuserreputationcolor) {
        this.postuserreputationcolor = postuserreputationcolor;
    }

    public void setPostuserjoindate(String postuserjoindate) {
        this.postuserjoindate = postuserjoindate;
    }

    public void setPostusernumposts(int postusernumposts) {
        this.postusernumposts = postusernumposts;
    }
}
