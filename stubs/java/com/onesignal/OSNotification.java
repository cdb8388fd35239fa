// Stand-in for OneSignal 3.x com.onesignal.OSNotification: a received push (its payload).
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;

    public OSNotification(OSNotificationPayload payload) {
        this.payload = payload;
    }
}
