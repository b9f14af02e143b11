// Stand-in for the app's channel report server (R.string.chanel_url, called by
// com.nd.ws.utils.ChanelUtil), part of the replacement server (see ReplacementServer). GET with
// mt=4, qt=601, mobilekey, sign (MD5 of mobilekey + the shared salt), pid, ver, chl; keeps each
// device's last report and its count in channel.json; answers XML whose first <code> is 0 when
// the report is taken.
package com.nd.stub.server;

import java.io.IOException;
import java.util.Map;

public class ChannelService extends Service {
    public static final String PATH = "/Channel.ashx";
    public static final String SIGN_SALT = "SIGN_SALT_PLACEHOLDER";

    ChannelService(ReplacementServer server) {
        super(server, "channel");
    }

    @Override
    protected void seed() {
        map(data, "devices");
    }

    @Override
    protected boolean serve(Request r) throws IOException {
        if (!r.path.equalsIgnoreCase(PATH)) return false;
        Map<String, String> p = r.params();
        String key = str(p.get("mobilekey"));
        int code;
        String msg;
        if (!"4".equals(p.get("mt")) || !"601".equals(p.get("qt"))) {
            code = 2;
            msg = "unknown request";
        } else if (key.isEmpty() || !WebService.md5(key + SIGN_SALT).equalsIgnoreCase(str(p.get("sign")))) {
            code = 1;
            msg = "sign error";
        } else {
            Map<String, Object> dev = map(map(data, "devices"), key);
            dev.put("count", num(dev.get("count"), 0) + 1);
            dev.put("pid", str(p.get("pid")));
            dev.put("ver", str(p.get("ver")));
            dev.put("chl", str(p.get("chl")));
            dev.put("time", Long.valueOf(now()));
            save();
            code = 0;
            msg = "ok";
        }
        r.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><code>" + code + "</code><msg>" + msg
                + "</msg></result>");
        return true;
    }

    /** How many reports a device (its mobilekey) has made. */
    public synchronized long reports(String mobilekey) {
        Object dev = map(data, "devices").get(mobilekey);
        return dev instanceof Map ? num(((Map<?, ?>) dev).get("count"), 0) : 0;
    }
}
