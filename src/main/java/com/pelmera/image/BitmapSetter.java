/*
 * Applies a loaded bitmap to a request's target, resized to the requested or laid-out size.
 * display first moves itself off the main thread onto a shared pool of four threads and does the
 * scaling there. It then posts any view change back through the main looper. Image views get the
 * drawable, DrawableCallback targets get the method matching the LoadType on the worker thread,
 * and other views get it as a background. Failures, including unknown target types, are only
 * logged.
 */
package com.pelmera.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.pelmera.util.ImageLoader.ImageRequest;
import com.pelmera.utils.ViewUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapSetter {
    /**
     * Static and shared by every BitmapSetter, so at most four display runs happen at once across
     * all of them.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);

    /**
     * Uses the layout sizes only when both exceed 5 pixels, so MATCH_PARENT (-1) or WRAP_CONTENT
     * (-2) fall back to the measured size; for example, params of 200x150 give {200,150}, while an
     * unmeasured view at 0x0 gives null.
     */
    private int[] measureView(View imageView) {
        int w, h;
        if (imageView.getLayoutParams() != null && imageView.getLayoutParams().width > 5
                && imageView.getLayoutParams().height > 5) {
            w = imageView.getLayoutParams().width;
            h = imageView.getLayoutParams().height;
        } else {
            w = imageView.getMeasuredWidth();
            h = imageView.getMeasuredHeight();
        }
        if (w > 5 && h > 5) {
            return new int[]{w, h};
        }
        return null;
    }

    // A view may only be changed on the main thread, and display runs off it.
    private static void onMainThread(Runnable change) {
        new Handler(Looper.getMainLooper()).post(change);
    }

    public void display(ImageRequest imageRequest, BitmapDrawable bitmap, LoadType type) {
        Log.i("smartimageloader", "setting bitmap "+bitmap+" for "+imageRequest.getSource()+" with type "+type);
        try {
            // On the main thread the same call is handed to the pool and returns at once; a pool
            // thread is not the main looper thread, so the rerun goes past this check.
            if (Looper.myLooper() == Looper.getMainLooper()){
                Log.i("smartimageloader", "running in background");
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        display(imageRequest, bitmap, type);
                    }
                });
                return;
            }

            BitmapDrawable drawable = bitmap;
            if (drawable != null) {
                // The request's own dimensions win but must both be nonzero; otherwise the target
                // view's size is used, and with no usable size the unscaled bitmap is kept.
                if (imageRequest.getWidth() != 0 && imageRequest.getHeight() != 0) {
                    drawable = new BitmapDrawable(imageRequest.getContext().getResources(), Bitmap
                            .createScaledBitmap(bitmap.getBitmap(), imageRequest.getWidth(), imageRequest.getHeight(), true));
                } else if (imageRequest.getTarget() instanceof View) {
                    int[] dimens = measureView((View) imageRequest.getTarget());
                    if (dimens != null) {
                        drawable = new BitmapDrawable(imageRequest.getContext().getResources(), Bitmap
                                .createScaledBitmap(bitmap.getBitmap(), dimens[0], dimens[1], true));
                    }
                }
            }

            if(drawable != null)
                Log.i("smartimageloader","bitmap size "+drawable.getIntrinsicWidth()+" in "+drawable.getIntrinsicHeight()+" for "+imageRequest.getSource());

            if (imageRequest.getTarget() != null) {
                final BitmapDrawable result = drawable;
                // Order matters: ImageView and DrawableCallback are tested before plain View, so a
                // DrawableView gets callbacks instead of a background.
                if (imageRequest.getTarget() instanceof ImageView) {
                    onMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView) imageRequest.getTarget()).setImageDrawable(result);
                        }
                    });
                } else if (imageRequest.getTarget() instanceof DrawableCallback) {
                    // Runs directly on the pool thread without posting, so a callback that touches
                    // views has to switch to the main thread itself.
                    switch (type) {
                        case Success:
                            ((DrawableCallback) imageRequest.getTarget()).onSuccess(drawable);
                            break;
                        case Fail:
                            ((DrawableCallback) imageRequest.getTarget()).onFail(drawable);
                            break;
                        case Preload:
                            ((DrawableCallback) imageRequest.getTarget()).onPreload(drawable);
                            break;
                    }
                } else if (imageRequest.getTarget() instanceof View) {
                    onMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtils.setBackgroundCompat(result, (View) imageRequest.getTarget());
                        }
                    });
                } else {
                    // Caught just below, so an unsupported target is logged rather than thrown to
                    // the caller.
                    throw new Exception("unsupported target type " + imageRequest.getTarget().getClass());
                }
            }
        } catch (Exception e) {
            Log.i("smartimageloader",imageRequest.getTarget().getClass().toString());
            e.printStackTrace();
        }
    }
}
