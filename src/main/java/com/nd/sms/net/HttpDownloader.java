/*
 * Provides HTTP helpers: opening a connection through the system default proxy with 20-second
 * timeouts, fetching a body as text, saving a URL to a file, loading an image into a Drawable, and
 * checking for an active network. getURLConnection is the proxy-aware entry point shared by
 * FileDownloader and download. getInputStreamFromUrl and getDrawableFromUrl open connections
 * directly, without the proxy. Failures are mostly printed and turned into empty strings, null or
 * negative codes rather than thrown.
 */
package com.nd.sms.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Proxy;

import com.nd.util.FileUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader {
    private static final int CONNECTION_TIMEOUT = 1000 * 20;
    private static final int READ_TIMEOUT = 1000 * 20;

    /**
     * When android.net.Proxy reports a default host, the connection goes through an HTTP proxy at
     * that host and port; otherwise it connects directly. The connection is returned unconnected,
     * for the caller to connect or read.
     */
    public static HttpURLConnection getURLConnection(String url) throws IOException {
        HttpURLConnection urlCon = null;
        if (Proxy.getDefaultHost() != null) {
            java.net.Proxy p = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(
                    Proxy.getDefaultHost(), Proxy.getDefaultPort()));
            urlCon = (HttpURLConnection) new URL(url).openConnection(p);
        } else {
            urlCon = (HttpURLConnection) new URL(url).openConnection();
        }

        urlCon.setConnectTimeout(CONNECTION_TIMEOUT);
        urlCon.setReadTimeout(READ_TIMEOUT);

        return urlCon;
    }

    /**
     * Reads the body line by line and re-joins it with "\n", then drops the final newline, so
     * "a\r\nb" comes back as "a\nb". Any exception is printed, and whatever lines were read before
     * it are returned. An empty body or a failure before reading gives an empty string.
     */
    public String download(String urlStr) {
        StringBuffer sb = new StringBuffer();
        HttpURLConnection urlConn = null;
        try {
            urlConn = getURLConnection(urlStr);
            BufferedReader buffer = new BufferedReader(new InputStreamReader(
                    urlConn.getInputStream()));
            String l = null;
            while ((l = buffer.readLine()) != null) {
                sb.append(l).append("\n");
            }

            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (urlConn != null) {
                    urlConn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return sb.length() >= 1 ? sb.substring(0, sb.length() - 1) : "";
    }

    /**
     * Returns 1 when FileUtils reports the file already present, with no network access. Returns 0
     * after a successful write, and -1 when writing returns null or any exception occurs.
     */
    public int downFile(String urlStr, String filePath, String fileName) {
        InputStream inputStream = null;
        try {
            FileUtils fileUtils = new FileUtils();
            if (fileUtils.isFileExist(fileName, filePath)) {
                return 1;
            } else {
                inputStream = getInputStreamFromUrl(urlStr);

                File resultFile = fileUtils.write2SDFromInput(filePath, fileName, inputStream);
                if (resultFile == null) {
                    return -1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * The caller owns the returned stream and must close it; the connection is not disconnected
     * here.
     */
    public static InputStream getInputStreamFromUrl(String urlStr) throws MalformedURLException,
            IOException {
        URL url = new URL(urlStr);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

        urlConn.setConnectTimeout(CONNECTION_TIMEOUT);
        urlConn.setReadTimeout(READ_TIMEOUT);

        return urlConn.getInputStream();
    }

    public static Drawable getDrawableFromUrl(String urlString) {
        Drawable drawable = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();

            conn.setDoInput(true);

            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);

            conn.connect();

            is = conn.getInputStream();
            int length = conn.getContentLength();

            // Only a known length is read, so a response without Content-Length (-1) yields null.
            // It reads at most length bytes in 512-byte chunks, e.g. 1300 bytes as 512, 512 and
            // 276, with the buffer's initial capacity capped at 8192.
            if (length >= 0) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
                byte[] temp = new byte[512];
                int readLen = 0;
                int destPos = 0;
                while (destPos < length
                        && (readLen = is.read(temp, 0, Math.min(temp.length, length - destPos))) > 0) {
                    out.write(temp, 0, readLen);
                    destPos += readLen;
                }
                byte[] imgData = out.toByteArray();

                Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                drawable = new BitmapDrawable(bitmap);
            }

            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return drawable;
    }

    /**
     * True only when an active network exists and reports itself available.
     */
    public static boolean hasConnectNet(Context context) {
        android.net.ConnectivityManager connManager = (android.net.ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager.getActiveNetworkInfo() != null
                && connManager.getActiveNetworkInfo().isAvailable();
    }

}
