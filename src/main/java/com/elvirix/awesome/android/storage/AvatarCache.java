/*
 * Keeps avatar bitmaps in a memory-bounded LRU map keyed by the avatar URL and fills an ImageView
 * from it or starts a download. getAvatar builds the URL from the client's customer, host and port
 * with defaults, and either shows a cached bitmap or runs AvatarDownloadTask with this cache. A
 * null bitmap is stored as a shared placeholder so a failed lookup is remembered and not
 * downloaded again. Reads and writes lock on the cache object.
 */
package com.elvirix.awesome.android.storage;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import androidx.collection.LruCache;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.protocol.PTTAddress;

import java.util.concurrent.RejectedExecutionException;

/**
 * In-memory cache for avatar bitmaps.
 */
public class AvatarCache {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Capacity and entry sizes are both in kilobytes.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * 4 bytes, so sizeOf counts it as 0 KB and it never pushes real avatars out.
     */
    private Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    public AvatarCache() {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // For example a 256 MB heap gives 262144 KB, so the cache holds up to 32768 KB; a 100x100
        // ARGB_8888 avatar (40000 bytes) counts as 39 KB.
        final int cacheSize = maxMemory / 8;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Measured in kilobytes to match the cache size.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Null keys are ignored; the recursive call for a null bitmap re-enters the same monitor,
     * which Java allows for the holding thread.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key == null) return;

        synchronized (mMemoryCache) {
            if (bitmap == null) {
                //if no avatar received, store a placeholder so it's not requested again
                addBitmapToMemoryCache(key, placeholder);
            } else {
                mMemoryCache.put(key, bitmap);
            }
        }
    }

    /**
     * Returns null for a null key or a missing or evicted entry.
     */
    private Bitmap getBitmapFromMemCache(String key) {
        if (key == null) return null;

        synchronized (mMemoryCache) {
            return mMemoryCache.get(key);
        }
    }

    public void getAvatar(ImageView image, PTTClient client, String username) {
        String currentCustomer = client.getCurrentCustomer();
        // If the property lookup also yields null or "", the next line still falls back to
        // "public".
        if (currentCustomer == null || currentCustomer.equals("")) currentCustomer = client.getProperty("ptt.customer", "public");
        currentCustomer = currentCustomer != null && !currentCustomer.equals("") ? currentCustomer : "public";
        String serverHost = client.getProperty("ptt.host", "ptt.example");
        serverHost = serverHost != null && !serverHost.equals("") ? serverHost : "ptt.example";
        // A stored port of 0 is treated as unset and replaced by 4374.
        int serverPort = client.getIntProperty("ptt.port", 4374);
        serverPort = serverPort == 0 ? 4374 : serverPort;
        final PTTAddress address = new PTTAddress(username, null, currentCustomer, serverHost, serverPort);
        // The built URL is the cache key; a null URL leaves the image untouched.
        String url = PTTAddress.buildUrl(address);
        if (url != null) {
            // Checks a copy of the map; if the entry is evicted before get, bitmap is null and the
            // view keeps its current image.
            if (mMemoryCache.snapshot().containsKey(url)) { //if bitmap is in cache - use it
                Bitmap bitmap;
                bitmap = getBitmapFromMemCache(url);
                // A placeholder entry means an earlier download gave no avatar, so the view is
                // left unchanged and no new download starts.
                if (bitmap != null && !bitmap.equals(placeholder)) {
                    image.setImageBitmap(bitmap);
                }
            } else {    //else, download it
                try {
                    new AvatarDownloadTask(image, this).execute(url);
                } catch (RejectedExecutionException ree) {
                    Log.e(TAG, "rejected execution exception while loading avatar " + ree.toString());
                }
            }
        }
    }
}
