/*
 * Receives the drawable from BitmapSetter, one method per LoadType, off the main thread.
 */
package com.pelmera.image;

import android.graphics.drawable.BitmapDrawable;

public interface DrawableCallback {
    void onPreload(BitmapDrawable drawable);

    void onSuccess(BitmapDrawable drawable);

    void onFail(BitmapDrawable drawable);
}
