/*
 * Plain data holder for one account: Gson fills the profile, session, badge and flag fields from
 * the JSON keys named in each @SerializedName, and the app also builds or edits instances through
 * the setters, as MoreFragment does when no stored user exists. The avatar size is read through
 * getAvatarWidth and getAvatarHeight, which prefer the Avatar object over the local width and
 * height fields.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class User extends BaseModel implements Serializable {
  @SerializedName("id")
  private int id;
  @SerializedName("name")
  private String name = "";
  @SerializedName("email")
  private String email = "";
  @SerializedName("title")
  private String title = "";
  @SerializedName("posts")
  private int posts;
  @SerializedName("reputation")
  private int reputation;
  @SerializedName("auuid")
  private String auuid;
  @SerializedName("auth_token")
  private String authToken;
  @SerializedName("timeregistered")
  private String timeRegistered;
  @SerializedName("avatar")
  private Avatar avatar;
  @SerializedName("isnewaccount")
  private boolean isNewAccount;
  @SerializedName("isStaff")
  private boolean isStaff;
  @SerializedName("showbadge")
  private boolean showBadge = false;
  @SerializedName("badgetext")
  private String badgeText = "";
  @SerializedName("badgecolor")
  private String badgeColor = "";
  @SerializedName("badgebackgroundcolor")
  private String badgeBackgroundColor = "";
  @SerializedName("needlink")
  private boolean needLink;
  @SerializedName("unreadpmcount")
  private int unreadpmcount;
  @SerializedName("changePassword")
  private boolean changePassword;

  /**
   * Attributes set locally, not mapped from JSON
   */
  private String requestType;
  /**
   * Fallback avatar size, returned by the getters only while avatar is null.
   */
  private int avatarWidth;
  private int avatarHeight;


  public int getId() {

    return id;
  }

  public String getName() {

    return name;
  }

  public String getEmail() {

    return email;
  }

  public String getTitle() {

    return title;
  }

  public int getPosts() {

    return posts;
  }

  public int getReputation() {

    return reputation;
  }

  public void setReputation(int reputation) {

    this.reputation = reputation;
  }

  public String getAuuid() {

    return auuid;
  }

  public String getAuthToken() {

    return authToken;
  }

  public String getTimeRegistered() {

    return timeRegistered;
  }

  public Avatar getAvatar() {

    return avatar;
  }

  public boolean isNewAccount() {

    return isNewAccount;
  }

  public boolean isStaff() {

    return isStaff;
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

  public int getUnreadpmcount() {

    return unreadpmcount;
  }

  public void setAuthToken(String authToken) {

    this.authToken = authToken;
  }

  /**
   * Replaces any existing avatar with a new Avatar carrying only the given URL, so its other
   * values are whatever a fresh Avatar holds; even a null URL leaves avatar non-null.
   */
  public void setAvatar(String avatarUrl) {

    avatar = new Avatar();
    avatar.setUrl(avatarUrl);
  }

  /**
   * Any non-null avatar wins, including one made by setAvatar(String), so a width set through
   * setAvatarWidth is returned only while avatar is null; getAvatarHeight works the same way.
   */
  public int getAvatarWidth() {

    return avatar != null ? avatar.getWidth() : avatarWidth;
  }

  public void setAvatarWidth(int avatarWidth) {

    this.avatarWidth = avatarWidth;
  }

  public int getAvatarHeight() {

    return avatar != null ? avatar.getHeight() : avatarHeight;
  }

  public void setAvatarHeight(int avatarHeight) {

    this.avatarHeight = avatarHeight;
  }

  public void setEmail(String email) {

    this.email = email;
  }

  public void setName(String name) {

    this.name = name;
  }

  public void setTitle(String title) {

    this.title = title;
  }

  public void setPosts(int posts) {

    this.posts = posts;
  }

  /**
   * Stores the given object as is; passing null makes the size getters fall back to the local
   * fields.
   */
  public void setAvatar(Avatar avatar) {

    this.avatar = avatar;
  }

  public void setShowBadge(boolean showBadge) {

    this.showBadge = showBadge;
  }

  public void setStaff(boolean staff) {

    isStaff = staff;
  }

  public void setBadgeText(String badgeText) {

    this.badgeText = badgeText;
  }

  public void setBadgeColor(String badgeColor) {

    this.badgeColor = badgeColor;
  }

  public void setBadgeBackgroundColor(String badgeBackgroundColor) {

    this.badgeBackgroundColor = badgeBackgroundColor;
  }

  public boolean isNeedLink() {

    return needLink;
  }

  public String getRequestType() {

    return requestType;
  }

  public void setRequestType(String requestType) {

    this.requestType = requestType;
  }

  public void setUnreadpmcount(int unreadpmcount) {

    this.unreadpmcount = unreadpmcount;
  }

  public boolean isChangePassword() {

    return changePassword;
  }
}
