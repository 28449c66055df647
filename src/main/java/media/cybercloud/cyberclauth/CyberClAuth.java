/*
 * Defines the application class plus two push-notification callbacks for the OneSignal SDK, each
 * logging its entry and exit both to Logcat and to the Crashlytics log. The application's onCreate
 * only records the application context. The opened-notification handler reads the notification's
 * additional JSON data to decide whether to bring MainActivity forward and whether to pass it a
 * URL, then reacts to action-button taps with a toast. The received-notification handler copies
 * the payload fields into locals and logs the notification ID and an optional custom key. The
 * opened handler uses the context given to its constructor for every intent and toast.
 */
package media.cybercloud.cyberclauth;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import media.cybercloud.cyberclauth.activities.MainActivity;

import org.json.JSONObject;


public class CyberClAuth extends Application {

    private static final String TAG = "CyberClAuth";
    /**
     * Application context captured in onCreate; it stays null until that method runs.
     */
    private Context context;


    @Override
    public void onCreate() {

        Log.d(TAG, "onCreate: in");
        // Crashlytics log lines are attached to a later crash report, so the entry and exit
        // markers show how far start-up got.
        FirebaseCrashlytics.getInstance().log(TAG + " onCreate: in");

        // The base class runs first, and the application context is read after it.
        super.onCreate();

        /**
         * Get the context of the CyberClAuth App
         */
        context = getApplicationContext();

        Log.d(TAG, "onCreate: out");
        FirebaseCrashlytics.getInstance().log(TAG + " onCreate: out");
    }





    /**
     * OneSignal push Notification Open Handler
     */
    public static class NotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

        private static final String TAGSUBCLASS = "NotificationOpenedHnd";
        /**
         * Context used to build intents and show toasts, supplied by whoever creates the handler;
         * it must be non-null for any branch that starts an activity or shows a toast.
         */
        private Context context;

        public NotificationOpenedHandler(Context context){
            this.context = context;
        }

        @Override
        public void notificationOpened(OSNotificationOpenResult result) {

            Log.d(TAGSUBCLASS, "notificationOpened: in");
            FirebaseCrashlytics.getInstance().log(TAGSUBCLASS + " notificationOpened: in");

            // The action type separates a tap on an action button (ActionTaken) from a tap on the
            // notification itself. The additional data may be null when the notification carries
            // no custom fields.
            OSNotificationAction.ActionType actionType = result.action.type;
            JSONObject data = result.notification.payload.additionalData;
            String launchURL = result.notification.payload.launchURL;

            if (data != null) {
                // With a null fallback, optString yields null for a missing key, so the
                // comparisons below test for null before calling equals.
                String activityToBeOpened = data.optString("activityToBeOpened", null);
                String openURL = data.optString("openURL", null);

                // The value "AnotherActivity" is only logged, and no activity is started for it.
                if (activityToBeOpened != null && activityToBeOpened.equals("AnotherActivity")) {

                    Log.d(TAGSUBCLASS, "notificationOpened - customkey set with value: " + activityToBeOpened);
                    FirebaseCrashlytics.getInstance().log(TAGSUBCLASS + " notificationOpened - customkey set with value: " + activityToBeOpened);
                }
                else if (activityToBeOpened != null && activityToBeOpened.equals("MainActivity")) {
                    Log.d(TAGSUBCLASS, "notificationOpened - customkey set with value: " + activityToBeOpened);
                    FirebaseCrashlytics.getInstance().log(TAGSUBCLASS + " notificationOpened - customkey set with value: " + activityToBeOpened);

                    Intent intent = new Intent(context, MainActivity.class);
                    // NEW_TASK is needed to start an activity from a context that is not an
                    // Activity. REORDER_TO_FRONT brings an existing MainActivity instance forward
                    // instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(intent);
                }
                else {
                    // Any other or missing activityToBeOpened value also opens MainActivity, so
                    // every notification with additional data brings MainActivity forward.
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(intent);
                }

                // This check is independent of the branches above, so MainActivity then receives a
                // further intent that carries the URL as the "openURL" extra for it to read.
                if (openURL != null) {
                    Log.d(TAGSUBCLASS, "notificationOpened - openURL to webview with URL value: " + openURL);
                    FirebaseCrashlytics.getInstance().log(TAGSUBCLASS + " notificationOpened - openURL to webview with URL value: " + openURL);

                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("openURL", openURL);
                    context.startActivity(intent);
                }
            }

            // Only ActionTaken taps inspect the button ID: "ActionOne" and "ActionTwo" each show a
            // long toast, and any other ID does nothing. This step runs whether or not additional
            // data was present.
            if (actionType == OSNotificationAction.ActionType.ActionTaken) {
                Log.d(TAGSUBCLASS, "Button pressed with id: " + result.action.actionID);
                FirebaseCrashlytics.getInstance().log(TAGSUBCLASS + " Button pressed with id: " + result.action.actionID);

                if (result.action.actionID.equals("ActionOne")){
                    Toast.makeText(context, "ActionOne Button was pressed", Toast.LENGTH_LONG).show();
                }
                else if (result.action.actionID.equals("ActionTwo")){
                    Toast.makeText(context, "ActionTwo Button was pressed", Toast.LENGTH_LONG).show();
                }
            }
            Log.d(TAGSUBCLASS, "notificationOpened: out");
            FirebaseCrashlytics.getInstance().log(TAGSUBCLASS + " notificationOpened: out");
        }
    }




    /**
     * Notification Callback
     */
    public static class NotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {

        private static final String TAGSUBCLASS = "NotificationReceivedHnd";
        private Context context;

        public NotificationReceivedHandler(Context context){
            this.context = context;
        }

        @Override
        public void notificationReceived(OSNotification notification) {

            Log.d(TAGSUBCLASS, "notificationReceived: in");
            FirebaseCrashlytics.getInstance().log(TAGSUBCLASS + " notificationReceived: in");

            // Every payload field is copied into a local, but only the notification ID and the
            // custom key reach the logs.
            JSONObject data          = notification.payload.additionalData;
            String notificationID    = notification.payload.notificationID;
            String title             = notification.payload.title;
            String body              = notification.payload.body;
            String smallIcon         = notification.payload.smallIcon;
            String largeIcon         = notification.payload.largeIcon;
            String bigPicture        = notification.payload.bigPicture;
            String smallIconAccentColor = notification.payload.smallIconAccentColor;
            String sound             = notification.payload.sound;
            String ledColor          = notification.payload.ledColor;
            int lockScreenVisibility = notification.payload.lockScreenVisibility;
            String groupKey          = notification.payload.groupKey;
            String groupMessage      = notification.payload.groupMessage;
            String fromProjectNumber = notification.payload.fromProjectNumber;
            String rawPayload        = notification.payload.rawPayload;
            String customKey;

            Log.d(TAGSUBCLASS, "notificationReceived - NotificationID received: " + notificationID);
            FirebaseCrashlytics.getInstance().log(TAGSUBCLASS + " notificationReceived - NotificationID received: " + notificationID);

            if (data != null) {
                // The key is looked up as lower-case "customkey". A missing key gives null, and
                // nothing is logged for it.
                customKey = data.optString("customkey", null);

                if (customKey != null) {
                    Log.d(TAGSUBCLASS, "notificationReceived - customkey set with value: " + customKey);
                    FirebaseCrashlytics.getInstance().log(TAGSUBCLASS + " notificationReceived - customkey set with value: " + customKey);
                }
            }
            Log.d(TAGSUBCLASS, "notificationReceived: out");
            FirebaseCrashlytics.getInstance().log(TAGSUBCLASS + " notificationReceived: out");
        }
    }
}
