/*
 * Intercepts each incoming OneSignal notification, tints it with a fixed colour, and lets
 * OneSignal post it. onNotificationProcessing builds an OverrideSettings whose extender sets the
 * colour on the NotificationCompat builder, then calls displayNotification to post the
 * notification and logs the Android notification id it got back. Returning true tells OneSignal
 * the notification has already been handled, so its default display does not also run.
 */
package media.cybercloud.cyberclauth.utils;

import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationDisplayedResult;
import com.onesignal.OSNotificationReceivedResult;

import java.math.BigInteger;

public class MyNotificationExtenderService extends NotificationExtenderService {

    private static final String TAG = "MyNotificationExtSrvc";

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        Log.d(TAG, "onNotificationProcessing: in");
        FirebaseCrashlytics.getInstance().log(TAG + " onNotificationProcessing: in");
        OverrideSettings overrideSettings = new OverrideSettings();
        // The hex string FF00FF00 parses to the ARGB colour int 0xFF00FF00: green, fully opaque.
        overrideSettings.extender = new NotificationCompat.Extender() {
            @Override
            public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                // Sets the background notification color to Green
                return builder.setColor(new BigInteger("FF00FF00",16).intValue());
            }
        };

        // displayNotification runs the extender against the builder before posting, so the colour
        // set above appears on the shown notification.
        OSNotificationDisplayedResult displayedResult = displayNotification(overrideSettings);
        Log.d(TAG, "onNotificationProcessing - Notification displayed with id: " + displayedResult.androidNotificationId);
        FirebaseCrashlytics.getInstance().log(TAG + " onNotificationProcessing - Notification displayed with id: " + displayedResult.androidNotificationId);
        Log.d(TAG, "onNotificationProcessing: out");
        FirebaseCrashlytics.getInstance().log(TAG + " onNotificationProcessing: out");
        return true;
    }
}
