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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.evlaro.server.ApiServer.ApiError;
import net.evlaro.server.ApiServer.Req;

/** Deal lists, thread detail, votes, favourites, search and suggestions, categories and category preferences. */
final class DealsRoutes {

    private final Store s;

    private DealsRoutes(Store s) { this.s = s; }

    static void register(ApiServer api, Store s) {
        DealsRoutes d = new DealsRoutes(s);
        api.on(r -> d.list(r, t -> B(t, "frontpage"), true), "frontpage");
        api.on(r -> d.list(r, t -> B(t, "featured"), false), "featureddeals");
        api.on(r -> d.list(r, t -> B(t, "popular"), false), "populardeals");
        api.on(r -> d.list(r, t -> B(t, "local"), false), "localdeals");
        api.on(d::categoryDeals, "categorydeals");
        api.on(d::topDeals, "topdeals");
        api.on(d::adscans, "blackfriday-adscans");
        api.on(d::thread, "thread");
        api.on(d::vote, "vote");
        api.on(d::favorite, "favorite", "star");
        api.on(r -> d.favoriteList(r, "favorite"), "favoritelist");
        api.on(r -> d.favoriteList(r, "reminder"), "reminderlist");
        api.on(d::search, "search");
        api.on(d::suggest, "autosuggestdefault");
        api.on(d::categories, "categories", "categorylist");
        api.on(d::categorySuggest, "categorysuggest");
        api.on(d::readPreferences, "readcategorypreferences");
        api.on(d::savePreferences, "savecategorypreferences");
        api.on(d::discovery, "searchdiscovery");
        api.on(d::reportExpired, "reportexpired");
        api.on(d::outclick, "outclickinfo");
    }

    /** Threads sorted newest first. */
    List<JsonObject> threads(Predicate<JsonObject> p) {
        return s.where("threads", p).stream().sorted(Comparator.comparingLong((JsonObject t) -> L(t, "time")).reversed()
                .thenComparing(t -> -I(t, "threadid"))).collect(Collectors.toList());
    }

    JsonArray deals(List<JsonObject> ts, JsonObject viewer, Req r) {
        JsonArray a = new JsonArray();
        for (JsonObject t : ts) a.add(s.dealJson(t, viewer, r));
        return a;
    }

    /**
     * frontpage / featureddeals / populardeals / localdeals: id = one deal, else pages after the "ido" deal id; the front
     * page's pages are "frontpagesize" long (the others "pagesize") unless "limit" says.
     */
    Object list(Req r, Predicate<JsonObject> which, boolean frontpage) {
        JsonObject viewer = s.viewer(r);
        if (r.has("id") && r.i("id", 0) > 0) {
            JsonObject t = s.need("threads", "threadid", r.i("id", 0), "Deal");
            return o("deals", deals(List.of(t), viewer, r), "more", false, "size", 1, "numpages", 1, "currentpage", 1);
        }
        Predicate<JsonObject> p = which;
        if (!r.b("showexpired")) p = p.and(t -> !B(t, "expired"));
        if (frontpage && viewer != null && r.b("honorpreferences")) {
            JsonObject pref = s.get("prefs", "userid", I(viewer, "id"));
            List<Integer> dislikes = pref == null ? List.of() : Store.ints(pref, "dislikes");
            p = p.and(t -> !dislikes.contains(I(t, "categoryid")) && !dislikes.contains(I(t, "storeid")));
        }
        List<JsonObject> all = threads(p);
        if (r.has("lat") && r.has("lng")) {
            all.sort(Comparator.comparingDouble(t -> Store.miles(r.d("lat", 0), r.d("lng", 0), Store.D(t, "lat"), Store.D(t, "lng"))));
        }
        int size = Math.max(1, r.i("limit", I(s.settings, frontpage ? "frontpagesize" : "pagesize")));
        List<JsonObject> page = r.has("pagenumber") && r.i("ido", 0) == 0
                ? Store.page(all, r.i("pagenumber", 1), size) : Store.after(all, "threadid", r.i("ido", 0), size);
        boolean more = !page.isEmpty() && I(page.get(page.size() - 1), "threadid") != I(all.get(all.size() - 1), "threadid");
        return o("deals", deals(page, viewer, r), "more", more, "size", page.size(), "showAds", true,
                "currentpage", r.i("pagenumber", 1), "numpages", (all.size() + size - 1) / size);
    }

