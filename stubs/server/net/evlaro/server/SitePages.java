package net.evlaro.server;

import static net.evlaro.server.Store.I;
import static net.evlaro.server.Store.S;
import static net.evlaro.server.Store.o;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Comparator;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.evlaro.server.ApiServer.Reply;
import net.evlaro.server.ApiServer.Req;

/**
 * The web site pages the app opens in web views (threads, merchant links, account pages, event pages), as small plain
 * HTML. Account pages know the member from "sdwvtoken" (webview_authentication_token) or auth_token, and their forms
 * really change the stored account.
 */
final class SitePages {

    private final Store s;

    SitePages(Store s) { this.s = s; }

    static String esc(String v) {
        return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Reply html(String title, String body) {
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
    }

    JsonObject member(Req r) {
        JsonObject c = s.codes.get("wv:" + r.p("sdwvtoken", ""));
        if (c != null) return s.get("users", "id", I(c, "userid"));
        try { return s.viewer(r); } catch (ApiServer.ApiError e) { return null; }
    }

    Reply page(Req r, String path) {
        String[] parts = path.split("/");
        if (parts[0].equals("f") && parts.length > 1 && parts[1].matches("\\d+")) return thread(Integer.parseInt(parts[1]), r);
        if (parts[0].equals("product") && parts.length > 2 && parts[1].matches("\\d+")) return product(r, Integer.parseInt(parts[1]), parts[2]);
        // An email's click-tracking link sends the reader on to the link it carries.
        if (parts[0].equals("click")) return Reply.redirect(r.p("url", r.site));
        if (parts[0].equals("checkout") && parts.length > 1 && parts[1].matches("\\d+")) return checkout(Integer.parseInt(parts[1]), r);
        if (parts[0].equals("blackfriday") && parts.length > 2 && parts[1].equals("ads") && parts[2].matches("\\d+")) {
            return adScan(Integer.parseInt(parts[2]), r);
        }
        if (parts[0].equals("out")) return html("Merchant page", "<p>You left the app for the merchant's page of item " + esc(parts[parts.length - 1]) + ".</p>");
        if (path.startsWith("forums/mobile_change_email.php")) return account(r, "Change email", "email", "New email address");
        if (path.startsWith("forums/mobile_change_password.php")) return account(r, "Change password", "password", "New password");
        if (path.startsWith("forums/profile.php") || path.startsWith("profile/requestusername")) return account(r, "Change username", "name", "New username");
        if (path.startsWith("profile/emailmanagement")) return emails(r);
        StringBuilder b = new StringBuilder("<ul>");
        for (JsonObject t : s.t("threads")) {
            if (Store.B(t, "frontpage")) b.append("<li><a href=\"/f/").append(I(t, "threadid")).append("\">").append(esc(S(t, "title"))).append("</a> ").append(esc(S(t, "price"))).append("</li>");
        }
        String title = path.isEmpty() ? "Deals" : path.replaceAll("[/_.?=-]+", " ").replaceAll("\\bphp\\b", "").trim();
        return html(title, b.append("</ul>").toString());
    }

    /**
     * product/&lt;storeid&gt;/&lt;slug&gt;: a merchant's product page, with the Open Graph tags a link preview reads (title from the
     * slug, the store as site name, a placeholder image of the product on this server).
     */
    Reply product(Req r, int storeId, String slug) {
        JsonObject st = s.get("stores", "storeid", storeId);
        if (st == null) return html("Store not found", "<p>There is no store " + storeId + ".</p>");
        StringBuilder title = new StringBuilder();
        for (String w : slug.split("[-_]+")) {
            if (!w.isEmpty()) title.append(title.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        String t = esc(title.toString()), store = esc(S(st, "name"));
        String head = "<meta property=\"og:title\" content=\"" + t + "\"><meta property=\"og:description\" content=\"" + t + " at " + store
                + "\"><meta property=\"og:image\" content=\"" + r.site + "img/product-" + esc(slug) + ".png\"><meta property=\"og:site_name\" content=\"" + store + "\">";
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t + " | " + store + "</title>" + head
                + "</head><body><h1>" + t + "</h1><p>Sold by " + store + ".</p></body></html>");
    }

    Reply thread(int id, Req r) {
        JsonObject t = s.get("threads", "threadid", id);
        if (t == null) return html("Thread not found", "<p>There is no thread " + id + ".</p>");
        StringBuilder b = new StringBuilder("<p>").append(esc(S(t, "price"))).append("</p>");
        for (JsonObject p : s.posts(id)) {
            JsonObject u = s.get("users", "id", I(p, "userid"));
            b.append("<div class=\"post\"><b>").append(esc(u == null ? "" : S(u, "name"))).append("</b>: ").append(esc(S(p, "body"))).append("</div>");
        }
        return html(S(t, "title"), b.toString());
    }

    /** checkout/&lt;threadid&gt;: the site's checkout of a deal sold through checkout (its title, price and store). */
    Reply checkout(int id, Req r) {
        JsonObject t = s.get("threads", "threadid", id);
        if (t == null || !Store.B(t, "checkout")) return html("Checkout", "<p>Item " + id + " can't be bought through checkout.</p>");
        JsonObject st = s.get("stores", "storeid", I(t, "storeid"));
        return html("Checkout", "<h2>" + esc(S(t, "title")) + "</h2><p>" + esc(S(t, "price")) + (st == null ? "" : " from " + esc(S(st, "name")))
                + "</p><form method=\"post\"><button type=\"submit\">Place order</button></form>");
    }

    /** blackfriday/ads/&lt;storeid&gt;: a store's ad scan, the store's deals newest first. */
    Reply adScan(int storeId, Req r) {
        JsonObject st = s.get("stores", "storeid", storeId);
        if (st == null) return html("Ad scan not found", "<p>There is no store " + storeId + ".</p>");
        StringBuilder b = new StringBuilder("<ul>");
        s.where("threads", t -> I(t, "storeid") == storeId && s.isDeal(t) && !Store.B(t, "expired")).stream()
                .sorted(Comparator.comparingLong(t -> -Store.L(t, "time")))
                .forEach(t -> b.append("<li><a href=\"/f/").append(I(t, "threadid")).append("\">").append(esc(S(t, "title"))).append("</a> ")
                        .append(esc(S(t, "price"))).append("</li>"));
        return html(S(st, "name") + " ad scan", b.append("</ul>").toString());
    }

    /** Change email / password / username: GET shows the form, POST with the new value (and current password) saves it. */
    Reply account(Req r, String title, String field, String label) {
        JsonObject u = member(r);
        if (u == null) return html(title, "<p>Please log in first.</p>");
        String msg = "";
        if (r.method.equals("POST")) {
            String value = r.p("value", "").trim();
            if (!S(u, "password").equals(r.p("currentpassword", ""))) msg = "Your current password is not correct.";
            else if (field.equals("email") && !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) msg = "Please enter a valid email address.";
            else if (field.equals("password") && value.length() < 6) msg = "Passwords need at least 6 characters.";
            else if (field.equals("name") && (value.length() < 3 || s.findUser(value) != null)) msg = "This username can't be used.";
            else if (field.equals("email") && s.findUser(value) != null) msg = "This email address is in use.";
            else {
                u.addProperty(field, value);
                if (field.equals("password")) u.addProperty("changepassword", false);
                return html(title, "<p id=\"done\">Saved.</p>");
            }
        }
        return html(title, "<p class=\"error\">" + esc(msg) + "</p><form method=\"post\">"
                + "<input type=\"hidden\" name=\"sdwvtoken\" value=\"" + esc(r.p("sdwvtoken", "")) + "\">"
                + "<label>Current password <input type=\"password\" name=\"currentpassword\"></label><br>"
                + "<label>" + esc(label) + " <input name=\"value\"" + (field.equals("password") ? " type=\"password\"" : "") + "></label><br>"
                + "<button type=\"submit\">Save</button></form>");
    }

    Reply emails(Req r) {
        JsonObject u = member(r);
        if (u == null) return html("Email settings", "<p>Please log in first.</p>");
        if (r.method.equals("POST")) u.addProperty("newsletter", r.b("newsletter"));
        return html("Email settings", "<form method=\"post\"><input type=\"hidden\" name=\"sdwvtoken\" value=\"" + esc(r.p("sdwvtoken", "")) + "\">"
                + "<label><input type=\"checkbox\" name=\"newsletter\" value=\"1\"" + (Store.B(u, "newsletter") ? " checked" : "")
                + "> Send me the newsletter</label> <button type=\"submit\">Save</button></form>");
    }

    /**
     * sdapi/authorization/2/auth (PKCE): GET shows a login form; a POST with good credentials answers a page whose script
     * hands {authorization_code, user_id, client_id} to the app's JSInterface.deeplink; the token call redeems the code.
     */
    static Object authPage(Store s, Req r) {
        String form = "<form method=\"post\"><input type=\"hidden\" name=\"client_id\" value=\"" + esc(r.p("client_id", "")) + "\">"
                + "<input type=\"hidden\" name=\"code_challenge\" value=\"" + esc(r.p("code_challenge", "")) + "\">"
                + "<label>Username or email <input name=\"user_login\" value=\"" + esc(r.p("user_login", "")) + "\"></label><br>"
                + "<label>Password <input type=\"password\" name=\"password\"></label><br><button type=\"submit\">Sign in</button></form>";
        if (!r.method.equals("POST")) return html("Sign in", form);
        JsonObject u = s.findUser(r.p("user_login"));
        if (u == null || !S(u, "password").equals(r.p("password", ""))) return html("Sign in", "<p class=\"error\">Wrong username or password.</p>" + form);
        String code = "code-" + UUID.randomUUID();
        s.codes.put("authcode:" + code, o("userid", I(u, "id"), "challenge", r.p("code_challenge", "")));
        String json = ApiServer.GSON.toJson(o("authorization_code", code, "user_id", I(u, "id"), "client_id", r.p("client_id", "")));
        return html("Signed in", "<p id=\"done\">Signed in as " + esc(S(u, "name")) + ".</p><script>if (window.JSInterface) JSInterface.deeplink("
                + ApiServer.GSON.toJson(json) + ");</script>");
    }

    /** Placeholder art: a 64x64 PNG of one solid colour picked from the path, with a darker square in the middle. */
    static byte[] png(String path) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((path.hashCode() & 0xffff) / 65535f, 0.45f, 0.9f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) {
            img.setRGB(x, y, x >= 16 && x < 48 && y >= 16 && y < 48 ? c.darker().getRGB() : c.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
