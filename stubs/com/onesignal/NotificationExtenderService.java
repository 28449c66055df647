/*
 * Stand-in for the OneSignal SDK, version 3 API (com.onesignal:OneSignal), which can't be resolved
 * here. The push part: started with an OneSignal.ACTION_EXTENDER intent that carries the pushed
 * payload (OneSignal.EXTRA_PAYLOAD), it hands the notification to onNotificationProcessing, posts a
 * real Android notification unless that did, then tells the received handler.
 */
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class NotificationExtenderService extends Service {

    private static final String TAG = "NotificationExtender";
    private static final String CHANNEL_ID = "onesignal_default";
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private OSNotificationPayload payload;

    public static class OverrideSettings {
        public NotificationCompat.Extender extender;
    }

    /** Returns true when it has shown the notification itself. */
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            payload = new OSNotificationPayload(intent.getStringExtra(OneSignal.EXTRA_PAYLOAD));
            if (!onNotificationProcessing(new OSNotificationReceivedResult(payload))) {
                displayNotification(new OverrideSettings());
            }
            OneSignal.notificationReceived(new OSNotification(payload));
        } catch (JSONException e) {
            Log.w(TAG, "pushed payload is not JSON", e);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    protected OSNotificationDisplayedResult displayNotification(OverrideSettings overrideSettings) {
        int id = NEXT_ID.getAndIncrement();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Only the payload's title, body and buttons are used, with a fixed system icon; fields
        // such as smallIcon, bigPicture, sound, ledColor and groupKey are ignored here, while
        // OneSignal applies them to the notification it builds.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(payload.title)
                .setContentText(payload.body)
                .setAutoCancel(true)
                .setContentIntent(openedIntent(id, null));
        JSONArray buttons = null;
        try {
            buttons = new JSONObject(payload.rawPayload).optJSONArray("buttons");
        } catch (JSONException e) {
            Log.w(TAG, "pushed payload is not JSON", e);
        }
        for (int i = 0; buttons != null && i < buttons.length(); i++) {
            JSONObject button = buttons.optJSONObject(i);
            builder.addAction(0, button.optString("text"), openedIntent(id, button.optString("id")));
        }
        if (overrideSettings.extender != null) {
            builder.extend(overrideSettings.extender);
        }
        NotificationManagerCompat.from(this).notify(id, builder.build());
        return new OSNotificationDisplayedResult(id);
    }

    /** The broadcast that OneSignal's opened receiver takes when the user taps; actionId null is the body. */
    private PendingIntent openedIntent(int id, String actionId) {
        // A tap only sends this broadcast to OneSignal's receiver, so no activity is started,
        // unlike OneSignal, which by default also opens the app's launcher activity.
        Intent intent = new Intent(OneSignal.ACTION_OPENED)
                .setPackage(getPackageName())
                .putExtra(OneSignal.EXTRA_PAYLOAD, payload.rawPayload)
                .putExtra(OneSignal.EXTRA_ACTION_ID, actionId);
        return PendingIntent.getBroadcast(this, (id + ":" + actionId).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
