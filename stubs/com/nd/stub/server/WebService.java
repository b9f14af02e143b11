// Stand-in for the app's SMS web service (http://sms-service.example/Handler/SmsWebServices.ashx,
// called by com.nd.sms.net.WebServicesHandler), part of the replacement server (see
// ReplacementServer). Form POST with "action", the call's parameters and "chkcode" (MD5 of the
// parameter values in the caller's order + the shared key); answers JSON arrays, or "1"/"0" for
// the counting actions. Works over its own store (webservice.json): message categories and
// messages, forwards (for the rankings), skins with their download counts, banners and each
// device's subscriptions. The skin, banner and icon files are served from www/sms-service.example.
package com.nd.stub.server;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class WebService extends Service {
    public static final String PATH = "/Handler/SmsWebServices.ashx";
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";
    /** LocalService's system messages come from this category. */
    public static final int SYSTEM_CATEGORY = 63;
    private static final String BASE = "http://" + ReplacementServer.WEB_SERVICE_HOST;
    private static final long DAY = 24L * 3600 * 1000;

    /** The order in which each action's callers put their parameters (the chkcode's order). */
    protected static final Map<String, String[]> ORDER = new HashMap<String, String[]>();
    static {
        String[] list = {"cId", "pNo", "pSize", "sType"};
        for (String a : new String[] {"FindReMessageList", "FindRandomReMessageList", "FindMessageRankingList",
                "FindMessageList", "FindRandomMessageList"}) {
            ORDER.put(a, list);
        }
        ORDER.put("FindSkinListV2", new String[] {"pId", "cId", "pNo", "pSize", "sType"});
        ORDER.put("DownloadSkinNum", new String[] {"skinId"});
        ORDER.put("FindBannerList", new String[] {"pNo", "pSize"});
        ORDER.put("FindMsCategoryList", new String[] {"pid"});
        ORDER.put("FindRssCategoryList", new String[] {"imsei"});
        ORDER.put("FindRssMessageList", new String[] {"imsei", "cId"});
        ORDER.put("AddRssMessage", new String[] {"imsei", "cid"});
        ORDER.put("BatchRssMessage", new String[] {"imsei", "cid"});
        ORDER.put("SendMessageNum", new String[] {"smsId"});
    }

    WebService(ReplacementServer server) {
        super(server, "webservice");
    }

    @Override
    protected boolean serve(Request r) throws IOException {
        if (!r.path.equalsIgnoreCase(PATH)) return false;
        Map<String, String> p = r.params();
        String action = p.get("action");
        if (action == null || !ORDER.containsKey(action)) {
            r.text(400, "unknown action: " + action);
        } else if (!chkcode(action, p, false).equalsIgnoreCase(str(p.get("chkcode")))
                && !chkcode(action, p, true).equalsIgnoreCase(str(p.get("chkcode")))) {
            r.text(403, "chkcode error");
        } else {
            r.send(200, "text/plain; charset=utf-8", answer(action, p).getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }

    /**
     * MD5 of the parameter values in caller order + key. A parameter not sent counts as "null";
     * with emptyAsNull an empty one too (the client signs a null value as "null" but sends it empty).
     */
    protected static String chkcode(String action, Map<String, String> p, boolean emptyAsNull) {
        StringBuilder sb = new StringBuilder();
        for (String k : ORDER.get(action)) {
            if (action.equals("FindMsCategoryList") && !p.containsKey(k)) continue; // sent with no pid
            String v = p.get(k);
            sb.append(v == null || (emptyAsNull && v.isEmpty()) ? "null" : v);
        }
        return md5(sb.append(SECRET_KEY).toString());
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The body of the answer to a checked request. */
    protected String answer(String action, Map<String, String> p) throws IOException {
        long pNo = num(p.get("pNo"), 1), pSize = num(p.get("pSize"), 15);
        long cId = num(p.get("cId"), 0);
        String imsei = str(p.get("imsei"));
        switch (action) {
            case "FindSkinListV2":
                return Json.write(skinPage(num(p.get("pId"), 7), num(p.get("sType"), 1), pNo, pSize));
            case "DownloadSkinNum": {
                Map<String, Object> skin = byId(maps(data, "skins"), num(p.get("skinId"), -1));
                if (skin == null) return "0";
                skin.put("downloads", num(skin.get("downloads"), 0) + 1);
                save();
                return "1";
            }
            case "FindBannerList": {
                List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
                List<Map<String, Object>> banners = new ArrayList<Map<String, Object>>(maps(data, "banners"));
                banners.sort(Comparator.comparingLong((Map<String, Object> b) -> -num(b.get("id"), 0)));
                for (Map<String, Object> b : page(banners, pNo, pSize)) {
                    out.add(obj("Id", b.get("id"), "Url", b.get("url"), "ImageUrl", b.get("image"),
                            "Content", b.get("content")));
                }
                return Json.write(out);
            }
            case "FindReMessageList":
            case "FindRandomReMessageList":
            case "FindMessageList":
            case "FindRandomMessageList":
            case "FindMessageRankingList":
                return Json.write(messagePage(action, cId, num(p.get("sType"), 1), pNo, pSize));
            case "FindMsCategoryList": {
                List<Object> out = new ArrayList<Object>();
                long pid = num(p.get("pid"), -1);
                for (Map<String, Object> c : maps(data, "categories")) {
                    long cp = num(c.get("pid"), 0);
                    if (pid == -1 ? cp != 0 : cp == pid) out.add(category(c));
                }
                return Json.write(out);
            }
            case "FindRssCategoryList": {
                List<Object> out = new ArrayList<Object>();
                for (Object id : subscriptions(imsei)) {
                    Map<String, Object> c = byId(maps(data, "categories"), num(id, -1));
                    if (c != null) out.add(category(c));
                }
                return Json.write(out);
            }
            case "FindRssMessageList":
                return Json.write(rssMessages(imsei, cId));
            case "AddRssMessage": {
                long cid = num(p.get("cid"), -1);
                if (!isPlazaCategory(cid)) return "0";
                List<Object> subs = subscriptions(imsei);
                if (!subs.contains(Long.valueOf(cid))) subs.add(Long.valueOf(cid));
                save();
                return "1";
            }
            case "BatchRssMessage": {
                Set<Object> ids = new LinkedHashSet<Object>();
                for (String s : str(p.get("cid")).split(",")) {
                    if (s.trim().isEmpty()) continue;
                    long cid = num(s, -1);
                    if (!isPlazaCategory(cid)) return "0";
                    ids.add(Long.valueOf(cid));
                }
                List<Object> subs = subscriptions(imsei);
                subs.clear();
                subs.addAll(ids);
                save();
                return "1";
            }
            case "SendMessageNum": {
                long id = num(p.get("smsId"), -1);
                if (byId(maps(data, "messages"), id) == null) return "0";
                list(data, "forwards").add(obj("id", Long.valueOf(id), "time", Long.valueOf(now())));
                save();
                return "1";
            }
            default:
                return "";
        }
    }

    private List<Object> skinPage(long pId, long sType, long pNo, long pSize) {
        List<Map<String, Object>> skins = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> s : maps(data, "skins")) {
            if (num(s.get("pId"), 7) == pId) skins.add(s);
        }
        if (sType == 2) {
            skins.sort(Comparator.comparingLong((Map<String, Object> s) -> -num(s.get("downloads"), 0))
                    .thenComparingLong(s -> num(s.get("id"), 0)));
        } else {
            skins.sort(Comparator.comparingLong((Map<String, Object> s) -> -num(s.get("added"), 0)));
        }
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> s : page(skins, pNo, pSize)) {
            long id = num(s.get("id"), 0);
            out.add(obj("SkinId", id, "EnTitle", s.get("enTitle"), "Title", s.get("title"),
                    "IconUrl", BASE + "/images/skin_" + id + "_icon.png",
                    "ViewImage", BASE + "/images/skin_" + id + "_view.png",
                    "FileUrl", BASE + "/skins/" + s.get("enTitle") + ".apk",
                    "DownNumber", s.get("downloads"), "Author", s.get("author"), "Price", s.get("price")));
        }
        return out;
    }

    private List<Object> messagePage(String action, long cId, long sType, long pNo, long pSize) {
        List<Map<String, Object>> msgs = new ArrayList<Map<String, Object>>();
        boolean recommended = action.contains("ReMessage");
        for (Map<String, Object> m : maps(data, "messages")) {
            long mc = num(m.get("cid"), 0);
            if (cId == 0 ? !isPlazaCategory(mc) : mc != cId) continue;
            if (recommended && num(m.get("recommend"), 0) != 1) continue;
            msgs.add(m);
        }
        final Map<Long, Long> total = forwardCounts(0);
        if (action.equals("FindMessageRankingList")) {
            long window = sType == 2 ? DAY : sType == 3 ? 7 * DAY : sType == 4 ? 30 * DAY : 0;
            final Map<Long, Long> inWindow = forwardCounts(window);
            msgs.sort(Comparator.comparingLong((Map<String, Object> m) -> -count(inWindow, m))
                    .thenComparingLong(m -> -count(total, m)).thenComparingLong(m -> num(m.get("id"), 0)));
        } else if (action.contains("Random")) {
            // a fresh order each day, kept from page to page
            msgs.sort(Comparator.comparingLong((Map<String, Object> m) -> num(m.get("id"), 0)));
            Collections.shuffle(msgs, new Random(now() / DAY * 31 + cId));
        } else {
            msgs.sort(Comparator.comparingLong((Map<String, Object> m) -> -num(m.get("id"), 0)));
        }
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> m : page(msgs, pNo, pSize)) out.add(message(m, count(total, m)));
        return out;
    }

    /** For each subscribed category (or just cId), its message of the day. */
    private List<Object> rssMessages(String imsei, long cId) {
        List<Object> out = new ArrayList<Object>();
        final Map<Long, Long> total = forwardCounts(0);
        for (Object sub : subscriptions(imsei)) {
            long cid = num(sub, -1);
            if (cId != 0 && cid != cId) continue;
            List<Map<String, Object>> msgs = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> m : maps(data, "messages")) {
                if (num(m.get("cid"), 0) == cid) msgs.add(m);
            }
            if (msgs.isEmpty()) continue;
            Map<String, Object> m = msgs.get((int) ((now() / DAY) % msgs.size()));
            out.add(message(m, count(total, m)));
        }
        return out;
    }

    private Map<String, Object> message(Map<String, Object> m, long forwards) {
        Map<String, Object> c = byId(maps(data, "categories"), num(m.get("cid"), 0));
        Map<String, Object> o = obj("SmsId", m.get("id"), "SmsContent", m.get("content"),
                "SendNumber", Long.valueOf(forwards), "IsRecommend", m.get("recommend"));
        o.putAll(category(c != null ? c : obj("id", m.get("cid"), "name", "")));
        return o;
    }

    private static Map<String, Object> category(Map<String, Object> c) {
        return obj("CategoryId", c.get("id"), "CategoryName", c.get("name"),
                "IconUrl", BASE + "/images/category_" + c.get("id") + ".png");
    }

    private Map<Long, Long> forwardCounts(long window) {
        Map<Long, Long> counts = new HashMap<Long, Long>();
        long from = window == 0 ? Long.MIN_VALUE : now() - window;
        for (Map<String, Object> f : maps(data, "forwards")) {
            if (num(f.get("time"), 0) < from) continue;
            Long id = Long.valueOf(num(f.get("id"), 0));
            counts.put(id, counts.getOrDefault(id, 0L) + 1);
        }
        return counts;
    }

    private static long count(Map<Long, Long> counts, Map<String, Object> m) {
        return counts.getOrDefault(Long.valueOf(num(m.get("id"), 0)), 0L);
    }

    private boolean isPlazaCategory(long cid) {
        Map<String, Object> c = byId(maps(data, "categories"), cid);
        return c != null && num(c.get("pid"), 0) != 0;
    }

    private List<Object> subscriptions(String imsei) {
        return list(map(data, "subscriptions"), imsei);
    }

    private static Map<String, Object> byId(List<Map<String, Object>> l, long id) {
        for (Map<String, Object> m : l) {
            if (num(m.get("id"), Long.MIN_VALUE) == id) return m;
        }
        return null;
    }

    // ---- what tests and later helpers read ----

    /** How often a message was forwarded (SendMessageNum). */
    public synchronized long forwards(long smsId) {
        Long n = forwardCounts(0).get(Long.valueOf(smsId));
        return n == null ? 0 : n;
    }

    /** The category ids a device (imsei) is subscribed to. */
    public synchronized List<Long> subscribed(String imsei) {
        List<Long> out = new ArrayList<Long>();
        for (Object o : subscriptions(imsei)) out.add(Long.valueOf(num(o, 0)));
        return out;
    }

    /** A skin's download count (DownloadSkinNum). */
    public synchronized long skinDownloads(long skinId) {
        Map<String, Object> s = byId(maps(data, "skins"), skinId);
        return s == null ? -1 : num(s.get("downloads"), 0);
    }

    // ---- seed ----

    @Override
    protected void seed() throws IOException {
        String[][] cats = {
                {"1", "4", "幽默笑话"}, {"2", "4", "爱情短信"}, {"3", "4", "友情短信"}, {"4", "4", "励志短信"},
                {"5", "5", "新年祝福"}, {"6", "5", "生日祝福"}, {"7", "5", "节日问候"},
                {String.valueOf(SYSTEM_CATEGORY), "0", "系统消息"}};
        String[][] texts = {
                {"老师问：“你为什么上课睡觉？”学生答：“因为下课要玩。”", "我不是胖，只是对地球的吸引力比较大。",
                        "早上照镜子，发现自己又帅了，吓得我赶紧又睡了。", "减肥第一天，晚饭只吃了一点点——一点点火锅，一点点烧烤。",
                        "钱不是问题，问题是没钱。"},
                {"想你的时候，连风都是甜的。", "我的世界很小，小到只装得下你。", "今晚月色很美，适合想你。",
                        "愿有岁月可回首，且以深情共白头。", "遇见你，是我这辈子最美的意外。"},
                {"朋友不在多，知心就好；问候不在长，真心就好。", "天冷了，记得添衣，别让牵挂你的人担心。", "好久不见，有空一起喝杯茶吧！",
                        "人生得一知己足矣，谢谢你一直在。", "一条短信，带去我最真的问候：最近还好吗？"},
                {"不怕走得慢，就怕停下来。", "每一个不曾起舞的日子，都是对生命的辜负。", "今天的努力，是明天的底气。",
                        "路虽远，行则将至；事虽难，做则必成。", "相信自己，你比想象中更强大。"},
                {"新年到，祝你身体健康，万事如意，阖家欢乐！", "辞旧迎新，愿你新的一年心想事成，财源滚滚。",
                        "爆竹声声辞旧岁，祝福条条迎新春。新年快乐！", "新春佳节，送你一份好运，祝你步步高升。",
                        "新年新气象，愿你笑口常开，好运连连。活动详情 http://events.example/i/index.shtml"},
                {"祝你生日快乐，愿你的每一天都像今天一样灿烂！", "又长大一岁啦，愿你永远年轻，永远热泪盈眶。", "生日快乐！愿所有的美好都如约而至。",
                        "今天是你的生日，送你一个大大的蛋糕和满满的祝福。", "岁岁平安，年年如意，生日快乐！"},
                {"中秋月圆人团圆，祝你中秋快乐！", "端午安康，愿粽子甜甜，生活美满。", "国庆长假，祝你玩得开心，一路平安。",
                        "元宵佳节，愿你的生活像汤圆一样甜蜜圆满。", "七夕快乐，愿有情人终成眷属。"},
                {"【短信】欢迎使用短信客户端，工具箱里有更多好玩的功能。", "【短信】短信广场上线订阅功能，每天为你推送喜欢的短信。"}};
        int[] colors = {0xE57373, 0xF06292, 0x64B5F6, 0x81C784, 0xFFB74D, 0xBA68C8, 0x4DB6AC, 0x90A4AE};
        long t = now();
        FileService files = server.files();
        String host = ReplacementServer.WEB_SERVICE_HOST;
        List<Object> categories = list(data, "categories"), messages = list(data, "messages");
        List<Object> forwards = list(data, "forwards");
        long id = 1;
        for (int c = 0; c < cats.length; c++) {
            long cid = Long.parseLong(cats[c][0]);
            categories.add(obj("id", cid, "pid", Long.valueOf(cats[c][1]), "name", cats[c][2]));
            files.write(host, "/images/category_" + cid + ".png", FileService.png(48, 48, colors[c]));
            for (int k = 0; k < texts[c].length; k++, id++) {
                boolean plaza = cid != SYSTEM_CATEGORY;
                messages.add(obj("id", id, "cid", cid, "content", texts[c][k],
                        "recommend", Long.valueOf(plaza && k < 3 ? 1 : 0)));
                if (!plaza) continue;
                // some forwards of the past month, week and day, so the rankings differ
                for (int n = 0; n < (id * 7) % 5; n++) forwards.add(obj("id", id, "time", t - 20 * DAY));
                for (int n = 0; n < (id * 3) % 4; n++) forwards.add(obj("id", id, "time", t - 3 * DAY));
                if (id % 6 == 0) forwards.add(obj("id", id, "time", t - 2 * 3600 * 1000L));
            }
        }
        String[][] skins = {
                {"7", "blue", "蓝色海洋"}, {"7", "pink", "粉红回忆"}, {"7", "green", "清新绿叶"}, {"7", "black", "酷黑"},
                {"7", "orange", "活力橙"}, {"7", "purple", "紫色梦幻"}, {"7", "sky", "晴空"}, {"7", "wood", "木纹"},
                {"7", "star", "星空"}, {"7", "candy", "糖果"},
                {"8", "popblue", "蓝色弹窗"}, {"8", "poppink", "粉色弹窗"}, {"8", "popgreen", "绿色弹窗"}};
        int[] skinColors = {0x1E88E5, 0xEC407A, 0x43A047, 0x212121, 0xFB8C00, 0x8E24AA, 0x29B6F6, 0x8D6E63,
                0x283593, 0xFF80AB, 0x1565C0, 0xD81B60, 0x2E7D32};
        List<Object> skinList = list(data, "skins");
        for (int k = 0; k < skins.length; k++) {
            long sid = 101 + k;
            String en = skins[k][1];
            String pkg = (skins[k][0].equals("8") ? "com.nd.sms.style.smspopup." : "com.nd.sms.style.") + en;
            skinList.add(obj("id", sid, "pId", Long.valueOf(skins[k][0]), "enTitle", en, "title", skins[k][2],
                    "author", "主题工坊", "price", Double.valueOf(k == 3 ? 2.0 : 0.0),
                    "downloads", Long.valueOf((k * 37) % 11 * 10), "added", Long.valueOf(t - k * DAY)));
            files.write(host, "/skins/" + en + ".apk", FileService.zip("AndroidManifest.xml",
                    "<manifest package=\"" + pkg + "\"/>"));
            files.write(host, "/images/skin_" + sid + "_view.png", FileService.png(120, 200, skinColors[k]));
            files.write(host, "/images/skin_" + sid + "_icon.png", FileService.png(48, 48, skinColors[k]));
        }
        List<Object> banners = list(data, "banners");
        banners.add(obj("id", 1L, "url", "http://apps.example/View/SoftRecommend/Excellent.aspx",
                "image", BASE + "/images/banner_1.png", "content", "精品软件"));
        banners.add(obj("id", 2L, "url", "http://events.example/i/index.shtml",
                "image", BASE + "/images/banner_2.png", "content", "活动专区"));
        files.write(host, "/images/banner_1.png", FileService.png(320, 50, 0x5C6BC0));
        files.write(host, "/images/banner_2.png", FileService.png(320, 50, 0xEF5350));
        map(data, "subscriptions");
    }
}
