/*
 * Creates the two PKCE values for a sign-in. generateCodeVerifier returns a fresh random string,
 * and generateCodeChallenge hashes that exact string; the token request must later send the same
 * verifier the challenge was made from.
 */
package net.evlaro.android.utility;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/** PKCE (RFC 7636): a random code verifier and its S256 code challenge. */
public class PkceHelper {
    /**
     * URL-safe alphabet, no line breaks and no '=' padding, so both values can be put into a URL
     * unchanged.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    public String generateCodeVerifier() {
        // 32 random bytes encode to 43 characters without padding (32 × 4 / 3 = 42.67, rounded
        // up).
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, FLAGS);
    }

    public String generateCodeChallenge(String codeVerifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.encodeToString(digest, FLAGS);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
