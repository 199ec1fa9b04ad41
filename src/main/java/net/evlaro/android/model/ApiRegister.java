/*
 * Holds a registration or status response that Gson deserializes, with each field bound to a JSON
 * key through @SerializedName. Getters expose the user and API key ids, the login state, and flags
 * for which login screens, custom message and NPS prompt to show.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ApiRegister implements Serializable {

    @SerializedName("userid")
    private int userid;
    @SerializedName("apikeyid")
    private int apiKeyId;
    @SerializedName("isloggedin")
    private boolean isLoggedIn;
    @SerializedName("required_login")
    private boolean requiredLogin;
    @SerializedName("required_login_new_user")
    private boolean requiredLoginNewUser;
    @SerializedName("show_aggressive_login")
    private boolean showAggressiveLogin;
    @SerializedName("show_splash_login")
    private boolean showSplashLogin;
    @SerializedName("show_custom_message")
    private boolean showCustomMessage;
    /**
     * The JSON key custom_message_body fills the text field customMessageText, not the boolean
     * customMessageBody below.
     */
    @SerializedName("custom_message_body")
    private String customMessageText;
    private boolean customMessageBody;
    @SerializedName("show_nps")
    private boolean showNps;
    @SerializedName("auuid")
    private boolean auuid;
    /**
     * status and message are only read back through getStatus and getMessage, and nothing in this
     * class interprets their values.
     */
    @SerializedName("status")
    private String status;
    @SerializedName("message")
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;

    }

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
