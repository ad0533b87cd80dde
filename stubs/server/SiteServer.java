// Stands in for the site's app endpoints (api.Api): POST / takes the push token cookie, POST
// /api/push/open/ takes a push open; both answer {"success":<success>}. /api/basket/, /api/order/
// and /api/client/ are the old shop's API (shop, see ShopApi); any other path 404.
// Each call received is recorded. Tests start it on 127.0.0.1 (port 0) and set the system
// property site.url to url().
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SiteServer implements AutoCloseable {
    /** One request as received: method, path, headers and the query and form parameters. */
    public static final class Call {
        public final String method, path;
        public final Headers headers;
        public final Map<String, String> params;

        Call(String method, String path, Headers headers, Map<String, String> params) {
            this.method = method; this.path = path; this.headers = headers; this.params = params;
        }
    }

    public final List<Call> calls = new CopyOnWriteArrayList<>();
    /** What the endpoints answer in "success"; a test may set false. */
    public volatile boolean success = true;
    public final ShopApi shop;
    private final HttpServer http;

    public SiteServer() throws IOException {
        shop = new ShopApi();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        byte[] form = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) ShopApi.parseMultipart(form, type, params);
        else parse(new String(form, StandardCharsets.UTF_8), params);
        calls.add(new Call(ex.getRequestMethod(), path, ex.getRequestHeaders(), params));
        String shopAnswer = shop.answer(path, params);
        boolean known = shopAnswer != null || "POST".equals(ex.getRequestMethod())
                && (path.equals("/") || path.equals("/api/push/open/"));
        byte[] body = (shopAnswer != null ? shopAnswer : known ? "{\"success\":" + success + "}" : "{}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(known ? 200 : 404, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
