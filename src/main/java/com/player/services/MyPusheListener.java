package com.player.services;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.player.activities.MyApplication;

import org.json.JSONObject;

import co.ronash.pushe.PusheListenerService;

/**
 * Receives Pushe messages. OneSignal's additional data comes to handleNotification as well.
 */
public class MyPusheListener extends PusheListenerService {

    @Override
    public void onMessageReceived(JSONObject message, JSONObject content) {
        handleNotification(message);
    }

    /**
     * Opens the link under "url" in whatever app views it; a link without scheme is taken as
     * http. Null data, no link or an empty one does nothing.
     */
    public static void handleNotification(JSONObject data) {
        if (data == null || data.isNull("url")) {
            return;
        }
        String url = data.optString("url").trim();
        if (url.isEmpty()) {
            return;
        }
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null) {
            uri = Uri.parse("http://" + url);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            MyApplication.getInstance().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("MyPusheListener", "nothing can open " + uri, e);
        }
    }
}
