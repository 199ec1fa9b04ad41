package net.evlaro.android.model;

import com.google.gson.a.c;

import org.parceler.Parcel;

/**
 * Plain model for one deal. Gson fills the annotated fields from the JSON key named in each
 * annotation, and Parceler carries every field, including the inherited BaseModel ones, through
 * Deal$$Parcelable. Any field added here has to be added to both write and read there, at the same
 * position.
 */
@Parcel
public class Deal extends BaseModel {
    /**
     * Renaming a Java field is safe for JSON because the serialized key comes from the annotation,
     * not the field name. Changing the annotation string changes which JSON key is read.
     */
    @c(a = "id")
    int id;
    @c(a = "threadid")
    int threadId;
    @c(a = "postid")
    int postId;
    @c(a = "permalink")
    String permaLink;
    @c(a = "title")
    String title;
    @c(a = "image")
    String image;
    @c(a = "price")
    String price;
    @c(a = "listprice")
    String listprice;
    @c(a = "extra")
    String extra;
    @c(a = "score")
    int score;
    /**
     * A fractional score, kept apart from the integer score above. Both are parcelled on their
     * own, so setScore does not touch this value.
     */
    @c(a = "scorelevel")
    double scoreLevel;
// Users
    @c(a = "avatar")
    Avatar avatar;
    /**
     * This field and the other poster fields stay null or zero when the JSON leaves them out,
     * since Gson only sets keys that are present.
     */
    @c(a = "postusername")
    String postUserName;
    @c(a = "postuserid")
    int postUserId;
    @c(a = "postuserreputation")
    int postUserReputation;
// Comments
    @c(a = "numreplies")
    int numReplies;
    @c(a = "timeposted")
    String timePosted;
    @c(a = "body")
    String body;
    @c(a = "showsharing")
    boolean showSharing;
    @c(a = "outgoinglink")
    String outgoingLink;
    @c(a = "hasoutgoinglink")
    boolean hasOutgoingLink;
// Outdated / expired
    @c(a = "isexpired")
    boolean isExpired;
// Editors notes
    @c(a = "editornotes")
    String editorNotes;
    @c(a = "isfrontpage")
    boolean isFrontPage;
    @c(a = "isfiredeal")
    boolean isFireDeal;
// Flag
    @c(a = "flagtext")
    String flagText;
    @c(a = "flagtextcolor")
    String flagTextColor;
    @c(a = "flagbackgroundcolor")
    String flagBackgroundColor;
    @c(a = "showflag")
    boolean showFlag;
// Popular deals
    @c(a = "ispopulardeal")
    boolean popularDeal = false;
    @c(a = "timepopular")
    String timePopular;
// Featured Deals
    boolean featuredDeal = false;
// Favourites
    @c(a = "isfavorite")
    boolean isFavorite = false;
// Reminders & Voting
    @c(a = "hasreminder")
    boolean hasReminder;
    @c(a = "canvote")
    boolean canVote;
    @c(a = "showvoting")
    boolean showVoting;
    @c(a = "hasvotedup")
    boolean hasVotedUp;
    @c(a = "hasvoteddown")
    boolean hasVotedDown;
    @c(a = "vote")
    int vote;
// Items sold
    @c(a = "hasnumsold")
    boolean hasNumSold;
    @c(a = "numsold")
    int numSold;
    @c(a = "canedit")
    boolean canEdit;
    @c(a = "forumid")
    int forumId;
    @c(a = "forumname")
    String forumName;
    @c(a = "primarycategory")
    String primaryCategory;
    @c(a = "primarycategoryid")
    int primaryCategoryId;

    // Buy now button
    @c(a = "showbuynowbutton")
    boolean showBuyNowButton;
    @c(a = "customBuyNowText")
    String customBuyNowText;

    // Text badge
    @c(a = "textBadgeColor")
    String textBadgeColor;
    @c(a = "textBadgeText")
    String textBadgeText;

    // Modal Fields
    @c(a = "modalText")
    String modalText;
    @c(a = "modalTextColor")
    String modalTextColor;

    // Lat & Lng
    @c(a = "lat")
    double lat;
    @c(a = "lng")
    double lng;

    /**
     * The JSON key "new" is a Java keyword, so the field needs a different name. The annotation
     * keeps the mapping intact.
     */
    @c(a = "new")
    boolean newProduct;

    @c(a = "storeid")
    int storeId;

    @c(a = "storename")
    String storeName;

    // Local Deals
    boolean localDeal = false;

    // Associated comment post id
    int commentPostId = -1;

    /**
     * Stays 0 when the server omits the key, so callers cannot tell an explicit zero from a
     * missing value.
     */
    @c(a = "frequencyCapInterval")
    int frequencyCapInterval;

    @c(a = "isSticky")
    boolean sticky;

    /**
     * Client-side fields with no JSON keys. dateHeader starts as an empty string rather than null,
     * so it can be compared or shown without a null check until a parcel round trip replaces it.
     */
    String dateHeader = "";
    /**
     * Client-side marker that tracks sticky handling separately from the server's sticky flag. It
     * is carried through the parcel.
     */
    boolean countedSticky = false;

    @c(a = "isCheckoutEnabled")
    boolean isCheckout;

    @c(a = "isCheckoutForced")
    boolean isCheckoutForced;

