package com.pelmera.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * One in-memory LRU of drawables for the whole app, sized by the bytes of their bitmaps: at most
 * an eighth of the VM's maximum memory. Entries pushed out to make room go to the eviction
 * listener.
 */
public class MemoryCache {

    private static MemoryCache instance;

    private final LruCache<String, BitmapDrawable> cache;
    private volatile EvictionListener evictionListener;

    private MemoryCache() {
        long maxSize = Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        cache = new LruCache<String, BitmapDrawable>((int) maxSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                // Replacements and explicit removals are not evictions.
                EvictionListener listener = evictionListener;
                if (evicted && listener != null) {
                    listener.onEvicted(key, oldValue);
                }
            }
        };
    }

    public static synchronized MemoryCache getInstance() {
        if (instance == null) {
            instance = new MemoryCache();
        }
        return instance;
    }

    /**
     * Replaces the previous listener.
     */
    public void setEvictionListener(EvictionListener listener) {
        this.evictionListener = listener;
    }

    public boolean contains(String key) {
        return key != null && cache.get(key) != null;
    }

    public BitmapDrawable get(String key) {
        return key == null ? null : cache.get(key);
    }

    /**
     * A null key, a null drawable or one without a live bitmap is not stored.
     */
    public void put(String key, BitmapDrawable drawable) {
        if (key == null || drawable == null) {
            return;
        }
        Bitmap bitmap = drawable.getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        cache.put(key, drawable);
    }

    public interface EvictionListener {
        void onEvicted(String key, BitmapDrawable bitmap);
    }
}
