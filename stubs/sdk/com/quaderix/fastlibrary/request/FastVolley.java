/*
 * Stand-in for FastVolley of the in-house FastLibrary (not served; only its request and widget
 * parts are in the tree): the app-wide Volley request queue and image loader.
 */
package com.quaderix.fastlibrary.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

public class FastVolley {
    private static RequestQueue queue;
    private static ImageLoader imageLoader;

    public static void init(Context context) {
        init(context, 5 * 1024 * 1024, 40 * 1024 * 1024, null);
    }

    public static synchronized void init(Context context, int memoryCacheBytes, int diskCacheBytes, BaseHttpStack stack) {
        if (queue != null) queue.stop();
        queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley"), diskCacheBytes),
                new BasicNetwork(stack != null ? stack : new HurlStack()));
        queue.start();
        final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(memoryCacheBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return bitmaps.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                bitmaps.put(url, bitmap);
            }
        });
    }

    public static boolean isAvailable() {
        return queue != null;
    }

    public static <T> Request<T> queueRequest(Request<T> request) {
        return queue.add(request);
    }

    public static void cancelRequestByTag(Object tag) {
        if (queue != null && tag != null) queue.cancelAll(tag);
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }
}
