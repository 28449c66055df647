/*
 * Stand-in for the OneSignal SDK, version 3 API (com.onesignal:OneSignal), which can't be resolved
 * here. No push server is reached: consent, the player id (made on the device) and the
 * subscription are kept on the device. A pushed payload goes to the service that the app's
 * manifest declares for ACTION_EXTENDER (see NotificationExtenderService); opening the notification
 * or one of its buttons reaches the opened handler.
 */
package com.onesignal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OneSignal {

    /** The action of the service that shows pushed notifications; its intent carries EXTRA_PAYLOAD. */
    public static final String ACTION_EXTENDER = "com.onesignal.NotificationExtender";
    public static final String EXTRA_PAYLOAD = "json_payload";
    static final String ACTION_OPENED = "com.onesignal.NotificationOpened";
    static final String EXTRA_ACTION_ID = "action_id";

    private static final String TAG = "OneSignal";
    private static Context appContext;
    private static boolean requiresUserPrivacyConsent;
    private static boolean unsubscribeWhenNotificationsAreDisabled;
    private static NotificationReceivedHandler notificationReceivedHandler;
    private static NotificationOpenedHandler notificationOpenedHandler;
    private static final List<OSSubscriptionObserver> subscriptionObservers = new ArrayList<>();

    public enum OSInFocusDisplayOption { InAppAlert }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static class Builder {
        private final Context context;
        private NotificationReceivedHandler receivedHandler;
        private NotificationOpenedHandler openedHandler;
        private boolean unsubscribeWhenDisabled;

        private Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /** Pushed notifications are always shown by the extender service here. */
        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            unsubscribeWhenDisabled = set;
            return this;
        }

        /**
         * When consent is required, OneSignal holds init back until consent is given; this stub
         * registers the receiver and sets the handlers at once, and only the player id and
         * subscription wait for consent.
         */
        public void init() {
            // A new Application is a new process: nothing of the last one's observers is kept.
            if (appContext != context) {
                appContext = context;
                subscriptionObservers.clear();
                IntentFilter filter = new IntentFilter(ACTION_OPENED);
                if (Build.VERSION.SDK_INT >= 33) {
                    context.registerReceiver(OPENED_RECEIVER, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(OPENED_RECEIVER, filter);
                }
            }
            notificationReceivedHandler = receivedHandler;
            notificationOpenedHandler = openedHandler;
            unsubscribeWhenNotificationsAreDisabled = unsubscribeWhenDisabled;
        }
    }

    private static final BroadcastReceiver OPENED_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionId = intent.getStringExtra(EXTRA_ACTION_ID);
            try {
                OSNotification notification = new OSNotification(new OSNotificationPayload(intent.getStringExtra(EXTRA_PAYLOAD)));
                OSNotificationAction action = new OSNotificationAction(actionId == null
                        ? OSNotificationAction.ActionType.Opened : OSNotificationAction.ActionType.ActionTaken, actionId);
                if (notificationOpenedHandler != null) {
                    notificationOpenedHandler.notificationOpened(new OSNotificationOpenResult(notification, action));
                }
            } catch (JSONException e) {
                Log.w(TAG, "opened notification with a bad payload", e);
            }
        }
    };

    public static void setRequiresUserPrivacyConsent(boolean required) {
        requiresUserPrivacyConsent = required;
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static void addSubscriptionObserver(OSSubscriptionObserver observer) {
        subscriptionObservers.add(observer);
    }

    public static boolean userProvidedPrivacyConsent() {
        return prefs().getBoolean("consent", false);
    }

    public static void provideUserConsent(boolean consent) {
        OSSubscriptionState from = subscriptionState();
        prefs().edit().putBoolean("consent", consent).commit();
        OSSubscriptionState to = subscriptionState();
        // Observers are told only when subscribed flips on a consent change; a new player id while
        // subscribed stays false, or a change of the system notification setting, tells them
        // nothing here, while OneSignal reports each change of the subscription state.
        if (from.getSubscribed() != to.getSubscribed()) {
            OSSubscriptionStateChanges changes = new OSSubscriptionStateChanges(from, to);
            for (OSSubscriptionObserver observer : new ArrayList<>(subscriptionObservers)) {
                observer.onOSSubscriptionChanged(changes);
            }
        }
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState(new OSPermissionState(notificationsEnabled()), subscriptionState());
    }

    static void notificationReceived(OSNotification notification) {
        if (notificationReceivedHandler != null) {
            notificationReceivedHandler.notificationReceived(notification);
        }
    }

    private static SharedPreferences prefs() {
        return appContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    private static boolean notificationsEnabled() {
        return NotificationManagerCompat.from(appContext).areNotificationsEnabled();
    }

    /** The device registers, and gets its player id, only once consent allows it. */
    private static OSSubscriptionState subscriptionState() {
        if (requiresUserPrivacyConsent && !userProvidedPrivacyConsent()) {
            return new OSSubscriptionState(null, false);
        }
        String playerId = prefs().getString("playerId", null);
        // The player id is made on its first read after consent, so getPermissionSubscriptionState
        // can write it to the preferences; OneSignal gets it from its server instead.
        if (playerId == null) {
            playerId = UUID.randomUUID().toString();
            prefs().edit().putString("playerId", playerId).commit();
        }
        return new OSSubscriptionState(playerId, !unsubscribeWhenNotificationsAreDisabled || notificationsEnabled());
    }
}
