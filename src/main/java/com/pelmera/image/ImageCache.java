/*
 * A two-level bitmap cache: lookups try the shared in-memory cache, then the disk cache, and copy
 * disk hits back into memory, while entries the memory cache evicts are written to disk through
 * this listener. Creating one starts with an empty disk cache, because DiskCache's constructor
 * deletes the files in its directory.
 */
package com.pelmera.image;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

public class ImageCache implements MemoryCache.EvictionListener {
    private MemoryCache memoryCache;
    private DiskCache diskCache = null;

    public ImageCache(Context context) {
        diskCache = new DiskCache(context);
        memoryCache = MemoryCache.getInstance();
        memoryCache.setEvictionListener(this);
    }

    public BitmapDrawable get(Context context, String key) {
        if (memoryCache.contains(key))
            return memoryCache.get(key);
        if (diskCache.contains(key)) {
            Log.i("SmartCache", "Memory didnt have , but disk did");
            BitmapDrawable r = diskCache.getBitmap(context, key);
            // Promotes the disk hit so that the next get is served from memory.
            put(key, r);
            return r;
        }
        return null;
    }

    @Override
    public void onEvicted(String key, BitmapDrawable bitmap) {
        Log.i("SmartCache", "Memory is deleting a bitmap , Saving it to disk");
        diskCache.put(key, bitmap);
    }

    public boolean contains(String key) {
        return memoryCache.contains(key) || diskCache.contains(key);
    }

    public void put(String key, BitmapDrawable drawable) {
        memoryCache.put(key, drawable);
    }
}
