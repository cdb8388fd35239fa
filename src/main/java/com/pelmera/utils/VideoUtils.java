/*
 * Reads a video file's duration from its metadata with MediaMetadataRetriever, mapping failures to
 * 0.
 */
package com.pelmera.utils;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.File;

public class VideoUtils {

    /**
     * The duration in ms from the file's metadata; 0 when it is unknown or cannot be read.
     */
    public static long getVideoDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A value that parseLong rejects throws into the catch below, so it also gives 0.
            return duration == null ? 0 : Long.parseLong(duration.trim());
        } catch (Exception e) {
            Log.w("VideoUtils", "no duration for " + file, e);
            return 0;
        } finally {
            // A release that throws is swallowed so it cannot override the returned duration.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
