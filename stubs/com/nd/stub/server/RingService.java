// Stand-in for the app's online ring server (R.string.net_ring_url, net_ring_category_url: called
// by NetRingListActivity and NetRingCategoryDetailActivity), part of the replacement server (see
// ReplacementServer). GET with mt=8 and act: 510 newest, 511 top (most downloaded), 512 featured,
// each paged by pi (from 1); 513 the categories, each with its listTags (tagName, url) whose URLs
// answer the same lists within the category. Lists answer {"Result":{"atLastPage","items"}}, an
// item being {id, name ("author title"), size, previewUrl, downloadUrl}. Downloads of the ring
// files are counted (ring.json); the files are under www/ring.service.example/ring/files.
package com.nd.stub.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RingService extends Service {
    public static final String LIST_PATH = "/RingList.ashx";
    public static final String CATEGORY_PATH = "/RingCategory.ashx";
    public static final int PAGE_SIZE = 10;
    static final String BASE = "http://" + ReplacementServer.RING_HOST;
    private static final String[][] TAGS = {{"jp", "精品铃声"}, {"new", "最近更新"}, {"top", "排行榜"}};
    private static final Pattern CATEGORY_LIST = Pattern.compile("/ring/category/(\\d+)/(jp|new|top)");
    private static final Pattern FILE = Pattern.compile("/ring/(files|preview)/(\\d+)\\.mp3");

    RingService(ReplacementServer server) {
        super(server, "ring");
    }

    @Override
    protected boolean serve(Request r) throws IOException {
        Map<String, String> p = r.params();
        Matcher file = FILE.matcher(r.path);
        if (file.matches()) {
            Map<String, Object> ring = ring(num(file.group(2), -1));
            File f = server.files().file(r.host, "/ring/files/" + file.group(2) + ".mp3");
            if (ring == null || f == null || !f.isFile()) return false;
            if (file.group(1).equals("files") && "GET".equals(r.method)) {
                ring.put("downloads", num(ring.get("downloads"), 0) + 1);
                save();
            }
            r.send(200, "audio/mpeg", Files.readAllBytes(f.toPath()));
            return true;
        }
        Matcher cat = CATEGORY_LIST.matcher(r.path);
        String act = str(p.get("act"));
        if (!r.path.equalsIgnoreCase(LIST_PATH) && !r.path.equalsIgnoreCase(CATEGORY_PATH) && !cat.matches()) return false;
        if (!"8".equals(p.get("mt"))) {
            r.text(400, "mt");
            return true;
        }
        if (cat.matches()) {
            String order = cat.group(2).equals("jp") ? "512" : cat.group(2).equals("new") ? "510" : "511";
            r.json(200, list(order, num(cat.group(1), -1), num(p.get("pi"), 1)));
        } else if (act.equals("513")) {
            r.json(200, obj("Result", categories()));
        } else if (act.equals("510") || act.equals("511") || act.equals("512")) {
            r.json(200, list(act, 0, num(p.get("pi"), 1)));
        } else {
            r.text(400, "act");
        }
        return true;
    }

    /** A page of rings (all, or of category cid) in the order the act names. */
    private Map<String, Object> list(String act, long cid, long pi) {
        List<Map<String, Object>> rings = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> ring : maps(data, "rings")) {
            if (cid != 0 && num(ring.get("cid"), 0) != cid) continue;
            if (act.equals("512") && !Boolean.TRUE.equals(ring.get("featured"))) continue;
            rings.add(ring);
        }
        Comparator<Map<String, Object>> byId = Comparator.comparingLong(m -> num(m.get("id"), 0));
        if (act.equals("510")) {
            rings.sort(Comparator.comparingLong((Map<String, Object> m) -> -num(m.get("added"), 0)).thenComparing(byId));
        } else if (act.equals("511")) {
            rings.sort(Comparator.comparingLong((Map<String, Object> m) -> -num(m.get("downloads"), 0)).thenComparing(byId));
        } else {
            rings.sort(byId);
        }
        List<Object> items = new ArrayList<Object>();
        for (Map<String, Object> ring : page(rings, pi, PAGE_SIZE)) {
            long id = num(ring.get("id"), 0);
            File f = server.files().file(ReplacementServer.RING_HOST, "/ring/files/" + id + ".mp3");
            items.add(obj("id", id, "name", ring.get("name"), "size", Long.valueOf(f.length()),
                    "previewUrl", BASE + "/ring/preview/" + id + ".mp3", "downloadUrl", BASE + "/ring/files/" + id + ".mp3"));
        }
        boolean last = Math.max(pi, 1) * PAGE_SIZE >= rings.size();
        return obj("Result", obj("atLastPage", Boolean.valueOf(last), "items", items));
    }

    private List<Object> categories() {
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> c : maps(data, "categories")) {
            long id = num(c.get("id"), 0);
            int count = 0;
            for (Map<String, Object> ring : maps(data, "rings")) {
                if (num(ring.get("cid"), 0) == id) count++;
            }
            List<Object> tags = new ArrayList<Object>();
            for (String[] tag : TAGS) {
                if (list(c, "tags").contains(tag[0])) {
                    tags.add(obj("tagName", tag[1], "url", BASE + "/ring/category/" + id + "/" + tag[0]));
                }
            }
            out.add(obj("categoryid", id, "count", Long.valueOf(count), "icon", BASE + "/ring/images/category_" + id + ".png",
                    "name", c.get("name"), "summary", c.get("summary"), "listTags", tags));
        }
        return out;
    }

    private Map<String, Object> ring(long id) {
        for (Map<String, Object> ring : maps(data, "rings")) {
            if (num(ring.get("id"), -1) == id) return ring;
        }
        return null;
    }

    /** How often a ring file was downloaded. */
    public synchronized long downloads(long ringId) {
        Map<String, Object> ring = ring(ringId);
        return ring == null ? -1 : num(ring.get("downloads"), 0);
    }

    @Override
    protected void seed() throws IOException {
        Object[][] cats = {{1L, "流行", "时下流行的短信铃声", "jp,new,top"}, {2L, "搞笑", "逗趣的来信提示", "jp,new,top"},
                {3L, "自然", "来自大自然的声音", "new,top"}};
        List<Object> categories = list(data, "categories");
        FileService files = server.files();
        for (Object[] c : cats) {
            List<Object> tags = new ArrayList<Object>();
            for (String t : ((String) c[3]).split(",")) tags.add(t);
            categories.add(obj("id", c[0], "name", c[1], "summary", c[2], "tags", tags));
            files.write(ReplacementServer.RING_HOST, "/ring/images/category_" + c[0] + ".png",
                    FileService.png(48, 48, 0x26A69A + 0x202000 * ((Long) c[0]).intValue()));
        }
        String[][] rings = {{"1", "小雨 清晨"}, {"1", "阿杰 晚风"}, {"1", "林夕 远方"}, {"1", "小雨 雨后"}, {"1", "阿杰 星光"},
                {"2", "开心果 来短信啦"}, {"2", "开心果 主人快看"}, {"2", "大嘴 嘀嘀嘀"}, {"2", "大嘴 有人找你"},
                {"3", "自然之声 鸟鸣"}, {"3", "自然之声 溪流"}, {"3", "自然之声 海浪"}, {"3", "自然之声 风铃"}, {"3", "自然之声 雨滴"}};
        List<Object> list = list(data, "rings");
        long t = now();
        for (int k = 0; k < rings.length; k++) {
            long id = k + 1;
            list.add(obj("id", id, "cid", Long.valueOf(rings[k][0]), "name", rings[k][1],
                    "featured", Boolean.valueOf(k % 3 != 2), "downloads", Long.valueOf((k * 53) % 17),
                    "added", Long.valueOf(t - ((k * 5) % 14) * 3600 * 1000L)));
            files.write(ReplacementServer.RING_HOST, "/ring/files/" + id + ".mp3", FileService.mp3(3 + k % 4));
        }
    }
}
