package com.pelmera.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FileUtils {

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * The file path behind a file:// URI, a content:// URI whose provider has a _data column, or a
     * URI without scheme. Null for a null URI, another scheme, or a provider without that column.
     */
    public static String getPath(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("_data");
                if (index >= 0 && !cursor.isNull(index)) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.w("FileUtils", "no path for " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Reads one serialized object from the named file in the app's files dir. Null when the file
     * is missing or cannot be read.
     */
    public static Object readObjectFromFile(String name, Context context) {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (Exception e) {
            Log.w("FileUtils", "could not read " + file, e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Serializes the object into the named file in the app's files dir, replacing what was there.
     * It is written to a temporary file first, so a failed write leaves the old file intact.
     * Returns false when it could not be written.
     */
    public static synchronized boolean writeObjectToFile(Object object, String name, Context context) {
        File file = new File(context.getFilesDir(), name);
        File tmp = new File(context.getFilesDir(), name + ".tmp");
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(tmp));
            out.writeObject(object);
            out.close();
            out = null;
            if (!tmp.renameTo(file)) {
                throw new IOException("could not rename " + tmp + " to " + file);
            }
            return true;
        } catch (Exception e) {
            Log.w("FileUtils", "could not write " + file, e);
            tmp.delete();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Every character other than a letter, a digit, '.', '_' or '-' becomes '_', e.g.
     * "/sdcard/My Video.mp4" gives "_sdcard_My_Video.mp4". Null gives null.
     */
    public static String sanitizeFileName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-' ? c : '_');
        }
        return sb.toString();
    }

    /**
     * mm:ss below one hour and hh:mm:ss from one hour up, as the player's time labels show it,
     * e.g. 65000 gives "01:05" and 3725000 gives "01:02:05". Negative values count as 0.
     */
    public static String formatDuration(long ms) {
        long totalSeconds = Math.max(0, ms) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Steps of 1024 with at most one decimal, e.g. 12 gives "12 B", 839680 gives "820 KB" and
     * 1572864 gives "1.5 MB". Negative values count as 0.
     */
    public static String formatFileSize(long bytes) {
        double size = Math.max(0, bytes);
        int unit = 0;
        while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        DecimalFormat format = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(size) + " " + SIZE_UNITS[unit];
    }

    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
