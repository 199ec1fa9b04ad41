package net.evlaro.server;

import static net.evlaro.server.Store.B;
import static net.evlaro.server.Store.I;
import static net.evlaro.server.Store.L;
import static net.evlaro.server.Store.S;
import static net.evlaro.server.Store.o;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.evlaro.server.ApiServer.ApiError;
import net.evlaro.server.ApiServer.Req;

/**
 * sdapi/screen-view/2/screen: server-driven screens (ScreenType -> pages -> screen layout -> sections -> containers),
 * built from the seed's screen definitions (url -> tabs, each naming a list) and the current data. "tab" and "page"
 * select one tab's page (pagination and refresh URLs point back here); "sort" = newest|score. A tab that names a
 * "carousel" table starts its first page with a carousel section of that table's rows; category screens' menus also offer
 * a deal alert for the category and adding it to the front page preferences.
 */
final class ScreenRoutes {

    private final Store s;

    private ScreenRoutes(Store s) { this.s = s; }

    static void register(ApiServer api, Store s) {
        ScreenRoutes sc = new ScreenRoutes(s);
        api.on(sc::screen, "sdapi/screen-view/2/screen");
    }

    Object screen(Req r) {
        String url = r.p("url", "");
        JsonArray tabs = tabs(url);
        if (tabs == null) throw new ApiError(404, "No screen for " + url, 404, null);
        int only = r.i("tab", -1);
        JsonArray pages = new JsonArray();
        for (int i = 0; i < tabs.size(); i++) {
            if (only >= 0 && i != only) continue;
            pages.add(page(r, url, i, tabs.get(i).getAsJsonObject()));
        }
        if (pages.size() == 0) throw new ApiError(404, "No such tab", 404, null);
        return o("status", "success", "type", tabs.size() > 1 ? "tabs" : "single", "activeTab", 0, "pages", pages);
    }

    /** Seed screens, plus evlaro://category/&lt;slug&gt; and evlaro://store/&lt;id&gt;. */
    JsonArray tabs(String url) {
        JsonElement def = s.screens.get(url);
        if (def != null) return def.getAsJsonArray();
        String[] parts = url.replace("evlaro://", "").split("/");
        if (parts.length == 2 && parts[0].equals("category")) {
            JsonObject c = s.get("categories", "slug", parts[1]);
            if (c != null) return Store.arr(List.of(o("label", S(c, "name"), "list", "category:" + I(c, "id"))));
        }
        if (parts.length == 2 && parts[0].equals("store") && parts[1].matches("\\d+")) {
            JsonObject st = s.get("stores", "storeid", parts[1]);
            if (st != null) return Store.arr(List.of(o("label", S(st, "name"), "list", "store:" + I(st, "storeid"))));
        }
        return null;
    }

    String self(Req r, String url, int tab, int page, String sort) {
        return r.apiBase + "sdapi/screen-view/2/screen?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8)
                + "&tab=" + tab + "&page=" + page + (sort == null ? "" : "&sort=" + sort);
    }

