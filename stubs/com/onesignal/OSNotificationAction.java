/*
 * Stand-in for the OneSignal SDK, version 3 API (com.onesignal:OneSignal), which can't be resolved
 * here: what the user did with a notification, opened it or tapped one of its buttons.
 */
package com.onesignal;

public class OSNotificationAction {

    public enum ActionType { Opened, ActionTaken }

    public ActionType type;
    public String actionID;

    OSNotificationAction(ActionType type, String actionID) {
        this.type = type;
        this.actionID = actionID;
    }
}
