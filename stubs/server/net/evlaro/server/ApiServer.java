package net.evlaro.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's own backend (the JSON API on its three API hosts and the web site), which can't be had.
 * Listens on 127.0.0.1, keeps its data in memory (seeded from seed.json) and computes every answer from that data
 * and the request. API calls are routed on the path after "/api/&lt;n&gt;/" (name without ".json") and on "sdapi/...";
 * every other GET is a site page (HTML) or a placeholder image under img/.
 */
public final class ApiServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Pattern API = Pattern.compile("^/(?:.*/)?api/\\d+/(.+?)(?:\\.json)?$");

    /** One API call as the routes see it: method, route name, merged parameters (query, form, multipart, JSON body). */
    public static final class Req {
        public final String method, name, site, apiBase;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, String> headers = new HashMap<>();
        JsonObject json;

        Req(String method, String name, String site, String apiBase) {
            this.method = method; this.name = name; this.site = site; this.apiBase = apiBase;
        }
        public String p(String k) { List<String> v = params.get(k); return v == null || v.isEmpty() ? null : v.get(0); }
        public String p(String k, String def) { String v = p(k); return v == null || v.isEmpty() ? def : v; }
        public int i(String k, int def) {
            try { return Integer.parseInt(p(k).trim()); } catch (RuntimeException e) { return def; }
        }
        public double d(String k, double def) {
            try { return Double.parseDouble(p(k).trim()); } catch (RuntimeException e) { return def; }
        }
        public boolean b(String k) { String v = p(k, "0"); return v.equals("1") || v.equalsIgnoreCase("true"); }
        public boolean has(String k) { return p(k) != null; }
        public List<String> all(String k) {
            List<String> out = new ArrayList<>();
            for (String v : params.getOrDefault(k, List.of())) for (String s : v.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
            return out;
        }
        public String header(String k) { return headers.get(k.toLowerCase()); }
        void add(String k, String v) { params.computeIfAbsent(k, x -> new ArrayList<>()).add(v); }
    }

    /** An answer the app reads as an error: {status:"error", message, code} (plus detail/summary/errors for sdapi parsers). */
    public static final class ApiError extends RuntimeException {
        final int code, http;
        final String field;
        public ApiError(int code, String message) { this(code, message, 200, null); }
        public ApiError(int code, String message, int http, String field) {
            super(message); this.code = code; this.http = http; this.field = field;
        }
        JsonObject body() {
            JsonObject o = Store.o("status", "error", "message", getMessage(), "code", code, "display_error_message", true,
                    "lastrequest", String.valueOf(System.currentTimeMillis() / 1000), "detail", getMessage(), "summary", getMessage());
            JsonArray errors = new JsonArray();
            errors.add(Store.o("field", field == null ? "" : field, "message", getMessage()));
            o.add("errors", errors);
            return o;
        }
    }

    /** A non-JSON answer (site page, image, or JSON with a status other than 200). */
    static final class Reply {
        final int code; final String type; final byte[] body;
        String location;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        static Reply redirect(String url) { Reply r = new Reply(302, "text/plain", new byte[0]); r.location = url; return r; }
        static Reply html(String html) { return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)); }
        static Reply json(int code, JsonElement e) { return new Reply(code, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8)); }
    }

    interface Route { Object handle(Req r); }

    private final HttpServer http;
    private final Store store;
    private final Map<String, Route> routes = new HashMap<>();
    private final SitePages site;

    private ApiServer(int port) throws IOException {
        store = new Store();
        DealsRoutes.register(this, store);
        ForumRoutes.register(this, store);
        CouponRoutes.register(this, store);
        AccountRoutes.register(this, store);
        ProfileRoutes.register(this, store);
        ScreenRoutes.register(this, store);
        site = new SitePages(store);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("API server stand-in could not start on port " + port, e);
        }
    }

    /** "http://127.0.0.1:&lt;port&gt;/", the site base; the app's API base is baseUrl() + "api/3/". */
    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public int port() { return http.getAddress().getPort(); }

    /** The in-memory data, for tests that read state back (counts, rows). */
    public Store store() { return store; }

    public void stop() { http.stop(0); ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow(); }

    public static void main(String[] args) {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server stand-in on " + s.baseUrl() + " (app API base " + s.baseUrl() + "api/3/)");
    }

    /** Registers a route; "GET pm" style keys bind one method, plain names bind all. */
    void on(Route route, String... names) { for (String n : names) routes.put(n, route); }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (ApiError e) {
            reply = Reply.json(e.http, e.body());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.json(500, new ApiError(500, "Server error: " + e).body());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(reply.body); }
    }

    private Reply dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String site = baseUrl();
        int sd = path.indexOf("sdapi/");
        Matcher m = API.matcher(path);
        String name;
        String apiBase;
        if (sd >= 0) {
            name = path.substring(sd).replaceAll("/+$", "");
            apiBase = site + path.substring(1, sd);
        } else if (m.matches()) {
            name = m.group(1);
            apiBase = site + path.substring(1, m.start(1));
        } else {
            String last = path.replaceAll("^.*/|\\.json$", "");
            if (method.equals("POST") && (routes.containsKey(last) || routes.containsKey("POST " + last))) {
                name = last;
                apiBase = site + "api/1/";
            } else {
                Req r = read(ex, method, path, site, site);
                synchronized (store) { return site(r, path); }
            }
        }
        Req r = read(ex, method, name, site, apiBase);
        Route route = routes.get(method + " " + name);
        if (route == null) route = routes.get(name);
        if (route == null && name.startsWith("sdapi/")) {
            for (Map.Entry<String, Route> e : routes.entrySet()) {
                String k = e.getKey();
                if (k.endsWith("*") && name.startsWith(k.substring(0, k.length() - 1))) { route = e.getValue(); break; }
            }
        }
        if (route == null) throw new ApiError(404, "Unknown API call: " + method + " " + name, 404, null);
        Object out;
        synchronized (store) { out = route.handle(r); }
        if (out instanceof Reply) return (Reply) out;
        JsonObject o = out == null ? new JsonObject() : (JsonObject) out;
        if (!name.startsWith("sdapi/")) {
            if (!o.has("status")) o.addProperty("status", "success");
            if (!o.has("lastrequest")) o.addProperty("lastrequest", String.valueOf(System.currentTimeMillis() / 1000));
        }
        return Reply.json(200, o);
    }

    private Reply site(Req r, String path) {
        if (path.startsWith("/img/")) return new Reply(200, "image/png", SitePages.png(path));
        return site.page(r, path.substring(1));
    }

    private static Req read(HttpExchange ex, String method, String name, String site, String apiBase) throws IOException {
        Req r = new Req(method, name, site, apiBase);
        ex.getRequestHeaders().forEach((k, v) -> { if (!v.isEmpty()) r.headers.put(k.toLowerCase(), v.get(0)); });
        form(r, ex.getRequestURI().getRawQuery());
        byte[] raw = readAll(ex.getRequestBody());
        if (raw.length == 0) return r;
        String type = r.header("content-type") == null ? "" : r.header("content-type").toLowerCase();
        String body = new String(raw, StandardCharsets.UTF_8);
        if (type.startsWith("multipart/")) {
            multipart(r, body, r.header("content-type").replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")); // the boundary keeps its case
            return r;
        }
        String trimmed = body.trim();
        if (trimmed.startsWith("{")) {
            // RetrofitFactory's interceptor may append "&name=value" pairs after a JSON body
            int end = trimmed.lastIndexOf("}&");
            String json = end < 0 ? trimmed : trimmed.substring(0, end + 1);
            r.json = JsonParser.parseString(json).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : r.json.entrySet()) {
                if (e.getValue().isJsonPrimitive()) r.add(e.getKey(), e.getValue().getAsString());
            }
            if (end >= 0) form(r, trimmed.substring(end + 2));
        } else {
            form(r, body);
        }
        return r;
    }

    private static void form(Req r, String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = dec(eq < 0 ? pair : pair.substring(0, eq));
            r.add(k, eq < 0 ? "" : dec(pair.substring(eq + 1)));
        }
    }

    private static void multipart(Req r, String body, String boundary) {
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, split));
            if (!nm.find()) continue;
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            r.add(nm.group(1), value);
        }
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
