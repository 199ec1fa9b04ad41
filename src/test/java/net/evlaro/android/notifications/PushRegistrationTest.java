/*
 * Registers push tokens against the test server. Users are signed in directly over HTTP, a
 * Firebase token is planted, then either the token-refresh service or
 * PushRegistration.registerPushToken runs, and the server's pushes rows for that token are polled.
 * signIn stores the auth token where the app reads it, so registration sees a session.
 * hostGivesToken resets Firebase's static instances before writing the token, so each test's
 * client is bound to its own application.
 */
package net.evlaro.android.notifications;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.utility.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A token refresh registers this device's push token with the server for the signed-in user,
 * with the kinds of notifications the user keeps on; signed out, nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    /** Signs the user in on the server, as the app's login screen would, and keeps the token where the app keeps it. */
    static JsonObject signIn(String user, String password) throws Exception {
        // Posts the form fields without URL-encoding, so names and passwords must hold no
        // characters that need escaping.
        HttpURLConnection c = (HttpURLConnection) new URL(TestEvlaroApplication.server().baseUrl() + "api/3/login.json").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // The answer must include auth_token; if it is missing, get returns null and getAsString
        // throws.
        JsonObject answer = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        AppPreferences.setString("evlaro_account_authkey", answer.get("auth_token").getAsString());
        return answer;
    }

    /**
     * The token the Firebase client keeps once Google's servers gave it one (the host's part).
     * Firebase keeps its client in statics, so it is started again on this test's application.
     */
    static void hostGivesToken(String token) {
        // Both instance caches are cleared, or a client from an earlier test would stay bound to
        // that test's application.
        FirebaseInstanceId.clearInstancesForTest();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the entry is stored before registration reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|100000000000|*", "{\"token\":\"" + token + "\",\"appVersion\":\"1\",\"timestamp\":" + System.currentTimeMillis() + "}")
                .commit();
    }

    private static List<JsonObject> pushesOf(String token) {
        return TestEvlaroApplication.server().store().rows("pushes", "devicetoken", token);
    }

    @Test
    public void refreshedTokenIsRegisteredForTheSignedInUser() throws Exception {
        signIn("alice", "alice123");
        hostGivesToken("fcm-token-alice");

        // Drives registration the way a token refresh from the host does.
        Robolectric.setupService(GCMInstanceIDListenerService.class).onTokenRefresh();

        assertTrue(TestEvlaroApplication.runUntil(() -> !pushesOf("fcm-token-alice").isEmpty(), Duration.ofSeconds(10)));
        JsonObject row = pushesOf("fcm-token-alice").get(0);
        assertEquals(1, row.get("userid").getAsInt());
        // fp matches the stored front-page level, and deal alerts are sent as on.
        assertEquals(AppPreferences.fireDeals, row.get("fp").getAsInt());
        assertTrue(row.get("dealalerts").getAsBoolean());
        // Registration also keeps the token as the app's push id.
        assertEquals("fcm-token-alice", AppPreferences.pushId);
    }

    @Test
    public void signedOutNothingIsSentAndSwitchedOffKindsAreSentOff() throws Exception {
        // Signed out: no key is stored, so registration must send nothing.
        AppPreferences.setString("evlaro_account_authkey", null);
        hostGivesToken("fcm-token-nobody");
        PushRegistration.registerPushToken(RuntimeEnvironment.getApplication());
        // An absence cannot be polled for, so this simply lets background work run for half a
        // second before checking that no row arrived.
        TestEvlaroApplication.runUntil(() -> false, Duration.ofMillis(500));
        assertTrue(pushesOf("fcm-token-nobody").isEmpty());

        signIn("bob", "bob12345");
        hostGivesToken("fcm-token-bob");
        // Front-page pushes switched off must be sent as MODE_NONE while deal alerts stay on; the
        // flag is set back at the end.
        AppPreferences.setBoolean("evlaro_fp_notifications", false);
        PushRegistration.registerPushToken(RuntimeEnvironment.getApplication());
        assertTrue(TestEvlaroApplication.runUntil(() -> !pushesOf("fcm-token-bob").isEmpty(), Duration.ofSeconds(10)));
        assertEquals(AppPreferences.MODE_NONE, pushesOf("fcm-token-bob").get(0).get("fp").getAsInt());
        assertTrue(pushesOf("fcm-token-bob").get(0).get("dealalerts").getAsBoolean());
        AppPreferences.setBoolean("evlaro_fp_notifications", true);
    }
}
