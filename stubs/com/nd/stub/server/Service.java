// Stand-in part: base of each service of the replacement server of the app's *.example hosts (see
// ReplacementServer). A service keeps its state in <dataDir>/<name>.json and seeds it there when
// the file is missing.
package com.nd.stub.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Service {
    protected final ReplacementServer server;
    private final File file;
    protected Map<String, Object> data;

    protected Service(ReplacementServer server, String name) {
        this.server = server;
        this.file = new File(server.dataDir(), name + ".json");
    }

    /** Loads the store, or seeds a new one. Called once by the server before it listens. */
    @SuppressWarnings("unchecked")
    synchronized void open() throws IOException {
        if (file.exists()) {
            data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } else {
            data = new LinkedHashMap<String, Object>();
            seed();
            save();
        }
    }

    /** Fills a new store (and writes the files it serves). */
    protected abstract void seed() throws IOException;

    /** Answers the request, or returns false when the path is not this service's. */
    protected abstract boolean serve(Request r) throws IOException;

    protected synchronized void save() throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        Files.write(tmp.toPath(), Json.write(data).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    // ---- small helpers over the JSON store ----

    /** Wall-clock milliseconds (taken from java.time so a test's fake clock does not reach it). */
    protected static long now() {
        return Instant.now().toEpochMilli();
    }

    @SuppressWarnings("unchecked")
    protected static List<Object> list(Map<String, Object> m, String key) {
        Object o = m.get(key);
        if (!(o instanceof List)) {
            o = new ArrayList<Object>();
            m.put(key, o);
        }
        return (List<Object>) o;
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> map(Map<String, Object> m, String key) {
        Object o = m.get(key);
        if (!(o instanceof Map)) {
            o = new LinkedHashMap<String, Object>();
            m.put(key, o);
        }
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> maps(Map<String, Object> m, String key) {
        return (List<Map<String, Object>>) (List<?>) list(m, key);
    }

    protected static long num(Object o, long dflt) {
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof String) {
            try {
                return Long.parseLong(((String) o).trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }
        return dflt;
    }

    protected static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    protected static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int k = 0; k + 1 < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    /** The page pNo (from 1) of size pSize of a list; an empty list past the end. */
    protected static <T> List<T> page(List<T> all, long pNo, long pSize) {
        if (pNo < 1) pNo = 1;
        if (pSize < 1) pSize = 10;
        long from = (pNo - 1) * pSize;
        if (from >= all.size()) return new ArrayList<T>();
        return new ArrayList<T>(all.subList((int) from, (int) Math.min(all.size(), from + pSize)));
    }
}
