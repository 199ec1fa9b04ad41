/* Stand-in for the Button SDK's server API (not served): the calls the SDK makes to the Button server. */
package com.rallelio.sdk.internal.api;

import android.os.Parcelable;

public interface ButtonApi {

    /**
     * Reports the user's answer to an auth challenge (an internal.models.AuthChallenge, typed by its
     * Parcelable interface so that this file compiles without that app file); returns the server's
     * postback id.
     */
    String reportAuthChallengeResult(Parcelable authChallenge, String authResult, String sourceToken) throws Exception;
}
