/*
 * Response model that adds one webview_token string, read through getWebviewToken, to what
 * BaseModel carries.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

public class WebToken extends BaseModel {
  @SerializedName("webview_token")
  private String webviewToken;

  public String getWebviewToken() {

    return webviewToken;
  }

}
