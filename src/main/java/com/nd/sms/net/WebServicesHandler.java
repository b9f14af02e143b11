/*
 * Sends named actions to one fixed web-service endpoint as signed POST parameters through
 * HttpRequestProxy.doPost. query hands back the raw response text and execute reads that text as
 * an integer flag. prepareParameters builds the parameter map that both of them post. Any status
 * other than HTTP 200 gives null from query and false from execute.
 */
package com.nd.sms.net;

import com.nd.sms.holders.StringHolder;
import com.nd.util.Md5;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebServicesHandler {
    public static final String WEBSERVICES_URL = "http://sms-service.example/Handler/SmsWebServices.ashx";
    
    private static final String SECRET_KEY = "YOUR_SECRET_KEY";
    
    public static String query(String action, LinkedHashMap<String, Object> params) {
        StringHolder result = new StringHolder();
        StringHolder msg = new StringHolder();
        // doPost fills result with the response body and returns the HTTP status; msg is filled
        // but never read here.
        int state = HttpRequestProxy.doPost(WEBSERVICES_URL, prepareParameters(action, params), "UTF-8",
                result, msg);
        if (state == HttpURLConnection.HTTP_OK) {
            return result.value;
        }
        return null;
    }
    
    public static boolean execute(String action, LinkedHashMap<String, Object> params) {
        StringHolder result = new StringHolder();
        StringHolder msg = new StringHolder();
        int state = HttpRequestProxy.doPost(WEBSERVICES_URL, prepareParameters(action, params), "UTF-8",
                result, msg);
        if (state == HttpURLConnection.HTTP_OK) {
            // The body must be a plain integer such as "1" or "0"; any other text, or a null body,
            // makes Integer.valueOf throw NumberFormatException out of this method.
            return Integer.valueOf(result.value).intValue() == 1;
        }
        return false;
    }
    
    private static Map<String, Object> prepareParameters(String action,
            LinkedHashMap<String, Object> params) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("action", action);
        if (params != null) {
            // This runs after "action" is put, so a params key named "action" replaces the action
            // argument.
            parameters.putAll(params);
        }

        // Check code: MD5 of all parameter values concatenated with the secret key
        String md5String = "";
        // Only the values of params count, in the LinkedHashMap's insertion order; the action name
        // is not included. For example, {a=1, b=xy} hashes "1xy" plus the key, and a null value
        // adds the text "null".
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                md5String += String.valueOf(entry.getValue());
            }
        }
        md5String = Md5.getMD5Str32(md5String + SECRET_KEY);
        parameters.put("chkcode", md5String);
        return parameters;
    }
}
