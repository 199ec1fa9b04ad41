/*
 * Loads seed.json from the class path, else from the path in the "seed" system property, and keeps
 * each top-level array as a table of JSON rows, turning "ago" offsets into absolute "time"
 * seconds. Each thread's body becomes its first post, and seed comments follow sorted by time.
 * insert numbers rows from a per-table counter that starts at the largest existing key, and posts
 * start at 5001. Auth tokens map to user ids in sessions, and viewer, user and activeUser resolve
 * them or throw an ApiError. The remaining methods render rows as the JSON the app reads, and add
 * notification and activity rows.
 */
package net.evlaro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.evlaro.server.ApiServer.ApiError;
import net.evlaro.server.ApiServer.Req;

/**
 * In-memory data of the API server stand-in: tables of JSON rows loaded from seed.json, sessions, and the JSON forms
 * the app's models read (users, deals/threads, posts, stores, coupons). Tests may read it back (count, rows, find).
 */
public final class Store {

    public static final String INVALID_AUTH = "Invalid auth_token and apikey";

    final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
    final JsonObject settings;
    final JsonObject screens;
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<String, JsonObject> codes = new HashMap<>();
    private final Map<String, Integer> ids = new HashMap<>();

    Store() {
        JsonObject seed = JsonParser.parseString(seedText()).getAsJsonObject();
        settings = seed.getAsJsonObject("settings");
        screens = seed.getAsJsonObject("screens");
        long now = now();
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if (!e.getValue().isJsonArray()) continue;
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement el : e.getValue().getAsJsonArray()) {
                JsonObject row = el.getAsJsonObject();
                if (row.has("ago")) row.addProperty("time", now - row.remove("ago").getAsLong());
                rows.add(row);
            }
            tables.put(e.getKey(), rows);
        }
        // each thread's opening post holds its body; seed comments follow in time order
        List<JsonObject> comments = t("posts");
        tables.put("posts", new ArrayList<>());
        for (JsonObject th : t("threads")) {
            JsonObject first = insert("posts", "id", o("threadid", I(th, "threadid"), "userid", I(th, "postuserid"),
                    "body", S(th, "body"), "time", L(th, "time")));
            th.remove("body");
            th.addProperty("postid", I(first, "id"));
        }
        comments.sort(Comparator.comparingLong(p -> L(p, "time")));
        for (JsonObject c : comments) insert("posts", "id", c);
        for (String[] keyed : new String[][]{{"favorites", "seq"}, {"notifications", "nid"}}) {
            List<JsonObject> rows = t(keyed[0]);
            tables.put(keyed[0], new ArrayList<>());
            for (JsonObject row : rows) insert(keyed[0], keyed[1], row);
        }
    }

    private static String seedText() {
        try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return Files.readString(Path.of(System.getProperty("seed", "stubs/server/seed.json")));
        } catch (Exception e) {
            throw new IllegalStateException("seed.json not found on the class path or at stubs/server/seed.json", e);
        }
    }

    // ---- read-back for tests ----

    /** Number of rows in a table (users, threads, posts, messages, alerts, favorites, votes, pushes, events, ...). */
    public synchronized int count(String table) { return t(table).size(); }

    /** Copies of the rows of a table that have key == value (all rows when key is null). */
    public synchronized List<JsonObject> rows(String table, String key, Object value) {
        return t(table).stream().filter(r -> key == null || eq(r, key, value)).map(JsonObject::deepCopy).collect(Collectors.toList());
    }

    /** Sets a flag of the rows that have key == value: a test's own case that no request of the app makes. */
    public synchronized void set(String table, String key, Object value, String field, boolean to) {
        for (JsonObject r : t(table)) if (eq(r, key, value)) r.addProperty(field, to);
    }

    /** The magic-link code and link sent for a login key (the stand-in's "outbox"). */
    public synchronized JsonObject magicLink(String key) { JsonObject c = codes.get("magic:" + key); return c == null ? null : c.deepCopy(); }

    // ---- tables ----

    List<JsonObject> t(String table) { return tables.computeIfAbsent(table, k -> new ArrayList<>()); }

    List<JsonObject> where(String table, Predicate<JsonObject> p) { return t(table).stream().filter(p).collect(Collectors.toList()); }

    JsonObject get(String table, String key, Object value) {
        for (JsonObject r : t(table)) if (eq(r, key, value)) return r;
        return null;
    }

    JsonObject need(String table, String key, Object value, String what) {
        JsonObject r = get(table, key, value);
        if (r == null) throw new ApiError(3, what + " not found");
        return r;
    }

    JsonObject insert(String table, String key, JsonObject row) {
        if (key != null && !row.has(key)) {
            int next = ids.computeIfAbsent(table, k -> t(k).stream().mapToInt(r -> I(r, key)).max().orElse(0));
            if (table.equals("posts") && next < 5000) next = 5000;
            ids.put(table, next + 1);
            row.addProperty(key, next + 1);
        } else if (key != null) {
            ids.put(table, Math.max(ids.getOrDefault(table, 0), I(row, key)));
        }
        if (!row.has("time")) row.addProperty("time", now());
        t(table).add(row);
        return row;
    }

    static boolean eq(JsonObject r, String key, Object value) {
        JsonElement e = r.get(key);
        return e != null && !e.isJsonNull() && e.isJsonPrimitive() && e.getAsString().equalsIgnoreCase(String.valueOf(value));
    }

    // ---- JSON helpers ----

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void put(JsonObject o, String k, Object v) {
        if (v == null) o.add(k, com.google.gson.JsonNull.INSTANCE);
        else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
        else if (v instanceof Number) o.addProperty(k, (Number) v);
        else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
        else if (v instanceof Iterable) o.add(k, arr((Iterable<?>) v));
        else o.addProperty(k, v.toString());
    }

    static JsonArray arr(Iterable<?> items) {
        JsonArray a = new JsonArray();
        for (Object i : items) a.add(i instanceof JsonElement ? (JsonElement) i : ApiServer.GSON.toJsonTree(i));
        return a;
    }

    static int I(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? 0 : e.getAsInt(); }
    static long L(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? 0 : e.getAsLong(); }
    static double D(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? 0 : e.getAsDouble(); }
    static boolean B(JsonObject o, String k) { JsonElement e = o.get(k); return e != null && !e.isJsonNull() && e.getAsBoolean(); }
    static String S(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? "" : e.getAsString(); }

    static List<Integer> ints(JsonObject o, String k) {
        List<Integer> out = new ArrayList<>();
        if (o.has(k)) for (JsonElement e : o.getAsJsonArray(k)) out.add(e.getAsInt());
        return out;
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    /** The app's API date form (EvlaroUtils.apiDateFormat). */
    static String date(long secs) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(secs * 1000));
    }

    static String url(Req r, String path) { return path == null || path.isEmpty() || path.contains("://") ? path : r.site + path; }

    /** Rows after the one whose key equals cursor (all rows when cursor is 0), at most size of them. */
    static List<JsonObject> after(List<JsonObject> sorted, String key, int cursor, int size) {
        int from = 0;
        if (cursor > 0) for (int i = 0; i < sorted.size(); i++) if (I(sorted.get(i), key) == cursor) { from = i + 1; break; }
        return sorted.subList(Math.min(from, sorted.size()), Math.min(from + size, sorted.size()));
    }

    /** 1-based page of a list. */
    static List<JsonObject> page(List<JsonObject> all, int page, int size) {
        int from = Math.max(0, (Math.max(page, 1) - 1) * size);
        return all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()));
    }

    int pageSize(Req r, String param) { return Math.max(1, r.i(param, I(settings, "pagesize"))); }

    // ---- users and sessions ----

    /** The user behind auth_token (param, header or "Authorization: Bearer"), null when none is sent. */
    JsonObject viewer(Req r) {
        String token = token(r);
        if (token == null) return null;
        Integer id = sessions.get(token);
        if (id == null) throw new ApiError(1, INVALID_AUTH);
        return get("users", "id", id);
    }

    String token(Req r) {
        String token = r.p("auth_token", r.p("authtoken", r.header("auth_token")));
        String bearer = r.header("authorization");
        if ((token == null || token.isEmpty() || token.equals("null")) && bearer != null) token = bearer.replaceFirst("(?i)^bearer\\s+", "");
        return token == null || token.isEmpty() || token.equals("null") ? null : token;
    }

    JsonObject user(Req r) {
        JsonObject u = viewer(r);
        if (u == null) throw new ApiError(1, INVALID_AUTH);
        return u;
    }

    JsonObject activeUser(Req r) {
        JsonObject u = user(r);
        if (!B(u, "activated")) throw new ApiError(22, "Please confirm your email address before you post or vote.");
        return u;
    }

    String login(JsonObject u) {
        String token = "tok-" + I(u, "id") + "-" + UUID.randomUUID().toString().substring(0, 8);
        sessions.put(token, I(u, "id"));
        return token;
    }

    JsonObject findUser(String nameOrEmail) {
        if (nameOrEmail == null) return null;
        for (JsonObject u : t("users")) {
            if (S(u, "name").equalsIgnoreCase(nameOrEmail.trim()) || S(u, "email").equalsIgnoreCase(nameOrEmail.trim())) return u;
        }
        return null;
    }

    JsonObject newUser(String name, String email, String password) {
        String base = name == null || name.isEmpty() ? (email == null ? "member" : email.replaceAll("@.*", "")) : name;
        String unique = base;
        for (int n = 2; findUser(unique) != null; n++) unique = base + n;
        return insert("users", "id", o("name", unique, "email", email == null ? "" : email, "password", password == null ? "" : password,
                "title", "New Member", "reputation", 0, "staff", false, "activated", true, "newsletter", false));
    }

    JsonObject avatar(JsonObject u, Req r) {
        return o("url", url(r, "img/avatar-" + S(u, "name") + ".png"), "width", 64, "height", 64);
    }

    int postCount(int userId) { return where("posts", p -> I(p, "userid") == userId).size(); }

    /** The User model's JSON (both date keys: the Java copy reads "timeregistered", the Kotlin copy "timeRegistered"). */
    JsonObject userJson(JsonObject u, Req r, String token) {
        int id = I(u, "id");
        int unread = where("messages", m -> I(m, "to") == id && B(m, "unread")).size();
        JsonObject j = o("id", id, "name", S(u, "name"), "email", S(u, "email"), "title", S(u, "title"),
                "posts", postCount(id), "reputation", I(u, "reputation"), "auuid", "auuid-" + id,
                "timeregistered", date(L(u, "time")), "timeRegistered", date(L(u, "time")), "avatar", avatar(u, r),
                "isStaff", B(u, "staff"), "showbadge", B(u, "staff"), "badgetext", B(u, "staff") ? "Staff" : "",
                "badgecolor", "FFFFFF", "badgebackgroundcolor", "0072BC", "needlink", false, "unreadpmcount", unread,
                "changePassword", B(u, "changepassword"), "isnewaccount", L(u, "time") > now() - 600);
        if (token != null) j.addProperty("auth_token", token);
        return j;
    }

    /** Small user form for messages and suggestions. */
    JsonObject userRef(int id, Req r) {
        JsonObject u = get("users", "id", id);
        if (u == null) return null;
        return o("id", id, "name", S(u, "name"), "avatar", avatar(u, r), "title", S(u, "title"));
    }

    // ---- deals and threads ----

    List<JsonObject> posts(int threadId) {
        return where("posts", p -> I(p, "threadid") == threadId);
    }

    int score(JsonObject th) {
        int id = I(th, "threadid");
        return I(th, "score") + where("votes", v -> I(v, "threadid") == id).stream().mapToInt(v -> I(v, "value")).sum();
    }

    int myVote(JsonObject th, JsonObject viewer) {
        if (viewer == null) return 0;
        JsonObject v = vote(I(th, "threadid"), I(viewer, "id"));
        return v == null ? 0 : I(v, "value");
    }

    JsonObject vote(int threadId, int userId) {
        for (JsonObject v : t("votes")) if (I(v, "threadid") == threadId && I(v, "userid") == userId) return v;
        return null;
    }

    JsonObject favorite(JsonObject viewer, String kind, int id) {
        if (viewer == null) return null;
        for (JsonObject f : t("favorites")) {
            if (I(f, "userid") == I(viewer, "id") && I(f, "id") == id && kindOf(S(f, "kind")).equals(kindOf(kind))) return f;
        }
        return null;
    }

    /** Deal kinds that name one thread ("thread", "fp", "localdeal", "post") share one favourite. */
    static String kindOf(String kind) { return kind.equalsIgnoreCase("coupon") ? "coupon" : "thread"; }

    boolean isDeal(JsonObject th) {
        JsonObject f = get("forums", "id", I(th, "forumid"));
        return f != null && B(f, "isdeal");
    }

    long lastPostTime(JsonObject th) {
        return posts(I(th, "threadid")).stream().mapToLong(p -> L(p, "time")).max().orElse(L(th, "time"));
    }

    /** A thread in the form of model Deal/Thread (and the org.json keys of the old data/Slick* parsers). */
    JsonObject dealJson(JsonObject th, JsonObject viewer, Req r) {
        int id = I(th, "threadid");
        List<JsonObject> posts = posts(id);
        JsonObject poster = get("users", "id", I(th, "postuserid"));
        JsonObject forum = get("forums", "id", I(th, "forumid"));
        JsonObject store = get("stores", "storeid", I(th, "storeid"));
        JsonObject cat = get("categories", "id", I(th, "categoryid"));
        JsonObject fav = favorite(viewer, "thread", id);
        JsonObject last = posts.isEmpty() ? null : posts.get(posts.size() - 1);
        JsonObject lastUser = last == null ? poster : get("users", "id", I(last, "userid"));
        int score = score(th);
        int mine = myVote(th, viewer);
        boolean deal = isDeal(th);
        boolean own = viewer != null && I(viewer, "id") == I(th, "postuserid");
        String image = url(r, S(th, "image"));
        String link = outLink(th, r);
        JsonArray cats = new JsonArray();
        if (cat != null) cats.add(o("id", I(cat, "id"), "name", S(cat, "name"), "tagid", I(cat, "tagid"), "tagname", S(cat, "tagname"), "sortOrder", I(cat, "sortOrder")));
        JsonObject j = o("id", id, "threadid", id, "postid", I(th, "postid"), "permalink", r.site + "f/" + id, "title", S(th, "title"),
                "image", image, "price", S(th, "price"), "listprice", S(th, "listprice"), "extra", S(th, "extra"),
                "score", score, "scorelevel", Math.max(0, Math.min(1.0, score / 50.0)), "showscore", deal,
                "avatar", poster == null ? null : avatar(poster, r), "postusername", poster == null ? "" : S(poster, "name"),
                "postuserid", I(th, "postuserid"), "postuserreputation", poster == null ? 0 : I(poster, "reputation"),
                "posterTitle", S(th, "title"),
                "numreplies", Math.max(0, posts.size() - 1), "totalposts", posts.size(), "timeposted", date(L(th, "time")),
                "timelastreply", date(lastPostTime(th)), "lastpostusername", lastUser == null ? "" : S(lastUser, "name"),
                "body", posts.isEmpty() ? "" : S(posts.get(0), "body"), "showsharing", true, "outgoinglink", link,
                "hasoutgoinglink", !link.isEmpty(), "isexpired", B(th, "expired"), "editornotes", "",
                "isfrontpage", B(th, "frontpage"), "timefrontpage", date(L(th, "time")), "isfiredeal", B(th, "firedeal"),
                "flagtext", B(th, "expired") ? "Expired" : B(th, "firedeal") ? "Hot" : "", "flagtextcolor", "FFFFFF", "flagbackgroundcolor", "D0021B", "showflag", B(th, "firedeal"),
                "ispopulardeal", B(th, "popular"), "timepopular", date(L(th, "time")), "isfavorite", fav != null && B(fav, "favorite"),
                "hasreminder", fav != null && B(fav, "reminder"), "canvote", deal && viewer != null && !own, "showvoting", deal,
                "hasvotedup", mine > 0, "hasvoteddown", mine < 0, "vote", Integer.signum(mine), "hasnumsold", false, "numsold", 0,
                "canedit", own, "forumid", I(th, "forumid"), "forumname", forum == null ? "" : S(forum, "title"),
                "primarycategory", cat == null ? "" : S(cat, "name"), "primarycategoryid", cat == null ? 0 : I(cat, "id"),
                "categories", cats, "showbuynowbutton", deal && !link.isEmpty(), "customBuyNowText", "Buy Now",
                "lat", D(th, "lat"), "lng", D(th, "lng"), "new", L(th, "time") > now() - 86400, "storeid", I(th, "storeid"),
                "storename", store == null ? "" : S(store, "name"), "storelogo", store == null ? "" : url(r, S(store, "logo")),
                "isSticky", false, "isCheckoutEnabled", B(th, "checkout"), "isCheckoutForced", B(th, "checkoutforced"), "frequencyCapInterval", 0,
                "numvoted", I(th, "numvoted") + where("votes", v -> I(v, "threadid") == id).size(), "numviews", I(th, "views"),
                "keywords", S(th, "keywords"), "unreadcount", 0, "hasnewpost", false, "isforumsticky", false, "isusersticky", false,
                "islocaldeal", B(th, "local"), "isfreeshipping", B(th, "freeshipping"), "isdeal", deal, "showreputation", true,
                "imagethumbnails", image.isEmpty() ? List.of() : List.of(image), "fullsizeimageurls", image.isEmpty() ? List.of() : List.of(image),
                "disclaimerText", "", "numpages", 1 + Math.max(0, posts.size() - 2) / I(settings, "perpage"),
                "voteTypes", o("up", List.of(o("typeId", 1, "reason", "Good price")), "down", List.of(o("typeId", 2, "reason", "Not a deal"))));
        if (r.has("lat") && B(th, "local")) j.addProperty("milesaway", Math.round(miles(r.d("lat", 0), r.d("lng", 0), D(th, "lat"), D(th, "lng")) * 10) / 10.0);
        return j;
    }

    /** The merchant link of a deal: its own dealurl, else the site's out/&lt;id&gt; redirect (none for discussions). */
    String outLink(JsonObject th, Req r) {
        if (!S(th, "dealurl").isEmpty()) return S(th, "dealurl");
        return isDeal(th) ? r.site + "out/" + I(th, "threadid") : "";
    }

    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double p = Math.PI / 180, a = 0.5 - Math.cos((lat2 - lat1) * p) / 2
                + Math.cos(lat1 * p) * Math.cos(lat2 * p) * (1 - Math.cos((lng2 - lng1) * p)) / 2;
        return 7917.5 * Math.asin(Math.sqrt(a));
    }

    /** A post in the form of model Post (and data/SlickPost). number is its 1-based place in the thread. */
    JsonObject postJson(JsonObject p, JsonObject viewer, Req r, int number, int page) {
        int id = I(p, "id");
        JsonObject u = get("users", "id", I(p, "userid"));
        boolean own = viewer != null && I(viewer, "id") == I(p, "userid");
        int helpful = where("helpful", h -> I(h, "postid") == id).stream().mapToInt(h -> I(h, "value")).sum();
        JsonObject myHelpful = viewer == null ? null
                : t("helpful").stream().filter(h -> I(h, "postid") == id && I(h, "userid") == I(viewer, "id")).findFirst().orElse(null);
        boolean repped = viewer != null && t("reps").stream().anyMatch(x -> I(x, "postid") == id && I(x, "giver") == I(viewer, "id"));
        int uid = u == null ? 0 : I(u, "id");
        return o("id", id, "postnumber", number, "currentpage", page, "body", S(p, "body"), "timeposted", date(L(p, "time")),
                "postuserid", uid, "postusername", u == null ? "" : S(u, "name"), "postusertitle", u == null ? "" : S(u, "title"),
                "postuserjoindate", u == null ? "" : date(L(u, "time")), "postusernumposts", postCount(uid),
                "postuserreputation", u == null ? 0 : I(u, "reputation"), "postuserreputationcolor", "#339933",
                "postusernumdeals", where("threads", th -> I(th, "postuserid") == uid).size(),
                "showreputation", true, "canedit", own, "isstaff", u != null && B(u, "staff"), "avatar", u == null ? null : avatar(u, r),
                "hasrepped", repped, "canrep", viewer != null && !own, "helpfulcommentscore", helpful,
                "uservoted", myHelpful == null ? 0 : I(myHelpful, "value"), "showbadge", u != null && B(u, "staff"),
                "badgetext", u != null && B(u, "staff") ? "Staff" : "", "badgecolor", "#FFFFFF", "badgebackgroundcolor", "#0072BC");
    }

    // ---- stores and coupons ----

    JsonObject storeJson(JsonObject s, Req r) {
        int id = I(s, "storeid");
        List<JsonObject> cs = where("coupons", c -> I(c, "storeid") == id);
        return o("storeid", id, "id", id, "store_name", S(s, "name"), "name", S(s, "name"), "store_logo_url", url(r, S(s, "logo")),
                "store_logo_marquee_url", url(r, S(s, "logo")), "numcoupons", cs.size(), "tagid", I(s, "tagid"),
                "hasOnlineCoupon", cs.stream().anyMatch(c -> !B(c, "instore")), "hasInStoreCoupon", cs.stream().anyMatch(c -> B(c, "instore")));
    }

    JsonObject couponJson(JsonObject c, JsonObject viewer, Req r) {
        int id = I(c, "id");
        JsonObject s = get("stores", "storeid", I(c, "storeid"));
        JsonObject fav = favorite(viewer, "coupon", id);
        long expires = L(c, "time") + L(c, "expiresin");
        return o("id", id, "couponid", id, "threadid", id, "title", S(c, "title"), "description", S(c, "description"),
                "couponcode", S(c, "couponcode"), "hascouponcode", !S(c, "couponcode").isEmpty(), "storeid", I(c, "storeid"),
                "store_name", s == null ? "" : S(s, "name"), "store_logo_url", s == null ? "" : url(r, S(s, "logo")),
                "timeexpired", date(expires), "isexpired", expires < now(), "isfavorite", fav != null && B(fav, "favorite"),
                "hasreminder", fav != null && B(fav, "reminder"), "numredemptions", I(c, "redemptions"), "numcomments", "0",
                "percentoff", I(c, "percentoff"), "dollarsoff", I(c, "dollarsoff"), "successrate", 90, "iseditorspick", B(c, "editorspick"),
                "hasflag", B(c, "editorspick"), "flagtext", B(c, "editorspick") ? "Editor's Pick" : "", "flagtextcolor", "#FFFFFF",
                "flagbackgroundcolor", "#0072BC", "sortOrder", id, "permalink", r.site + "coupons/" + id, "outgoinglink", r.site + "out/coupon/" + id,
                "instore", B(c, "instore"));
    }

    // ---- side effects other users see ----

    void notify(int userId, int threadId, String type, String header) {
        JsonObject th = get("threads", "threadid", threadId);
        insert("notifications", "nid", o("userid", userId, "threadid", threadId, "type", type, "headermessage", header,
                "title", th == null ? "" : S(th, "title")));
    }

    void activity(int userId, String type, int threadId, int targetUserId, int reputation) {
        insert("activities", null, o("userid", userId, "type", type, "threadid", threadId, "targetuserid", targetUserId, "reputation", reputation));
    }

    /** A new thread notifies the owners of deal alerts whose keywords it matches. */
    void matchAlerts(JsonObject th) {
        String text = (S(th, "title") + " " + S(th, "keywords")).toLowerCase();
        for (JsonObject a : t("alerts")) {
            String kw = S(a, "keywords").toLowerCase().trim();
            if (!B(a, "isActive") || kw.isEmpty() || I(a, "userid") == I(th, "postuserid")) continue;
            List<Integer> forums = ints(a, "forumid");
            if ((forums.isEmpty() || forums.contains(I(th, "forumid"))) && text.contains(kw)) {
                notify(I(a, "userid"), I(th, "threadid"), "follownotify", "Deal alert <strong>" + S(a, "name") + "</strong> found a match");
            }
        }
    }
}
