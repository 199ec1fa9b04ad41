package net.evlaro.server;

import static net.evlaro.server.Store.B;
import static net.evlaro.server.Store.I;
import static net.evlaro.server.Store.S;
import static net.evlaro.server.Store.o;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import net.evlaro.server.ApiServer.ApiError;
import net.evlaro.server.ApiServer.Reply;
import net.evlaro.server.ApiServer.Req;

/**
 * Accounts and devices: password, social (token-keyed) and magic-link logins, registration, the PKCE web login,
 * password changes, push registrations, app start-up calls and the fire-and-forget tracking calls (stored as events).
 */
final class AccountRoutes {

    private final Store s;
    private final SecureRandom random = new SecureRandom();

    private AccountRoutes(Store s) { this.s = s; }

    static void register(ApiServer api, Store s) {
        AccountRoutes a = new AccountRoutes(s);
        api.on(a::login, "login");
        api.on(a::logout, "logout");
        api.on(a::register, "userregister");
        api.on(a::exists, "userexists");
        api.on(r -> a.social(r, "facebook"), "facebooklogin");
        api.on(r -> a.social(r, "google"), "googlelogin");
        api.on(a::forgot, "forgotpassword");
        api.on(r -> s.userJson(s.user(r), r, r.p("auth_token")), "userinfo");
        api.on(a::resendActivation, "resend_activation_email");
        api.on(a::updatePassword, "updatepassword");
        api.on(a::webToken, "webview_authentication_token");
        api.on(a::device, "apiregister", "trackinstall");
        api.on(a::appSettings, "appsettings");
        api.on(r -> o("ip", o("is_eu", B(s.settings, "is_eu"))), "appopen");
        api.on(a::push, "pushnotificationsave", "pushnotificationupdate", "pushnotificationunregister");
        api.on(a::event, "pushnotification_message_status", "feedback", "reportinginfo", "eventtracking", "attribution",
                "googleplayinstallreferrer", "appinstall", "euconfirmed", "newslettertracking");
        api.on(a::nps, "npsscore");
        api.on(a::update, "checkforupdate");
        api.on(a::authorization, "sdapi/authorization/2*");
    }

    /** login: user (name or email) and pass checked against the stored users; answers the User with a new auth_token. */
    Object login(Req r) {
        JsonObject u = s.findUser(r.p("user", r.p("username")));
        if (u == null || !S(u, "password").equals(r.p("pass", r.p("password", "")))) throw new ApiError(4, "Invalid username or password.");
        return s.userJson(u, r, s.login(u));
    }

    Object logout(Req r) {
        s.user(r);
        s.sessions.remove(s.token(r));
        return o("message", "Logged out");
    }

