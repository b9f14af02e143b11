/*
 * Wraps one shared AndroidHttpClient for GET, form POST, file download and multipart upload. Text
 * responses are decoded by the shared sResponseHandler. get and post throw network errors to the
 * caller, while download and upload log them and return false or null. getHttpClient creates the
 * client on first use. shutdownConnection closes it and clears the field, so the next call builds
 * a fresh client. getParamsList turns each parameter map into name/value pairs for query strings
 * and form bodies.
 */
package com.nd.sms.net.http;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.nd.sms.MmsConfig;
import com.nd.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public class HttpUtils {
    private final static String TAG = "HttpUtils";
    
    private final static String CHARSET_DEFAULT = "UTF-8";
    
    private static AndroidHttpClient sHttpClient;
    
    /**
     * Decodes the body with the charset declared by the entity, or UTF-8 if none is declared; a
     * response without an entity yields null. The status code is not checked, so error pages come
     * back as ordinary strings.
     */
    private static ResponseHandler<String> sResponseHandler = new ResponseHandler<String>() {
        public String handleResponse(final HttpResponse response) throws ClientProtocolException,
                IOException {
            String result = null;
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                String charset = EntityUtils.getContentCharSet(entity);
                if (charset == null) {
                    charset = CHARSET_DEFAULT;
                }
                result = new String(EntityUtils.toByteArray(entity), charset);
            }
            return result;
        }
    };
    
    /**
     * Synchronized together with shutdownConnection so that creation and closing cannot
     * interleave; the user agent from MmsConfig is read only once, when the client is created.
     */
    public synchronized static HttpClient getHttpClient() {
        if (sHttpClient == null) {
            String userAgent = MmsConfig.getUserAgent();
            sHttpClient = AndroidHttpClient.newInstance(userAgent);
            HttpProtocolParams.setContentCharset(sHttpClient.getParams(), CHARSET_DEFAULT);
        }
        return sHttpClient;
    }
    
    private HttpUtils() {
    }
    
    public static String get(String url) throws ClientProtocolException, IOException {
        return get(url, null);
    }
    
    public static String get(String url, Map<String, String> params) throws ClientProtocolException,
            IOException {
        // A null or empty URL returns null and sends no request.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        
        // getParamsList returns null for a null or empty map, so the URL is then left unchanged.
        List<NameValuePair> qparams = getParamsList(params);
        if (qparams != null && qparams.size() > 0) {
            String formatParams = URLEncodedUtils.format(qparams, CHARSET_DEFAULT);
            if (url.indexOf("?") < 0) {
                url += ("?" + formatParams);
            } else {
                url = url.substring(0, url.indexOf("?") + 1) + formatParams;
            }
        }
        
        HttpClient httpclient = getHttpClient();
        HttpGet hg = new HttpGet(url);
        return httpclient.execute(hg, sResponseHandler);
    }
    
    public static String post(String url, Map<String, String> params)
            throws ClientProtocolException, IOException {
        if (TextUtils.isEmpty(url)) {
            return null;
        }


        HttpClient httpclient = getHttpClient();
        List<NameValuePair> pairs = getParamsList(params);
        // With no parameters the request still carries an empty UTF-8 form body.
        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
                pairs != null ? pairs : new ArrayList<NameValuePair>(), CHARSET_DEFAULT);
        HttpPost hp = new HttpPost(url);
        hp.setEntity(formEntity);
        return httpclient.execute(hp, sResponseHandler);
    }

    public static boolean download(String url, String dest) {
        return download(url, dest, null);
    }

    /**
     * Returns true only on an HTTP 200 response with an entity whose content was fully copied to
     * dest; any other status, a missing entity or any exception gives false. Query parameters are
     * merged into the URL the same way as in get.
     */
    public static boolean download(String url, String dest, Map<String, String> params) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(dest)) {
            return false;
        }

        List<NameValuePair> qparams = getParamsList(params);
        if (qparams != null && qparams.size() > 0) {
            String formatParams = URLEncodedUtils.format(qparams, CHARSET_DEFAULT);
            if (url.indexOf("?") < 0) {
                url += ("?" + formatParams);
            } else {
                url = url.substring(0, url.indexOf("?") + 1) + formatParams;
            }
        }

        HttpClient httpclient = getHttpClient();
        HttpGet hg = new HttpGet(url);
        try {
            HttpResponse response = httpclient.execute(hg);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    FileOutputStream outputStream = null;
                    InputStream inputStream = null;
                    try {
                        File file = new File(dest);
                        outputStream = new FileOutputStream(file);
                        inputStream = entity.getContent();

                        // Copies the body in 1024-byte chunks until read signals end of stream
                        // with -1.
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }

                        outputStream.flush();
                        outputStream.close();
                        inputStream.close();

                        return true;
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                Log.e(TAG, "http download close error", e);
                            }
                        }
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                Log.e(TAG, "http download close error", e);
                            }
                        }
                        // Consuming the entity releases the underlying connection back to the
                        // shared client.
                        entity.consumeContent();
                    }
                }
            } else if (response.getEntity() != null) {
                // The body of a non-200 response is drained too, so its connection is also
                // released.
                response.getEntity().consumeContent();
            }
        } catch (Exception e) {
            Log.e(TAG, "http download error", e);
        }

        return false;
    }
    
    /**
     * Posts a browser-compatible multipart body made of UTF-8 text parts from params and file
     * parts from files, which maps each field name to a local file path. Returns the decoded
     * response, or null for an empty URL or a protocol or I/O error.
     */
    public static String upload(String url, Map<String, String> params, Map<String, String> files) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> mapEntry : params.entrySet()) {
                try {
                    // A text part whose body cannot be built is logged and left out, and the
                    // upload goes on without it.
                    StringBody sb = new StringBody(mapEntry.getValue(), Charset.forName(CHARSET_DEFAULT));
                    entity.addPart(mapEntry.getKey(), sb);
                } catch (IllegalCharsetNameException e) {
                    Log.e(TAG, "upload", e);
                } catch (UnsupportedCharsetException e) {
                    Log.e(TAG, "upload", e);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "upload", e);
                }
            }
        }
        
        if (files != null && files.size() > 0) {
            for (Map.Entry<String, String> mapEntry : files.entrySet()) {
                FileBody fb = new FileBody(new File(mapEntry.getValue()));
                entity.addPart(mapEntry.getKey(), fb);
            }
        }
        
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        HttpClient httpClient = getHttpClient();
        String result = null;
        try {
            result = httpClient.execute(post, sResponseHandler);
        } catch (ClientProtocolException e) {
            Log.e(TAG, "upload", e);
        } catch (IOException e) {
            Log.e(TAG, "upload", e);
        }
        return result;
    }
    
    /**
     * Calling this when no client exists does nothing.
     */
    public synchronized static void shutdownConnection() {
        if (sHttpClient != null) {
            sHttpClient.close();
            sHttpClient = null;
        }
    }
    
    /**
     * Returns null rather than an empty list for a null or empty map, which callers test to skip
     * the query string; pair order follows the map's iteration order.
     */
    private static List<NameValuePair> getParamsList(Map<String, String> paramsMap) {
        if (paramsMap == null || paramsMap.size() == 0) {
            return null;
        }
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> map : paramsMap.entrySet()) {
            params.add(new BasicNameValuePair(map.getKey(), map.getValue()));
        }
        
        return params;
    }
}
