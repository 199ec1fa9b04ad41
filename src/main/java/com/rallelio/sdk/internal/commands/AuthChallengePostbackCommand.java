/*
 * Wraps the report of an auth challenge outcome as a command. execute sends the challenge, the
 * auth result and the source token through ButtonApi, then logs and returns the postback id the
 * API hands back. The constructor passes the API, the storage and the receiver up to
 * AuthenticatedCommand. Equality and hashing extend the base class's versions with the three
 * payload fields.
 */
package com.rallelio.sdk.internal.commands;

import com.rallelio.sdk.internal.api.ButtonApi;
import com.rallelio.sdk.internal.core.FailableReceiver;
import com.rallelio.sdk.internal.core.Storage;
import com.rallelio.sdk.internal.models.AuthChallenge;
import com.rallelio.sdk.internal.util.ButtonLog;

public class AuthChallengePostbackCommand extends AuthenticatedCommand {

    private static final String TAG = "AuthChallengePostback";

    private final ButtonApi mButtonApi;
    private final AuthChallenge mAuthChallenge;
    private final String mAuthResult;
    private final String mSourceToken;

    public AuthChallengePostbackCommand(
            ButtonApi buttonApi,
            Storage storage,
            AuthChallenge authChallenge,
            String authResult,
            String sourceToken,
            FailableReceiver receiver) {
        super(buttonApi, storage, receiver);

        mButtonApi = buttonApi;
        mAuthChallenge = authChallenge;
        mAuthResult = authResult;
        mSourceToken = sourceToken;
    }

    @Override
    public String execute() throws Exception {
        // Any exception from the API call leaves execute before the log line, so a failed report
        // writes no log and returns nothing.
        String postbackId = mButtonApi.reportAuthChallengeResult(mAuthChallenge, mAuthResult, mSourceToken);
        ButtonLog.infoFormat(TAG, "Posted auth challenge result (%s}", postbackId);
        return postbackId;
    }

    @Override
    public String key() {
        // Every instance returns the same key whatever its challenge, result or token, so the key
        // alone does not tell two postbacks apart; equals below does.
        return AuthChallengePostbackCommand.class.getSimpleName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Checking the base first keeps any state held in AuthenticatedCommand part of equality;
        // below, a null field equals only a null field.
        if (!super.equals(o)) return false;

        AuthChallengePostbackCommand that = (AuthChallengePostbackCommand) o;

        if (mAuthChallenge != null ? !mAuthChallenge.equals(that.mAuthChallenge)
                : that.mAuthChallenge != null) return false;
        if (mAuthResult != null ? !mAuthResult.equals(that.mAuthResult)
                : that.mAuthResult != null) return false;
        return mSourceToken != null ? mSourceToken.equals(that.mSourceToken)
                : that.mSourceToken == null;
    }

    @Override
    public int hashCode() {
        // Starts from the base hash so that commands equal under equals, which also requires base
        // equality, hash alike.
        int result = super.hashCode();
        result = 31 * result + (mAuthChallenge != null ? mAuthChallenge.hashCode() : 0);
        result = 31 * result + (mAuthResult != null ? mAuthResult.hashCode() : 0);
        result = 31 * result + (mSourceToken != null ? mSourceToken.hashCode() : 0);
        return result;
    }
}
