package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Request/answer plumbing shared by the endpoint handlers: form parsing and typed answers. */
final class Http {
    private Http() {}

    /** One endpoint file of the backend (action.php, sms.php, ...). */
    interface Handler {
        Reply handle(Req req);
    }

    /** A parsed request: method, path, form fields (POST body and query string), caller address. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> params;
        final String ip;

        Req(String method, String path, Map<String, String> params, String ip) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.ip = ip;
        }

        /** A field's value, "" when absent. */
        String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        /** The first present field of several spellings (userName / username ...). */
        String any(String... names) {
            for (String n : names) if (params.containsKey(n)) return params.get(n);
            return "";
        }

        boolean has(String name) { return params.containsKey(name); }

        long num(String name, long def) {
            try {
                return Long.parseLong(p(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        String action() { return p("action"); }
    }

    /** An answer: status, content type, body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        /** Plain text, as the app's StringRequest listeners compare it ("ok", "error" ...). */
        static Reply text(String s) {
            return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        /** A JSON object or array. */
        static Reply json(Object v) {
            return new Reply(200, "application/json; charset=utf-8", Json.write(v).getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(String s) {
            return new Reply(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Reply bytes(String type, byte[] b) { return new Reply(200, type, b); }

        static Reply notFound() {
            return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static Req read(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) parseForm(q, params);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            if (ct == null || ct.toLowerCase().contains("x-www-form-urlencoded") || ct.toLowerCase().startsWith("text/")) {
                parseForm(body, params);
            }
        }
        String ip = ex.getRemoteAddress() == null ? "" : ex.getRemoteAddress().getAddress().getHostAddress();
        return new Req(ex.getRequestMethod().toUpperCase(), ex.getRequestURI().getPath(), params, ip);
    }

    /** application/x-www-form-urlencoded, UTF-8 (Volley's getParams encoding). */
    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException bad) {
                into.put(k, v);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, Reply r) throws IOException {
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(r.status, head || r.body.length == 0 ? -1 : r.body.length);
        if (!head && r.body.length > 0) ex.getResponseBody().write(r.body);
        ex.close();
    }

    static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : (s == null ? "" : s).toCharArray()) {
            switch (c) {
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '&' -> sb.append("&amp;");
                case '"' -> sb.append("&quot;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
