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
import net.evlaro.server.ApiServer.Reply;
import net.evlaro.server.ApiServer.Req;

/** Forums, thread lists, new threads and deals (threadnew, sdapi/deal/2), comments and what is done to them. */
final class ForumRoutes {

    private final Store s;

    private ForumRoutes(Store s) { this.s = s; }

    static void register(ApiServer api, Store s) {
        ForumRoutes f = new ForumRoutes(s);
        api.on(f::forums, "forums");
        api.on(f::threads, "threadslist");
        api.on(f::newThread, "threadnew");
        api.on(f::postNew, "postnew");
        api.on(f::updatePost, "updatepost");
        api.on(f::viewPost, "viewpost");
        api.on(f::reportPost, "reportpost");
        api.on(f::helpful, "helpfulcomment");
        api.on(f::reputation, "reputation");
        api.on(f::deal, "sdapi/deal/2*");
    }

    /** forums: every forum with its thread count and (for deal forums) its categories, in sort order. */
    Object forums(Req r) {
        JsonArray out = new JsonArray();
        List<JsonObject> fs = new ArrayList<>(s.t("forums"));
        fs.sort(Comparator.comparingInt(f -> I(f, "sortOrder")));
        for (JsonObject f : fs) {
            int id = I(f, "id");
            out.add(o("id", id, "title", S(f, "title"), "description", S(f, "description"), "header", S(f, "header"),
                    "ispinned", B(f, "ispinned"), "pinnedorder", I(f, "pinnedorder"), "sortOrder", I(f, "sortOrder"),
                    "numthreads", s.where("threads", t -> I(t, "forumid") == id).size(), "showscore", B(f, "isdeal"),
                    "isdeal", B(f, "isdeal"), "categories", f.get("categories")));
        }
        return o("forums", out);
    }

    /** threadslist: threads of forum "id", sorted (lastpost, voteavg, dateline), pages after "lastthreadid" (or old "page"). */
    Object threads(Req r) {
        int forumId = r.i("id", 0);
        JsonObject forum = s.need("forums", "id", forumId, "Forum");
        List<JsonObject> all = s.where("threads", t -> I(t, "forumid") == forumId);
        String sort = r.p("sort", "lastpost");
        switch (sort) {
            case "voteavg": case "score": all.sort(Comparator.comparingInt((JsonObject t) -> -s.score(t))); break;
            case "dateline": case "threadstart": case "threadstarted": case "newest": all.sort(Comparator.comparingLong((JsonObject t) -> -L(t, "time"))); break;
            default: all.sort(Comparator.comparingLong((JsonObject t) -> -s.lastPostTime(t)));
        }
        int size = s.pageSize(r, "limit");
        List<JsonObject> page = r.has("page") && !r.has("lastthreadid")
                ? Store.page(all, r.i("page", 1), size) : Store.after(all, "threadid", r.i("lastthreadid", 0), size);
        JsonArray out = new JsonArray();
        JsonObject viewer = s.viewer(r);
        for (JsonObject t : page) out.add(s.dealJson(t, viewer, r));
        boolean more = !page.isEmpty() && I(page.get(page.size() - 1), "threadid") != I(all.get(all.size() - 1), "threadid");
        return o("threads", out, "more", more, "size", page.size(), "showscore", B(forum, "isdeal"), "showimage", B(forum, "isdeal"));
    }

    JsonObject createThread(JsonObject u, int forumId, int categoryId, String title, String message, String price, String url) {
        JsonObject forum = s.need("forums", "id", forumId, "Forum");
        if (title == null || title.trim().length() < 3) throw new ApiError(2, "Please enter a title", 400, "title");
        if (message == null || message.trim().length() < 5) throw new ApiError(2, "Please enter a longer message", 400, "message");
        JsonObject th = s.insert("threads", "threadid", o("forumid", forumId, "title", title.trim(), "price", price == null ? "" : price,
                "listprice", "", "categoryid", categoryId, "postuserid", I(u, "id"), "score", 0, "numvoted", 0, "views", 0,
                "keywords", title.toLowerCase(), "dealurl", url == null ? "" : url, "image", B(forum, "isdeal") ? "img/deal-new.png" : ""));
        JsonObject first = s.insert("posts", "id", o("threadid", I(th, "threadid"), "userid", I(u, "id"), "body", message.trim()));
        th.addProperty("postid", I(first, "id"));
        s.activity(I(u, "id"), "TYPE_THREAD", I(th, "threadid"), 0, 0);
        s.matchAlerts(th);
        return th;
    }

