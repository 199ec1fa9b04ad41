/*
 * Gson mapping for one post: its page and post number, the poster's id, name, reputation and its
 * color, post count, title and join date, the time posted and body, and flags for staff, showing
 * reputation and editing. No accessors are declared, so the fields are reachable only through
 * reflection such as Gson's.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

public class Wiki {
  @SerializedName("id")
  private int id;
  @SerializedName("currentpage")
  private int currentPage;
  @SerializedName("postnumber")
  private int postNumber;
  @SerializedName("postuserid")
  private int postUserId;
  @SerializedName("postusername")
  private String postUserName;
  @SerializedName("postuserreputation")
  private int postUserReputation;
  @SerializedName("postuserreputationcolor")
  private String postUserReputationColor;
  @SerializedName("postusernumposts")
  private int postUserNumPosts;
  @SerializedName("postusertitle")
  private String postUserTitle;
  @SerializedName("postuserjoindate")
  private String postUserJoinDate;
  @SerializedName("timeposted")
  private String timePosted;
  @SerializedName("body")
  private String body;
  @SerializedName("isstaff")
  private boolean isStaff;
  @SerializedName("showreputation")
  private boolean showReputation;
  @SerializedName("canedit")
  private boolean canEdit;
}
