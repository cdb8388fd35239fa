// Stand-in for OneSignal 3.x com.onesignal.OSNotificationReceivedResult: what
// NotificationExtenderService.onNotificationProcessing is given (the push's payload).
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;

    public OSNotificationReceivedResult(OSNotificationPayload payload) {
        this.payload = payload;
    }
}
