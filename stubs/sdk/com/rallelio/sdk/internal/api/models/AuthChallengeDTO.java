/* Stand-in for the Button SDK's auth challenge DTO (not served): an auth challenge as the Button server sends it. */
package com.rallelio.sdk.internal.api.models;

public class AuthChallengeDTO {
    public String mType;
    public String mAuthUrl;
    public String mPostbackUrl;
    public String mAuthProcessingUrl;
    public String mAuthResultUrl;
    public String mAuthResultQueryKey;
    public String mCustomizationScript;
    public TextDTO mGeneralErrorText;
    public TextDTO mWebViewLoadingText;
    public TextDTO mAccessDeniedText;
    public TextDTO mAuthProcessingText;
}
