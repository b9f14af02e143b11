// Stand-in for the app's feedback server (R.string.feedback_url), part of the replacement server
// (see ReplacementServer). Takes the fields of com.nd.sms.util.FeedBackModel as query or form
// parameters (itemcode, account, usercontact, bugcontent, phoneversion, softversion, imsi, imei,
// sign, pt, format), checks the sign (MD5 of itemcode/imsi/imei/account/phoneversion/softversion,
// a missing field counting as "null") and keeps each report in feedback.json. Answers JSON
// {"Code","Result","ErrorDesc"}: Code "0" when the report is taken.
package com.nd.stub.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedbackService extends Service {
    public static final String PATH = "/FeedBack.ashx";

    FeedbackService(ReplacementServer server) {
        super(server, "feedback");
    }

    @Override
    protected void seed() {
        list(data, "reports");
    }

    @Override
    protected boolean serve(Request r) throws IOException {
        if (!r.path.equalsIgnoreCase(PATH)) return false;
        Map<String, String> p = r.params();
        String signed = field(p, "itemcode") + "/" + field(p, "imsi") + "/" + field(p, "imei") + "/"
                + field(p, "account") + "/" + field(p, "phoneversion") + "/" + field(p, "softversion");
        String error = null;
        if (str(p.get("bugcontent")).trim().isEmpty()) {
            error = "反馈内容不能为空";
        } else if (!WebService.md5(signed).equalsIgnoreCase(str(p.get("sign")))) {
            error = "签名错误";
        }
        if (error != null) {
            r.json(200, obj("Code", "1", "Result", "", "ErrorDesc", error));
            return true;
        }
        Map<String, Object> report = obj("time", Long.valueOf(now()));
        report.putAll(p);
        list(data, "reports").add(report);
        save();
        r.json(200, obj("Code", "0", "Result", "反馈已收到，谢谢您的支持！", "ErrorDesc", ""));
        return true;
    }

    private static String field(Map<String, String> p, String k) {
        return p.containsKey(k) ? p.get(k) : "null";
    }

    /** The reports taken so far, oldest first (each with the parameters it was sent with). */
    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> reports() {
        return new ArrayList<Map<String, Object>>((List<Map<String, Object>>) (List<?>) list(data, "reports"));
    }
}