    /** categorydeals: deals of a category id, page and sort (lastpost, score/voteavg, newest). */
    Object categoryDeals(Req r) {
        int id = r.i("id", 0);
        List<JsonObject> all = threads(t -> s.isDeal(t) && I(t, "categoryid") == id);
        sort(all, r.p("sort", "newest"));
        int size = s.pageSize(r, "limit");
        List<JsonObject> page = r.has("ido") ? Store.after(all, "threadid", r.i("ido", 0), size) : Store.page(all, r.i("page", 1), size);
        JsonArray deals = deals(page, s.viewer(r), r);
        boolean more = r.i("page", 1) * size < all.size();
        return o("deals", deals, "threads", deals, "more", more, "size", page.size(), "currentpage", r.i("page", 1));
    }

    void sort(List<JsonObject> ts, String sort) {
        switch (sort) {
            case "score": case "voteavg": case "rating": case "hotness":
                ts.sort(Comparator.comparingInt((JsonObject t) -> -s.score(t))); break;
            case "lastpost":
                ts.sort(Comparator.comparingLong((JsonObject t) -> -s.lastPostTime(t))); break;
            case "oldest":
                ts.sort(Comparator.comparingLong((JsonObject t) -> L(t, "time"))); break;
            case "highest_price": case "lowest_price":
                Comparator<JsonObject> c = Comparator.comparingDouble(t -> price(S(t, "price")));
                ts.sort(sort.startsWith("highest") ? c.reversed() : c); break;
            default:
                ts.sort(Comparator.comparingLong((JsonObject t) -> -L(t, "time")));
        }
    }

    static double price(String p) {
        try { return Double.parseDouble(p.replaceAll("[^0-9.]", "")); } catch (NumberFormatException e) { return 0; }
    }

    /** topdeals: highest score deals posted within "since" seconds, at least "minprice", at most "limit". */
    Object topDeals(Req r) {
        long since = r.i("since", 0);
        double min = r.d("minprice", 0);
        List<JsonObject> all = threads(t -> s.isDeal(t) && !B(t, "expired") && price(S(t, "price")) >= min
                && (since <= 0 || L(t, "time") >= Store.now() - since));
        sort(all, "score");
        int limit = Math.max(1, r.i("limit", 5));
        return o("deals", deals(all.subList(0, Math.min(limit, all.size())), s.viewer(r), r), "more", all.size() > limit, "showAds", false);
    }

    Object adscans(Req r) {
        String type = r.p("adscanType");
        List<JsonObject> all = s.where("adscans", a -> type == null || type.isEmpty() || S(a, "adscanType").equalsIgnoreCase(type));
        all.sort(Comparator.comparingLong((JsonObject a) -> "oldest".equals(r.p("sort")) ? L(a, "time") : -L(a, "time")));
        JsonArray out = new JsonArray();
        for (JsonObject a : all.subList(0, Math.min(Math.max(1, r.i("limit", 10)), all.size()))) out.add(adscan(a, r));
        return o("adscans", out);
    }

    JsonObject adscan(JsonObject a, Req r) {
        JsonObject st = s.get("stores", "storeid", I(a, "storeId"));
        return o("adscanType", S(a, "adscanType"), "storeName", st == null ? "" : S(st, "name"), "storeId", I(a, "storeId"),
                "publishDate", L(a, "time"), "numberOfDeals", I(a, "numberOfDeals"), "numberOfAdscanPages", I(a, "numberOfAdscanPages"),
                "adscanThumbnailImages", List.of(o("url", Store.url(r, S(a, "image")))), "adscanUrl", r.site + "blackfriday/ads/" + I(a, "storeId"),
                "type", "adscan", "title", (st == null ? "" : S(st, "name")) + " ad scan", "id", I(a, "storeId"));
    }

