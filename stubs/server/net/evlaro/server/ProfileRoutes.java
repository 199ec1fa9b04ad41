package net.evlaro.server;

import static net.evlaro.server.Store.B;
import static net.evlaro.server.Store.I;
import static net.evlaro.server.Store.L;
import static net.evlaro.server.Store.S;
import static net.evlaro.server.Store.o;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.evlaro.server.ApiServer.ApiError;
import net.evlaro.server.ApiServer.Req;

/** A member's private messages, notifications, activity feed and deal alerts. */
final class ProfileRoutes {

    private final Store s;

    private ProfileRoutes(Store s) { this.s = s; }

    static void register(ApiServer api, Store s) {
        ProfileRoutes p = new ProfileRoutes(s);
        api.on(p::inbox, "listpms");
        api.on(p::read, "GET pm");
        api.on(p::send, "POST pm");
        api.on(p::delete, "deletepms");
        api.on(p::suggestUsers, "autosuggestusers");
        api.on(p::notifications, "notifications");
        api.on(p::activities, "activitystream");
        api.on(p::alerts, "dealalertlist");
        api.on(p::createAlert, "createdealalert", "createdealalertcriteriaid", "adddealalert");
        api.on(p::editAlert, "editdealalert", "dealalertsave");
        api.on(p::deleteAlert, "dealalertdelete");
    }

    JsonObject message(JsonObject m, Req r) {
        JsonObject parent = s.get("messages", "pmid", I(m, "parentpmid"));
        return o("pmid", I(m, "pmid"), "isunread", B(m, "unread"), "title", S(m, "title"), "timesent", L(m, "time"),
                "user", s.userRef(I(m, "from"), r), "fromuser", s.userRef(I(m, "from"), r), "touser", s.userRef(I(m, "to"), r),
                "content", S(m, "content"), "quotedContent", parent == null ? "" : S(parent, "content"),
                "forwardtitle", "Fw: " + S(m, "title"), "replytitle", S(m, "title").startsWith("Re: ") ? S(m, "title") : "Re: " + S(m, "title"));
    }

    boolean inBox(JsonObject m, int userId) {
        return (I(m, "to") == userId && !B(m, "deletedto")) || (I(m, "from") == userId && !B(m, "deletedfrom"));
    }

    /** listpms: messages received by the viewer, newest first, "limit" after "lastpmid". */
    Object inbox(Req r) {
        JsonObject u = s.user(r);
        int id = I(u, "id");
        List<JsonObject> all = s.where("messages", m -> I(m, "to") == id && !B(m, "deletedto"));
        all.sort(Comparator.comparingInt((JsonObject m) -> -I(m, "pmid")));
        int last = r.i("lastpmid", 0);
        if (last > 0) all.removeIf(m -> I(m, "pmid") >= last);
        int limit = s.pageSize(r, "limit");
        JsonArray out = new JsonArray();
        for (JsonObject m : all.subList(0, Math.min(limit, all.size()))) out.add(message(m, r));
        return o("records", out, "more", all.size() > limit, "unreadpmcount", s.where("messages", m -> I(m, "to") == id && B(m, "unread")).size());
    }

    /** GET pm: the messages pmids[] of the viewer's box; markasread=1 marks received ones read. */
    Object read(Req r) {
        JsonObject u = s.user(r);
        JsonArray out = new JsonArray();
        for (String id : r.all("pmids[]")) {
            JsonObject m = s.get("messages", "pmid", id);
            if (m == null || !inBox(m, I(u, "id"))) continue;
            if (r.b("markasread") && I(m, "to") == I(u, "id")) m.addProperty("unread", false);
            out.add(message(m, r));
        }
        if (out.size() == 0) throw new ApiError(3, "Message not found");
        return o("records", out, "more", false,
                "unreadpmcount", s.where("messages", m -> I(m, "to") == I(u, "id") && B(m, "unread")).size());
    }

