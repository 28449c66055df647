/*
 * Stand-in for the OneSignal SDK, version 3 API (com.onesignal:OneSignal), which can't be resolved
 * here: a received notification.
 */
package com.onesignal;

public class OSNotification {

    /**
     * OneSignal's class also carries fields such as isAppInFocus and shown.
     */
    public OSNotificationPayload payload;

    OSNotification(OSNotificationPayload payload) {
        this.payload = payload;
    }
}
