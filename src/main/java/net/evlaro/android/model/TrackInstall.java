/*
 * Holds the values Gson reads from one response: status and message text, a user id and logged-in
 * flag, an api key id, and boolean switches for banner ads, required login, aggressive and splash
 * login, show_nps and a custom message. No field has a setter, so values change only through
 * parsing. Booleans stay false and ints stay 0 when their key is absent.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TrackInstall implements Serializable {

    @SerializedName("userid")
    private int userid;

    @SerializedName("isloggedin")
    private boolean isLoggedIn;

    @SerializedName("message")
    private String message;

    @SerializedName("status")
    private String status;

    @SerializedName("apikeyid")
    private int apiKeyId;

    @SerializedName("auuid")
    private boolean auuid;

    @SerializedName("showBannerAds")
    private boolean showBannerAds;

    /**
     * Keeps the custom message text; the boolean below has no key of its own, so it is not read
     * from the response.
     */
    @SerializedName("custom_message_body")
    private String customMessageText;
    private boolean customMessageBody;

    @SerializedName("required_login")
    private boolean requiredLogin;

    @SerializedName("required_login_new_user")
    private boolean requiredLoginNewUser;

    @SerializedName("show_aggressive_login")
    private boolean showAggressiveLogin;

    @SerializedName("show_splash_login")
    private boolean showSplashLogin;

    @SerializedName("show_nps")
    private boolean showNps;

    @SerializedName("show_custom_message")
    private boolean showCustomMessage;


    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * getApikeyid returns the apiKeyId field, read from the apikeyid key.
     */
    public int getApikeyid() {
        return apiKeyId;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public int getUserid() {
        return userid;
    }

    public boolean isRequiredLogin() {
        return requiredLogin;
    }

    public boolean isRequiredLoginNewUser() {
        return requiredLoginNewUser;
    }

    public boolean isShowAggressiveLogin() {
        return showAggressiveLogin;
    }

    public boolean isShowSplashLogin() {
        return showSplashLogin;
    }

    public boolean isShowCustomMessage() {
        return showCustomMessage;
    }

    /**
     * Returns the unannotated boolean, not the custom_message_body text, which comes from
     * getCustomMessageText.
     */
    public boolean isCustomMessageBody() {
        return customMessageBody;
    }

    public String getCustomMessageText() {
        return customMessageText;
    }

    public boolean isShowNps() {
        return showNps;
    }

}