    JsonObject page(Req r, String url, int tab, JsonObject def) {
        String label = S(def, "label"), list = S(def, "list");
        String sort = r.p("sort");
        JsonObject viewer = s.viewer(r);
        List<JsonObject> items = items(list, viewer, sort);
        int size = I(s.settings, "screenpagesize"), page = Math.max(1, r.i("page", 1));
        List<JsonObject> shown = Store.page(items, page, size);
        JsonArray containers = new JsonArray();
        int pos = (page - 1) * size;
        for (JsonObject item : shown) containers.add(container(item, viewer, r, ++pos));
        JsonObject tracking = o("screenType", label, "screenContentId", list, "name", label, "contextData", List.of(o("key", "Screen", "value", label)));
        JsonArray sections = new JsonArray();
        if (page == 1 && def.has("carousel")) {
            JsonArray cards = new JsonArray();
            for (JsonObject c : s.t(S(def, "carousel"))) {
                cards.add(o("type", "carousel", "contentType", "banner", "contentFormat", "card",
                        "value", o("title", S(c, "title"), "imageUrl", Store.url(r, S(c, "image"))),
                        "clickTarget", o("type", "link", "url", S(c, "url")), "tracking", o("name", S(c, "title"))));
            }
            sections.add(o("sectionType", "carousel", "containerType", "carousel", "containers", cards, "maxRows", 0, "tracking", tracking));
        }
        if (containers.size() > 0) {
            sections.add(o("sectionType", "list", "header", page == 1 ? label : "", "containerType", "list", "containers", containers,
                    "maxRows", 0, "tracking", tracking, "theme", o("showBorder", false, "backgroundColor", "#FFFFFF", "midnightBackgroundColor", "#121212")));
        }
        String next = page * size < items.size() ? self(r, url, tab, page + 1, sort) : "";
        List<JsonObject> menuSections = new ArrayList<>(List.of(o("sectionType", "menu", "header", "Sort", "containers", List.of(
                sortItem(r, url, tab, "Newest", "newest"), sortItem(r, url, tab, "Most votes", "score")))));
        if (list.startsWith("category:")) {
            JsonObject c = s.get("categories", "id", Integer.parseInt(list.substring("category:".length())));
            menuSections.add(o("sectionType", "menu", "header", "Follow", "containers", List.of(
                    o("type", "menu", "contentType", "dealAlert", "value", o("label", "Create a deal alert for " + S(c, "name"),
                            "keywords", S(c, "name"), "source", "Category Screen", "voteLevel", 0, "includeTags", ""), "tracking", o("name", "Deal Alert")),
                    o("type", "menu", "contentType", "preference", "value", o("label", "Add " + S(c, "name") + " to my Frontpage",
                            "catId", I(c, "id")), "tracking", o("name", "Preference")))));
        }
        JsonObject sortMenu = o("type", "sort", "sections", menuSections);
        JsonObject layout = o("type", "feed", "pageTitle", label, "refreshUrl", self(r, url, tab, 1, sort), "sections", sections,
                "pagination", o("apiUrl", next), "tracking", tracking, "contextMenu", sortMenu);
        // Only a screen opened over another (one category's or store's deals) has its own page header (title, back, menu);
        // the seed's screens are top-level tabs.
        JsonObject header = s.screens.has(url) ? null : o("title", label, "type", "default", "contextMenu", sortMenu);
        return o("tab", o("label", label, "tabIndicatorColor", "#0072bc"), "screen", layout, "pageHeader", header);
    }

    JsonObject sortItem(Req r, String url, int tab, String title, String sort) {
        return o("type", "sort", "contentType", "sort", "value", o("title", title, "label", title),
                "clickTarget", o("type", "sort", "url", self(r, url, tab, 1, sort)), "tracking", o("name", title));
    }

    /** The rows a list names: frontpage, popular, featured, local, foryou, coupons, category:&lt;id&gt;, store:&lt;id&gt;. */
    List<JsonObject> items(String list, JsonObject viewer, String sort) {
        if (list.equals("adscans")) {
            List<JsonObject> as = new ArrayList<>(s.t("adscans"));
            as.sort(Comparator.comparingLong((JsonObject a) -> -L(a, "time")));
            return as;
        }
        if (list.equals("coupons")) {
            List<JsonObject> cs = new ArrayList<>(s.t("coupons"));
            cs.sort(Comparator.comparingLong((JsonObject c) -> -L(c, "time")));
            return cs;
        }
        String[] p = list.split(":");
        List<JsonObject> ts = s.where("threads", t -> {
            if (B(t, "expired")) return false;
            switch (p[0]) {
                case "frontpage": case "foryou": return B(t, "frontpage");
                case "popular": return B(t, "popular");
                case "featured": return B(t, "featured");
                case "local": return B(t, "local");
                case "category": return I(t, "categoryid") == Integer.parseInt(p[1]) && s.isDeal(t);
                case "store": return I(t, "storeid") == Integer.parseInt(p[1]) && s.isDeal(t);
                default: return false;
            }
        });
        ts.sort("score".equals(sort) ? Comparator.comparingInt((JsonObject t) -> -s.score(t)) : Comparator.comparingLong((JsonObject t) -> -L(t, "time")));
        if (p[0].equals("foryou") && viewer != null) {
            JsonObject pref = s.get("prefs", "userid", I(viewer, "id"));
            List<Integer> likes = pref == null ? List.of() : Store.ints(pref, "likes"), dislikes = pref == null ? List.of() : Store.ints(pref, "dislikes");
            ts.removeIf(t -> dislikes.contains(I(t, "categoryid")) || dislikes.contains(I(t, "storeid")));
            ts.sort(Comparator.comparingInt(t -> likes.contains(I(t, "categoryid")) || likes.contains(I(t, "storeid")) ? 0 : 1));
        }
        return ts;
    }

