/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which needs a
 * Firebase project's generated configuration that can't be had here. The breadcrumbs, exceptions,
 * user id and keys that the app reports go to the Android log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    /**
     * Nothing is uploaded here, unlike Crashlytics, which sends recorded non-fatal exceptions to
     * Firebase.
     */
    public void recordException(Throwable throwable) {
        Log.w(TAG, "recordException", throwable);
    }

    public void setUserId(String userId) {
        Log.i(TAG, "userId: " + userId);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, key + ": " + value);
    }
}