    /** thread: by id (+ page) or by postid (the page that holds it); posts are the comments after the opening post. */
    Object thread(Req r) {
        JsonObject viewer = s.viewer(r);
        JsonObject th;
        int page = r.i("page", 1);
        int per = I(s.settings, "perpage");
        int postId = r.i("postid", 0);
        if (postId > 0) {
            JsonObject p = s.need("posts", "id", postId, "Post");
            th = s.need("threads", "threadid", I(p, "threadid"), "Thread");
        } else {
            th = s.need("threads", "threadid", r.i("id", 0), "Thread");
        }
        int id = I(th, "threadid");
        List<JsonObject> posts = s.posts(id);
        List<JsonObject> comments = posts.subList(1, posts.size());
        int pages = Math.max(1, (comments.size() + per - 1) / per);
        if (postId > 0) {
            for (int i = 0; i < comments.size(); i++) if (I(comments.get(i), "id") == postId) page = i / per + 1;
        }
        page = Math.min(Math.max(page, 1), pages);
        th.addProperty("views", I(th, "views") + 1);
        JsonObject j = s.dealJson(th, viewer, r);
        JsonArray list = new JsonArray();
        int from = (page - 1) * per;
        for (int i = from; i < Math.min(from + per, comments.size()); i++) list.add(s.postJson(comments.get(i), viewer, r, i + 2, page));
        JsonObject first = s.postJson(posts.get(0), viewer, r, 1, 1);
        j.add("posts", list);
        j.add("firstpost", Store.arr(List.of(first)));
        j.add("opfirstpost", Store.arr(List.of(first)));
        j.add("wiki", new JsonArray());
        j.add("featuredcomments", new JsonArray());
        Store.put(j, "currentpage", page);
        Store.put(j, "perpage", per);
        Store.put(j, "numpages", pages);
        Store.put(j, "showpagenav", pages > 1);
        Store.put(j, "showpagefirst", page > 1);
        Store.put(j, "showpageprev", page > 1);
        Store.put(j, "showpagenext", page < pages);
        Store.put(j, "showpagelast", page < pages);
        if (postId > 0) {
            Store.put(j, "positionpostid", postId);
            for (int i = 0; i < posts.size(); i++) if (I(posts.get(i), "id") == postId) Store.put(j, "positionpostnumber", i + 1);
        }
        return j;
    }

    /** vote: id = thread (or a post of it), vote = thumbup|thumbdown|neutral; staff votes weigh 2. Answers the new score. */
    Object vote(Req r) {
        JsonObject u = s.activeUser(r);
        int id = r.i("id", 0);
        JsonObject th = s.get("threads", "threadid", id);
        if (th == null) {
            JsonObject p = s.need("posts", "id", id, "Deal");
            th = s.need("threads", "threadid", I(p, "threadid"), "Deal");
        }
        if (I(th, "postuserid") == I(u, "id")) throw new ApiError(8, "You can't vote on your own deal.");
        String dir = r.p("vote", "");
        int weight = B(u, "staff") ? 2 : 1;
        int value = dir.contains("up") ? weight : dir.contains("down") ? -weight : 0;
        JsonObject v = s.vote(I(th, "threadid"), I(u, "id"));
        if (v == null && value != 0) v = s.insert("votes", null, o("threadid", I(th, "threadid"), "userid", I(u, "id"), "value", value));
        else if (v != null && value == 0) s.t("votes").remove(v);
        else if (v != null) v.addProperty("value", value);
        if (value != 0) {
            s.activity(I(u, "id"), value > 0 ? "TYPE_VOTE_UP" : "TYPE_VOTE_DOWN", I(th, "threadid"), I(th, "postuserid"), 0);
        }
        return o("score", s.score(th), "vote", Integer.signum(value));
    }

