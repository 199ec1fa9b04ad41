/*
 * Holds an unchangeable description of one authentication challenge: its type, the URLs to load
 * and watch for in a WebView, the query key that carries the result, a customization script, and
 * four user-facing texts. Instances come either from an API DTO through fromDTO or from a Parcel
 * through CREATOR; no setters exist, so fields never change after construction. Value equality and
 * hashing cover all eleven fields, and AuthChallengePostbackCommand's own equals and hashCode
 * build on them. writeToParcel and the Parcel constructor must list the fields in the same order.
 */
package com.rallelio.sdk.internal.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.rallelio.sdk.internal.api.models.AuthChallengeDTO;
import com.rallelio.sdk.models.Text;

public class AuthChallenge implements Parcelable {

    /**
     * isSSOType and isOAuth2Type compare the type against these constants case-sensitively, so
     * "SSO" matches neither.
     */
    public static final String AUTH_TYPE_SSO = "sso";
    public static final String AUTH_TYPE_OAUTH2 = "oauth2";

    // Used to indicate type of auth challenge (including OAuth or SSO service)
    private final String mType;

    // Used to indicate the to-be-loaded auth URL
    private final String mAuthUrl;

    // Used to tell the SDK where to inform the server of the user's auth decision
    private final String mPostbackUrl;

    // Used to indicate the auth processing URL to detect in the WebView
    private final String mAuthProcessingUrl;

    // Used to indicate the auth result URL to detect in the WebView
    private final String mAuthResultUrl;

    // Used to extract the auth result from the auth result URL in the WebView
    private final String mAuthResultQueryKey;

    // Used to indicate the String with the WebView customization script
    private final String mCustomizationScript;

    /**
     * These texts come from the DTO through Text.fromDTO and cross the Parcel as nested
     * Parcelables rather than strings.
     */
    private final Text mGeneralErrorText;
    private final Text mWebViewLoadingText;
    private final Text mAccessDeniedText;
    private final Text mAuthProcessingText;

    /**
     * Private, so outside code gets instances only through fromDTO or the Parcel CREATOR;
     * arguments are stored as given, with no null checks.
     */
    private AuthChallenge(String type, String authUrl, String postbackUrl, String processingUrl,
                          String authResultUrl, String authResultQueryKey, String customizationScript,
                          Text generalErrorText, Text webViewLoadingText, Text accessDeniedText, Text authProcessingText) {
        mType = type;
        mAuthUrl = authUrl;
        mPostbackUrl = postbackUrl;
        mAuthProcessingUrl = processingUrl;
        mAuthResultUrl = authResultUrl;
        mAuthResultQueryKey = authResultQueryKey;
        mCustomizationScript = customizationScript;
        mGeneralErrorText = generalErrorText;
        mWebViewLoadingText = webViewLoadingText;
        mAccessDeniedText = accessDeniedText;
        mAuthProcessingText = authProcessingText;
    }

    public static AuthChallenge fromDTO(AuthChallengeDTO source) {
        // A missing DTO yields a null challenge rather than an object with all fields null, so
        // callers must check the result.
        if (source == null) {
            return null;
        }
        return new AuthChallenge(
                source.mType,
                source.mAuthUrl,
                source.mPostbackUrl,
                source.mAuthProcessingUrl,
                source.mAuthResultUrl,
                source.mAuthResultQueryKey,
                source.mCustomizationScript,
                Text.fromDTO(source.mGeneralErrorText),
                Text.fromDTO(source.mWebViewLoadingText),
                Text.fromDTO(source.mAccessDeniedText),
                Text.fromDTO(source.mAuthProcessingText));
    }

    public boolean isSSOType() {
        // The constant is the receiver, so a null type returns false instead of throwing.
        return AUTH_TYPE_SSO.equals(getType());
    }

    public boolean isOAuth2Type() {
        return AUTH_TYPE_OAUTH2.equals(getType());
    }

    public String getType() {
        return mType;
    }

    public String getAuthUrl() {
        return mAuthUrl;
    }

    public String getPostbackUrl() {
        return mPostbackUrl;
    }

    public String getAuthProcessingUrl() {
        return mAuthProcessingUrl;
    }

    public String getAuthResultUrl() {
        return mAuthResultUrl;
    }

    public String getAuthResultQueryKey() {
        return mAuthResultQueryKey;
    }

    public String getWebViewCustomizationScript() {
        return mCustomizationScript;
    }

    public Text getGeneralErrorText() {
        return mGeneralErrorText;
    }

    public Text getWebViewLoadingText() {
        return mWebViewLoadingText;
    }

    public Text getAccessDeniedText() {
        return mAccessDeniedText;
    }