    /** POST pm: recipients[] (names, comma separated), title, message, parentpmid. Bad input answers HTTP 400. */
    Object send(Req r) {
        JsonObject u = s.user(r);
        List<String> names = r.all("recipients[]");
        if (names.isEmpty()) throw new ApiError(2, "Please enter a recipient.", 400, "recipients");
        if (r.p("message", "").trim().isEmpty()) throw new ApiError(2, "Please enter a message.", 400, "message");
        List<JsonObject> to = new ArrayList<>();
        for (String n : names) {
            JsonObject t = s.findUser(n);
            if (t == null) throw new ApiError(3, "There is no member called " + n + ".", 400, "recipients");
            to.add(t);
        }
        String title = r.p("title", "").trim().isEmpty() ? "(no subject)" : r.p("title").trim();
        for (JsonObject t : to) {
            s.insert("messages", "pmid", o("from", I(u, "id"), "to", I(t, "id"), "title", title, "content", r.p("message").trim(),
                    "unread", true, "parentpmid", r.i("parentpmid", 0)));
            s.notify(I(t, "id"), 0, "pm", "<strong>" + S(u, "name") + "</strong> sent you a message: " + title);
        }
        return o("message", "Message sent");
    }

    Object delete(Req r) {
        JsonObject u = s.user(r);
        int n = 0;
        for (String id : r.all("pmids[]")) {
            JsonObject m = s.get("messages", "pmid", id);
            if (m == null || !inBox(m, I(u, "id"))) continue;
            if (I(m, "to") == I(u, "id")) m.addProperty("deletedto", true);
            if (I(m, "from") == I(u, "id")) m.addProperty("deletedfrom", true);
            n++;
        }
        if (n == 0) throw new ApiError(3, "Message not found");
        return o("message", n + " message(s) deleted");
    }

    Object suggestUsers(Req r) {
        String q = r.p("q", "").toLowerCase();
        JsonArray out = new JsonArray();
        for (JsonObject u : s.t("users")) {
            if (out.size() < r.i("limit", 10) && S(u, "name").toLowerCase().startsWith(q)) out.add(s.userRef(I(u, "id"), r));
        }
        return o("users", out);
    }

    /** notifications: the viewer's newest "numrecords"; subscribedthreadids are the threads the viewer posted in. */
    Object notifications(Req r) {
        JsonObject u = s.user(r);
        List<JsonObject> all = s.where("notifications", n -> I(n, "userid") == I(u, "id"));
        all.sort(Comparator.comparingLong((JsonObject n) -> -L(n, "time")).thenComparing(n -> -I(n, "nid")));
        JsonArray out = new JsonArray();
        for (JsonObject n : all.subList(0, Math.min(s.pageSize(r, "numrecords"), all.size()))) {
            out.add(o("id", I(n, "threadid"), "type", S(n, "type"), "headermessage", S(n, "headermessage"), "title", S(n, "title"),
                    "timeofactivity", L(n, "time")));
        }
        JsonArray threads = new JsonArray();
        s.t("posts").stream().filter(p -> I(p, "userid") == I(u, "id")).map(p -> I(p, "threadid")).distinct().forEach(t -> threads.add(String.valueOf(t)));
        return o("records", out, "lasttimestamp", all.isEmpty() ? 0 : L(all.get(0), "time"), "subscribedthreadids", threads);
    }

    /** activitystream: what the viewer did and received (votes, replies, threads, reputation), newest first. */
    Object activities(Req r) {
        JsonObject u = s.user(r);
        List<JsonObject> all = s.where("activities", a -> I(a, "userid") == I(u, "id"));
        all.sort(Comparator.comparingLong((JsonObject a) -> -L(a, "time")));
        JsonArray out = new JsonArray();
        for (JsonObject a : all.subList(0, Math.min(s.pageSize(r, "numrecords"), all.size()))) {
            JsonObject th = s.get("threads", "threadid", I(a, "threadid"));
            JsonObject target = s.get("users", "id", I(a, "targetuserid"));
            boolean received = S(a, "type").equals("TYPE_REP_RECEIVED");
            String targetName = target == null ? "" : S(target, "name");
            out.add(o("type", S(a, "type"), "threadid", I(a, "threadid"), "threadtitle", th == null ? "" : S(th, "title"),
                    "timeofactivity", L(a, "time"), "username", received ? targetName : S(u, "name"),
                    "targetusername", received ? S(u, "name") : targetName, "reputation", I(a, "reputation")));
        }
        return o("activities", out);
    }

    // ---- deal alerts ----

