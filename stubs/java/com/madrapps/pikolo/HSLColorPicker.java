// Stand-in for Pikolo's com.madrapps.pikolo.HSLColorPicker: a View drawing a hue ring around a
// circle filled with the current colour. setColor shows a colour; touching picks the hue at the
// touch angle around the centre (full saturation and brightness) and reports it to the listener.
package com.madrapps.pikolo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.madrapps.pikolo.listeners.OnColorSelectionListener;

public class HSLColorPicker extends View {
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.RED;
    private OnColorSelectionListener listener;

    public HSLColorPicker(Context context) {
        this(context, null);
    }

    public HSLColorPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HSLColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ringPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setColorSelectionListener(OnColorSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) return;
        float stroke = size * 0.12f;
        float ringRadius = size / 2f - stroke / 2f;
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setShader(new SweepGradient(cx, cy, HUES, null));
        canvas.drawCircle(cx, cy, ringRadius, ringPaint);
        fillPaint.setColor(color);
        canvas.drawCircle(cx, cy, Math.max(0f, ringRadius - stroke * 1.5f), fillPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onColorSelectionStart(color);
                pick(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                pick(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onColorSelectionEnd(color);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Only the hue follows the touch here, with saturation and brightness fixed at full, unlike
     * Pikolo's picker, which also has saturation and lightness arcs the user can drag.
     */
    private void pick(float x, float y) {
        // Screen y grows downwards, so the angle runs clockwise from 3 o'clock like the ring.
        double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        if (angle < 0) angle += 360;
        setColor(Color.HSVToColor(new float[]{(float) (angle % 360), 1f, 1f}));
        if (listener != null) listener.onColorSelected(color);
    }
}
