package com.player.services;

import android.content.Intent;
import android.net.Uri;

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
     * Opens the link under "url" in whatever app views it. Null data, no link or an empty one does
     * nothing.
     */
    public static void handleNotification(JSONObject data) {
        if (data == null || data.isNull("url")) {
            return;
        }
        String url = data.optString("url").trim();
        if (url.isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getInstance().startActivity(intent);
    }
}
