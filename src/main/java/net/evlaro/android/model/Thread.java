/*
 * Extends Deal with what a thread view needs: paging numbers, flags for which page buttons to
 * show, several post lists, image URLs, counters, vote reason lists and ad targeting values, all
 * filled by Gson from the keys in each annotation. Most list fields start empty, so their getters
 * return non-null lists when a key is absent. imagethumbnails, featuredcomments and the two ad
 * targeting lists have no initial value and can be null. canVote(), hasNewPost() and isLocalDeal()
 * forward to other getters or override Deal, and only categories, wiki and voteTypes have setters.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Thread extends Deal {

    /**
     * currentpage, numpages and perpage are stored exactly as sent; no method here checks the
     * current page against the page count.
     */
    @SerializedName("currentpage")
    private int currentPage;

    @SerializedName("hasnewpost")
    private boolean hasNewPost;

    /**
     * The five showpage flags come straight from the response; nothing here derives them from
     * currentPage or numPages.
     */
    @SerializedName("showpagenav")
    private boolean showPageNav;

    @SerializedName("showpagefirst")
    private boolean showPageFirst;

    @SerializedName("showpageprev")
    private boolean showPagePrev;

    @SerializedName("showpagenext")
    private boolean showPageNext;

    @SerializedName("showpagelast")
    private boolean showPageLast;

    @SerializedName("numpages")
    private int numPages;

    @SerializedName("perpage")
    private int perpage;

    @SerializedName("showscore")
    private boolean showScore;

    @SerializedName("isdeal")
    private boolean isDeal;

    /**
     * Declared as List of Object, so Gson fills its elements with generic values for the JSON it
     * finds, such as maps, lists, strings, numbers or booleans, not typed model objects.
     */
    private List<Object> categories = new ArrayList<>();

    @SerializedName("positionpostid")
    private int positionPostId;

    @SerializedName("positionpostnumber")
    private int positionPostNumber;

    /**
     * opfirstpost and firstpost are separate lists and either may be empty, so callers check the
     * size before taking the post at index 0.
     */
    @SerializedName("opfirstpost")
    private List<Post> originalFirstPost = new ArrayList<>();

    @SerializedName("firstpost")
    private List<Post> firstPost = new ArrayList<>();

    /**
     * setWiki replaces the whole list object, so passing null makes getWiki() return null despite
     * this empty start.
     */
    private List<Post> wiki = new ArrayList<>();

    @SerializedName("posts")
    private List<Post> posts = new ArrayList<>();

    @SerializedName("fullsizeimageurls")
    private List<String> fullSizeImageUrls = new ArrayList<>();

    @SerializedName("posterTitle")
    private String posterTitle;

    @SerializedName("timefrontpage")
    private String timeFrontpage;

    @SerializedName("disclaimerText")
    private String disclaimer;


    @SerializedName("voteTypes")
    private VoteTypes voteTypes;

    @SerializedName("islocaldeal")
    private boolean isLocalDeal;

    @SerializedName("isfreeshipping")
    private boolean isFreeShipping;

    @SerializedName("numvoted")
    private int numVoted;

    @SerializedName("numviews")
    private int numViews;

    @SerializedName("timelastreply")
    private String timeLastReply;

    @SerializedName("keywords")
    private String keywords;

    @SerializedName("lastpostusername")
    private String lastPostUsername;

    @SerializedName("storelogo")
    private String storeLogo;

    @SerializedName("unreadcount")
    private int unReadCount;

    @SerializedName("totalposts")
    private int totalPosts;

    @SerializedName("imagethumbnails")
    private List<String> imagethumbnails;

    @SerializedName("featuredcomments")
    private List<FeaturedComment> featuredcomments;

    @SerializedName("showreputation")
    private boolean showReputation;

    @SerializedName("firstpostattachmenthtml")
    private String firstPostAttachmentHtml;

    public int getTotalPosts() {
        return totalPosts;
    }

    public int getNumVoted() {
        return numVoted;
    }

    public int getNumViews() {
        return numViews;
    }

    public String getTimeLastReply() {
        return timeLastReply;
    }

    public String getLastPostUsername() {
        return lastPostUsername;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    /**
     * Returns this class's own islocaldeal field rather than whatever Deal's version computes.
     */
    @Override
    public boolean isLocalDeal() {
        return isLocalDeal;
    }

    public boolean isFreeShipping() {
        return isFreeShipping;
    }

    /**
     * Gives the same result as isHasNewPost(); both read hasNewPost.
     */
    public boolean hasNewPost() {
        return isHasNewPost();
    }

    public List<Object> getCategories() {
        return categories;
    }

    public void setCategories(final List<Object> categories) {
        this.categories = categories;
    }

    public boolean isShowScore() {
        return showScore;
    }

    /**
     * Forwards to isCanVote(), inherited from Deal, so the answer comes from the parent's data,
     * not from any field in this class.
     */
    public boolean canVote() {
        return isCanVote();
    }

    public int getPositionPostNumber() {
        return positionPostNumber;
    }

    public int getPositionPostId() {
        return positionPostId;
    }

    public List<Post> getOriginalFirstPost() {
        return originalFirstPost;
    }

    public List<Post> getFirstPost() {
        return firstPost;
    }

    public List<Post> getWiki() {
        return wiki;
    }

    public List<String> getFullSizeImageUrls() {
        return fullSizeImageUrls;
    }

    public List<Post> getPosts() {
        return posts;
    }

    public int getNumPages() {
        return numPages;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPerpage() {
        return perpage;
    }

    public boolean isHasNewPost() {
        return hasNewPost;
    }

    public boolean isShowPageNav() {
        return showPageNav;
    }

    public boolean isShowPageFirst() {
        return showPageFirst;
    }

    public boolean isShowPagePrev() {
        return showPagePrev;
    }

    public boolean isShowPageNext() {
        return showPageNext;
    }

    public boolean isShowPageLast() {
        return showPageLast;
    }

    public boolean isDeal() {
        return isDeal;
    }

    public String getPosterTitle() {
        return posterTitle;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public VoteTypes getVoteTypes() {
        return voteTypes;
    }

    public void setVoteTypes(final VoteTypes voteTypes) {
        this.voteTypes = voteTypes;
    }

    public List<String> getImagethumbnails() {
        return imagethumbnails;
    }

    public List<FeaturedComment> getFeaturedcomments() {
        return featuredcomments;
    }

    public void setWiki(final List<Post> wiki) {
        this.wiki = wiki;
    }

    public String getFirstPostAttachmentHtml() {
        return firstPostAttachmentHtml;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getStoreLogo() {
        return storeLogo;
    }

    public String getTimeFrontpage() {
        return timeFrontpage;
    }

    public boolean isShowReputation() {
        return showReputation;
    }

    /**
     * Non-static inner class that pairs a numeric vote type id with its reason text, as read from
     * the typeId and reason keys.
     */
    public class VoteType implements Serializable {

        @SerializedName("typeId")
        private int typeId;

        @SerializedName("reason")
        private String reason;

        public int getTypeId() {
            return typeId;
        }

        public String getReason() {
            return reason;
        }

    }

    /**
     * Holds the up and down lists of VoteType read from the voteTypes object; either list is null
     * when its key is missing.
     */
    public class VoteTypes implements Serializable {

        @SerializedName("up")
        private List<VoteType> up;

        @SerializedName("down")
        private List<VoteType> down;


        public List<VoteType> getUp() {
            return up;
        }

        public List<VoteType> getDown() {
            return down;
        }
    }

    /**
     * Ad targeting values kept as sent: one category string and two string lists, which are null
     * rather than empty when absent.
     */
    @SerializedName("primaryadtargetingcat")
    private String primaryAdTargetingCat;
    @SerializedName("primaryadtargetingsubcats")
    private List<String> primaryAdTargetingSubCats;
    @SerializedName("adtargetingbrands")
    private List<String> adTargetingBrands;

    public String getPrimaryAdTargetingCat() {
        return primaryAdTargetingCat;
    }

    public List<String> getPrimaryAdTargetingSubCats() {
        return primaryAdTargetingSubCats;
    }

    public List<String> getAdTargetingBrands() {
        return adTargetingBrands;
    }
}
