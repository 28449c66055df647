/*
 * Stand-in for the OneSignal SDK, version 3 API (com.onesignal:OneSignal), which can't be resolved
 * here. The pushed JSON payload: id, title, body, additionalData (an object), launchURL,
 * buttons (an array of {id, text}) and the other fields below under their own names.
 */
package com.onesignal;

import org.json.JSONException;
import org.json.JSONObject;

public class OSNotificationPayload {

    public String notificationID;
    public String title;
    public String body;
    public JSONObject additionalData;
    public String launchURL;
    public String smallIcon;
    public String largeIcon;
    public String bigPicture;
    public String smallIconAccentColor;
    public String sound;
    public String ledColor;
    public int lockScreenVisibility;
    public String groupKey;
    public String groupMessage;
    public String fromProjectNumber;
    /**
     * OneSignal also exposes the buttons as an actionButtons list; this stub has no such field,
     * and the buttons stay in rawPayload, where only NotificationExtenderService reads them.
     */
    public String rawPayload;

    OSNotificationPayload(String rawPayload) throws JSONException {
        JSONObject json = new JSONObject(rawPayload);
        this.rawPayload = rawPayload;
        notificationID = json.optString("id", null);
        title = json.optString("title", null);
        body = json.optString("body", null);
        additionalData = json.optJSONObject("additionalData");
        launchURL = json.optString("launchURL", null);
        smallIcon = json.optString("smallIcon", null);
        largeIcon = json.optString("largeIcon", null);
        bigPicture = json.optString("bigPicture", null);
        smallIconAccentColor = json.optString("smallIconAccentColor", null);
        sound = json.optString("sound", null);
        ledColor = json.optString("ledColor", null);
        lockScreenVisibility = json.optInt("lockScreenVisibility", 1);
        groupKey = json.optString("groupKey", null);
        groupMessage = json.optString("groupMessage", null);
        fromProjectNumber = json.optString("fromProjectNumber", null);
    }
}
