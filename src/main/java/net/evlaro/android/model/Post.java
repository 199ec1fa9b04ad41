/*
 * Holds one post as Gson fills it from a response: the body, post number and id, the poster's
 * name, title, post count, join date and reputation, badge text and colours, three time strings,
 * and flags for what the viewer may do. Each field maps to the lower-case JSON key in its
 * @SerializedName, so a Java field can be renamed freely as long as the annotation stays. Getters
 * only read fields. The setters cover a subset, so callers can build or patch a Post by hand, for
 * instance by giving it an avatar from a bare URL.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

public class Post extends BaseModel {

    /**
     * Primitive fields such as this stay 0 or false when the key is missing from the JSON, since
     * Gson assigns only the keys it finds.
     */
    @SerializedName("postuserreputation")
    private int postUserReputation;

    /**
     * Kept as the colour string the response sends; nothing in this class parses or checks its
     * format.
     */
    @SerializedName("postuserreputationcolor")
    private String postUserReputationColor;

    @SerializedName("currentpage")
    private int currentPage;

    /**
     * This and the next two time fields stay as the strings sent; no date parsing or time zone
     * handling happens here.
     */
    @SerializedName("timeposted")
    private String timePosted;

    @SerializedName("timepopular")
    private String timePopular;

    @SerializedName("timefrontpage")
    private String timeFrontpage;

    @SerializedName("showreputation")
    private boolean showReputation;

    @SerializedName("helpfulcommentscore")
    private int helpfulCommentScore;

    @SerializedName("body")
    private String body;

    @SerializedName("postnumber")
    private int postNumber;

    @SerializedName("canedit")
    private boolean canEdit;

    @SerializedName("isstaff")
    private boolean isStaff;

    @SerializedName("avatar")
    private Avatar avatar;

    @SerializedName("hasrepped")
    private boolean hasrRepPed;

    @SerializedName("postuserjoindate")
    private String postUserJoinDate;

    @SerializedName("postusernumposts")
    private int postUserNumPosts;

    @SerializedName("postuserid")
    private int postUserId;

    @SerializedName("postusertitle")
    private String postUserTitle;

    @SerializedName("showbadge")
    private boolean showBadge;

    @SerializedName("badgetext")
    private String badgeText;

    @SerializedName("badgebackgroundcolor")
    private String badgeBackgroundColor;

    @SerializedName("badgecolor")
    private String badgeColor;

    @SerializedName("postusername")
    private String postUserName;

    @SerializedName("id")
    private int id;

    /**
     * These two fields, and postusernumdeals further down, are package-private unlike the rest, so
     * code in the same package can read them directly as well as through their getters.
     */
    @SerializedName("uservoted")
    int uservoted;

    @SerializedName("canrep")
    boolean canrep;


    public int getId() {
        return id;
    }

    public int getPostNumber() {
        return postNumber;
    }

    public int getPostUserId() {
        return postUserId;
    }

    public String getPostUserName() {
        return postUserName;
    }

    public String getPostUserTitle() {
        return postUserTitle;
    }

    public int getPostUserNumPosts() {
        return postUserNumPosts;
    }

    public String getPostUserJoinDate() {
        return postUserJoinDate;
    }

    public int getPostUserReputation() {
        return postUserReputation;
    }

    public String getPostUserReputationColor() {
        return postUserReputationColor;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public String getTimePosted() {
        return timePosted;
    }

    public String getTimePopular() {
        return timePopular;
    }

    public String getTimeFrontpage() {
        return timeFrontpage;
    }

    public boolean isShowReputation() {
        return showReputation;
    }

    public String getBody() {
        return body;
    }

    /**
     * canEdit() and isCanEdit() further down both return the same canEdit field, so either name
     * gives the same answer.
     */
    public boolean canEdit() {
        return canEdit;
    }

    public boolean isStaff() {
        return isStaff;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public boolean isHasrRepPed() {
        return hasrRepPed;
    }

    public int getHelpfulCommentScore() {
        return helpfulCommentScore;
    }

    public boolean isShowBadge() {
        return showBadge;
    }

    public String getBadgeText() {
        return badgeText;
    }


    public String getBadgeColor() {
        return badgeColor;
    }

    public String getBadgeBackgroundColor() {
        return badgeBackgroundColor;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    /**
     * Builds a fresh Avatar holding only the given URL in place of any avatar Gson read, so
     * whatever else the earlier object carried is dropped and getAvatar() is non-null afterwards.
     */
    public void setAvatar(String url) {
        avatar = new Avatar();
        avatar.setUrl(url);
    }


    public void setBody(final String body) {
        this.body = body;
    }

    public int getPostusernumdeals() {
        return postusernumdeals;
    }

    /**
     * Declared after its getter, which Java allows because a field can be used anywhere in its
     * class body.
     */
    @SerializedName("postusernumdeals")
    int postusernumdeals;


    public int getUservoted() {
        return uservoted;
    }

    public void setPostUserName(final String postUserName) {
        this.postUserName = postUserName;
    }

    public void setPostUserReputation(final int postUserReputation) {
        this.postUserReputation = postUserReputation;
    }

    public void setPostusernumdeals(final int postusernumdeals) {
        this.postusernumdeals = postusernumdeals;
    }

    public void setUservoted(final int uservoted) {
        this.uservoted = uservoted;
    }

    public void setPostUserNumPosts(final int postUserNumPosts) {
        this.postUserNumPosts = postUserNumPosts;
    }

    public void setPostUserJoinDate(final String postUserJoinDate) {
        this.postUserJoinDate = postUserJoinDate;
    }

    public void setPostUserId(final int postUserId) {
        this.postUserId = postUserId;
    }

    public void setPostUserTitle(final String postUserTitle) {
        this.postUserTitle = postUserTitle;
    }

    public void setBadgeText(final String badgeText) {
        this.badgeText = badgeText;

    }

    public void setBadgeColor(final String badgeColor) {
        this.badgeColor = badgeColor;
    }

    public void setBadgeBackgroundColor(final String badgeBackgroundColor) {
        this.badgeBackgroundColor = badgeBackgroundColor;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public void setHelpfulCommentScore(final int helpfulCommentScore) {
        this.helpfulCommentScore = helpfulCommentScore;
    }

    public boolean isCanrep() {
        return canrep;
    }
}
