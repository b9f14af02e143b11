/*
 * Sends GET or POST requests through HttpURLConnection, with parameters form-encoded by
 * encodeParams, and reads the whole response as text. Both doGet and doPost go through request,
 * which owns the connection and always disconnects it. I/O failures are turned into a -1 status
 * instead of exceptions, while a charset the JVM doesn't know is thrown to the caller as
 * IllegalArgumentException while the parameters are encoded.
 */
package com.nd.sms.net;

import com.nd.sms.holders.StringHolder;
import com.nd.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP requests with form parameters. Each returns the HTTP status, or -1 when no answer
 * came; the body goes into result.value and the reason of a failure into errMsg.value.
 */
public class HttpRequestProxy {

    private static final String TAG = "HttpRequestProxy";

    /**
     * Timeouts in milliseconds: 15 s to connect and 30 s for each read.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    /** GET with the parameters in the query string. */
    public static int doGet(String url, Map<String, Object> params, String charset,
            StringHolder result, StringHolder errMsg) {
        String query = encodeParams(params, charset);
        if (query.length() > 0) {
            url = url + (url.indexOf('?') == -1 ? "?" : "&") + query;
        }
        return request("GET", url, null, charset, result, errMsg);
    }

    /** POST with the parameters as a url-encoded form. */
    public static int doPost(String url, Map<String, Object> params, String charset,
            StringHolder result, StringHolder errMsg) {
        // encodeParams never returns null, so POST always writes a body, possibly of zero length.
        return request("POST", url, encodeParams(params, charset), charset, result, errMsg);
    }

    private static int request(String method, String url, String form, String charset,
            StringHolder result, StringHolder errMsg) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod(method);
            if (form != null) {
                // An unknown charset throws UnsupportedEncodingException here, which is an
                // IOException, so the call returns -1.
                byte[] body = form.getBytes(charset);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=" + charset);
                // The exact body length is set before the output stream is opened, so the body is
                // sent with a Content-Length header.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = conn.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which can be null; the
            // text is then "".
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : readAll(in, charset);
            if (result != null) {
                result.value = text;
            }
            // Any status other than 200, even another 2xx, fills errMsg, but the body is still
            // stored and the status returned.
            if (status != HttpURLConnection.HTTP_OK && errMsg != null) {
                errMsg.value = status + " " + conn.getResponseMessage();
            }
            return status;
        } catch (IOException e) {
            Log.e(TAG, method + " " + url, e);
            if (errMsg != null) {
                errMsg.value = e.toString();
            }
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String encodeParams(Map<String, Object> params, String charset) {
        StringBuilder sb = new StringBuilder();
        // A null map gives "", so doGet leaves the URL unchanged.
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                Object value = entry.getValue();
                // A null value gives "key="; pairs follow the map's iteration order.
                sb.append(URLEncoder.encode(entry.getKey(), charset)).append('=')
                        .append(URLEncoder.encode(value == null ? "" : String.valueOf(value),
                                charset));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalArgumentException(charset, e);
        }
        return sb.toString();
    }

    /**
     * Collects every byte before decoding, so multi-byte characters split across 4 KB reads still
     * decode correctly; the stream is closed even on failure.
     */
    private static String readAll(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString(charset);
        } finally {
            in.close();
        }
    }
}
