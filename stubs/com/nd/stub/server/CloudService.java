// Stand-in for the cloud backup API (GlobalUserInfo's v3.api.service.example and the other API
// bases, called through com.nd.sync.android.util.HttpToolkit), part of the replacement server (see
// ReplacementServer). JSON over HTTP, times in seconds. /user/check_91_sid.json signs a platform
// account (uid + session id) in and hands out an OAuth token; every other call is made for the
// account whose oauth_token its OAuth Authorization header carries (401 without one). Keeps per
// account (cloud.json): SMS and call-log backups per device in batches (/sms/* and /call_records/*:
// latest_history, backup_history, apply_batch_number, backup, backup_done, cancel_backup, restore)
// and the account's contacts (/contact/count, /contact.json, create_batch, update/<id>,
// destroy_batch, show_batch).
package com.nd.stub.server;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudService extends Service {
    private static final Pattern TOKEN = Pattern.compile("oauth_token=\"?([^\",&\\s]+)");
    private static final Pattern PIM = Pattern.compile("/(sms|call_records)/(\\w+)\\.json");
    private static final Pattern UPDATE = Pattern.compile("/contact/update/(\\d+)\\.json");
    private static final String[] NAME_KEYS = {"given_name", "family_name", "middle_name", "prefix", "suffix",
            "nickname", "note"};
    private final SecureRandom random = new SecureRandom();

    CloudService(ReplacementServer server) {
        super(server, "cloud");
    }

    @Override
    protected void seed() {
        data.put("nextUid", Long.valueOf(10001));
        data.put("nextBatch", Long.valueOf(1));
        map(data, "users");
        map(data, "tokens");
        map(data, "accounts");
    }

    @Override
    protected boolean serve(Request r) throws IOException {
        if (r.path.equals("/user/check_91_sid.json") && "POST".equals(r.method)) {
            login(r);
            return true;
        }
        Matcher pim = PIM.matcher(r.path);
        Matcher update = UPDATE.matcher(r.path);
        boolean contact = r.path.equals("/contact.json") || r.path.startsWith("/contact/");
        if (!pim.matches() && !contact) return false;
        String uin = account(r);
        if (uin == null) {
            r.json(401, obj("error", "invalid oauth_token"));
            return true;
        }
        Map<String, Object> acc = map(map(data, "accounts"), uin);
        if (pim.matches()) {
            pim(r, map(acc, pim.group(1)), pim.group(1).equals("sms") ? "sms" : "call", pim.group(2));
        } else if (r.path.equals("/contact/count.json")) {
            r.json(200, obj("all_count", Long.valueOf(maps(map(acc, "contacts"), "items").size())));
        } else if (r.path.equals("/contact.json")) {
            List<Object> out = new ArrayList<Object>();
            for (Map<String, Object> c : maps(map(acc, "contacts"), "items")) {
                out.add(obj("id", c.get("id"), "modified_at", c.get("modified_at"), "avatar", str(c.get("avatar"))));
            }
            r.json(200, out);
        } else if (r.path.equals("/contact/create_batch.json")) {
            createBatch(r, map(acc, "contacts"));
        } else if (update.matches()) {
            update(r, map(acc, "contacts"), num(update.group(1), -1));
        } else if (r.path.equals("/contact/destroy_batch.json")) {
            destroyBatch(r, map(acc, "contacts"));
        } else if (r.path.equals("/contact/show_batch.json")) {
            List<Object> out = new ArrayList<Object>();
            for (long id : ids(r)) {
                Map<String, Object> c = contact(map(acc, "contacts"), id);
                if (c != null) out.add(c);
            }
            r.json(200, out);
        } else {
            r.json(404, obj("error", "not found"));
        }
        return true;
    }

    // ---- sign-in ----

    private void login(Request r) throws IOException {
        Map<String, Object> body = r.jsonBody();
        String uin = str(body.get("uid")).trim();
        if (str(body.get("sid")).trim().isEmpty()) {
            r.json(400, obj("error", "Invalid SessionId"));
            return;
        }
        if (uin.isEmpty()) {
            r.json(400, obj("error", "uid required"));
            return;
        }
        Map<String, Object> user = map(map(data, "users"), uin);
        if (!user.containsKey("uid")) {
            long uid = num(data.get("nextUid"), 10001);
            data.put("nextUid", Long.valueOf(uid + 1));
            user.put("uid", Long.valueOf(uid));
        }
        if (body.get("device") instanceof Map) user.put("device", body.get("device"));
        String token = hex(16), secret = hex(16);
        map(data, "tokens").put(token, obj("uin", uin, "secret", secret, "consumer_key", str(body.get("consumer_key"))));
        save();
        r.json(200, obj("uid", str(user.get("uid")), "oauth_token", token, "oauth_token_secret", secret));
    }

    private String account(Request r) {
        String auth = r.header("Authorization");
        Matcher m = TOKEN.matcher(auth != null ? auth : "");
        String token = m.find() ? m.group(1) : null;
        if (token == null) {
            m = TOKEN.matcher(r.exchange.getRequestURI().getRawQuery() != null ? r.exchange.getRequestURI().getRawQuery() : "");
            token = m.find() ? m.group(1) : null;
        }
        if (token == null) return null;
        Object t = map(data, "tokens").get(URLDecoder.decode(token, StandardCharsets.UTF_8));
        return t instanceof Map ? str(((Map<?, ?>) t).get("uin")) : null;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    // ---- SMS and call-log backups: kind "sms" or "call" names the count keys ----

    private void pim(Request r, Map<String, Object> devices, String kind, String op) throws IOException {
        Map<String, Object> body = "GET".equals(r.method) ? obj() : r.jsonBody();
        String device = str(body.get("device_id"));
        if (op.equals("latest_history") || op.equals("backup_history")) {
            List<Map<String, Object>> done = new ArrayList<Map<String, Object>>();
            for (Map.Entry<String, Object> d : devices.entrySet()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> dev = (Map<String, Object>) d.getValue();
                Map<String, Object> latest = null;
                for (Map<String, Object> b : maps(dev, "batches")) {
                    if (!"done".equals(b.get("state"))) continue;
                    Map<String, Object> h = obj("backup_total_" + kind, Long.valueOf(list(b, "items").size()),
                            "batch_number", b.get("batch_number"), "dateline", b.get("dateline"), "device_id", d.getKey(),
                            "phone_model", str(dev.get("phone_model")), "device_alias", str(dev.get("device_alias")));
                    if (op.equals("backup_history")) done.add(h);
                    else if (latest == null || num(h.get("dateline"), 0) >= num(latest.get("dateline"), 0)) latest = h;
                }
                if (latest != null) done.add(latest);
            }
            done.sort((a, b) -> Long.compare(num(b.get("dateline"), 0), num(a.get("dateline"), 0)));
            long n = num(body.get("num"), 0);
            if (op.equals("backup_history") && n > 0 && done.size() > n) done = done.subList(0, (int) n);
            r.json(200, obj("backup", done));
            return;
        }
        if (device.isEmpty() && !op.equals("restore")) {
            r.json(400, obj("error", "device_id required"));
            return;
        }
        if (op.equals("apply_batch_number")) {
            Map<String, Object> dev = map(devices, device);
            dev.put("phone_model", str(body.get("phone_model")));
            for (Iterator<Map<String, Object>> it = maps(dev, "batches").iterator(); it.hasNext(); ) {
                if ("open".equals(it.next().get("state"))) it.remove(); // an earlier backup left unfinished
            }
            long n = num(data.get("nextBatch"), 1);
            data.put("nextBatch", Long.valueOf(n + 1));
            String batch = String.format("%08d", n);
            maps(dev, "batches").add(obj("batch_number", batch, "state", "open",
                    "total", Long.valueOf(num(body.get("total_" + kind), 0)), "items", new ArrayList<Object>()));
            save();
            r.json(200, obj("batch_number", batch));
            return;
        }
        String from = op.equals("restore") ? str(body.get("from_device_id")) : device;
        String number = str(body.get(op.equals("restore") ? "from_batch_number" : "batch_number"));
        Map<String, Object> batch = null;
        Object dev = devices.get(from);
        if (dev instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> d = (Map<String, Object>) dev;
            for (Map<String, Object> b : maps(d, "batches")) {
                if (number.equals(b.get("batch_number"))) batch = b;
            }
        }
        if (batch == null) {
            r.json(404, obj("error", "no such batch"));
            return;
        }
        List<Object> items = list(batch, "items");
        boolean open = "open".equals(batch.get("state"));
        switch (op) {
            case "backup": {
                if (!open) {
                    r.json(400, obj("error", "batch closed"));
                    return;
                }
                String idKey = kind.equals("sms") ? "message_id" : "call_id";
                List<String> have = new ArrayList<String>();
                for (Object o : items) have.add(str(((Map<?, ?>) o).get(idKey)));
                for (Object o : list(body, "data")) {
                    if (!(o instanceof Map)) continue;
                    Object id = ((Map<?, ?>) o).get(idKey);
                    if (id != null && have.contains(str(id))) continue; // a chunk sent again
                    items.add(o);
                    have.add(str(id));
                }
                save();
                r.json(200, obj("batch_number", number, "batch_total_" + kind, Long.valueOf(items.size())));
                return;
            }
            case "backup_done":
                if (open) {
                    batch.put("state", "done");
                    batch.put("dateline", Long.valueOf(now() / 1000));
                    save();
                }
                r.json(200, obj("backup_total_" + kind, Long.valueOf(items.size())));
                return;
            case "cancel_backup":
                if (!open) {
                    r.json(400, obj("error", "batch closed"));
                    return;
                }
                maps(map(devices, from), "batches").remove(batch);
                save();
                r.json(200, obj("batch_total_" + kind, Long.valueOf(items.size())));
                return;
            case "restore": {
                if (open) {
                    r.json(400, obj("error", "backup not finished"));
                    return;
                }
                long start = Math.max(0, num(body.get("start"), 0)), size = num(body.get("size"), 50);
                List<Object> slice = new ArrayList<Object>();
                for (long k = start; k < items.size() && k < start + size; k++) slice.add(items.get((int) k));
                r.json(200, obj("data", slice));
                return;
            }
            default:
                r.json(404, obj("error", "not found"));
        }
    }

    // ---- contacts ----

    private void createBatch(Request r, Map<String, Object> book) throws IOException {
        Object d = r.jsonBody().get("data");
        Map<String, Object> out = obj();
        if (d instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) d).entrySet()) {
                if (!(e.getValue() instanceof Map)) continue;
                @SuppressWarnings("unchecked")
                Map<String, Object> in = (Map<String, Object>) e.getValue();
                Map<String, Object> fields = fields(in);
                String key = canonical(fields);
                Map<String, Object> same = null;
                for (Map<String, Object> c : maps(book, "items")) {
                    if (key.equals(canonical(fields(map(c, "contact"))))) same = c;
                }
                if (same != null) {
                    out.put(str(e.getKey()), obj("status", 303L, "id", same.get("id"), "modified_at", same.get("modified_at")));
                    continue;
                }
                long id = num(book.get("nextId"), 1);
                book.put("nextId", Long.valueOf(id + 1));
                Map<String, Object> c = obj("id", Long.valueOf(id), "modified_at", Long.valueOf(now() / 1000),
                        "avatar", str(in.get("avatar")), "contact", fields);
                maps(book, "items").add(c);
                out.put(str(e.getKey()), obj("status", 201L, "id", c.get("id"), "modified_at", c.get("modified_at")));
            }
        }
        save();
        r.json(200, out);
    }

    private void update(Request r, Map<String, Object> book, long id) throws IOException {
        Map<String, Object> c = find(book, id);
        if (c == null) {
            r.json(409, obj("error", "contact " + id + " not found"));
            return;
        }
        Map<String, Object> in = r.jsonBody();
        c.put("contact", fields(in));
        if (in.containsKey("avatar")) c.put("avatar", str(in.get("avatar")));
        c.put("modified_at", Long.valueOf(Math.max(now() / 1000, num(c.get("modified_at"), 0) + 1)));
        save();
        r.json(200, obj("id", Long.valueOf(id), "modified_at", c.get("modified_at")));
    }

    private void destroyBatch(Request r, Map<String, Object> book) throws IOException {
        List<Object> out = new ArrayList<Object>();
        for (long id : ids(r)) {
            Map<String, Object> c = find(book, id);
            if (c != null) maps(book, "items").remove(c);
            out.add(obj("status", Long.valueOf(c != null ? 200 : 404), "id", Long.valueOf(id)));
        }
        save();
        r.json(200, out);
    }

    private List<Long> ids(Request r) throws IOException {
        List<Long> ids = new ArrayList<Long>();
        for (String s : str(r.jsonBody().get("ids")).split(",")) {
            long id = num(s, -1);
            if (id >= 0) ids.add(Long.valueOf(id));
        }
        return ids;
    }

    private static Map<String, Object> find(Map<String, Object> book, long id) {
        for (Map<String, Object> c : maps(book, "items")) {
            if (num(c.get("id"), -1) == id) return c;
        }
        return null;
    }

    /** A stored contact as the client reads it: its fields, every name key, id and modified_at. */
    private static Map<String, Object> contact(Map<String, Object> book, long id) {
        Map<String, Object> c = find(book, id);
        if (c == null) return null;
        Map<String, Object> out = obj();
        for (String k : NAME_KEYS) out.put(k, "");
        out.putAll(map(c, "contact"));
        out.put("id", c.get("id"));
        out.put("modified_at", c.get("modified_at"));
        out.put("avatar", str(c.get("avatar")));
        return out;
    }

    /** The contact's own fields: without the sync keys and the empty values. */
    private static Map<String, Object> fields(Map<String, Object> in) {
        Map<String, Object> out = obj();
        for (Map.Entry<String, Object> e : in.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (k.equals("id") || k.equals("modified_at") || k.equals("mode") || k.equals("avatar")) continue;
            if (v == null || "".equals(v) || (v instanceof List && ((List<?>) v).isEmpty())) continue;
            out.put(k, v);
        }
        return out;
    }

    /** Key-sorted JSON, so the same contact sent twice is known again. */
    @SuppressWarnings("unchecked")
    private static String canonical(Object v) {
        if (v instanceof Map) {
            Map<String, Object> sorted = new TreeMap<String, Object>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                sorted.put(e.getKey(), Json.parse(canonical(e.getValue())));
            }
            return Json.write(sorted);
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<Object>();
            for (Object o : (List<Object>) v) l.add(Json.parse(canonical(o)));
            return Json.write(l);
        }
        return Json.write(v instanceof Number ? str(v) : v);
    }

    // ---- what tests and later helpers read or arrange ----

    /** The finished backups ("sms" or "call_records") of an account: device_id, batch_number, items. */
    public synchronized List<Map<String, Object>> backups(String uin, String kind) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        Object acc = map(data, "accounts").get(uin);
        if (!(acc instanceof Map)) return out;
        @SuppressWarnings("unchecked")
        Map<String, Object> devices = map((Map<String, Object>) acc, kind);
        for (Map.Entry<String, Object> d : devices.entrySet()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> dev = (Map<String, Object>) d.getValue();
            for (Map<String, Object> b : maps(dev, "batches")) {
                if ("done".equals(b.get("state"))) {
                    out.add(obj("device_id", d.getKey(), "batch_number", b.get("batch_number"),
                            "items", new ArrayList<Object>(list(b, "items"))));
                }
            }
        }
        return out;
    }

    /** An account's contacts as show_batch gives them. */
    public synchronized List<Map<String, Object>> contacts(String uin) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        Map<String, Object> book = map(map(map(data, "accounts"), uin), "contacts");
        for (Map<String, Object> c : maps(book, "items")) out.add(contact(book, num(c.get("id"), -1)));
        return out;
    }

    /** Puts a contact (client JSON form) into an account's book, as another device would; returns its id. */
    public synchronized long putContact(String uin, Map<String, Object> contact) throws IOException {
        Map<String, Object> book = map(map(map(data, "accounts"), uin), "contacts");
        long id = num(book.get("nextId"), 1);
        book.put("nextId", Long.valueOf(id + 1));
        maps(book, "items").add(obj("id", Long.valueOf(id), "modified_at", Long.valueOf(now() / 1000),
                "avatar", "", "contact", fields(contact)));
        save();
        return id;
    }
}
