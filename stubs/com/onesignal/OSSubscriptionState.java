/*
 * Stand-in for the OneSignal SDK, version 3 API (com.onesignal:OneSignal), which can't be resolved
 * here: the device's player id, made on the device, and whether it is subscribed.
 */
package com.onesignal;

public class OSSubscriptionState {

    /**
     * OneSignal's state also holds the push token, read through getPushToken; this stub has none.
     */
    private final String userId;
    private final boolean subscribed;

    OSSubscriptionState(String userId, boolean subscribed) {
        this.userId = userId;
        this.subscribed = subscribed;
    }

    public String getUserId() {
        return userId;
    }

    public boolean getSubscribed() {
        return subscribed;
    }
}
