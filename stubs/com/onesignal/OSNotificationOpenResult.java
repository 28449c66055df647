/*
 * Stand-in for the OneSignal SDK, version 3 API (com.onesignal:OneSignal), which can't be resolved
 * here: an opened notification and the action taken on it.
 */
package com.onesignal;

public class OSNotificationOpenResult {

    public OSNotification notification;
    public OSNotificationAction action;

    OSNotificationOpenResult(OSNotification notification, OSNotificationAction action) {
        this.notification = notification;
        this.action = action;
    }
}
