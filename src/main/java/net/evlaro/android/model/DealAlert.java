/*
 * Describes a saved deal alert read from JSON by Gson: its name, keywords, forums, vote level,
 * delivery timing, notification channels, active flag, and brand, store and category tags. Besides
 * plain accessors, three methods turn its lists and flags into display strings. Each one appends
 * the parts with a separator, trims the result and cuts one trailing separator character.
 * getFormattedForumNames needs a DealAlerts to look up forum names by id.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class DealAlert extends BaseModel implements Serializable{
    /**
     * Two ids come from different keys: "id" fills alertId and "alertid" fills createdAlertId, so
     * they can hold different values.
     */
    @SerializedName("id")
    private int alertId;

    @SerializedName("criteriaId")
    private int criteriaId;

    @SerializedName("alertid")
    private int createdAlertId;

    @SerializedName("name")
    private String name;

    @SerializedName("keywords")
    private String keywords;

    /**
     * Holds a list of forum ids despite the singular name; getFormattedForumNames throws
     * NullPointerException if it is null.
     */
    @SerializedName("forumid")
    private List<Integer> forumId;

    @SerializedName("votelevel")
    private int voteLevel;

    @SerializedName("isemailnotification")
    private boolean isEmailNotification;

    @SerializedName("ispmnotification")
    private boolean isPMNotification;

    @SerializedName("ispromptnotification")
    private boolean isPromptNotification;

    @SerializedName("ismobilenotification")
    private boolean isMobileNotification;

    @SerializedName("isinstant")
    private boolean isInstant;

    @SerializedName("isdaily")
    private boolean isDaily;

    @SerializedName("isActive")
    private boolean isActive;

    @SerializedName("iconUrl")
    private String iconUrl;

    @SerializedName("brands")
    private List<DealAlertTag> brands;

    @SerializedName("stores")
    private List<DealAlertTag> stores;

    @SerializedName("categories")
    private List<DealAlertTag> categories;

    public int getAlertId() {
        return alertId;
    }

    public int getCriteriaId() {
        return criteriaId;
    }

    public int getCreatedAlertId() {
        return createdAlertId;
    }

    public String getName() {
        return name;
    }

    public String getKeywords() {
        return keywords;
    }

    public List<Integer> getForumId() {
        return forumId;
    }

    /**
     * Example: ids 3 and 7 whose looked-up names are A and B build "A, B, ". Trimming gives "A,
     * B," and cutting the comma leaves "A, B". An empty list returns an empty string.
     */
    public String getFormattedForumNames(DealAlerts dealAlerts) {
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < forumId.size(); i++) {
            stringBuilder.append(dealAlerts.getForum(forumId.get(i)));
            stringBuilder.append(", ");
        }

        String mValue = stringBuilder.toString().trim();

        // Strip the trailing comma
        if (mValue.endsWith(",")) {
            mValue = mValue.substring(0, mValue.length() - 1);
        }

        return mValue;
    }

    public int getVoteLevel() {
        return voteLevel;
    }

    /**
     * Timing comes first: daily only gives "Daily/", instant only gives "Instantly/", and both or
     * neither gives "Daily + Instantly/". Channels follow in the order push, email, desktop,
     * private message, with each of the first three ending in " + ". Example: instant with push
     * and private message gives "Instantly/Push + Private Message".
     */
    public String getFormattedNotifications() {
        StringBuilder stringBuilder = new StringBuilder();

        // Build notification timing
        if (isDaily() && !isInstant()) {
            stringBuilder.append("Daily/");
        } else if (!isDaily() && isInstant()) {
            stringBuilder.append("Instantly/");
        } else {
            stringBuilder.append("Daily + Instantly/");
        }

        if (isMobileNotification()) {
            stringBuilder.append("Push + ");
        }

        if (isEmailNotification()) {
            stringBuilder.append("Email + ");
        }

        if (isPromptNotification()) {
            stringBuilder.append("Desktop + ");
        }

        if (isPMNotification()) {
            stringBuilder.append("Private Message");
        }

        // trim drops the space after a final " + " so endsWith can see the plus and the cut can
        // remove it; when private message is last there is no plus, and the text is kept whole.
        String mValue = stringBuilder.toString().trim();

        // Strip the trailing plus
        if (mValue.endsWith("+")) {
            mValue = mValue.substring(0, mValue.length() - 1);
        }

        return mValue;
    }

    /**
     * Takes the list to format as an argument, so the same code serves brands, stores and
     * categories; the list must be non-null, and an empty one returns an empty string.
     */
    public String getFormattedTag(List<DealAlertTag> dealAlertTags) {
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < dealAlertTags.size(); i++) {
            stringBuilder.append(dealAlertTags.get(i).getName());
            stringBuilder.append(", ");
        }

        String mValue = stringBuilder.toString().trim();

        // Strip the trailing comma
        if (mValue.endsWith(",")) {
            mValue = mValue.substring(0, mValue.length() - 1);
        }

        return mValue;
    }

    public boolean isEmailNotification() {
        return isEmailNotification;
    }

    public boolean isPMNotification() {
        return isPMNotification;
    }

    public boolean isPromptNotification() {
        return isPromptNotification;
    }

    public boolean isMobileNotification() {
        return isMobileNotification;
    }

    public boolean isInstant() {
        return isInstant;
    }

    public boolean isDaily() {
        return isDaily;
    }

    public void setForumId(List<Integer> forumId) {
        this.forumId = forumId;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVoteLevel(int voteLevel) {
        this.voteLevel = voteLevel;
    }

    public void setEmailNotification(boolean emailNotification) {
        isEmailNotification = emailNotification;
    }

    public void setPMNotification(boolean PMNotification) {
        isPMNotification = PMNotification;
    }

    public void setPromptNotification(boolean promptNotification) {
        isPromptNotification = promptNotification;
    }

    public void setMobileNotification(boolean mobileNotification) {
        isMobileNotification = mobileNotification;
    }

    public void setInstant(boolean instant) {
        isInstant = instant;
    }

    public void setDaily(boolean daily) {
        isDaily = daily;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public List<DealAlertTag> getBrands() {
        return brands;
    }

    public List<DealAlertTag> getStores() {
        return stores;
    }

    public List<DealAlertTag> getCategories() {
        return categories;
    }
}