    /**
     * Neither hasWiki nor type is read from JSON. Both are set only through their setters or the
     * parcel.
     */
    boolean hasWiki = false;
    String type = "";

    public int getId() {
        return id;
    }

    public int getThreadId() {
        return threadId;
    }

    /**
     * Together with the other setters, this lets the client change state locally after loading,
     * for example after a vote or favourite. Nothing here sends the change back to the server.
     */
    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public int getPostId() {
        return postId;
    }

    public String getPermaLink() {
        return permaLink;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getPrice() {
        return price;
    }

    public String getListprice() {
        return listprice;
    }

    public String getExtra() {
        return extra;
    }

    public int getScore() {
        return score;
    }

    public double getScoreLevel() {
        return scoreLevel;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getNumReplies() {
        return numReplies;
    }

    public void setNumReplies(int numReplies) {
        this.numReplies = numReplies;
    }

    public String getTimePosted() {
        return timePosted;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public boolean isHasOutgoingLink() {
        return hasOutgoingLink;
    }

    public String getOutgoingLink() {
        return outgoingLink;
    }

    public boolean isShowSharing() {
        return showSharing;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getEditorNotes() {
        return editorNotes;
    }

    public int getPostUserId() {
        return postUserId;
    }

    public int getPostUserReputation() {
        return postUserReputation;
    }

    public boolean isFireDeal() {
        return isFireDeal;
    }

    public boolean isFrontPage() {
        return isFrontPage;
    }

    public void setFrontPage(boolean frontPage) {
        this.isFrontPage = frontPage;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public boolean isShowFlag() {
        return showFlag;
    }

    public String getFlagText() {
        return flagText;
    }

    public String getFlagTextColor() {
        return flagTextColor;
    }

    public String getFlagBackgroundColor() {
        return flagBackgroundColor;
    }

    public boolean isShowVoting() {
        return showVoting;
    }

    public boolean isHasVotedUp() {
        return hasVotedUp;
    }

    public void setHasVotedUp(boolean hasVotedUp) {
        this.hasVotedUp = hasVotedUp;
    }

    public boolean isHasVotedDown() {
        return hasVotedDown;
    }

    public void setHasVotedDown(boolean hasVotedDown) {
        this.hasVotedDown = hasVotedDown;
    }

    public String getPostUserName() {
        return postUserName;
    }

    public String getCustomBuyNowText() {
        return customBuyNowText;
    }

    public String getTimePopular() {
        return timePopular;
    }

    public boolean isHasNumSold() {
        return hasNumSold;
    }

    public int getNumSold() {
        return numSold;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public boolean isPopularDeal() {
        return popularDeal;
    }

    public void setPopularDeal(boolean popularDeal) {
        this.popularDeal = popularDeal;
    }

    public boolean isFeaturedDeal() {
        return featuredDeal;
    }

    public void setFeaturedDeal(boolean featuredDeal) {
        this.featuredDeal = featuredDeal;
    }

    public boolean isHasReminder() {
        return hasReminder;
    }

    public boolean isNewProduct() {
        return newProduct;
    }

    public int getStoreId() {
        return storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public boolean isLocalDeal() {
        return localDeal;
    }

    public void setLocalDeal(boolean localDeal) {
        this.localDeal = localDeal;
    }

    public int getCommentPostId() {
        return commentPostId;
    }

    /**
     * Pass -1 to clear the link; -1 is the default that means no comment post is associated.
     */
    public void setCommentPostId(int commentPostId) {
        this.commentPostId = commentPostId;
    }

    public boolean isCanVote() {
        return canVote;
    }

    public void setCanVote(boolean canVote) {
        this.canVote = canVote;
    }

    public void setVote(int vote) {
        this.vote = vote;
    }

    public int getVote() {
        return vote;
    }

    public boolean isShowBuyNowButton() {
        return showBuyNowButton;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public int getForumId() {
        return forumId;
    }

    public String getForumName() {
        return forumName;
    }

    public String getPrimaryCategory() {
        return primaryCategory;
    }

    public int getPrimaryCategoryId() {
        return primaryCategoryId;
    }

    public String getTextBadgeColor() {
        return textBadgeColor;
    }

    public String getTextBadgeText() {
        return textBadgeText;
    }

    public String getModalTextColor() {
        return modalTextColor;
    }

    public String getModalText() {
        return modalText;
    }

    public boolean isSticky() {
        return sticky;
    }

    public String getDateHeader() {
        return dateHeader;
    }

    public void setDateHeader(String dateHeader) {
        this.dateHeader = dateHeader;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isCheckout() {
        return isCheckout;
    }

    public void setCheckout(boolean checkout) {
        isCheckout = checkout;
    }

    public boolean isCheckoutForced() {
        return isCheckoutForced;
    }

    public void setCheckoutForced(boolean checkoutForced) {
        isCheckoutForced = checkoutForced;
    }

    public int getFrequencyCapInterval() {
        return frequencyCapInterval;
    }

    public boolean isCountedSticky() {
        return countedSticky;
    }

    public void setCountedSticky(boolean countedSticky) {
        this.countedSticky = countedSticky;
    }

    public boolean isHasWiki() {
        return hasWiki;
    }

    public void setHasWiki(boolean hasWiki) {
        this.hasWiki = hasWiki;
    }

    public void setEditorNotes(String editorNotes) {
        this.editorNotes = editorNotes;
    }
}
