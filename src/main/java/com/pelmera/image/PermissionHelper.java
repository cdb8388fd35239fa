/*
 * Asks for one runtime permission at a time and reports the outcome to the requesting activity
 * through OnPermissionResult. requestPermission records the activity and permission, then either
 * reports an existing grant at once or opens the system request with code 100. The later answer
 * arrives only when the caller passes it to onRequestPermissionsResult. Grants are remembered in a
 * list that hasPermission also checks.
 */
package com.pelmera.image;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

public class PermissionHelper {
    private ArrayList<String> grantedPermissions = new ArrayList<>();
    private Activity activity;
    // The permission last asked for, reported as denied when a cancelled request returns no entry.
    private String requested;

    /**
     * The grant is recorded before the cast, so it stays even if reporting fails; any exception,
     * such as a ClassCastException when the activity lacks OnPermissionResult or one thrown by the
     * listener, becomes an unchecked PermissionException.
     */
    private void notifyResult(Activity activity, String permission, boolean state) throws PermissionException {
        try {
            if (state && !grantedPermissions.contains(permission)) {
                grantedPermissions.add(permission);
            }
            ((OnPermissionResult) activity).onPermissionResult(permission, state);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PermissionException("please implement EasyPermission.OnPermissionResult interface in your activity to get the permissions result");
        }
    }

    /**
     * Only code 100 is handled and only index 0 is read, matching the single permission
     * requestPermission asks for; nothing is reported if no activity was stored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (activity != null)
                        notifyResult(activity, permissions[0], true);

                } else if (activity != null) {
                    notifyResult(activity, permissions.length > 0 ? permissions[0] : requested, false);
                }
            }
        }
    }

    public void requestPermission(AppCompatActivity activity, String permission) {
        this.activity = activity;
        this.requested = permission;
        if ((ContextCompat.checkSelfPermission(activity, permission)) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(activity,
                    new String[]{permission},
                    100);

        } else {
            notifyResult(activity, permission, true);
        }
    }

    /**
     * True on API 22 and lower, where permissions are granted at install time; otherwise a
     * remembered grant or any check result other than denied counts.
     */
    public boolean hasPermission(Context context, String permission) {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1
                || (grantedPermissions.contains(permission)
                || ContextCompat.checkSelfPermission(context,
                permission) != PackageManager.PERMISSION_DENIED);
    }

    private class PermissionException extends RuntimeException {
        private PermissionException(String message) {
            super(message);
        }
    }
    public interface OnPermissionResult {
        void onPermissionResult(String permission, boolean result);
    }
}
