/*
 * Holds one deal as received from a JSON API and as shown in the app: listing data, poster
 * details, vote state, display flags for badges, modals and buy buttons, and a location. Gson
 * fills the fields from the keys named in @SerializedName. Parceler's @Parcel lets
 * Deal$$Parcelable copy the same package-private fields into and out of an Android Parcel. Some
 * fields have no JSON key and hold app-side state, such as dateHeader, countedSticky,
 * commentPostId, localDeal and type, which are set through setters. Every getter only returns a
 * field and every setter only assigns one, with no checks or side effects.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

/**
 * Parceler needs the no-argument constructor Deal gets by default. Deal$$Parcelable sets these
 * fields directly, which works because they are package-private and in the same package. A new
 * field crosses a parcel only if it is added to write and read there at matching positions.
 */
@Parcel
public class Deal extends BaseModel {
    /**
     * Gson matches these key names exactly, case included, so id comes from "id" and threadId from
     * "threadid"; a key missing from the JSON leaves the field at its default.
     */
    @SerializedName("id")
    int id;
    @SerializedName("threadid")
    int threadId;
    @SerializedName("postid")
    int postId;
    @SerializedName("permalink")
    String permaLink;
    @SerializedName("title")
    String title;
    @SerializedName("image")
    String image;
    /**
     * Prices arrive as strings and are kept as given; nothing here parses them as numbers.
     */
    @SerializedName("price")
    String price;
    @SerializedName("listprice")
    String listprice;
    @SerializedName("extra")
    String extra;
    @SerializedName("score")
    int score;
    /**
     * A double kept apart from the integer score; setScore does not touch it.
     */
    @SerializedName("scorelevel")
    double scoreLevel;
// Users
    @SerializedName("avatar")
    Avatar avatar;
    @SerializedName("postusername")
    String postUserName;
    @SerializedName("postuserid")
    int postUserId;
    @SerializedName("postuserreputation")
    int postUserReputation;
// Comments
    @SerializedName("numreplies")
    int numReplies;
    @SerializedName("timeposted")
    String timePosted;
    @SerializedName("body")
    String body;
    @SerializedName("showsharing")
    boolean showSharing;
    @SerializedName("outgoinglink")
    String outgoingLink;
    @SerializedName("hasoutgoinglink")
    boolean hasOutgoingLink;
// Outdated / expired
    @SerializedName("isexpired")
    boolean isExpired;
// Editors notes
    @SerializedName("editornotes")
    String editorNotes;
    @SerializedName("isfrontpage")
    boolean isFrontPage;
    @SerializedName("isfiredeal")
    boolean isFireDeal;
// Flag
    @SerializedName("flagtext")
    String flagText;
    @SerializedName("flagtextcolor")
    String flagTextColor;
    @SerializedName("flagbackgroundcolor")
    String flagBackgroundColor;
    @SerializedName("showflag")
    boolean showFlag;
// Popular deals
    @SerializedName("ispopulardeal")
    boolean popularDeal = false;
    @SerializedName("timepopular")
    String timePopular;
// Featured Deals
    boolean featuredDeal = false;
// Favourites
    @SerializedName("isfavorite")
    boolean isFavorite = false;
// Reminders & Voting
    @SerializedName("hasreminder")
    boolean hasReminder;
    @SerializedName("canvote")
    boolean canVote;
    @SerializedName("showvoting")
    boolean showVoting;
    @SerializedName("hasvotedup")
    boolean hasVotedUp;
    @SerializedName("hasvoteddown")
    boolean hasVotedDown;
    @SerializedName("vote")
    int vote;
// Items sold
    @SerializedName("hasnumsold")
    boolean hasNumSold;
    @SerializedName("numsold")
    int numSold;
    @SerializedName("canedit")
    boolean canEdit;
    @SerializedName("forumid")
    int forumId;
    @SerializedName("forumname")
    String forumName;
    @SerializedName("primarycategory")
    String primaryCategory;
    @SerializedName("primarycategoryid")
    int primaryCategoryId;

    // Buy now button
    @SerializedName("showbuynowbutton")
    boolean showBuyNowButton;
    /**
     * Unlike most keys above, this one and the badge and modal keys below are camelCase, and the
     * JSON must match them exactly.
     */
    @SerializedName("customBuyNowText")
    String customBuyNowText;

    // Text badge
    @SerializedName("textBadgeColor")
    String textBadgeColor;
    @SerializedName("textBadgeText")
    String textBadgeText;

    // Modal Fields
    @SerializedName("modalText")
    String modalText;
    @SerializedName("modalTextColor")
    String modalTextColor;

    // Lat & Lng
    @SerializedName("lat")
    double lat;
    @SerializedName("lng")
    double lng;

    /**
     * The JSON key is new, which is a Java keyword, so the value lands in newProduct.
     */
    @SerializedName("new")
    boolean newProduct;

    @SerializedName("storeid")
    int storeId;

    @SerializedName("storename")
    String storeName;

    // Local Deals
    boolean localDeal = false;

    // Associated comment post id
    int commentPostId = -1;

    /**
     * Has a getter but no setter, so only JSON or a parcel gives it a value other than 0.
     */
    @SerializedName("frequencyCapInterval")
    int frequencyCapInterval;

    /**
     * Filled from the key isSticky. countedSticky below is a separate flag with no JSON key; it
     * starts false and changes only through setCountedSticky or a parcel.
     */
    @SerializedName("isSticky")
    boolean sticky;

    /**
     * Starts as an empty string rather than null and has no JSON key; setDateHeader fills it, and
     * a parcel carries whatever it holds.
     */
    String dateHeader = "";
    boolean countedSticky = false;

    /**
     * The key is isCheckoutEnabled, so the JSON name differs from the field; isCheckoutForced is
     * read on its own, and neither setter changes the other.
     */
    @SerializedName("isCheckoutEnabled")
    boolean isCheckout;

    @SerializedName("isCheckoutForced")
    boolean isCheckoutForced;

    boolean hasWiki = false;
    String type = "";

    /**
     * id has no setter; JSON and parcels are its only sources.
     */
    public int getId() {
        return id;
    }

    public int getThreadId() {
        return threadId;
    }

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

    /**
     * Sets only score; scoreLevel, vote and the voted-up and voted-down flags stay as they were.
     */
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

    /**
     * Changes only this object; nothing here passes the change on anywhere.
     */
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

    /**
     * Returns -1 until setCommentPostId or a parcel gives another value, because of the field's
     * initializer.
     */
    public int getCommentPostId() {
        return commentPostId;
    }

    public void setCommentPostId(int commentPostId) {
        this.commentPostId = commentPostId;
    }

    public boolean isCanVote() {
        return canVote;
    }

    public void setCanVote(boolean canVote) {
        this.canVote = canVote;
    }

    /**
     * Accepts any int without a range check; canVote, hasVotedUp and hasVotedDown are not adjusted
     * to match.
     */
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

    /**
     * Reflects only the isSticky key and ignores countedSticky.
     */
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

    /**
     * The only setter for editorNotes; the JSON key editornotes is its other source.
     */
    public void setEditorNotes(String editorNotes) {
        this.editorNotes = editorNotes;
    }
}
