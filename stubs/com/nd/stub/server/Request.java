// Stand-in part: one HTTP request to the replacement server of the app's *.example hosts (see
// ReplacementServer), with its query, form or JSON body and the ways to answer it.
package com.nd.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Request {
    public final HttpExchange exchange;
    /** Host name without port, lower case. */
    public final String host;
    public final String method;
    public final String path;
    private final String rawQuery;
    private byte[] body;
    private boolean answered;

    Request(HttpExchange exchange) {
        this.exchange = exchange;
        String h = exchange.getRequestHeaders().getFirst("Host");
        if (h == null) h = "";
        int colon = h.lastIndexOf(':');
        if (colon > 0 && h.indexOf(']') < colon) h = h.substring(0, colon);
        this.host = h.toLowerCase(Locale.ROOT);
        this.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        this.path = exchange.getRequestURI().getPath();
        this.rawQuery = exchange.getRequestURI().getRawQuery();
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public byte[] body() throws IOException {
        if (body == null) {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            body = out.toByteArray();
        }
        return body;
    }

    public String bodyText() throws IOException {
        return new String(body(), charset());
    }

    /** The body as JSON; an empty or broken body gives an empty object. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> jsonBody() throws IOException {
        String t = bodyText().trim();
        try {
            Object o = t.isEmpty() ? null : Json.parse(t);
            if (o instanceof Map) return (Map<String, Object>) o;
        } catch (IllegalArgumentException e) {
            // answered as empty
        }
        return new LinkedHashMap<String, Object>();
    }

    /** Query parameters, then the url-encoded form of a POST body. */
    public Map<String, String> params() throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        decode(rawQuery, StandardCharsets.UTF_8, p);
        String type = header("Content-Type");
        if ("POST".equals(method) && (type == null || type.toLowerCase(Locale.ROOT).contains("form"))) {
            decode(new String(body(), charset()), charset(), p);
        }
        return p;
    }

    private Charset charset() {
        String type = header("Content-Type");
        if (type != null) {
            int k = type.toLowerCase(Locale.ROOT).indexOf("charset=");
            if (k >= 0) {
                try {
                    return Charset.forName(type.substring(k + 8).replace("\"", "").split(";")[0].trim());
                } catch (RuntimeException e) {
                    // falls back to UTF-8
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static void decode(String s, Charset cs, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, cs), URLDecoder.decode(v, cs));
        }
    }

    public boolean answered() {
        return answered;
    }

    public void send(int code, String type, byte[] data) throws IOException {
        answered = true;
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(method);
        exchange.sendResponseHeaders(code, head || data.length == 0 ? -1 : data.length);
        if (!head && data.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        }
        exchange.close();
    }

    public void text(int code, String text) throws IOException {
        send(code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public void json(int code, Object value) throws IOException {
        send(code, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    public void xml(int code, String xml) throws IOException {
        send(code, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }
}