    /** threadnew (Retrofit form and old multipart): title, message, forumid, categoryid. */
    Object newThread(Req r) {
        JsonObject u = s.activeUser(r);
        JsonObject th = createThread(u, r.i("forumid", 0), r.i("categoryid", 0), r.p("title"), r.p("message"), r.p("price"), r.p("url"));
        return o("threadid", I(th, "threadid"));
    }

    /** postnew: threadid, postid (the post replied to, 0 for none), message. Answers postid, isvisible and the page holding it. */
    Object postNew(Req r) {
        JsonObject u = s.activeUser(r);
        JsonObject th = s.need("threads", "threadid", r.i("threadid", 0), "Thread");
        String message = r.p("message", "").trim();
        if (message.length() < 2) throw new ApiError(2, "Your message is too short.");
        int threadId = I(th, "threadid");
        JsonObject p = s.insert("posts", "id", o("threadid", threadId, "userid", I(u, "id"), "body", message, "replyto", r.i("postid", 0)));
        if (I(th, "postuserid") != I(u, "id")) {
            s.notify(I(th, "postuserid"), threadId, "subscribedThread", "<strong>" + S(u, "name") + "</strong> replied to your thread");
        }
        JsonObject quoted = s.get("posts", "id", r.i("postid", 0));
        if (quoted != null && I(quoted, "userid") != I(u, "id") && I(quoted, "userid") != I(th, "postuserid")) {
            s.notify(I(quoted, "userid"), threadId, "quote", "<strong>" + S(u, "name") + "</strong> quoted you");
        }
        s.activity(I(u, "id"), "TYPE_REPLY", threadId, I(th, "postuserid"), 0);
        int comments = s.posts(threadId).size() - 1;
        int per = I(s.settings, "perpage");
        return o("postid", I(p, "id"), "isvisible", true, "page", (comments + per - 1) / per);
    }

    JsonObject ownPost(Req r) {
        JsonObject u = s.user(r);
        JsonObject p = s.need("posts", "id", r.i("postid", 0), "Post");
        if (I(p, "userid") != I(u, "id") && !B(u, "staff")) throw new ApiError(9, "You can only edit your own posts.");
        return p;
    }

    Object updatePost(Req r) {
        JsonObject p = ownPost(r);
        String message = r.p("message", "").trim();
        if (message.length() < 2) throw new ApiError(2, "Your message is too short.");
        p.addProperty("body", message);
        p.addProperty("edited", Store.now());
        return o("postmessage", message, "message", "Post updated");
    }

    Object viewPost(Req r) {
        JsonObject p = ownPost(r);
        return o("postmessage", S(p, "body"));
    }

    Object reportPost(Req r) {
        JsonObject u = s.user(r);
        JsonObject p = s.need("posts", "id", r.i("postid", 0), "Post");
        s.insert("reports", null, o("postid", I(p, "id"), "userid", I(u, "id"), "kind", r.p("reporttype", "post"), "message", r.p("message", "")));
        return o("message", "Thanks, a moderator will review this post");
    }

    /** helpfulcomment: ishelpful 1 / -1 / 0 (clear). Answers the post's helpful score. */
    Object helpful(Req r) {
        JsonObject u = s.activeUser(r);
        JsonObject p = s.need("posts", "id", r.i("postid", 0), "Post");
        int id = I(p, "id");
        s.t("helpful").removeIf(h -> I(h, "postid") == id && I(h, "userid") == I(u, "id"));
        int v = Integer.signum(r.i("ishelpful", 0));
        if (v != 0) s.insert("helpful", null, o("postid", id, "userid", I(u, "id"), "value", v));
        return o("score", s.where("helpful", h -> I(h, "postid") == id).stream().mapToInt(h -> I(h, "value")).sum());
    }

