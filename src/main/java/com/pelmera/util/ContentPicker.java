package com.pelmera.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class ContentPicker {

    /**
     * Lets the user pick an openable file of the given type, e.g. "video/*". The result comes
     * back to the activity's onActivityResult under requestCode. Returns false when no app can
     * pick such content.
     */
    public static boolean openPicker(AppCompatActivity activity, String mime, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mime);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w("ContentPicker", "no picker for " + mime, e);
            return false;
        }
    }
}
