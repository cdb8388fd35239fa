package com.pelmera.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {

    /**
     * Longest side, in pixels, of the images resizeToJpegBytes produces.
     */
    private static final int MAX_IMAGE_SIZE = 512;

    /**
     * Decodes the file with the largest power-of-two inSampleSize that keeps both sides at least
     * the requested size. Null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Decodes the image at the path, scales it so its longest side is at most 512 px and
     * compresses it as JPEG. Null when the image cannot be decoded.
     */
    public static byte[] resizeToJpegBytes(String path) {
        Bitmap bitmap = decodeSampledBitmap(new File(path), MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > MAX_IMAGE_SIZE || height > MAX_IMAGE_SIZE) {
            float scale = (float) MAX_IMAGE_SIZE / Math.max(width, height);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /**
     * Writes the bitmap to the file at full quality. False when there is nothing to write or the
     * write fails.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
        if (bitmap == null || file == null || bitmap.isRecycled()) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            boolean written = bitmap.compress(format, 100, out);
            out.flush();
            return written;
        } catch (Exception e) {
            Log.w("BitmapUtils", "could not save bitmap to " + file, e);
            return false;
        } finally {
            FileUtils.closeQuietly(out);
        }
    }

    /**
     * For example a 2000x1500 image with a 512x512 request gives 2 (1000x750), since 4 would give
     * 500x375, below the request.
     */
    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (width <= 0 || height <= 0 || reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        while ((width / (inSampleSize * 2)) >= reqWidth && (height / (inSampleSize * 2)) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
