/*
 * Receives a single decoded Bitmap through its one callback method.
 */
package com.pelmera.image;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmap(Bitmap bitmap);
}
