// Stand-in part of the replacement server of the app's *.example hosts (see ReplacementServer):
// the plain files of every host, kept under <dataDir>/www/<host>/<path>. Seeds the version and
// history text that UpdateVersion reads, the splash files LocalService checks and the web pages
// the toolbox and share dialog open. Other services write their files (skins, images, rings) here.
package com.nd.stub.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class FileService extends Service {
    public static final String VERSION_PATH = "/sms/version.txt";
    public static final String HISTORY_PATH = "/sms/ver_history.txt";
    public static final String SPLASH_VERSION_PATH = "/sms/splash_bg_version.txt";
    public static final String SPLASH_PATH = "/sms/splash_bg.png";

    FileService(ReplacementServer server) {
        super(server, "files");
    }

    @Override
    protected void seed() throws IOException {
        String u = ReplacementServer.UPDATE_HOST;
        write(u, VERSION_PATH, "1.1".getBytes(StandardCharsets.UTF_8));
        write(u, HISTORY_PATH, ("v1.1 更新内容:\n1. 新增在线铃声分类\n2. 短信广场支持订阅\n3. 修复若干问题")
                .getBytes(StandardCharsets.UTF_8));
        write(u, SPLASH_VERSION_PATH, "splash_2".getBytes(StandardCharsets.UTF_8));
        write(u, SPLASH_PATH, png(240, 400, 0x3F7FBF));
        page("events.example", "/i/index.shtml", "活动专区", "本期活动：转发祝福短信赢话费。");
        page("apps.example", "/View/SoftRecommend/Excellent.aspx", "精品软件", "精品软件推荐列表。");
        page("share.example", "/download.html", "下载", "扫描或点击下载短信客户端。");
        data.put("seeded", Long.valueOf(now()));
    }

    private void page(String host, String path, String title, String text) throws IOException {
        write(host, path, ("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** The file behind host + path (which must stay inside the host's folder). */
    public File file(String host, String path) {
        File root = new File(new File(server.dataDir(), "www"), host);
        File f = new File(root, path);
        try {
            if (!f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) return null;
        } catch (IOException e) {
            return null;
        }
        return f;
    }

    public void write(String host, String path, byte[] bytes) throws IOException {
        File f = file(host, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    @Override
    protected boolean serve(Request r) throws IOException {
        if (!"GET".equals(r.method) && !"HEAD".equals(r.method)) return false;
        File f = file(r.host, r.path);
        if (f == null || !f.isFile()) return false;
        r.send(200, type(f.getName()), Files.readAllBytes(f.toPath()));
        return true;
    }

    private static String type(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (name.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (name.contains(".htm") || name.endsWith(".aspx")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    // ---- small generated media for the seeds ----

    /** A plain one-colour PNG. */
    public static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Silent MPEG-1 layer III audio: frames of 417 bytes (128 kbit/s, 44.1 kHz, mono). */
    public static byte[] mp3(int frames) {
        byte[] b = new byte[frames * 417];
        for (int k = 0; k < frames; k++) {
            b[k * 417] = (byte) 0xFF;
            b[k * 417 + 1] = (byte) 0xFB;
            b[k * 417 + 2] = (byte) 0x90;
            b[k * 417 + 3] = (byte) 0xC4;
        }
        return b;
    }

    /** A package file: a zip naming the package it stands for. */
    public static byte[] zip(String entry, String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(out);
        z.putNextEntry(new ZipEntry(entry));
        z.write(text.getBytes(StandardCharsets.UTF_8));
        z.closeEntry();
        z.close();
        return out.toByteArray();
    }
}
