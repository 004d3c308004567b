package com.renveno.meghavani.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Minimal image loader for avatars: a small thread pool plus an in-memory
 * LRU cache keyed by URL.
 */
public final class AvatarLoader {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // Cache up to ~4 MB of decoded avatars (sized in kilobytes).
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(4 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount() / 1024;
                }
            };

    private AvatarLoader() {}

    /**
     * Load {@code url} into {@code into}. Safe to call with a null url (loads nothing). The
     * ImageView's tag is set to the url so a recycled view doesn't get a stale image applied on
     * callback.
     */
    public static void load(String url, ImageView into) {
        // The tag is set before the null check and the cache lookup, so any earlier fetch for
        // this view is ignored when it completes.
        into.setTag(url);
        if (url == null) return;
        Bitmap cached = CACHE.get(url);
        if (cached != null) {
            into.setImageBitmap(cached);
            return;
        }
        // On a miss the view keeps its current image until the fetch succeeds.
        POOL.execute(() -> {
            Bitmap bmp = fetch(url);
            // A failed fetch caches nothing, so the next load of the same url tries the network
            // again.
            if (bmp == null) return;
            CACHE.put(url, bmp);
            MAIN.post(() -> {
                // Only applies if the view still wants this url; the bitmap stays cached either
                // way.
                if (url.equals(into.getTag())) into.setImageBitmap(bmp);
            });
        });
    }

    public static void evictAll() { CACHE.evictAll(); }

    private static Bitmap fetch(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            // Any status other than 200, redirects included, counts as failure.
            if (c.getResponseCode() != 200) return null;
            try (InputStream is = new BufferedInputStream(c.getInputStream())) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = is.read(chunk)) > 0) buf.write(chunk, 0, n);
                byte[] bytes = buf.toByteArray();
                // Returns null when the bytes cannot be decoded, which load treats as a failed
                // fetch.
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