    /** favorite (favorite 0/1) and old star (favorite, remindmelater): kind thread|fp|localdeal|post|coupon. */
    Object favorite(Req r) {
        JsonObject u = s.user(r);
        int id = r.i("id", 0);
        String kind = r.p("kind", "thread");
        if (Store.kindOf(kind).equals("coupon")) s.need("coupons", "id", id, "Coupon");
        else if (s.get("threads", "threadid", id) == null) s.need("threads", "threadid", I(s.need("posts", "id", id, "Item"), "threadid"), "Item");
        JsonObject f = s.favorite(u, kind, id);
        if (f == null) f = s.insert("favorites", "seq", o("userid", I(u, "id"), "kind", Store.kindOf(kind), "id", id, "favorite", false, "reminder", false));
        if (r.has("favorite")) f.addProperty("favorite", r.b("favorite"));
        if (r.has("remindmelater")) f.addProperty("reminder", r.b("remindmelater"));
        boolean kept = B(f, "favorite") || B(f, "reminder");
        if (!kept) s.t("favorites").remove(f);
        return o("message", kept ? "Saved" : "Removed");
    }

    /** favoritelist / reminderlist: newest first, pages after "lastitemid" (the seq of the last item shown). */
    Object favoriteList(Req r, String flag) {
        JsonObject u = s.user(r);
        List<JsonObject> mine = s.where("favorites", f -> I(f, "userid") == I(u, "id") && B(f, flag));
        mine.sort(Comparator.comparingInt((JsonObject f) -> -I(f, "seq")));
        int last = r.i("lastitemid", 0);
        if (last > 0) mine.removeIf(f -> I(f, "seq") >= last);
        int size = s.pageSize(r, "limit");
        List<JsonObject> page = mine.subList(0, Math.min(size, mine.size()));
        JsonArray threads = new JsonArray(), local = new JsonArray(), coupons = new JsonArray();
        for (JsonObject f : page) {
            if (S(f, "kind").equals("coupon")) {
                JsonObject c = s.get("coupons", "id", I(f, "id"));
                if (c != null) coupons.add(withList(s.couponJson(c, u, r), f));
            } else {
                JsonObject t = s.get("threads", "threadid", I(f, "id"));
                if (t != null) (B(t, "local") ? local : threads).add(withList(s.dealJson(t, u, r), f));
            }
        }
        return o("thread", threads, "fp", new JsonArray(), "localdeal", local, "coupon", coupons, "more", mine.size() > size,
                "lastitemid", page.isEmpty() ? 0 : I(page.get(page.size() - 1), "seq"));
    }

    private static JsonObject withList(JsonObject item, JsonObject fav) {
        item.addProperty("listid", I(fav, "seq"));
        item.addProperty("listcontentid", I(fav, "id"));
        item.addProperty("threadtitle", S(item, "title"));
        return item;
    }

