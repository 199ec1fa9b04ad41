/*
 * Response shape for a check on one user: Gson fills the status, message, existence flag, user id
 * and username from the named keys, and since no setters are declared, its values come from
 * deserialization.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserExists implements Serializable {
  @SerializedName("status")
  private String status;
  @SerializedName("message")
  private String message;
  @SerializedName("userexists")
  private boolean userExists;
  @SerializedName("userid")
  private int userid;
  @SerializedName("username")
  private String username;

  public String getStatus() {

    return status;
  }

  public String getMessage() {

    return message;
  }

  public boolean isUserExists() {

    return userExists;
  }

  public int getUserid() {

    return userid;
  }

  public String getUsername() {

    return username;
  }
}
