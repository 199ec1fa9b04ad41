/*
 * A single coupon read from JSON, with store details, flag styling, discount figures, expiry state
 * and links. Three flags can be changed by the app: activated, codeRevealed and favorite. Every
 * other field has only a getter and keeps the value read from the response. Extending BaseModel
 * gives a coupon the status and message fields as well.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

public class Coupon extends BaseModel {

    /**
     * id and couponid come from separate keys and are returned separately by getId and
     * getCouponId.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("couponid")
    private int couponId;

    @SerializedName("numredemptions")
    private int numRedemptions;

    /**
     * Unlike the other counts, the comment count is a String, returned exactly as read.
     */
    @SerializedName("numcomments")
    private String numComments;

    @SerializedName("hasreminder")
    private boolean hasReminder;

    @SerializedName("isfavorite")
    private boolean isFavorite;

    @SerializedName("couponcode")
    private String couponCode;

    /**
     * hasCouponCode is its own flag, and the getters do not check it against couponCode.
     */
    @SerializedName("hascouponcode")
    private boolean hasCouponCode;

    @SerializedName("timeexpired")
    private String timeExpired;

    @SerializedName("storeid")
    private int storeId;

    @SerializedName("store_name")
    private String storeName;

    @SerializedName("store_logo_url")
    private String storeLogoUrl;

    @SerializedName("hasflag")
    private boolean hasFlag;

    /**
     * Flag colors and text are returned as read, with no parsing here.
     */
    @SerializedName("flagbackgroundcolor")
    private String flagBackgroundColor;

    @SerializedName("flagtextcolor")
    private String flagTextColor;

    @SerializedName("flagtext")
    private String flagText;

    @SerializedName("sortOrder")
    private int sortOrder;

    @SerializedName("threadid")
    private int threadId;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("permalink")
    private String permaLink;

    /**
     * successRate, percentOff and dollarsOff are whole numbers, each 0 when its key is absent.
     */
    @SerializedName("successrate")
    private int successRate;

    @SerializedName("percentoff")
    private int percentOff;

    @SerializedName("dollarsoff")
    private int dollarsOff;

    @SerializedName("isexpired")
    private boolean isExpired;

    @SerializedName("iseditorspick")
    private boolean isEditorsPick;

    @SerializedName("outgoinglink")
    private String outgoingLink;

    private boolean activated = false;

    private boolean codeRevealed = false;

    public boolean isCodeRevealed() {
        return codeRevealed;
    }

    public void setCodeRevealed(boolean codeRevealed) {
        this.codeRevealed = codeRevealed;
    }

    public int getId() {
        return id;
    }

    public int getCouponId() {
        return couponId;
    }

    public int getNumRedemptions() {
        return numRedemptions;
    }

    public String getNumComments() {
        return numComments;
    }

    public boolean isHasCouponCode() {
        return hasCouponCode;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public boolean isHasReminder() {
        return hasReminder;
    }

    public String getTimeExpired() {
        return timeExpired;
    }

    public int getStoreId() {
        return storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStoreLogoUrl() {
        return storeLogoUrl;
    }

    public boolean isHasFlag() {
        return hasFlag;
    }

    public String getFlagBackgroundColor() {
        return flagBackgroundColor;
    }

    public String getFlagTextColor() {
        return flagTextColor;
    }

    public String getFlagText() {
        return flagText;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getThreadId() {
        return threadId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPermaLink() {
        return permaLink;
    }

    public int getSuccessRate() {
        return successRate;
    }

    public int getPercentOff() {
        return percentOff;
    }

    public int getDollarsOff() {
        return dollarsOff;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public boolean isEditorsPick() {
        return isEditorsPick;
    }

    public String getOutgoingLink() {
        return outgoingLink;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(final boolean activated) {
        this.activated = activated;
    }

    /**
     * Overwrites in place the favorite value read from "isfavorite", the only JSON-read field here
     * with a setter.
     */
    public void setFavorite(final boolean favorite) {
        isFavorite = favorite;
    }
}
