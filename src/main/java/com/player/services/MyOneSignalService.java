/*
 * Receives OneSignal notifications; returning true from the processing hook marks each one as
 * handled here.
 */
package com.player.services;

import com.onesignal.OSNotificationReceivedResult;
import com.onesignal.NotificationExtenderService;

public class MyOneSignalService extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult message) {
        return true;
    }

}