    /** reputation: one point (staff: five) to the author of "postid", once per giver and post, never to oneself. */
    Object reputation(Req r) {
        JsonObject u = s.activeUser(r);
        JsonObject p = s.need("posts", "id", r.i("postid", 0), "Post");
        JsonObject author = s.need("users", "id", I(p, "userid"), "User");
        if (I(author, "id") == I(u, "id")) throw new ApiError(10, "You can't give reputation to yourself.");
        if (s.t("reps").stream().anyMatch(x -> I(x, "postid") == I(p, "id") && I(x, "giver") == I(u, "id"))) {
            throw new ApiError(11, "You have already given reputation for this post.");
        }
        int points = B(u, "staff") ? 5 : 1;
        s.insert("reps", null, o("postid", I(p, "id"), "giver", I(u, "id"), "receiver", I(author, "id"), "points", points, "reason", r.p("reason", "")));
        author.addProperty("reputation", I(author, "reputation") + points);
        s.activity(I(u, "id"), "TYPE_REP_GIVEN", I(p, "threadid"), I(author, "id"), points);
        s.activity(I(author, "id"), "TYPE_REP_RECEIVED", I(p, "threadid"), I(u, "id"), points);
        return o("message", "Reputation given", "score", I(author, "reputation"));
    }

    /**
     * sdapi/deal/2: POST a new deal (dealUrl, categoryId, title, price, message) into Hot Deals; GET sdapi/deal/2/{id}
     * reads it back for editing; PUT/POST sdapi/deal/2/{id} edits it (poster only). Errors are 4xx with a JSON body.
     */
    Object deal(Req r) {
        JsonObject u = s.viewer(r);
        if (u == null) throw new ApiError(1, Store.INVALID_AUTH, 401, null);
        String rest = r.name.substring("sdapi/deal/2".length()).replace("/", "");
        if (rest.isEmpty()) {
            if (!r.method.equals("POST")) throw new ApiError(405, "Use POST to share a deal", 405, null);
            if (!B(u, "activated")) throw new ApiError(22, "Please confirm your email address first", 403, null);
            if (r.p("dealUrl", "").isEmpty()) throw new ApiError(2, "Please enter the link to the deal", 400, "dealUrl");
            JsonObject th = createThread(u, 9, r.i("categoryId", 0), r.p("title"), r.p("message"), r.p("price"), r.p("dealUrl"));
            return Reply.json(201, o("createdId", I(th, "threadid"), "visible", true, "status", "success"));
        }
        JsonObject th = rest.matches("\\d+") ? s.get("threads", "threadid", Integer.parseInt(rest)) : null;
        if (th == null) throw new ApiError(3, "Deal not found", 404, null);
        JsonObject first = s.posts(I(th, "threadid")).get(0);
        if (I(th, "postuserid") != I(u, "id") && !B(u, "staff")) throw new ApiError(9, "You can only edit your own deals", 403, null);
        if (!r.method.equals("GET")) {
            if (r.has("title")) th.addProperty("title", r.p("title"));
            if (r.has("price")) th.addProperty("price", r.p("price"));
            if (r.has("dealUrl")) th.addProperty("dealurl", r.p("dealUrl"));
            if (r.has("categoryId") && r.i("categoryId", 0) > 0) th.addProperty("categoryid", r.i("categoryId", 0));
            if (r.has("message")) first.addProperty("body", r.p("message"));
        }
        return Reply.json(200, o("status", "success", "message", S(first, "body"), "dealUrl", S(th, "dealurl"), "threadId", I(th, "threadid"),
                "categoryId", I(th, "categoryid"), "title", S(th, "title"), "price", S(th, "price")));
    }
}