    JsonObject alertJson(JsonObject a, Req r, boolean multiForum) {
        List<Integer> forums = Store.ints(a, "forumid");
        JsonObject forum = forums.isEmpty() ? null : s.get("forums", "id", forums.get(0));
        JsonArray cats = new JsonArray(), stores = new JsonArray();
        for (int tag : Store.ints(a, "tags")) {
            JsonObject c = s.get("categories", "tagid", tag), st = s.get("stores", "tagid", tag);
            if (c != null) cats.add(o("tagId", String.valueOf(tag), "name", S(c, "name")));
            if (st != null) stores.add(o("tagId", String.valueOf(tag), "name", S(st, "name")));
        }
        // The old app's codes (SlickAlert): email 1, private message 2, both 3; 0 for neither (push only).
        int notifyBy = (B(a, "isemailnotification") ? 1 : 0) | (B(a, "ispmnotification") ? 2 : 0);
        JsonObject j = o("id", I(a, "id"), "alertid", I(a, "id"), "criteriaId", I(a, "criteriaId"), "name", S(a, "name"), "keywords", S(a, "keywords"),
                "votelevel", I(a, "votelevel"), "isemailnotification", B(a, "isemailnotification"), "ispmnotification", B(a, "ispmnotification"),
                "ispromptnotification", B(a, "ispromptnotification"), "ismobilenotification", B(a, "ismobilenotification"),
                "isinstant", B(a, "isinstant"), "isdaily", B(a, "isdaily"), "isActive", B(a, "isActive"),
                "iconUrl", r.site + "img/alert-" + I(a, "id") + ".png", "brands", new JsonArray(), "stores", stores, "categories", cats,
                "forumname", forum == null ? "" : S(forum, "title"), "notifyby", notifyBy, "frequency", (B(a, "isinstant") ? 1 : 0) | (B(a, "isdaily") ? 2 : 0),
                "frequencytype", B(a, "isdaily") ? "daily" : "instant", "notificationtype", notifyBy);
        if (multiForum) Store.put(j, "forumid", forums);
        else Store.put(j, "forumid", forums.isEmpty() ? 0 : forums.get(0));
        return j;
    }

    /** dealalertlist: the viewer's alerts (forumid as a list when multiForumAlerts=1), forums, vote levels, suggested alerts. */
    Object alerts(Req r) {
        JsonObject u = s.user(r);
        List<JsonObject> mine = s.where("alerts", a -> I(a, "userid") == I(u, "id"));
        JsonArray alerts = new JsonArray(), forums = new JsonArray(), levels = new JsonArray(), top = new JsonArray();
        boolean multi = r.has("multiForumAlerts") ? r.b("multiForumAlerts") : !r.apiBase.endsWith("api/1/");
        for (JsonObject a : mine) alerts.add(alertJson(a, r, multi));
        for (JsonObject f : s.t("forums")) forums.add(o("id", I(f, "id"), "title", S(f, "title")));
        for (JsonObject l : s.t("votelevels")) levels.add(o("id", I(l, "id"), "title", S(l, "title")));
        for (JsonObject t : s.t("topdealalerts")) {
            boolean added = mine.stream().anyMatch(a -> I(a, "criteriaId") == I(t, "criteriaId"));
            top.add(o("title", S(t, "title"), "criteriaId", I(t, "criteriaId"), "image", Store.url(r, S(t, "image")), "isAdded", added));
        }
        return o("alerts", alerts, "numdealalerts", mine.size(), "maxdealalerts", I(s.settings, "maxdealalerts"),
                "forums", forums, "votelevels", levels, "topDealAlertsV2", top);
    }