    JsonObject create(String username, String email, String password, boolean newsletter, int httpError) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(2, "Please enter a valid email address.", httpError, "email");
        if (password == null || password.length() < 6) throw new ApiError(2, "Passwords need at least 6 characters.", httpError, "password");
        if (s.findUser(email) != null) throw new ApiError(7, "An account with this email already exists.", httpError, "email");
        if (username != null && !username.isEmpty() && s.findUser(username) != null) {
            throw new ApiError(7, "This username is taken.", httpError, "username");
        }
        JsonObject u = s.newUser(username, email, password);
        u.addProperty("newsletter", newsletter);
        return u;
    }

    /** userregister: email, password (username optional, taken from the email otherwise); code 7 when it exists. */
    Object register(Req r) {
        JsonObject u = create(r.p("username"), r.p("email"), r.p("password"), r.b("newsletter"), 200);
        return s.userJson(u, r, s.login(u));
    }

    /** userexists: by email or by username. */
    Object exists(Req r) {
        JsonObject u = s.findUser(r.has("email") ? r.p("email") : r.p("username"));
        return o("userexists", u != null, "userid", u == null ? 0 : I(u, "id"), "username", u == null ? "" : S(u, "name"));
    }

    /**
     * facebooklogin / googlelogin: the provider token (access_token or id_token) names the account it was linked to.
     * Unknown token: userid links it to that account when the provider's email for the token is that account's;
     * stopautocreate=1 answers needlink (the account, no auth_token) when that email is an account's, else code 21 without
     * chosenusername; otherwise a new account is made (chosenusername or a generated name).
     */
    Object social(Req r, String provider) {
        String token = r.p("access_token", r.p("id_token", ""));
        if (token.isEmpty()) throw new ApiError(2, "Missing " + provider + " token.");
        JsonObject u = s.get("users", provider, token);
        JsonObject owner = u == null ? unlinkedOwner(provider, token) : null;
        if (u == null && r.i("userid", 0) > 0) {
            if (owner == null || I(owner, "id") != r.i("userid", 0)) {
                throw new ApiError(4, "This " + provider + " login's email is not the email of that account.");
            }
            u = owner;
            u.addProperty(provider, token);
        }
        if (u == null && owner != null && r.b("stopautocreate")) return needLink(owner, r);
        if (u == null) {
            String chosen = r.p("chosenusername");
            if (r.b("stopautocreate") && chosen == null) {
                throw new ApiError(21, "No account is linked to this " + provider + " login. Please create one.");
            }
            u = s.newUser(chosen == null ? provider + "user" : chosen, null, null);
            u.addProperty(provider, token);
        }
        return s.userJson(u, r, s.login(u));
    }

    /**
     * The account whose email the provider gives for a login token (the provider's side: table socialaccounts) when that
     * account is not linked to the provider yet; null otherwise.
     */
    JsonObject unlinkedOwner(String provider, String token) {
        for (JsonObject a : s.t("socialaccounts")) {
            if (S(a, "provider").equals(provider) && S(a, "token").equals(token)) {
                JsonObject u = s.get("users", "email", S(a, "email"));
                return u == null || !S(u, provider).isEmpty() ? null : u;
            }
        }
        return null;
    }

    /** The account a provider login could be linked to, as the link screen shows it: no session, needlink true. */
    JsonObject needLink(JsonObject owner, Req r) {
        JsonObject j = s.userJson(owner, r, null);
        j.addProperty("needlink", true);
        return j;
    }

    Object forgot(Req r) {
        JsonObject u = s.findUser(r.p("email"));
        if (u == null) throw new ApiError(3, "No account uses that email address.");
        s.insert("events", null, o("name", "passwordreset", "userid", I(u, "id")));
        return o("message", "We sent you an email with a link to reset your password.");
    }

    Object resendActivation(Req r) {
        JsonObject u = s.user(r);
        if (B(u, "activated")) return o("message", "Your account is already confirmed.");
        s.insert("events", null, o("name", "activationemail", "userid", I(u, "id")));
        return o("message", "We sent you a new confirmation email.");
    }

    /** updatepassword: currentPassword must match; newPassword needs 6 characters. A new password ends a required change. */
    Object updatePassword(Req r) {
        JsonObject u = s.user(r);
        if (!S(u, "password").equals(r.p("currentPassword", ""))) throw new ApiError(4, "Your current password is not correct.");
        if (r.p("newPassword", "").length() < 6) throw new ApiError(2, "Passwords need at least 6 characters.");
        u.addProperty("password", r.p("newPassword"));
        u.addProperty("changepassword", false);
        return o("message", "Password updated");
    }

    /** webview_authentication_token: a token the site pages take as "sdwvtoken" to know the user. */
    Object webToken(Req r) {
        JsonObject u = s.user(r);
        String token = "wv-" + UUID.randomUUID();
        s.codes.put("wv:" + token, o("userid", I(u, "id")));
        return o("webview_token", token);
    }

    /** apiregister / trackinstall: one device row per deviceid. */
    Object device(Req r) {
        JsonObject viewer = s.viewer(r);
        String id = r.p("deviceid", r.p("device_id", "unknown"));
        JsonObject d = s.get("devices", "deviceid", id);
        if (d == null) d = s.insert("devices", "apikeyid", o("deviceid", id));
        d.addProperty("apikey", r.p("apikey", ""));
        d.addProperty("appversion", r.p("appversion", ""));
        return o("userid", viewer == null ? 0 : I(viewer, "id"), "apikeyid", I(d, "apikeyid"), "isloggedin", viewer != null,
                "required_login", B(s.settings, "required_login"), "required_login_new_user", B(s.settings, "required_login_new_user"),
                "show_nps", B(s.settings, "show_nps"), "show_custom_message", B(s.settings, "show_custom_message"));
    }

    Object appSettings(Req r) {
        JsonObject viewer = s.viewer(r);
        return o("auuid", viewer == null ? "auuid-guest" : "auuid-" + I(viewer, "id"), "required_login", B(s.settings, "required_login"),
                "required_login_new_user", B(s.settings, "required_login_new_user") && r.b("isnewuser"), "show_nps", B(s.settings, "show_nps"),
                "show_custom_message", B(s.settings, "show_custom_message"), "custom_message_body", S(s.settings, "custom_message_body"));
    }

    /**
     * pushnotificationsave / update: one row per device: fp, the front-page level as sent (0 none, 1 all, 2 fire deals,
     * 3 hottest; the old app sends 1/0), and the dealalerts and quote flags; unregister removes it.
     */
    Object push(Req r) {
        JsonObject viewer = s.viewer(r);
        String device = r.p("deviceid", r.p("devicetoken", ""));
        if (device.isEmpty()) throw new ApiError(2, "deviceid is required");
        s.t("pushes").removeIf(p -> S(p, "deviceid").equals(device));
        if (r.name.endsWith("unregister")) return o("message", "Unregistered");
        s.insert("pushes", null, o("deviceid", device, "devicetoken", r.p("devicetoken", ""), "userid", viewer == null ? 0 : I(viewer, "id"),
                "fp", r.i("fp", 0), "dealalerts", r.b("dealalerts"), "quote", r.b("quote")));
        return o("message", "Saved", "fp", r.i("fp", 0));
    }

    /** Calls the app only reports to: stored as events (name and parameters). */
    Object event(Req r) {
        JsonObject e = o("name", r.name);
        r.params.forEach((k, v) -> e.addProperty(k, String.join(",", v)));
        JsonObject viewer = null;
        try { viewer = s.viewer(r); } catch (ApiError ignored) { }
        e.addProperty("userid", viewer == null ? 0 : I(viewer, "id"));
        s.insert(r.name.equals("feedback") ? "feedback" : "events", null, e);
        if (r.name.equals("feedback") && r.p("message", "").trim().isEmpty()) throw new ApiError(2, "Please enter a message.");
        if (r.name.equals("newslettertracking")) return o("goto", r.p("url", r.site));
        return o("message", "OK");
    }

    Object nps(Req r) {
        int score = r.i("score", -1);
        if (score < 0 || score > 10) throw new ApiError(2, "Score must be between 0 and 10.");
        s.insert("nps", null, o("score", score));
        return o("message", "Thanks for your feedback!");
    }

    /** checkforupdate: compares appversion with the seed's currentversion. */
    Object update(Req r) {
        String current = S(s.settings, "currentversion");
        return o("uptodate", compare(r.p("appversion", "0"), current) >= 0, "currentversion", current, "appurl", S(s.settings, "appurl"));
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    // ---- sdapi/authorization/2: JSON bodies, LoginResponse on success, 4xx ErrorResponse on failure ----

    JsonObject loginResponse(JsonObject u, Req r) {
        String token = s.login(u);
        String refresh = "refresh-" + UUID.randomUUID();
        s.codes.put("refresh:" + refresh, o("userid", I(u, "id")));
        return o("token", token, "refreshToken", refresh, "user", s.userJson(u, r, token), "needlink", false);
    }

    Object authorization(Req r) {
        String op = r.name.substring("sdapi/authorization/2".length()).replaceAll("^/+", "");
        switch (op) {
            case "login": {
                JsonObject u = s.findUser(r.p("username", r.p("email")));
                if (u == null || !S(u, "password").equals(r.p("password", ""))) {
                    throw new ApiError(4, "The username or password is not correct.", 401, "password");
                }
                return loginResponse(u, r);
            }
            case "register":
                return loginResponse(create(r.p("username"), r.p("email"), r.p("password"), r.b("newsletter"), 400), r);
            case "google/login": case "facebook/login": case "google/register": case "facebook/register":
                return socialToken(r, op.substring(0, op.indexOf('/')), op.endsWith("register"));
            case "magic-link":
                return magicLink(r);
            case "code": case "link": {
                JsonObject c = s.codes.get("magic:" + r.p("key", ""));
                boolean ok = c != null && (op.equals("code") ? S(c, "code").equals(r.p("code")) : S(c, "link").equals(r.p("link")));
                if (!ok) throw new ApiError(4, op.equals("code") ? "That code is not correct." : "This link has expired.", 400, op);
                s.codes.remove("magic:" + r.p("key"));
                return loginResponse(s.need("users", "id", I(c, "userid"), "User"), r);
            }
            case "auth":
                return SitePages.authPage(s, r);
            case "token": {
                JsonObject c = s.codes.remove("authcode:" + r.p("authorization_code", ""));
                if (c == null || !pkce(r.p("code_verifier", ""), S(c, "challenge"))) {
                    throw new ApiError(4, "The authorization code is not valid.", 400, "authorization_code");
                }
                return loginResponse(s.need("users", "id", I(c, "userid"), "User"), r);
            }
            default:
                throw new ApiError(404, "Unknown authorization call " + op, 404, null);
        }
    }

    /**
     * Google/Facebook token logins: login needs a linked account, register links (or creates) one. A token whose provider
     * email is an account's that isn't linked to the provider yet answers needlink with that account (the link screen).
     */
    Object socialToken(Req r, String provider, boolean register) {
        String token = r.p("idToken", r.p("accessToken", ""));
        if (token.isEmpty()) throw new ApiError(2, "Missing " + provider + " token.", 400, "token");
        JsonObject u = s.get("users", provider, token);
        JsonObject owner = u == null ? unlinkedOwner(provider, token) : null;
        if (owner != null) {
            JsonObject e = new ApiError(21, "This email has an account: link your " + provider + " login to it.", 400, null).body();
            e.addProperty("needlink", true);
            e.add("user", needLink(owner, r));
            return Reply.json(400, e);
        }
        if (u == null && !register) throw new ApiError(21, "No account is linked to this " + provider + " login.", 400, null);
        if (u == null) {
            u = s.newUser(r.p("chosenUsername", provider + "user"), null, null);
            u.addProperty(provider, token);
        }
        return loginResponse(u, r);
    }

    Object magicLink(Req r) {
        JsonObject u = s.findUser(r.p("emailOrUsername"));
        if (u == null) throw new ApiError(3, "We couldn't find that account.", 404, "emailOrUsername");
        String key = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1_000_000));
        // The emailed link is <public site>/magic/<key>/<link> (the site's public address, which the app's link filter names,
        // not this server's): the app hands its last two path parts to `link` as key and link.
        String link = UUID.randomUUID().toString().replace("-", "");
        String url = S(s.settings, "siteurl") + "magic/" + key + "/" + link;
        s.codes.put("magic:" + key, o("userid", I(u, "id"), "code", code, "link", link, "url", url));
        System.out.println("[api stand-in] magic link for " + S(u, "name") + ": code " + code + ", " + url);
        String email = S(u, "email");
        // allowResendTime: when the code was sent (epoch seconds); a new one may be asked resendCountdown seconds later.
        return o("status", "success", "key", key, "obfuscatedEmail", email.replaceAll("(?<=^.).*(?=@)", "***"),
                "allowResendTime", System.currentTimeMillis() / 1000, "resendCountdown", 30);
    }

    /** PKCE S256 (base64url of sha256(verifier)), or a plain challenge. */
    static boolean pkce(String verifier, String challenge) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(h)) || challenge.equals(verifier);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