    /**
     * search: q over titles (searchin=title) or titles and bodies; filters days, thumbs (score at least N; 7 = front page only),
     * forums (all|deals|discussionForums); sortby. A category name or a landing (ranker) search adds rankerInfo.
     */
    Object search(Req r) {
        String q = r.p("q", "").trim().toLowerCase();
        JsonObject viewer = s.viewer(r);
        if (viewer != null && !q.isEmpty()) s.insert("searches", null, o("userid", I(viewer, "id"), "q", q));
        boolean titleOnly = "title".equals(r.p("searchin"));
        int days = r.i("days", -1), thumbs = r.i("thumbs", -1);
        String forums = r.p("forums", "all");
        List<JsonObject> all = threads(t -> {
            JsonObject cat = s.get("categories", "id", I(t, "categoryid")), st = s.get("stores", "storeid", I(t, "storeid"));
            String text = (S(t, "title") + " " + S(t, "keywords") + " " + (cat == null ? "" : S(cat, "name")) + " " + (st == null ? "" : S(st, "name"))
                    + (titleOnly ? "" : " " + S(s.posts(I(t, "threadid")).get(0), "body"))).toLowerCase();
            for (String w : q.split("\\s+")) if (!w.isEmpty() && !text.contains(w)) return false;
            if (days > 0 && L(t, "time") < Store.now() - days * 86400L) return false;
            if (thumbs == 7 ? !B(t, "frontpage") : thumbs > 0 && s.score(t) < thumbs) return false;
            if (forums.equals("deals") && !s.isDeal(t)) return false;
            return !forums.equals("discussionForums") || !s.isDeal(t);
        });
        String sort = r.p("sortby", "relevance");
        if (sort.equals("relevance")) all.sort(Comparator.comparingInt((JsonObject t) -> S(t, "title").toLowerCase().contains(q) ? 0 : 1));
        else if (sort.equals("newest")) sort(all, "newest");
        else sort(all, sort);
        int size = s.pageSize(r, "limit");
        int page = Math.max(1, r.i("page", 1));
        JsonObject out = o("threads", deals(Store.page(all, page, size), viewer, r), "totalresults", all.size(), "currentpage", page,
                "sortby", sort, "more", page * size < all.size());
        JsonObject cat = s.get("categories", "name", q);
        String ranker = cat != null ? S(cat, "name") : r.b("issearchlanding") && !q.isEmpty() ? Character.toUpperCase(q.charAt(0)) + q.substring(1) : null;
        if (ranker != null) out.add("rankerInfo", o("title", ranker + " deals", "description", "The best " + ranker + " deals right now"));
        return out;
    }

    /** autosuggestdefault: keywords (thread keywords and past searches) and categories starting with q. */
    Object suggest(Req r) {
        String q = r.p("q", "").trim().toLowerCase();
        Set<String> words = new LinkedHashSet<>();
        for (JsonObject x : s.t("searches")) if (S(x, "q").startsWith(q)) words.add(S(x, "q"));
        for (JsonObject t : s.t("threads")) {
            for (String w : (S(t, "keywords")).split("\\s+")) if (!w.isEmpty() && w.startsWith(q)) words.add(w);
        }
        JsonArray keywords = new JsonArray();
        words.stream().limit(10).forEach(w -> keywords.add(o("name", w)));
        JsonArray cats = new JsonArray();
        for (JsonObject c : s.t("categories")) {
            if (S(c, "name").toLowerCase().contains(q)) cats.add(o("id", I(c, "id"), "name", S(c, "name"), "path", "Categories > " + S(c, "name")));
            for (com.google.gson.JsonElement ch : c.getAsJsonArray("children")) {
                JsonObject k = ch.getAsJsonObject();
                if (!q.isEmpty() && S(k, "name").toLowerCase().contains(q)) cats.add(o("id", I(k, "id"), "name", S(k, "name"), "path", S(c, "name") + " > " + S(k, "name")));
            }
        }
        return o("keywords", keywords, "categories", cats);
    }

    JsonObject categoryJson(JsonObject c, Req r) {
        JsonArray kids = new JsonArray();
        for (com.google.gson.JsonElement ch : c.getAsJsonArray("children")) {
            JsonObject k = ch.getAsJsonObject();
            kids.add(o("id", I(k, "id"), "name", S(k, "name"), "emoji", S(k, "emoji"), "icon", Store.url(r, "img/cat-" + I(k, "id") + ".png")));
        }
        int id = I(c, "id");
        return o("id", id, "name", S(c, "name"), "tagid", I(c, "tagid"), "tagname", S(c, "tagname"), "slug", S(c, "slug"),
                "sortOrder", I(c, "sortOrder"), "emoji", S(c, "emoji"), "icon", Store.url(r, "img/cat-" + id + ".png"),
                "children", kids,
                "numdeals", s.where("threads", t -> I(t, "categoryid") == id).size(), "more", 0);
    }

