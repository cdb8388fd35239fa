/*
 * Helpers that size and style a DialogFragment's window and read the status bar height from the
 * platform's dimension resources. The methods that call getDialog() need the fragment's dialog to
 * exist already.
 */
package com.pelmera.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.view.Window;

public class WindowUtils {


    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // An identifier of 0 means the platform defines no such dimen, and then the height stays
        // 0.
        int barH = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (barH > 0) {
            result = context.getResources().getDimensionPixelSize(barH);
        }
        return result;
    }



    public static void setDialogSize(DialogFragment dialog , int width , int height){
        dialog.getDialog().getWindow().setLayout(width , height);
    }


    public static boolean applyTransparentNoTitleStyle(DialogFragment dialog){
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
        dialog.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The result is always true.
        return true;
    }


    public static void makeNonCancelable(DialogFragment dialog){
        dialog.setCancelable(false);
        dialog.getDialog().setCanceledOnTouchOutside(false);
    }


    // Full screen width, screen height minus the status bar
    public static void fitToScreen(DialogFragment dialog){
       // Uses whole-screen metrics from Resources.getSystem. For example, a 1080x1920 screen with
       // a 63 px status bar gives 1080x1857. The fragment must be attached, because the status bar
       // height is read through its activity.
       setDialogSize(dialog , Resources.getSystem().getDisplayMetrics().widthPixels , (Resources.getSystem().getDisplayMetrics().heightPixels - getStatusBarHeight(dialog.getActivity())));
    }

}
