// Stand-in for the app's remote servers (the *.example hosts the code names, which can't be had):
// one small HTTP server on this machine that does their work from a store of its own in a data
// folder. The code's hosts reach it with no change to the code: stubs/hosts maps each of them to
// 127.0.0.1 and the JVM is started with -Djdk.net.hosts.file=stubs/hosts; the URLs carry no port,
// so it listens on port 80.
//
// Hosts and services:
//   sms-service.example          WebService (SmsWebServices.ashx actions) + skin/banner/icon files
//   m.service.example            version, history and splash files (FileService)
//   feedback.service.example     FeedbackService
//   stat.service.example         ChannelService
//   ring.service.example         RingService (act 510-513, ring files)
//   v3.api.service.example (and the other cloud API bases)   CloudService
//   events.example, apps.example, share.example              web pages (FileService)
//
// By hand: java -cp target/classes com.nd.stub.server.ReplacementServer [port] [dataDir]
package com.nd.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReplacementServer {
    public static final String WEB_SERVICE_HOST = "sms-service.example";
    public static final String UPDATE_HOST = "m.service.example";
    public static final String FEEDBACK_HOST = "feedback.service.example";
    public static final String CHANNEL_HOST = "stat.service.example";
    public static final String RING_HOST = "ring.service.example";
    public static final String[] CLOUD_HOSTS = {"v3.api.service.example", "api.simulate.service.example",
            "api.internal.example"};
    public static final String[] PAGE_HOSTS = {"events.example", "apps.example", "share.example"};

    private final File dataDir;
    private final Map<String, Service> routes = new LinkedHashMap<String, Service>();
    private HttpServer http;
    private ExecutorService pool;

    private FileService files;
    private WebService webService;
    private FeedbackService feedback;
    private ChannelService channel;
    private RingService rings;
    private CloudService cloud;

    private ReplacementServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Opens (or seeds) the stores in dataDir and listens on port (0 picks a free one). */
    public static ReplacementServer start(int port, File dataDir) throws IOException {
        dataDir.mkdirs();
        ReplacementServer s = new ReplacementServer(dataDir);
        s.files = new FileService(s);
        s.webService = new WebService(s);
        s.feedback = new FeedbackService(s);
        s.channel = new ChannelService(s);
        s.rings = new RingService(s);
        s.cloud = new CloudService(s);
        s.route(UPDATE_HOST, s.files);
        for (String h : PAGE_HOSTS) s.route(h, s.files);
        s.route(WEB_SERVICE_HOST, s.webService);
        s.route(FEEDBACK_HOST, s.feedback);
        s.route(CHANNEL_HOST, s.channel);
        s.route(RING_HOST, s.rings);
        for (String h : CLOUD_HOSTS) s.route(h, s.cloud);
        for (Service svc : new Service[] {s.files, s.webService, s.feedback, s.channel, s.rings, s.cloud}) {
            svc.open();
        }
        s.listen(port);
        return s;
    }

    /** Adds or replaces the service of a host (a service may serve several). */
    public void route(String host, Service service) {
        routes.put(host, service);
    }

    private void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(new Request(exchange));
            }
        });
        http.start();
    }

    private void dispatch(Request r) throws IOException {
        try {
            Service s = routes.get(r.host);
            boolean done = false;
            if (s != null) {
                synchronized (s) {
                    done = s.serve(r);
                }
            }
            if (!done && s != files) {
                synchronized (files) {
                    done = files.serve(r);
                }
            }
            if (!done && !r.answered()) r.text(404, "not found: " + r.host + r.path);
        } catch (RuntimeException e) {
            if (!r.answered()) r.text(500, String.valueOf(e));
        } finally {
            r.exchange.close();
        }
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public File dataDir() {
        return dataDir;
    }

    public FileService files() {
        return files;
    }

    public WebService webService() {
        return webService;
    }

    public FeedbackService feedback() {
        return feedback;
    }

    public ChannelService channel() {
        return channel;
    }

    public RingService rings() {
        return rings;
    }

    public CloudService cloud() {
        return cloud;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File dir = new File(args.length > 1 ? args[1] : "target/server-data");
        ReplacementServer s = start(port, dir);
        System.out.println("replacement server on 127.0.0.1:" + s.port() + ", data in " + dir.getAbsolutePath());
    }
}