    /** createdealalert (keywords and/or includetags, or criteriaId), createdealalertcriteriaid, adddealalert (threadid). */
    Object createAlert(Req r) {
        JsonObject u = s.user(r);
        String keywords = r.p("keywords", "").trim(), name = r.p("title", r.p("name", "")).trim();
        List<Integer> tags = new ArrayList<>();
        for (String t : r.all("includetags")) if (t.matches("\\d+") && !t.equals("0")) tags.add(Integer.valueOf(t));
        int criteria = r.i("criteriaId", 0);
        if (criteria > 0) {
            JsonObject top = s.need("topdealalerts", "criteriaId", criteria, "Suggested alert");
            keywords = S(top, "keywords");
            name = S(top, "title");
        }
        if (r.i("threadid", 0) > 0) {
            JsonObject th = s.need("threads", "threadid", r.i("threadid", 0), "Deal");
            keywords = S(th, "keywords").split("\\s+")[0];
            name = S(th, "title");
        }
        if (keywords.isEmpty() && tags.isEmpty()) throw new ApiError(2, "Please enter keywords for the alert.");
        List<JsonObject> mine = s.where("alerts", a -> I(a, "userid") == I(u, "id"));
        if (mine.size() >= I(s.settings, "maxdealalerts")) throw new ApiError(12, "You have reached the maximum number of deal alerts.");
        final String kw = keywords;
        if (mine.stream().anyMatch(a -> S(a, "keywords").equalsIgnoreCase(kw) && Store.ints(a, "tags").equals(tags))) {
            throw new ApiError(13, "You already have a deal alert for " + (kw.isEmpty() ? name : kw) + ".");
        }
        JsonObject a = s.insert("alerts", "id", o("userid", I(u, "id"), "name", name.isEmpty() ? keywords : name, "keywords", keywords,
                "forumid", forumIds(r.p("forumid", "9")), "votelevel", r.i("votelevel", 0), "tags", tags, "criteriaId", criteria,
                "source", r.p("source", ""), "isActive", true));
        flags(a, r, true);
        return alertJson(a, r, true);
    }

    static List<Integer> forumIds(String csv) {
        List<Integer> out = new ArrayList<>();
        for (String f : csv.split(",")) if (f.trim().matches("\\d+")) out.add(Integer.valueOf(f.trim()));
        return out;
    }

    /** Channel and timing flags; old dealalertsave sends notifyby (1 email, 2 pm, 3 both) and frequency (1 instant, 2 daily, 3 both). */
    static void flags(JsonObject a, Req r, boolean defaults) {
        if (r.has("notifyby")) {
            int n = r.i("notifyby", 4);
            a.addProperty("isemailnotification", (n & 1) != 0);
            a.addProperty("ispmnotification", (n & 2) != 0);
            a.addProperty("ismobilenotification", (n & 4) != 0);
        }
        if (r.has("frequency")) {
            a.addProperty("isinstant", (r.i("frequency", 0) & 1) != 0);
            a.addProperty("isdaily", (r.i("frequency", 0) & 2) != 0);
        }
        for (String k : new String[]{"isemailnotification", "ispmnotification", "ispromptnotification", "ismobilenotification", "isinstant", "isdaily", "isActive"}) {
            if (r.has(k)) a.addProperty(k, r.b(k));
            else if (defaults && !a.has(k)) a.addProperty(k, k.equals("ismobilenotification") || k.equals("isinstant"));
        }
    }

    JsonObject ownAlert(Req r) {
        JsonObject u = s.user(r);
        JsonObject a = s.need("alerts", "id", r.i("alertid", 0), "Deal alert");
        if (I(a, "userid") != I(u, "id")) throw new ApiError(3, "Deal alert not found");
        return a;
    }

    /** editdealalert / old dealalertsave (which creates when alertid is absent); keywords may not be emptied (as on create). */
    Object editAlert(Req r) {
        if (r.name.equals("dealalertsave") && r.i("alertid", 0) == 0) return createAlert(r);
        JsonObject a = ownAlert(r);
        // As createdealalert: an alert needs keywords unless it follows tags.
        if (r.has("keywords") && r.p("keywords").trim().isEmpty() && Store.ints(a, "tags").isEmpty()) {
            throw new ApiError(2, "Please enter keywords for the alert.");
        }
        if (r.has("name")) a.addProperty("name", r.p("name"));
        if (r.has("keywords")) a.addProperty("keywords", r.p("keywords").trim());
        if (r.has("forumid")) {
            List<Integer> forums = forumIds(r.p("forumid"));
            if (forums.isEmpty()) throw new ApiError(2, "Please pick at least one forum.");
            Store.put(a, "forumid", forums);
        }
        if (r.has("votelevel")) a.addProperty("votelevel", r.i("votelevel", 0));
        flags(a, r, false);
        return o("message", "Deal alert saved", "alertid", I(a, "id"));
    }

    Object deleteAlert(Req r) {
        JsonObject a = ownAlert(r);
        s.t("alerts").remove(a);
        return o("message", "Deal alert deleted");
    }
}
