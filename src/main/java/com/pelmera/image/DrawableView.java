/*
 * A View whose DrawableCallback methods do nothing; because BitmapSetter tests DrawableCallback
 * before View, a DrawableView target gets these calls rather than a background.
 */
package com.pelmera.image;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

public class DrawableView extends View implements DrawableCallback{
    public DrawableView(Context context) {
        super(context);
    }

    @Override
    public void onPreload(BitmapDrawable drawable) {

    }

    @Override
    public void onSuccess(BitmapDrawable drawable) {

    }

    @Override
    public void onFail(BitmapDrawable drawable) {

    }
}
