package com.pelmera.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.pelmera.utils.BitmapUtils;
import com.pelmera.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A disk cache of bitmaps, indexed by key.
 */
public class DiskCache {

    /**
     * Trimming starts once the total reaches maxSize and deletes the oldest files until it is
     * under trimSize. For example, at 21 MB files are removed until the total is below 15 MB.
     */
    private long maxSize = 20 * 1024 * 1024; // 20MB
    private static long currentSize = 0;
    private long trimSize = 15 * 1024 * 1024; // 15MB

    private File cacheDir;
    private Context context;

    /**
     * Insertion order gives oldest-first eviction. Re-putting an existing key keeps its original
     * position. The map is synchronized because put writes to it from background threads.
     */
    private final Map<String, File> index = Collections.synchronizedMap(new LinkedHashMap<String, File>());

    /**
     * Every new instance deletes all files in the cache directory, so entries never outlive the
     * instance that wrote them.
     */
    public DiskCache(Context context) {
        this.context = context;
        initDir();
        clear();
    }

    private File createCacheFile(String key) {
        try {
            // createTempFile adds a unique part to the name, so each put writes a new file even
            // for the same key.
            return File.createTempFile(FileUtils.sanitizeFileName(key), "png", cacheDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void initDir() {
        // Uses the external cache dir when storage is mounted, otherwise the internal one.
        setCacheDir(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? context.getExternalCacheDir() : context.getCacheDir());
    }

    /**
     * Delete the cache until the total size is less than trimSize
     */
    private void trimToSize() {
        if (currentSize < maxSize)
            return;

        // The background saves add to the index and the total under the same lock, so they wait
        // until the trim is done.
        synchronized (index) {
            Iterator<Map.Entry<String, File>> iterator = index.entrySet().iterator();

            while (currentSize >= trimSize && iterator.hasNext()) {
                Map.Entry<String, File> next = iterator.next();
                // Index entries whose file is gone are skipped and stay in the index.
                if(!next.getValue().exists()) // TODO: check and see why the file not exists but it is in our index map
                    continue;
                Log.i("disk_cache", "cache size capped , 1 file deleted , new size = " + currentSize + " in " + cacheDir.listFiles().length);
                currentSize -= next.getValue().length();
                next.getValue().delete();
                iterator.remove();
            }

            // If deleting every indexed file was not enough, the whole directory is wiped.
            if (currentSize >= trimSize) {
                clear();
            }
        }
    }

    public BitmapDrawable getBitmap(Context context, String key) {
        return getBitmap(context, key, 10000, 10000);
    }

    public BitmapDrawable getBitmap(Context context, String key, int width, int height) {
        File file = index.get(key);
        if (file != null) {
            // Returns null if the file has been deleted while still indexed, and also when
            // decoding fails.
            if(!file.exists())
                return null;
            try {
                long s = System.currentTimeMillis();
                Bitmap bitmap = BitmapUtils.decodeSampledBitmap(file, width, height);
                Log.i("disk_cache", " read in " + (System.currentTimeMillis() - s) + " key " + key);
                return new BitmapDrawable(context.getResources(), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    public DiskCache setCacheDir(File cacheDir) {
        this.cacheDir = cacheDir;
        return this;
    }

    /**
     * Delete all files of the cache directory and clear the index
     */
    public void clear() {
        // listFiles returns null for a missing or unreadable directory. In that case the size and
        // index are left unchanged.
        try {
            Log.i("disk_cache", cacheDir.listFiles().length + " files are being deleted");
            File[] files = cacheDir.listFiles();
            for (File file : files) {
                file.delete();
            }
            currentSize = 0;
            index.clear();
        } catch (NullPointerException ignored) {
            ignored.printStackTrace();
            return;
        }
    }


    public boolean contains(String key) {
        return index.containsKey(key);
    }

    /**
     * Put a new Bitmap in the Disk Cache
     * This is meant to be used by the release listener of the memory cache
     */
    @SuppressLint("NewApi")
    public boolean put(final String key, final BitmapDrawable image) {
        // The trim runs before the write. The new file is counted only after the background save,
        // so the total can pass maxSize until the next put.
        trimToSize();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // This holds the size of the file already indexed under this key, so replacing an
                // entry adds only the difference. For example, 300 KB old and 200 KB new gives
                // -100 KB.
                long oldSize = 0;
                if (index.containsKey(key)) {
                    oldSize = index.get(key).length();
                }
                try {
                    File cacheFile = createCacheFile(key);
                    long s=System.currentTimeMillis();
                    if (!BitmapUtils.saveBitmap(image.getBitmap(), cacheFile, Bitmap.CompressFormat.PNG)) {
                        return;
                    }
                    Log.i("disk_cache", " save in "+(System.currentTimeMillis()-s));
                    synchronized (index) {
                        // The file this key had before is replaced, so it is deleted.
                        File old = index.put(key, cacheFile);
                        if (old != null) old.delete();
                        currentSize += cacheFile.length() - oldSize;
                    }
                    Log.i("disk_cache", currentSize + " bytes written in the cache in " + index.size()+" files");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        // Returns true once the write is queued; save failures are only logged.
        return true;
    }
}