    JsonObject container(JsonObject item, JsonObject viewer, Req r, int pos) {
        if (item.has("adscanType")) {
            JsonObject st = s.get("stores", "storeid", I(item, "storeId"));
            String name = st == null ? "" : S(st, "name");
            return o("type", "adscan", "contentType", "adscan", "contentFormat", "card",
                    "value", o("title", name + " ad scan", "storeName", name, "storeId", I(item, "storeId"), "adscanType", S(item, "adscanType"),
                            "numberOfDeals", I(item, "numberOfDeals"), "numberOfAdscanPages", I(item, "numberOfAdscanPages"),
                            "imageUrl", Store.url(r, S(item, "image"))),
                    "clickTarget", o("type", "store", "url", "evlaro://store/" + I(item, "storeId")),
                    "tracking", o("contentId", "adscan-" + I(item, "storeId"), "position", pos, "name", name));
        }
        if (item.has("couponcode")) {
            JsonObject c = s.couponJson(item, viewer, r);
            return o("type", "coupon", "contentType", "coupon", "contentFormat", "card",
                    "value", o("id", I(item, "id"), "title", S(c, "title"), "description", S(c, "description"), "couponCode", S(c, "couponcode"),
                            "hascouponcode", B(c, "hascouponcode"), "storeName", S(c, "store_name"), "storeId", I(c, "storeid"),
                            "imageUrl", S(c, "store_logo_url"), "isFavorite", B(c, "isfavorite"), "timeexpired", L(item, "time") + L(item, "expiresin")),
                    "clickTarget", o("type", "coupon", "url", "evlaro://coupons/" + I(item, "storeid")),
                    "tracking", o("contentId", String.valueOf(I(item, "id")), "position", pos, "name", S(c, "title")));
        }
        JsonObject d = s.dealJson(item, viewer, r);
        int id = I(item, "threadid");
        return o("type", "deal", "contentType", "thread", "contentFormat", "card",
                "value", o("id", id, "threadId", String.valueOf(id), "title", S(d, "title"), "price", S(d, "price"), "listPrice", S(d, "listprice"),
                        "imageUrl", S(d, "image"), "score", I(d, "score"), "storeName", S(d, "storename"), "storeId", I(d, "storeid"),
                        "comments", I(d, "numreplies"), "isFireDeal", B(d, "isfiredeal"), "isFavorite", B(d, "isfavorite"),
                        "timePosted", S(d, "timeposted"), "permalink", S(d, "permalink"), "extra", S(d, "extra"), "catId", I(d, "primarycategoryid"),
                        "originalPoster", o("username", S(d, "postusername"), "avatarUrl", d.get("avatar").isJsonNull() ? "" : S(d.getAsJsonObject("avatar"), "url")),
                        "userVote", o("hasVoted", I(d, "vote") != 0, "isThumbUp", B(d, "hasvotedup"), "isThumbDown", B(d, "hasvoteddown")),
                        "statusFlag", B(d, "isfiredeal") ? o("flagText", "Hot", "flagColor", "#D0021B") : null),
                "clickTarget", o("type", "thread", "url", "evlaro://thread/" + id),
                "tracking", o("contentId", String.valueOf(id), "position", pos, "name", S(d, "title")));
    }
}
