package net.evlaro.server;

import static net.evlaro.server.Store.B;
import static net.evlaro.server.Store.I;
import static net.evlaro.server.Store.L;
import static net.evlaro.server.Store.S;
import static net.evlaro.server.Store.o;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

import net.evlaro.server.ApiServer.Req;

/** Coupon stores and their online / in-store coupons, store search and the store screen. */
final class CouponRoutes {

    private final Store s;

    private CouponRoutes(Store s) { this.s = s; }

    static void register(ApiServer api, Store s) {
        CouponRoutes c = new CouponRoutes(s);
        api.on(c::coupons, "coupon");
        api.on(c::summary, "coupon_summary");
        api.on(r -> c.searchStores(r, "store"), "searchstore");
        api.on(r -> c.searchStores(r, "stores"), "autosuggeststores");
        api.on(c::storeScreen, "storescreen");
    }

    /** coupon: one coupon (couponid), or a store's coupons (storeid) filtered online|instore, 1-based page. */
    Object coupons(Req r) {
        JsonObject viewer = s.viewer(r);
        List<JsonObject> all;
        JsonObject store;
        if (r.i("couponid", 0) > 0) {
            JsonObject c = s.need("coupons", "id", r.i("couponid", 0), "Coupon");
            all = List.of(c);
            store = s.get("stores", "storeid", I(c, "storeid"));
        } else {
            int id = r.i("storeid", 0);
            store = s.need("stores", "storeid", id, "Store");
            String filter = r.p("filter", "");
            all = s.where("coupons", c -> I(c, "storeid") == id
                    && (filter.isEmpty() || B(c, "instore") == filter.equalsIgnoreCase("instore")));
            all.sort(Comparator.comparingLong((JsonObject c) -> -L(c, "time")));
        }
        int size = s.pageSize(r, "limit");
        int page = Math.max(1, r.i("page", 1));
        JsonArray out = new JsonArray();
        for (JsonObject c : Store.page(all, page, size)) out.add(s.couponJson(c, viewer, r));
        JsonArray stores = new JsonArray();
        if (store != null) stores.add(s.storeJson(store, r));
        return o("coupons", out, "stores", stores, "more", page * size < all.size());
    }

    /** coupon_summary: carousel, all stores by coupon count, and the featured stores. */
    Object summary(Req r) {
        JsonArray stores = new JsonArray(), featured = new JsonArray();
        List<JsonObject> all = s.where("stores", x -> true);
        all.sort(Comparator.comparingInt((JsonObject x) -> -s.where("coupons", c -> I(c, "storeid") == I(x, "storeid")).size())
                .thenComparing(x -> S(x, "name")));
        for (JsonObject st : all) {
            stores.add(s.storeJson(st, r));
            if (B(st, "featured")) featured.add(s.storeJson(st, r));
        }
        JsonArray carousels = new JsonArray();
        for (JsonObject c : s.t("carousels")) {
            String img = Store.url(r, S(c, "image"));
            carousels.add(o("image480url", img, "image720url", img, "image1080url", img, "image1280url", img, "inappurl", S(c, "url")));
        }
        return o("carousels", carousels, "stores", stores, "featuredstores", featured);
    }

    /** searchstore / autosuggeststores: stores whose name contains q. */
    Object searchStores(Req r, String key) {
        String q = r.p("q", "").toLowerCase();
        JsonArray out = new JsonArray();
        for (JsonObject st : s.t("stores")) if (S(st, "name").toLowerCase().contains(q)) out.add(s.storeJson(st, r));
        return o(key, out);
    }

    /** storescreen: store info, its coupons and deals as offers, best deals by score, its ad scans. */
    Object storeScreen(Req r) {
        JsonObject st = s.need("stores", "storeid", r.i("storeid", 0), "Store");
        int id = I(st, "storeid");
        JsonObject viewer = s.viewer(r);
        JsonArray offers = new JsonArray(), best = new JsonArray(), extra = new JsonArray();
        for (JsonObject c : s.where("coupons", c -> I(c, "storeid") == id)) {
            JsonObject j = s.couponJson(c, viewer, r);
            offers.add(o("id", I(c, "id"), "type", "coupon", "title", S(c, "title"), "description", S(c, "description"),
                    "image_url", Store.url(r, S(st, "logo")), "outgoinglink", S(j, "outgoinglink"), "couponcode", S(c, "couponcode"),
                    "hascouponcode", B(j, "hascouponcode"), "isfavorite", B(j, "isfavorite"), "is_verified", true,
                    "timeexpired", L(c, "time") + L(c, "expiresin"), "showflag", B(c, "editorspick"), "flagtext", S(j, "flagtext"),
                    "flagtextcolor", "#FFFFFF", "permalink", S(j, "permalink"),
                    "discount", I(c, "percentoff") > 0 ? o("type", "percent", "value", I(c, "percentoff")) : o("type", "dollar", "value", I(c, "dollarsoff"))));
        }
        List<JsonObject> deals = s.where("threads", t -> I(t, "storeid") == id && s.isDeal(t) && !B(t, "expired"));
        deals.sort(Comparator.comparingInt((JsonObject t) -> -s.score(t)));
        for (JsonObject t : deals) {
            JsonObject d = s.dealJson(t, viewer, r);
            JsonObject offer = o("id", I(t, "threadid"), "type", "deal", "title", S(t, "title"), "description", S(d, "body"),
                    "image_url", S(d, "image"), "outgoinglink", S(d, "outgoinglink"), "price", S(t, "price"), "listprice", S(t, "listprice"),
                    "permalink", S(d, "permalink"), "score", s.score(t), "isfiredeal", B(t, "firedeal"), "isfavorite", B(d, "isfavorite"),
                    "extra", S(d, "extra"), "numreplies", I(d, "numreplies"));
            offers.add(offer);
            if (best.size() < 3) best.add(offer.deepCopy());
        }
        for (JsonObject a : s.where("adscans", a -> I(a, "storeId") == id)) {
            extra.add(o("id", id, "type", "adscan", "title", S(st, "name") + " ad scan", "publishDate", L(a, "time"),
                    "adscanUrl", r.site + "blackfriday/ads/" + id, "numberOfAdscanPages", I(a, "numberOfAdscanPages"),
                    "numberOfDeals", I(a, "numberOfDeals"), "adscanType", S(a, "adscanType"), "storeName", S(st, "name"), "storeId", id,
                    "adscanThumbnailImages", List.of(o("url", Store.url(r, S(a, "image"))))));
        }
        JsonObject cat = s.where("threads", t -> I(t, "storeid") == id).stream().findFirst().map(t -> s.get("categories", "id", I(t, "categoryid"))).orElse(null);
        return o("storeInfo", o("storeid", id, "store_name", S(st, "name"), "store_logo_url", Store.url(r, S(st, "logo")),
                "catid", cat == null ? 0 : I(cat, "id"), "tagid", I(st, "tagid")), "offers", offers, "bestDeals", best, "additionalContent", extra);
    }
}
