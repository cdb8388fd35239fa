package com.pelmera.utils;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.pelmera.image.PermissionHelper;

/**
 * Static access to one PermissionHelper, so the answer to a request reaches the helper that made
 * it. The activity must implement PermissionHelper.OnPermissionResult.
 */
public class PermissionUtils {

    private static final PermissionHelper helper = new PermissionHelper();

    public static boolean hasPermission(Context context, String permission) {
        return helper.hasPermission(context, permission);
    }

    public static void requestPermission(AppCompatActivity activity, String permission) {
        helper.requestPermission(activity, permission);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        helper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
