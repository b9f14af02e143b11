/*
 * Loads images from URLs off the calling thread and keeps them in two caches: in memory as soft
 * references keyed by URL, and on disk as files in the app cache directory. loadDrawable checks
 * the memory cache first and calls back at once on a hit. On a miss it queues a pool task that
 * calls loadImageFromUrl, stores any non-null result, and posts the result back through a Handler.
 * That Handler is built on the caller's thread, so a miss must be requested from a thread with a
 * Looper. getCachedDrawable reads only the memory cache.
 */
package com.nd.sms.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.nd.sms.net.http.HttpUtils;
import com.nd.util.Md5;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncImageLoader {
    private static final String TAG = "AsyncImageLoader";
    /**
     * Soft references let the garbage collector reclaim images under memory pressure; a cleared
     * entry stays in the map and simply causes a reload on the next request.
     */
    private HashMap<String, SoftReference<Drawable>> mImageCache;

    private ThreadPoolExecutor mExecutor;
    private BlockingQueue<Runnable> mTaskQueue;

    /**
     * Lazy singleton guarded by the class lock; the constructor is public, so separately built
     * instances get their own cache and pool.
     */
    public static synchronized AsyncImageLoader getInstance() {
        if (sIntance == null) {
            sIntance = new AsyncImageLoader();
        }

        return sIntance;
    }

    public AsyncImageLoader() {
        mImageCache = new HashMap<String, SoftReference<Drawable>>();
        mTaskQueue = new ArrayBlockingQueue<Runnable>(20);
        // One core thread, at most five; extra threads start only once the 20-slot queue is full
        // and die after 180 s idle. When the queue is full and all five threads are busy, the
        // oldest queued task is dropped, and its callback never runs.
        mExecutor = new ThreadPoolExecutor(1, 5, 180, TimeUnit.SECONDS, mTaskQueue, new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    public void loadDrawable(final Context context, final String imageUrl, final ImageCallback imageCallback) {
        synchronized (mImageCache) {
            if (mImageCache.containsKey(imageUrl)) {
                SoftReference<Drawable> softReference = mImageCache.get(imageUrl);
                Drawable drawable = softReference.get();
                if (drawable != null) {
                    imageCallback.imageLoaded(drawable, imageUrl);
                    return;
                }
            }
        }
        // Created only on a cache miss, so a hit never needs a Looper; the message lands on the
        // thread that called loadDrawable.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
            }
        };

        mExecutor.execute(new Runnable() {
            public void run() {
                Drawable drawable = loadImageFromUrl(context, imageUrl);
                if (drawable != null) {
                    synchronized (mImageCache) {
                        mImageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
                    }
                }
                // The drawable may be null when the download or decode failed, and the callback
                // then receives null.
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);
            }
        });
    }

    public static Drawable loadImageFromUrl(Context context, String url) {
        if (url == null) {
            return null;
        }
        Drawable d = null;
        String fileName = "";
        if (url != null && url.length() != 0) {
            int i = url.lastIndexOf("/");
            fileName = Md5.getMD5Str16(url) + "_" + url.substring(i + 1);
        }
        // Reached only for an empty URL, which then uses the digest alone as its name.
        if (TextUtils.isEmpty(fileName)) {
            fileName = Md5.getMD5Str16(url);
        }
        String currentPath = context.getCacheDir() + "/" + fileName;
        File file = new File(currentPath);
        if (!file.exists()) {
            if (HttpUtils.download(url, currentPath)) {
                d = Drawable.createFromPath(currentPath);
            }
        } else {
            d = Drawable.createFromPath(file.toString());
        }
        return d;
    }

    private static AsyncImageLoader sIntance;

    /**
     * Returns null when the URL was never loaded or its image has been collected; it never starts
     * a download.
     */
    public Drawable getCachedDrawable(String url) {
        SoftReference<Drawable> softReference = null;
        synchronized (mImageCache) {
            softReference = mImageCache.get(url);
        }
        Drawable drawable = null;
        if (softReference != null) {
            drawable = softReference.get();
        }
        return drawable;
    }

    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable, String imageUrl);
    }

}
