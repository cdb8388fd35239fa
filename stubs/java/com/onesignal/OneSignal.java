// Stand-in for the OneSignal Android SDK 3.x entry point (com.onesignal.OneSignal): no server,
// init() only keeps the received handler; pushes arrive through NotificationExtenderService.
package com.onesignal;

import android.content.Context;

public class OneSignal {

    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    static volatile Builder current;

    public static Builder startInit(Context context) {
        return new Builder();
    }

    /** The received handler kept by the last init(), or null. */
    static NotificationReceivedHandler receivedHandler() {
        Builder b = current;
        return b == null ? null : b.receivedHandler;
    }

    public static class Builder {
        NotificationReceivedHandler receivedHandler;

        // No notification is shown or opened here, so the display option, the unsubscribe setting
        // and the opened handler are not kept.
        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            return this;
        }

        public void init() {
            current = this;
        }
    }
}