    public Text getAuthProcessingText() {
        return mAuthProcessingText;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison, not instanceof, means an instance of a subclass never equals a
        // plain AuthChallenge, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        AuthChallenge that = (AuthChallenge) o;

        // Each pair of fields matches when both are null or when equals agrees. The first mismatch
        // returns false, and the last field's comparison is returned directly.
        if (mType != null ? !mType.equals(that.mType) : that.mType != null) return false;
        if (mAuthUrl != null ? !mAuthUrl.equals(that.mAuthUrl) : that.mAuthUrl != null)
            return false;
        if (mPostbackUrl != null ? !mPostbackUrl.equals(that.mPostbackUrl) : that.mPostbackUrl != null)
            return false;
        if (mAuthProcessingUrl != null ? !mAuthProcessingUrl.equals(that.mAuthProcessingUrl) : that.mAuthProcessingUrl != null)
            return false;
        if (mAuthResultUrl != null ? !mAuthResultUrl.equals(that.mAuthResultUrl) : that.mAuthResultUrl != null)
            return false;
        if (mAuthResultQueryKey != null ? !mAuthResultQueryKey.equals(that.mAuthResultQueryKey) : that.mAuthResultQueryKey != null)
            return false;
        if (mCustomizationScript != null ? !mCustomizationScript.equals(that.mCustomizationScript) : that.mCustomizationScript != null)
            return false;
        if (mGeneralErrorText != null ? !mGeneralErrorText.equals(that.mGeneralErrorText) : that.mGeneralErrorText != null)
            return false;
        if (mWebViewLoadingText != null ? !mWebViewLoadingText.equals(that.mWebViewLoadingText) : that.mWebViewLoadingText != null)
            return false;
        if (mAccessDeniedText != null ? !mAccessDeniedText.equals(that.mAccessDeniedText) : that.mAccessDeniedText != null)
            return false;
        return mAuthProcessingText != null ? mAuthProcessingText.equals(that.mAuthProcessingText) : that.mAuthProcessingText == null;
    }

    @Override
    public int hashCode() {
        // Uses the same eleven fields as equals, folded with the multiply-by-31 scheme; a null
        // field adds 0. Example: with only mType set, with hash h, the ten later steps give h *
        // 31^10, wrapping on int overflow.
        int result = mType != null ? mType.hashCode() : 0;
        result = 31 * result + (mAuthUrl != null ? mAuthUrl.hashCode() : 0);
        result = 31 * result + (mPostbackUrl != null ? mPostbackUrl.hashCode() : 0);
        result = 31 * result + (mAuthProcessingUrl != null ? mAuthProcessingUrl.hashCode() : 0);
        result = 31 * result + (mAuthResultUrl != null ? mAuthResultUrl.hashCode() : 0);
        result = 31 * result + (mAuthResultQueryKey != null ? mAuthResultQueryKey.hashCode() : 0);
        result = 31 * result + (mCustomizationScript != null ? mCustomizationScript.hashCode() : 0);
        result = 31 * result + (mGeneralErrorText != null ? mGeneralErrorText.hashCode() : 0);
        result = 31 * result + (mWebViewLoadingText != null ? mWebViewLoadingText.hashCode() : 0);
        result = 31 * result + (mAccessDeniedText != null ? mAccessDeniedText.hashCode() : 0);
        result = 31 * result + (mAuthProcessingText != null ? mAuthProcessingText.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Includes every URL and the whole customization script, so the result can be long.
        return "AuthChallenge{" +
                "mType='" + mType + '\'' +
                ", mAuthUrl='" + mAuthUrl + '\'' +
                ", mPostbackUrl='" + mPostbackUrl + '\'' +
                ", mAuthProcessingUrl='" + mAuthProcessingUrl + '\'' +
                ", mAuthResultUrl='" + mAuthResultUrl + '\'' +
                ", mAuthResultQueryKey='" + mAuthResultQueryKey + '\'' +
                ", mCustomizationScript='" + mCustomizationScript + '\'' +
                ", mGeneralErrorText=" + mGeneralErrorText +
                ", mWebViewLoadingText=" + mWebViewLoadingText +
                ", mAccessDeniedText=" + mAccessDeniedText +
                ", mAuthProcessingText=" + mAuthProcessingText +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 declares that no file descriptors are among the parceled contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the fields in exactly this order. Adding or moving a field
        // means changing both places, or values land in the wrong fields.
        dest.writeString(this.mType);
        dest.writeString(this.mAuthUrl);
        dest.writeString(this.mPostbackUrl);
        dest.writeString(this.mAuthProcessingUrl);
        dest.writeString(this.mAuthResultUrl);
        dest.writeString(this.mAuthResultQueryKey);
        dest.writeString(this.mCustomizationScript);
        // writeParcelable records a marker for a null Text, and readParcelable turns it back into
        // null, so missing texts survive the round trip.
        dest.writeParcelable(this.mGeneralErrorText, flags);
        dest.writeParcelable(this.mWebViewLoadingText, flags);
        dest.writeParcelable(this.mAccessDeniedText, flags);
        dest.writeParcelable(this.mAuthProcessingText, flags);
    }

    protected AuthChallenge(Parcel in) {
        this.mType = in.readString();
        this.mAuthUrl = in.readString();
        this.mPostbackUrl = in.readString();
        this.mAuthProcessingUrl = in.readString();
        this.mAuthResultUrl = in.readString();
        this.mAuthResultQueryKey = in.readString();
        this.mCustomizationScript = in.readString();
        // Passing Text's class loader lets readParcelable find the Text class when it rebuilds the
        // nested object.
        this.mGeneralErrorText = in.readParcelable(Text.class.getClassLoader());
        this.mWebViewLoadingText = in.readParcelable(Text.class.getClassLoader());
        this.mAccessDeniedText = in.readParcelable(Text.class.getClassLoader());
        this.mAuthProcessingText = in.readParcelable(Text.class.getClassLoader());
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<AuthChallenge> CREATOR = new Parcelable.Creator<AuthChallenge>() {
        @Override
        public AuthChallenge createFromParcel(Parcel source) {
            return new AuthChallenge(source);
        }

        @Override
        public AuthChallenge[] newArray(int size) {
            // Returns an array of nulls of the requested size, as the Creator contract expects.
            return new AuthChallenge[size];
        }
    };
}
