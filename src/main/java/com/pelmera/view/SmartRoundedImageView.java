package com.pelmera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.pelmera.util.ImageLoader;

/**
 * An ImageView whose image is clipped to a rounded rectangle, optionally with a shadow around it.
 */
public class SmartRoundedImageView extends AppCompatImageView {
    private int cornerPx = 0;
    private int shadowRadius = 0;
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SmartRoundedImageView(Context context) {
        super(context);
    }

    public SmartRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartRoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Loads the image, video frame or URL at the path through ImageLoader.
     */
    public void setImagePath(String path) {
        ImageLoader.with(getContext()).load(path).into(this);
    }

    public void setCornerPX(int cornerPx) {
        this.cornerPx = Math.max(0, cornerPx);
        invalidate();
    }

    /**
     * The shadow is drawn in the padding, so the padding on every side becomes the radius.
     */
    public void setShadowRadius(int radius) {
        this.shadowRadius = Math.max(0, radius);
        shadowPaint.setColor(Color.WHITE);
        shadowPaint.setShadowLayer(shadowRadius, 0, shadowRadius / 3f, 0x66000000);
        // Shadow layers on shapes need a software layer before API 28.
        if (shadowRadius > 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setPadding(shadowRadius, shadowRadius, shadowRadius, shadowRadius);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        if (shadowRadius > 0 && getDrawable() != null) {
            canvas.drawRoundRect(rect, cornerPx, cornerPx, shadowPaint);
        }
        if (cornerPx <= 0) {
            super.onDraw(canvas);
            return;
        }
        clipPath.reset();
        clipPath.addRoundRect(rect, cornerPx, cornerPx, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
