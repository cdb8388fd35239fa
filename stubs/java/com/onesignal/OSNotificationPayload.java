// Stand-in for OneSignal 3.x com.onesignal.OSNotificationPayload: title, text and custom data of a push.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String title;
    public String body;
    /** The push's custom key/value data; null when it has none. */
    public JSONObject additionalData;
}