    /** categories / categorylist: all categories, or one by categoryId / categorySlug; featured coupon carousel. */
    Object categories(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject c : s.t("categories")) {
            if (r.has("categoryId") && I(c, "id") != r.i("categoryId", 0)) continue;
            if (r.has("categorySlug") && !S(c, "slug").equalsIgnoreCase(r.p("categorySlug"))) continue;
            out.add(categoryJson(c, r));
        }
        return o("categories", out, "featuredcoupons", carousels(r));
    }

    JsonArray carousels(Req r) {
        JsonArray a = new JsonArray();
        for (JsonObject c : s.t("carousels")) {
            String img = Store.url(r, S(c, "image"));
            a.add(o("image480url", img, "image720url", img, "image1080url", img, "image1280url", img, "inappurl", S(c, "url")));
        }
        return a;
    }

    /** categorysuggest: categories and/or stores whose name contains "query". */
    Object categorySuggest(Req r) {
        String q = r.p("query", r.p("q", "")).toLowerCase();
        boolean both = !r.has("stores") && !r.has("categories");
        JsonArray cats = new JsonArray(), stores = new JsonArray();
        if (both || r.b("categories")) for (JsonObject c : s.t("categories")) if (S(c, "name").toLowerCase().contains(q)) cats.add(categoryJson(c, r));
        if (both || r.b("stores")) for (JsonObject st : s.t("stores")) if (S(st, "name").toLowerCase().contains(q)) stores.add(s.storeJson(st, r));
        return o("categories", cats, "stores", stores);
    }

    /** readcategorypreferences: the viewer's liked and disliked categories and stores (ids of both live in one list). */
    Object readPreferences(Req r) {
        JsonObject u = s.user(r);
        JsonObject pref = s.get("prefs", "userid", I(u, "id"));
        return o("categories", o("likes", prefCats(pref, "likes", r), "dislikes", prefCats(pref, "dislikes", r)),
                "stores", o("likes", prefStores(pref, "likes", r), "dislikes", prefStores(pref, "dislikes", r)),
                "brands", o("likes", new JsonArray(), "dislikes", new JsonArray()));
    }

    private JsonArray prefCats(JsonObject pref, String k, Req r) {
        JsonArray a = new JsonArray();
        if (pref != null) for (int id : Store.ints(pref, k)) {
            JsonObject c = s.get("categories", "id", id);
            if (c != null) a.add(o("id", id, "name", S(c, "name"), "emoji", S(c, "emoji"), "icon", Store.url(r, "img/cat-" + id + ".png")));
        }
        return a;
    }

    private JsonArray prefStores(JsonObject pref, String k, Req r) {
        JsonArray a = new JsonArray();
        if (pref != null) for (int id : Store.ints(pref, k)) {
            JsonObject st = s.get("stores", "storeid", id);
            if (st != null) a.add(o("id", id, "name", S(st, "name"), "store_logo_url", Store.url(r, S(st, "logo"))));
        }
        return a;
    }

    /** savecategorypreferences: likes[] / dislikes[] move ids into that list, neutral[] drops them from both. */
    Object savePreferences(Req r) {
        JsonObject u = s.user(r);
        JsonObject pref = s.get("prefs", "userid", I(u, "id"));
        if (pref == null) pref = s.insert("prefs", null, o("userid", I(u, "id"), "likes", List.of(), "dislikes", List.of()));
        List<Integer> likes = new ArrayList<>(Store.ints(pref, "likes")), dislikes = new ArrayList<>(Store.ints(pref, "dislikes"));
        for (String k : new String[]{"likes[]", "dislikes[]", "neutral[]"}) {
            for (String v : r.all(k)) {
                Integer id = Integer.valueOf(v);
                likes.remove(id);
                dislikes.remove(id);
                if (k.equals("likes[]")) likes.add(id);
                if (k.equals("dislikes[]")) dislikes.add(id);
            }
        }
        Store.put(pref, "likes", likes);
        Store.put(pref, "dislikes", dislikes);
        return o("message", "Preferences saved");
    }

    /** searchdiscovery: recent searches of the viewer as rankers, categories, stores, articles. */
    Object discovery(Req r) {
        JsonObject viewer = s.viewer(r);
        JsonArray cats = new JsonArray(), rankers = new JsonArray(), stores = new JsonArray(), articles = new JsonArray();
        for (JsonObject c : s.t("categories")) {
            cats.add(o("title", S(c, "name"), "url", "evlaro://categoriesbyslug/" + S(c, "slug"), "emoji", "U+" + S(c, "emoji"), "trackingkey", S(c, "slug")));
        }
        Set<String> recent = new LinkedHashSet<>();
        for (int i = s.t("searches").size() - 1; i >= 0; i--) {
            JsonObject q = s.t("searches").get(i);
            if (viewer == null || I(q, "userid") == I(viewer, "id")) recent.add(S(q, "q"));
        }
        for (JsonObject a : s.t("topdealalerts")) recent.add(S(a, "keywords"));
        recent.stream().limit(6).forEach(q -> rankers.add(o("title", q, "url", "evlaro://ranker/" + java.net.URLEncoder.encode(q, java.nio.charset.StandardCharsets.UTF_8), "imageurl", r.site + "img/q-" + q.replace(' ', '-') + ".png", "trackingkey", q)));
        for (JsonObject st : s.t("stores")) {
            stores.add(o("title", S(st, "name"), "url", "evlaro://coupons/" + I(st, "storeid"), "imageurl", Store.url(r, S(st, "logo")), "trackingkey", S(st, "name")));
        }
        for (JsonObject a : s.t("articles")) {
            articles.add(o("title", S(a, "title"), "url", Store.url(r, S(a, "url")), "imageurl", Store.url(r, S(a, "image")), "trackingkey", S(a, "title"), "dateline", L(a, "time")));
        }
        return o("categories", cats, "rankers", rankers, "stores", stores, "articles", articles);
    }

    /** reportexpired: id/threadid; the deal shows as expired once reported by a staff member or by two members. */
    Object reportExpired(Req r) {
        JsonObject u = s.user(r);
        int id = r.i("threadid", r.i("id", 0));
        JsonObject th = s.need("threads", "threadid", id, "Deal");
        if (s.where("reports", x -> I(x, "threadid") == id && I(x, "userid") == I(u, "id") && S(x, "kind").equals("expired")).isEmpty()) {
            s.insert("reports", null, o("threadid", id, "userid", I(u, "id"), "kind", "expired"));
        }
        int reports = s.where("reports", x -> I(x, "threadid") == id && S(x, "kind").equals("expired")).size();
        if (B(u, "staff") || reports >= 2) th.addProperty("expired", true);
        return o("message", "Thanks for reporting this deal");
    }

    /**
     * outclickinfo: how to open a merchant link (the app's url, its tracking parameters after "?"). A deal sold through
     * checkout opens the site's checkout first (forced as its data says); every link can be opened in the browser.
     */
    Object outclick(Req r) {
        String url = r.p("url", "");
        if (url.isEmpty()) throw new ApiError(2, "url is required");
        s.insert("events", null, o("name", "outclick", "url", url));
        String link = url.replaceFirst("[?#].*$", "");
        JsonObject th = s.t("threads").stream().filter(t -> link.equals(s.outLink(t, r))).findFirst().orElse(null);
        List<JsonObject> strategies = new ArrayList<>();
        if (th != null && B(th, "checkout")) {
            strategies.add(o("type", "checkout", "url", r.site + "checkout/" + I(th, "threadid"), "publisherReference", "",
                    "forcedCheckout", B(th, "checkoutforced")));
        }
        strategies.add(o("type", "redirect", "url", url, "publisherReference", "", "forcedCheckout", false));
        return o("strategies", strategies);
    }
}
