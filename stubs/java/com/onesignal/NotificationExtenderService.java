// Stand-in for OneSignal 3.x com.onesignal.NotificationExtenderService (a plain Service here).
// A push is delivered by starting the app's extender service (manifest action
// "com.onesignal.NotificationExtender") with these String extras:
//   "custom" - the push's additional data as a JSON object text (absent/invalid => null data)
//   "title"  - notification title (optional)
//   "alert"  - notification text (optional)
// onNotificationProcessing decides: false => this stand-in posts its own plain notification,
// true => none. Either way the received handler kept by OneSignal...init() is then called.
package com.onesignal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationExtenderService extends Service {
    public static final String EXTRA_CUSTOM = "custom";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ALERT = "alert";
    static final String CHANNEL_ID = "onesignal_stand_in";
    private static int nextNotificationId = 1;

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            OSNotificationPayload payload = new OSNotificationPayload();
            payload.title = intent.getStringExtra(EXTRA_TITLE);
            payload.body = intent.getStringExtra(EXTRA_ALERT);
            String custom = intent.getStringExtra(EXTRA_CUSTOM);
            if (custom != null) {
                try {
                    payload.additionalData = new JSONObject(custom);
                } catch (JSONException e) {
                    Log.w("OneSignal", "push data is not a JSON object: " + custom);
                }
            }
            if (!onNotificationProcessing(new OSNotificationReceivedResult(payload))) {
                show(payload);
            }
            OneSignal.NotificationReceivedHandler handler = OneSignal.receivedHandler();
            if (handler != null) {
                handler.notificationReceived(new OSNotification(payload));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @SuppressWarnings("deprecation")
    private void show(OSNotificationPayload payload) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(payload.title)
                .setContentText(payload.body)
                .setAutoCancel(true);
        int id;
        synchronized (NotificationExtenderService.class) {
            id = nextNotificationId++;
        }
        nm.notify(id, builder.build());
    }
}
