/*
 * Stand-in for the OneSignal SDK, version 3 API (com.onesignal:OneSignal), which can't be resolved
 * here: a notification handed to the NotificationExtenderService before it is shown.
 */
package com.onesignal;

public class OSNotificationReceivedResult {

    public OSNotificationPayload payload;

    OSNotificationReceivedResult(OSNotificationPayload payload) {
        this.payload = payload;
    }
}
