package com.pelmera.utils;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public class ViewUtils {

    /**
     * Uses the system display density, so no context is needed. For example 10 dp at density 3
     * gives 30 px.
     */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Runs the action once, just before the view's next draw, and then removes the listener.
     */
    public static void runOnPreDraw(final View view, final Runnable action) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The observer may have been replaced since the listener was added (the view was
                // attached to a window), so it is looked up again.
                ViewTreeObserver observer = view.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.removeOnPreDrawListener(this);
                }
                action.run();
                return true;
            }
        });
    }

    /**
     * setBackground exists only from API 16.
     */
    @SuppressWarnings("deprecation")
    public static void setBackgroundCompat(Drawable drawable, View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Replaces Persian (U+06F0-U+06F9) and Arabic-Indic (U+0660-U+0669) digits with 0-9; other
     * characters are kept. Null gives null.
     */
    public static String toEnglishDigits(String text) {
        if (text == null) {
            return null;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c >= '\u06F0' && c <= '\u06F9') {
                chars[i] = (char) ('0' + (c - '\u06F0'));
            } else if (c >= '\u0660' && c <= '\u0669') {
                chars[i] = (char) ('0' + (c - '\u0660'));
            }
        }
        return new String(chars);
    }
}
