/*
 * Stand-in for the OneSignal SDK, version 3 API (com.onesignal:OneSignal), which can't be resolved
 * here: the Android id of a notification that was shown.
 */
package com.onesignal;

public class OSNotificationDisplayedResult {

    public int androidNotificationId;

    OSNotificationDisplayedResult(int androidNotificationId) {
        this.androidNotificationId = androidNotificationId;
    }
}
